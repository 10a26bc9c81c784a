/*
 * Static helpers for the GlobalGeocode database commands: writing ConfigurationModel lists as
 * pretty-printed JSON files, building sample models with placeholder names and paths, filling
 * defaults and checking required fields, and asking the server whether each data path is valid.
 * Both sample builders start from getEmptyConfigurationModel and write through
 * createConfigurationFile. validateDatasets reads the properties map directly, so
 * cleanConfiguration, which reports a null or empty map, is run first.
 */
package com.pb.spectrum.sgi.cli.dbresource.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.RESTConnection;
import com.pb.spectrum.egm.cli.dbresource.util.ConfigurationModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseCommandsUtil {
	
	private static final Logger logger = LoggerFactory.getLogger(DatabaseCommandsUtil.class);
	
	public static void createConfigurationFile(List<ConfigurationModel> configurationModels, File file)
			throws IOException {
			// FileWriter replaces any existing file and uses the platform default charset; the
			// writer is closed even if serialization fails.
			try (Writer writer = new FileWriter(file)) {
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				gson.toJson(configurationModels, writer);
			}
	}
	
	public static void createSingleLocationResource(File file) throws IOException{
		ConfigurationModel model = DatabaseCommandsUtil.getEmptyConfigurationModel();
		// Placeholder text the user replaces with a real dictionary folder before importing.
		model.getProperties().put("BASE_DB_PATH", "$$DICTIONARY_PATH1$$");
		
		List<ConfigurationModel> models = new ArrayList<ConfigurationModel>();
		models.add(model);
		
		DatabaseCommandsUtil.createConfigurationFile(models, file);
		
	}
	
	public static void createMultiLocationResource(File file) throws IOException{
		ConfigurationModel model = DatabaseCommandsUtil.getEmptyConfigurationModel();
		// Two paths joined by ';', the separator validateDatasets splits on.
		model.getProperties().put("BASE_DB_PATH", "$$DICTIONARY_PATH1$$;$$DICTIONARY_PATH2$$");
		
		List<ConfigurationModel> models = new ArrayList<ConfigurationModel>();
		models.add(model);
		
		DatabaseCommandsUtil.createConfigurationFile(models, file);
		
	}
	
	private static ConfigurationModel getEmptyConfigurationModel(){
		ConfigurationModel model = new ConfigurationModel();
		model.setProduct("GlobalGeocode");
		model.setModule("GlobalGeocode");
		model.setName("$$DATABASE_NAME$$");
		// Same default pool size that cleanConfiguration substitutes for zero.
		model.setMaxActive(4);
		Map<String, String> properties = new HashMap<String, String>();
		model.setProperties(properties);
		return model;
	}
	
	/**
	 * Returns null when valid; a later check overwrites an earlier message, so an empty name plus
	 * empty properties reports only the properties message.
	 */
	public static String cleanConfiguration(ConfigurationModel model){
		String message = null;
		if (StringUtils.isEmpty(model.getName())) {
			message = "Name for database resource must not be empty";
		}
		
		// Product is reset only when module is empty; a set module leaves product as given.
		if (StringUtils.isEmpty(model.getModule())) {
			model.setModule("GlobalGeocode");
			model.setProduct("GlobalGeocode");
		}
		
		// Only zero is replaced; a negative pool size is kept.
		if (model.getMaxActive()==0) {
			model.setMaxActive(4);
		}
		if (model.getProperties() == null || model.getProperties().size() == 0) {
			message = "No data information was provided";
		}
		return message;
	}
	
	public static void validateDatasets(ConfigurationModel model, List<String> messages, RESTConnection connection) {
		String pathKey = "BASE_DB_PATH";
		String basePath = model.getProperties().get(pathKey);
		if(StringUtils.isEmpty(basePath)){
			messages.add(pathKey + ": field must not be empty");
		}else{
			// One server call per path, URL-encoded. Example: "a;b" gives two requests. "a;;b" also
			// checks an empty path, while a trailing ';' is dropped by split.
			String[] stringPaths = basePath.split(";");
			for (String p : stringPaths) {
				try {
					// URL-encoding with UTF-8 lets separators and spaces pass in the query, e.g.
					// "C:\data 1" becomes "C%3A%5Cdata+1".
					String validationOfFolderUrl = "/managers/GlobalGeocodeConfiguration/verify?rootFolder="+ URLEncoder.encode(p, "UTF-8");
					String resourceJSONStr = connection.get(validationOfFolderUrl, MediaType.APPLICATION_JSON_TYPE);
					JSONObject jsonObject = new JSONObject(resourceJSONStr);
					boolean isValidFolder = false;
					// A missing or null isValid counts as invalid.
					if (!jsonObject.isNull("isValid")) {
						// Only the text "true", in any case, yields true.
						isValidFolder = Boolean.valueOf(jsonObject.get("isValid").toString());
					}
					if (!isValidFolder) {
						messages.add("Invalid data directory:" + p);
					}
					// The invalid sub-folder list is only logged; it adds nothing to messages.
					if (!jsonObject.isNull("invalidFolderList")) {
						logger.info("Invalid Folder locations found.");
						String value[] = jsonObject.get("invalidFolderList").toString().split(",");
						for (String string : value) {
							logger.info(string);
						}
					}
				} catch (CliException | UnsupportedEncodingException e) {
					messages.add("Unable to validate on server:" + p);
				}
			}
		}
	}
}
