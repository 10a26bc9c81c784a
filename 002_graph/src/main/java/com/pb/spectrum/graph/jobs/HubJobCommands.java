/*
 * Provides two Spring Shell commands under "hub job" that query job records over REST and print
 * successful replies as JSON indented by three spaces. The list command turns optional from/to
 * text into epoch-millisecond bounds. Both commands pass the reply to formatObject, which rewrites
 * startTime and stopTime millisecond values into MM-dd-yyyy HH:mm:ss text and orders any result
 * array through sortResults. A single SimpleDateFormat field is shared for parsing input,
 * formatting output and comparing during the sort. A false success flag yields "Error: " plus the
 * server text, and any exception is logged and gives null.
 */
package com.pb.spectrum.graph.jobs;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.RESTConnection;
import com.pb.spectrum.graph.schema.HubSchemaCommands;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class HubJobCommands implements CommandMarker {

	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(HubSchemaCommands.class);
	private final java.util.logging.Logger errLogger = java.util.logging.Logger.getLogger(this.getClass().getName());
	/**
	 * The same pattern parses user datetimes and formats epoch times, both in the JVM default time
	 * zone, so the millisecond bounds sent depend on that zone.
	 */
	final SimpleDateFormat statusDateFormatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	
	private final String SUCCESS_RESPONSE = "success";
	private final String RESULT_RESPONSE = "result";
	private final String ERROR_RESPONSE = "Error";
	
	/**
	 * This is the jobs base path: list adds date parameters, and status appends /status/<id>.
	 */
	private static final String HUB_SERVICE_URL = "/managers/NetworkAnalysisRuntime/jobs";

	private CliContext context;
	
	@Autowired
	public void setContext(CliContext context) {
		this.context = context;
	}
	
	@CliCommand(value = { "hub job list" }, help = "get a list of hub jobs")
	public String getJobsList(
			@CliOption(key = {"f", "from datetime"}, mandatory=false, help="Execution started at or after datetime (MM-dd-yyyy HH:mm:ss) - default to the beginning of current date") final String startDateStr, 
			@CliOption(key = {"t", "to datetime"}, mandatory=false, help="Execution started before or at datetime (MM-dd-yyyy HH:mm:ss) - default to 12-31-9999 23:59:59", unspecifiedDefaultValue="12-31-9999 23:59:59") final String endDateStr)
	{
		
		try
		{
			RESTConnection connection = context.getConnection();
  
			// An empty or absent from value means midnight at the start of today.
			// DateUtils.truncate to DAY_OF_MONTH zeroes the hours, minutes, seconds and
			// milliseconds.
			Date startDate = null;
			if (StringUtils.isEmpty(startDateStr))
				startDate = DateUtils.truncate(
						new Date(), Calendar.DAY_OF_MONTH);
			else
				startDate = statusDateFormatter.parse(startDateStr);
			
			Date endDate = null;
			// An empty value still ends at the same far-future upper bound as the option default.
			if (StringUtils.isEmpty(endDateStr))
				endDate = statusDateFormatter.parse("12-31-9999 23:59:59");
			else 
				endDate = statusDateFormatter.parse(endDateStr);

			// Both bounds go out as epoch milliseconds. Text that does not match the pattern
			// throws ParseException before any request is made.
			String url = HUB_SERVICE_URL + "?startDate=" + startDate.getTime() + "&endDate=" + endDate.getTime();
			
			String results = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE))
				return formatObject(jsonObject).toString(3);
			else
				return "Error: " + jsonObject.getString(ERROR_RESPONSE); 
		}
		catch(Throwable e)
		{
			logger.debug("Exception listing Data Hub jobs", e);
			errLogger.severe("Exception listing Data Hub jobs: " + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = { "hub job status" }, help = "get status of a hub job")
	public String getJobStatus(
			@CliOption(key = {"id", "jobID"}, mandatory=true, help="job ID") final String jobID)
	{
		
		try
		{
			RESTConnection connection = context.getConnection();

			// The jobID is appended without URL encoding.
			String url = HUB_SERVICE_URL + "/status/" + jobID;
			String results = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE))
				return formatObject(jsonObject).toString(3);
			else
				return "Error: " + jsonObject.getString(ERROR_RESPONSE); 

		}
		catch(Throwable e)
		{
			logger.debug("Exception listing Data Hub jobs", e);
			errLogger.severe("Exception listing Data Hub jobs: " + e.getMessage());
		}
		
		return null;
	}		
	
	/**
	 * Rewrites the reply in place. An array is walked element by element, getJSONObject throws for
	 * a non-object element, and the array call itself returns null. An object is returned after
	 * its time fields are formatted and its result is processed. startTime and stopTime must hold
	 * Long values for the cast to succeed.
	 */
	private JSONObject formatObject(Object obj) throws CliException {
		if (obj instanceof JSONArray) {
			JSONArray array = (JSONArray) obj;
			for (int i = 0; i < array.length(); i++)
				formatObject(array.getJSONObject(i));
			return null;
		}
			
		
		if (obj instanceof JSONObject) {
			JSONObject item = (JSONObject) obj;
			// During the loop only values of existing keys are replaced, so the key set keeps its
			// size under the iterator.
			Iterator it = item.keys();

			while (it.hasNext()) {
				String key = (String) it.next();
				if ("result".equals(key)) {
					// The recursion must come before the sort, because sortResults reads the
					// formatted startTime strings back, and those only exist after formatting.
					formatObject(item.get("result"));
					sortResults(item);
				}
				else if ("startTime".equals(key) || "stopTime".equals(key)) {
					// Each value is read as epoch milliseconds and rendered in the default time
					// zone.
					Date startTime = new Date((Long)item.get(key));
					item.put(key, statusDateFormatter.format(startTime));
				}
			}
			
			return item;
		}
		
		// Any other type, such as a plain string result, raises IllegalArgumentException, which
		// the commands catch.
		throw new IllegalArgumentException("Unknown type");
	}
	
	/**
	 * Column headers come from the first element's keys only, in that object's key order. Keys
	 * seen only in later rows add no column, and an empty array adds no header.
	 */
	private String generateASCIITable(JSONObject jsonObject) throws CliException {
		ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
		JSONArray array = jsonObject.getJSONArray("result");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			if (i == 0) {
				Iterator it = item.keys();
				
				while (it.hasNext()) {
					String key = (String) it.next();
					tableGenerator.addHeader(key, key);
				}
			}
		}
		
		return tableGenerator.generateTable(array);
	}
	
	/**
	 * Reorders "result" by startTime. A missing, non-string or unreadable startTime throws inside
	 * the try, and the array is then left in its original order.
	 */
	public void sortResults(JSONObject jsonObject) {
		// A result that is not an array is left untouched.
		if (jsonObject.get("result") instanceof JSONArray) {
			try  
			{  
				JSONArray jsonArray = (JSONArray)jsonObject.get("result");
				List<JSONObject> jsonValues = new ArrayList<JSONObject>();
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonValues.add(jsonArray.getJSONObject(i));
				}

				// The comparator parses the formatted strings back into dates, so it only works
				// after formatObject has rewritten them. Collections.sort is stable, so equal
				// start times keep their original relative order.
				Collections.sort(jsonValues, new Comparator<JSONObject>() {
					private static final String KEY_NAME = "startTime";
					@Override
					public int compare(JSONObject a, JSONObject b) {
						String valA = (String) a.get(KEY_NAME);
						String valB = (String) b.get(KEY_NAME);
						try {
							return statusDateFormatter.parse(valA).compareTo(statusDateFormatter.parse(valB));
						} catch (ParseException e) {
							throw new IllegalArgumentException(e);
						}
					}
				});

				// The sorted copy replaces the old array under the same "result" key.
				JSONArray sortedArray = new JSONArray();
				for (int i = 0; i < jsonArray.length(); i++)
					sortedArray.put(jsonValues.get(i));
				jsonObject.put("result", sortedArray);

			}  
			catch (Exception e) {
			}
		}
			
	
		}
}
