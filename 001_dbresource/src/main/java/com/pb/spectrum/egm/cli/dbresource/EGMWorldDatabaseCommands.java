/*
 * Spring Shell commands that list, show, export, import, delete and resize database resources for
 * one fixed product and module, by way of the platform's REST resource service. Each command takes
 * a connection from the injected CliContext and builds a URL from the base path, the product and
 * module names and, where needed, a database name. It then turns the server reply into console
 * text. Errors are logged at severe level and the command returns null, so the shell shows no
 * result. The sample-file command makes no REST call; it writes two JSON arrays built by
 * DatabaseCommandsUtil.
 */
package com.pb.spectrum.egm.cli.dbresource;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;
import com.pb.spectrum.egm.cli.dbresource.util.DatabaseCommandsUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.shell.support.util.FileUtils;
import org.springframework.stereotype.Component;

/**
 * Extensions to support database resource commands for XMW product
 *
 */
@Component
public class EGMWorldDatabaseCommands implements CommandMarker {
	/**
	 * The logger is named after the runtime class, and every failure is reported through it rather
	 * than as command output.
	 */
	Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Every command except import appends "/" plus PRODUCT_NAME and MODULE_NAME to this path,
	 * giving for example ".../dbresources/InternationalGeocoder World/igeocode-XMW".
	 */
	public static final String RESOURCE_SERVICE_URL = "/productapi/PlatformConfiguration/resource/dbresources";
	/**
	 * The platform line separator that joins the lines of getResource output.
	 */
	static final String NEW_LINE = System.getProperty("line.separator");
	private static final String PRODUCT_NAME = "InternationalGeocoder World";
	private static final String MODULE_NAME = "igeocode-XMW";
	/**
	 * Spring sets this through setContext, and every REST command reads its connection from it, so
	 * commands depend on that injection having happened.
	 */
	private CliContext context;

	@Autowired
	public void setContext(CliContext context) {
		this.context = context;
	}

	@CliCommand(value = "egmworlddb export", help = "export world database resources")
	public String exportResource(
			@CliOption(key = { "", "o", "directory" }, mandatory = false, help = "Output directory", unspecifiedDefaultValue = ".") String outputDirectory) {

		// This path is used only in the error message; the file actually written is built from the
		// directory and name below.
		String resourceFileName = outputDirectory + "/egmWorldDbResource.txt";

		try {
			RESTConnection connection = this.context.getConnection();

			String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME;
			String result = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			// A null or empty reply ends the command before the directory is created or any file
			// is written.
			if (StringUtils.isEmpty(result)) {
				this.logger.severe("No results");
				return null;
			}

			File outputDir = new File(outputDirectory);
			// The boolean result of mkdirs is ignored, so a directory that cannot be made shows up
			// as an exception from FileWriter, caught below.
			if (!outputDir.exists()) {
				outputDir.mkdirs();
			}

			File resourceFile = new File(outputDirectory, "egmWorldDbResource.txt");
			// Try-with-resources closes the writer, and FileWriter without append replaces any
			// earlier export.
			try (java.io.Writer writer = new BufferedWriter(new FileWriter(resourceFile))) {
				writer.write(result);
			}

			return "Database resource exported to file [" + resourceFile + "]";

		} catch (CliRESTException e) {
			this.logger.severe("Unable to export database resource: " + e.getServerMessage());
			return null;
		} catch (Throwable e) {

			this.logger.severe("Unable to export database resource to file [" + resourceFileName + "]" + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "egmworlddb list", help = "list world database resources")
	public String listResource() {
		try {
			RESTConnection connection = this.context.getConnection();

			String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME;
			String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			// The reply must be a JSON array; an empty or non-array reply makes the constructor
			// throw, which the Throwable handler logs.
			JSONArray jsonArray = new JSONArray(resourceJSONStr);
			if (jsonArray.length() == 0) {
				this.logger.severe("No results");
				return null;
			}

			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
			// Each header pairs a column title with the JSON key whose values fill that column.
			tableGenerator.addHeader("database name", "name");
			tableGenerator.addHeader("pool size", "maxActive");
			return tableGenerator.generateTable(jsonArray);

		} catch (CliRESTException e) {
			this.logger.severe("Unable to list database resource: " + e.getServerMessage());
			return null;
		} catch (Throwable e) {

			this.logger.severe("Unable to list database resources" + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "egmworlddb get", help = "get detail info of a world database resource")
	public String getResource(
			@CliOption(key = { "n", "name" }, mandatory = true, help = "Database name") String dbname) {
		try {
			RESTConnection connection = this.context.getConnection();

			String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname;
			String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			if (StringUtils.isEmpty(resourceJSONStr)) {
				this.logger.severe("No results");
				return null;
			}
			// Lines are built in a fixed order: name, pool size, then each property, and absent or
			// JSON-null fields are skipped. For example,
			// {"name":"db1","maxActive":4,"properties":{"user":"a"}} yields "DATABASE NAME = db1",
			// "POOL SIZE = 4" and "user = a" on three lines.
			String ret = "";
			JSONObject jsonObject = new JSONObject(resourceJSONStr);
			if (!jsonObject.isNull("name")) {
				String name = jsonObject.getString("name");
				ret += "DATABASE NAME = " + name;
			}
			if (!jsonObject.isNull("maxActive")) {
				// Going through get and toString prints maxActive whether the server sends it as a
				// number or as a string.
				String poolsize = jsonObject.get("maxActive").toString();
				ret += NEW_LINE + "POOL SIZE = " + poolsize;
			}
			if (!jsonObject.isNull("properties")) {
				// The properties value is re-parsed from its string form into its own JSONObject,
				// and its lines follow the order of that object's keys iterator.
				String jsonStr = jsonObject.get("properties").toString();
				JSONObject properties = new JSONObject(jsonStr);
				Iterator<?> keys = properties.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					String value = properties.getString(key);
					ret += NEW_LINE + key + " = " + value;
				}
			}

			return ret;

		} catch (CliRESTException e) {
			// A 404 gets its own message; any other status reports the server's text.
			if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
				this.logger.severe("Unable to get database resource: Resource does not exist");
			} else {
				this.logger.severe("Unable to get database resource: " + e.getServerMessage());
			}
			return null;
		} catch (Throwable e) {

			this.logger.severe("Unable to get database resources" + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "egmworlddb import", help = "import database resources")
	public String createResource(@CliOption(key = { "", "f", "file" }, mandatory = true, help = "egm database property file") String file) {
		try {
			RESTConnection connection = this.context.getConnection();
			File dbresourceFile = new File(file);
			// A missing file is reported before any request is sent.
			if (!dbresourceFile.exists()) {
				this.logger.severe("Database resource file does not exist: " + dbresourceFile.getAbsoluteFile());
				return null;
			}
			// The whole file is sent unchanged as the request body, so it must already be in the
			// form the service accepts.
			String contents = FileUtils.read(dbresourceFile);

			// Unlike the other commands, this one posts to the base path without product or module
			// segments.
			connection.post(RESOURCE_SERVICE_URL, contents, MediaType.APPLICATION_JSON_TYPE, MediaType.TEXT_PLAIN_TYPE);

			return "Database resource imported [" + file + "]";
		}  catch (CliRESTException e) {
			// A 409 from the service means a resource with that name is already present.
			if (e.getStatus().equals(Response.Status.CONFLICT) ) {
				this.logger.severe("Unable to import file " + file + ": Database resource already exists");
			} else {
				this.logger.severe("Unable to import file " + file + ": " + e.getServerMessage());
			}
			return null;
		} catch (Throwable e) {

			this.logger.severe("Unable to import file " + file + e.getMessage());

			return null;
		}
	}

	@CliCommand(value = "egmworlddb delete", help = "delete a world database resource")
	public String deleteResource(
			@CliOption(key = { "n", "name" }, mandatory = true, help = "Database name") String dbname) {
		try {
			RESTConnection connection = this.context.getConnection();

			// Success is reported whenever delete returns without throwing; the reply body is not
			// examined.
			connection.delete(RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname);

			return "Database resource deleted";

		} catch (CliRESTException e) {
			if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
				this.logger.severe("Unable to delete database resource: Resource does not exist");
			} else {
				this.logger.severe("Unable to create database resource: " + e.getServerMessage());
			}
			return null;
		} catch (Throwable e) {

			this.logger.severe("Unable to delete database resource" + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "egmworlddb poolsize set", help = "set pool size of a world database resource")
	public String updateResource(
			@CliOption(key = { "n", "name" }, mandatory = true, help = "Database name") String dbname, 
			@CliOption(key = { "s", "poolsize" }, mandatory = false, help = "Database pool size", unspecifiedDefaultValue = "4") int maxactive) {

		try {
			RESTConnection connection = this.context.getConnection();
			// The pool size goes as a plain-text body to ".../{dbname}/poolsize". For example,
			// "egmworlddb poolsize set -n db1 -s 8" sends "8", and leaving out -s sends "4".
			connection.put(RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname + "/poolsize", String.valueOf(maxactive), MediaType.TEXT_PLAIN_TYPE, MediaType.TEXT_PLAIN_TYPE);
			return "Database " + dbname + "'s pool size set to " + String.valueOf(maxactive);

		} catch (CliRESTException e) {
			if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
				this.logger.severe("Unable to update database resource: Resource does not exist");
			} else {
				this.logger.severe("Unable to create database resource: " + e.getServerMessage());
			}

			return null;
		} catch (Throwable e) {

			this.logger.severe("Unable to update database resource" + e.getMessage());
			return null;
		}
	}

	@CliCommand(value = "egmworlddb create_sample_file", help = "create sample json files of world DB resources")
	public String createSampleFiles(@CliOption(key = { "", "o", "directory" }, mandatory = false, help = "Output directory", unspecifiedDefaultValue = ".") String outputDirectory) {

		String resourceFileName = outputDirectory + "/egmWorldSingleDictDbResource.txt";
		// The two files are written one after the other, and a failure on the first returns null
		// before the second is attempted.
		JSONArray jsonArray = null;
		StringBuffer message = new StringBuffer();

		DatabaseCommandsUtil util = new DatabaseCommandsUtil();

		// The util receives "world" and returns the array written to the single-dictionary file.
		jsonArray = util.createSingleDictJSONFile("world");

		File outputFile = new File(resourceFileName);

		try {
			try (java.io.Writer writer = new BufferedWriter(new FileWriter(outputFile))) {
				// The JSON is written on one line with a newline added after every comma for
				// readability; this also splits commas inside string values.
				writer.write(jsonArray.toString().replaceAll(",", ",\n"));
			}

			message.append("Created Database sample file [ " + resourceFileName + " ]\n");

		} catch (Throwable e) {
			this.logger.severe("Unable to create Database sample file [ " + resourceFileName + " ]" + e.getMessage());
			message.append("Unable to create Database sample file [ " + resourceFileName + " ]" + e.getMessage() + "\n");
			return null;
		}

		// The variables are reused for the double-dictionary file, with the same write-and-report
		// steps.
		resourceFileName = outputDirectory + "/egmWorldDoubleDictDbResource.txt";

		jsonArray = util.createDoubleDictJSONFile("world");

		outputFile = new File(resourceFileName);

		try {
			try (java.io.Writer writer = new BufferedWriter(new FileWriter(outputFile))) {
				writer.write(jsonArray.toString().replaceAll(",", ",\n"));
			}

			message.append("Created Database sample file [ " + resourceFileName + " ]\n");

		} catch (Throwable e) {
			this.logger.severe("Unable to create Database sample file [ " + resourceFileName + " ]" + e.getMessage());
			message.append("Unable to create Database sample file [ " + resourceFileName + " ]" + e.getMessage() + "\n");
			return null;
		}

		// The message holds one "Created" line per file, so the user sees both paths.
		return message.toString();

	}
}
