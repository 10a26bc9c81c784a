/*
 * Spring Shell commands that list, show, export, import, delete and resize GlobalGeocode database
 * resources over the REST connection held by the injected CliContext. Each command builds a URL
 * under the dbresources endpoint from the fixed product and module segments, calls the server, and
 * turns the JSON into ConfigurationModel objects with Gson, an ASCII table or pretty-printed text.
 * On failure a command logs at severe level and returns null instead of a message. Import reads a
 * JSON array from a file, requires exactly one model, cleans and validates it through
 * DatabaseCommandsUtil, and posts it only when the server lists no resources yet.
 */
package com.pb.spectrum.sgi.cli.dbresource;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;
import com.pb.spectrum.egm.cli.dbresource.util.ConfigurationModel;
import com.pb.spectrum.sgi.cli.dbresource.util.DatabaseCommandsUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class EGMSGIDatabaseCommands implements CommandMarker {

	/**
	 * Named after the runtime class, so all command output about failures goes through
	 * java.util.logging, not the returned string.
	 */
	Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Product and module are appended as path segments, and for single-resource commands the
	 * database name after them.
	 */
	public static final String RESOURCE_SERVICE_URL = "/productapi/PlatformConfiguration/resource/dbresources";
	
	static final String NEW_LINE = System.getProperty("line.separator");

	private static final String PRODUCT_NAME = "GlobalGeocode";
	private static final String MODULE_NAME = "GlobalGeocode";
	
	/**
	 * Set by Spring through setContext; if still null, a command's first line throws and the
	 * Throwable handler logs it and returns null.
	 */
	private CliContext context;

	@Autowired
	public void setContext(CliContext context) {
		this.context = context;
	}

	@CliCommand(value = "globalgeocodedb export", help = "export GlobalGeocode database resources")
	public String exportResource(
			@CliOption(key = { "",
					"o", "directory" }, mandatory = false, help = "Output directory", unspecifiedDefaultValue = ".") String outputDirectory) {
		// Used only in the error message; the file actually written is built from the directory
		// and name separately below.
		String resourceFileName = outputDirectory + "/GlobalGeocodeDbResource.txt";
		try {
			RESTConnection connection = context.getConnection();

			String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME;
			String result = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			// An empty body stops here, but "[]" is not empty: it parses to an empty list and an
			// empty JSON array is still written to the file.
			if(StringUtils.isEmpty(result)){
				logger.severe("No results");
				return null;
			}

			List<ConfigurationModel> models = fromString(result);
			File outputDir = new File(outputDirectory);
			// If the directory cannot be created, opening the writer later throws and the
			// Throwable handler reports it.
			if(!outputDir.exists()){
				outputDir.mkdirs();
			}
			File resourceFile = new File(outputDirectory, "GlobalGeocodeDbResource.txt");
			DatabaseCommandsUtil.createConfigurationFile(models, resourceFile);
			return "Database resource exported to file [" + resourceFile + "]";
		} catch (CliRESTException e) {
			logger.severe("Unable to export database resource: " + e.getServerMessage());
		} catch (Throwable e) {
			// Also catches Gson parse errors when the server returns something other than a JSON
			// array.
			logger.severe("Unable to export database resource to file [" + resourceFileName + "] " + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = "globalgeocodedb list", help = "list GlobalGeocode database resources")
	public String listResource() {
		try {
			RESTConnection connection = context.getConnection();
			String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME;
			String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			// Parsed only to test for emptiness; Gson gives null for an empty body, so both null
			// and an empty list print "No results".
			List<ConfigurationModel> configurationModels = fromString(resourceJSONStr);
			if (configurationModels == null || configurationModels.size() == 0) {
				logger.severe("No results");
				return null;
			}
			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
			// Each header pairs a column label with a JSON key, e.g. the "pool size" column shows
			// each element's maxActive.
			tableGenerator.addHeader("database name", "name");
			tableGenerator.addHeader("pool size", "maxActive");
			return tableGenerator.generateTable(new JSONArray(resourceJSONStr));
		} catch (CliRESTException e) {
			logger.severe("Unable to list database resource: " + e.getServerMessage());
		} catch (Throwable e) {
			logger.severe("Unable to list database resources" + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = "globalgeocodedb get", help = "get detail info of a GlobalGeocode database resource")
	public String getResource(
			@CliOption(key = { "n", "name" }, mandatory = true, help = "Database name") String dbname) {
		try {
			RESTConnection connection = context.getConnection();
			// The name is appended verbatim as the last path segment.
			String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname;
			String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
			if(StringUtils.isEmpty(resourceJSONStr)){
				logger.severe("No results");
				return null;
			}
			// This URL returns a single object rather than an array, so it is parsed as one model.
			ConfigurationModel model = fromStringModel(resourceJSONStr);
			if(model==null){
				logger.severe("No results");
				return null;
			}
			// The model is re-serialized, so any server fields that ConfigurationModel lacks do
			// not appear in the output.
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			return gson.toJson(model);
		} catch (CliRESTException e) {
			// A 404 means no resource has that name, so a fixed message replaces the server text.
			if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
				logger.severe("Unable to get database resource: Resource does not exist");
			} else {
				logger.severe("Unable to get database resource: " + e.getServerMessage());
			}
		} catch (Throwable e) {
			logger.severe("Unable to get database resources" + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = "globalgeocodedb import", help = "import database resources")
	public String createResource(@CliOption(key = { "", "f", "file" }, mandatory = true, help = "egm database property file") String file) {
		try {
			RESTConnection connection = context.getConnection();
			File dbresourceFile = new File(file);
			if (!dbresourceFile.exists()) {
				logger.severe("Database resource file does not exist: " + dbresourceFile.getAbsoluteFile());
				return null;
			}

			// Gson yields null for an empty file, which is reported below as an import failure.
			List<ConfigurationModel> modelList = fromFile(dbresourceFile);
			
			if(modelList==null){
				logger.severe("Unable to import file " + file);
				return null;
			}
			//Make sure that only one database resource is configured
			if(modelList.size()==1){
				ConfigurationModel model = modelList.get(0);
				// Fills defaults in place (module, product, pool size) and returns a non-empty
				// message only for missing name or properties.
				String message = DatabaseCommandsUtil.cleanConfiguration(model);
				if(StringUtils.isNotEmpty(message)){
					logger.severe(message);
					return null;
				}
				List<String> messages = new ArrayList<String>();
				// Makes one server call per data path; every problem is collected so all are
				// logged before giving up.
				DatabaseCommandsUtil.validateDatasets(model, messages, connection);
				if(messages.size()>0){
					for(String m: messages){
						logger.severe(m);
					}
					return null;
				}
				String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME;
				String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
				// Any existing resource, whatever its name, blocks the import.
				JSONArray jsonArray = new JSONArray(resourceJSONStr);
				if (jsonArray.length() > 0) {
						logger.severe("Database already added. More than one database is not allowed.");
						return null;
					}
					Gson gson = new Gson();
					// Posts the one-element list to the base URL; product and module travel in the
					// model body rather than the path.
					connection.post(RESOURCE_SERVICE_URL, gson.toJson(modelList), MediaType.APPLICATION_JSON_TYPE, MediaType.TEXT_PLAIN_TYPE);
			}else{
				logger.severe("Only single database resource is allowed");
				return null;
			}
				
				return "Database resource successfully added";
		} catch (CliRESTException e) {
			// 409 is reported as a duplicate name instead of the raw server message.
			if (e.getStatus().equals(Response.Status.CONFLICT)) {
				logger.severe("Unable to import file " + file + ": Database resource already exists");
			} else {
				logger.severe("Unable to import file " + file + ": " + e.getServerMessage());
			}
		} catch (Throwable e) {
			logger.severe("Unable to import file " + file + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = "globalgeocodedb delete", help = "delete a GlobalGeocode database resource")
	public String deleteResource(
			@CliOption(key = { "n", "name" }, mandatory = true, help = "Database name") String dbname) {
		try {
			RESTConnection connection = context.getConnection();
			String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname;
			// No lookup first; a missing name surfaces as the server's 404 below.
			connection.delete(url);
			return "Database resource deleted";
		} catch (CliRESTException e) {
			if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
				logger.severe("Unable to delete database resource: Resource does not exist");
			} else {
				logger.severe("Unable to create database resource: " + e.getServerMessage());
			}
		} catch (Throwable e) {
			logger.severe("Unable to delete database resource" + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = "globalgeocodedb poolsize set", help = "set pool size of a GlobalGeocode database resource")
	public String updateResource(@CliOption(key = { "n", "name" }, mandatory = true, help = "Database name") String dbname,
			@CliOption(key = { "s", "poolsize" }, mandatory = false, help = "Database pool size", unspecifiedDefaultValue = "4") int maxactive) {
		try {
			RESTConnection connection = context.getConnection();
			String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname + "/poolsize";
			// The size is sent as a plain-text body, e.g. "8", to the name's poolsize
			// sub-resource.
			connection.put(url, String.valueOf(maxactive), MediaType.TEXT_PLAIN_TYPE, MediaType.TEXT_PLAIN_TYPE);
			return "Database " + dbname + "'s pool size set to " + String.valueOf(maxactive);
		} catch (CliRESTException e) {
			if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
				logger.severe("Unable to update database resource: Resource does not exist");
			} else {
				logger.severe("Unable to create database resource: " + e.getServerMessage());
			}
		} catch (Throwable e) {
			logger.severe("Unable to update database resource" + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = "globalgeocodedb create_sample_file", help = "create sample json files of GlobalGeocode DB resources")
	public String createSampleFiles(
			@CliOption(key = { "",
					"o", "directory" }, mandatory = false, help = "Output directory", unspecifiedDefaultValue = ".") String outputDirectory) {
		// Reassigned later to the second sample's path, so an error message names whichever file
		// was being written.
		String resourceFileName = outputDirectory + "/GeocodeGlobalSingleDictDbResource.txt";
		// Make sure the output folder exists
		File outputDir = new File(outputDirectory);
		if(!outputDir.exists()){
			outputDir.mkdirs();
		}
		
		//Create file for Single Data set Values
		try {
			File outputFile = new File(resourceFileName);
			// If this write fails, the second sample is not attempted.
			DatabaseCommandsUtil.createSingleLocationResource(outputFile);
			
			resourceFileName = outputDirectory + "/GlobalGeocodeDoubleDictDbResource.txt";
			outputFile = new File(resourceFileName);
			DatabaseCommandsUtil.createMultiLocationResource(outputFile);
			
		} catch (IOException e) {
			logger.severe("Sample file could not be created: "+ e.getMessage());
			return null;
		}
		return "Sample files created in directory: " + outputDirectory;
	}

	/**
	 * Expects a JSON array; a JSON object throws, and callers' Throwable handlers log it.
	 */
	private List<ConfigurationModel> fromString(String json) {
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<ConfigurationModel>>() {
		}.getType();
		List<ConfigurationModel> modelList = gson.fromJson(json, listType);
		return modelList;
	}
	
	private ConfigurationModel fromStringModel(String json) {
		Gson gson = new Gson();
		ConfigurationModel model = gson.fromJson(json, ConfigurationModel.class);
		return model;
	}

	/**
	 * The reader is closed even if parsing throws; FileReader uses the platform default charset.
	 */
	private List<ConfigurationModel> fromFile(File file) throws IOException {
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<ConfigurationModel>>() {
		}.getType();
		List<ConfigurationModel> modelList;
		try (FileReader reader = new FileReader(file)) {
			modelList = gson.fromJson(reader, listType);
		}
		return modelList;
	}
}
