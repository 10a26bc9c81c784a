/*
 * Provides Spring Shell commands under "hub backup" that list, create, restore and delete graph
 * model backups over REST, using the connection from the injected CliContext. Each command builds
 * a URL under one service path, URL-encoding the model name and the optional path. It then issues
 * a GET, or a DELETE for removal, and parses the reply as a JSON object. Replies with a success
 * flag become either the result string or "Error: " plus the server's error text; list and
 * backup-all replies are instead drawn as ASCII tables by getBackupTable. Any exception is logged
 * twice and the command returns null.
 */
package com.pb.spectrum.graph.backup;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.RESTConnection;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class HubBackupCommands implements CommandMarker {

	/**
	 * The slf4j logger keeps the full stack trace at debug level, while the java.util.logging one
	 * records only the exception message as severe.
	 */
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(HubBackupCommands.class);
	private final java.util.logging.Logger errLogger = java.util.logging.Logger.getLogger(this.getClass().getName());
	
	/**
	 * These are the keys read from each JSON reply: a boolean flag, the payload returned when it
	 * is true, and the capitalised error key read when it is false.
	 */
	private final String SUCCESS_RESPONSE = "success";
	private final String RESULT_RESPONSE = "result";
	private final String ERROR_RESPONSE = "Error";

	/**
	 * Every URL built here starts with this prefix, and each command appends its own route and
	 * query string.
	 */
	private static final String HUB_SERVICE_URL = "/managers/NetworkAnalysisRuntime";

	private CliContext context;

	/**
	 * Commands read context directly, so one run before injection throws NullPointerException
	 * inside its try block and returns null.
	 */
	@Autowired
	public void setContext(CliContext context) {
		this.context = context;
	}

	@CliCommand(value = { "hub backup list" }, help = "list hub model backups")
	public String listBackupModels(
			@CliOption(key = { "p", "path" }, specifiedDefaultValue = "", unspecifiedDefaultValue = "", help = "The directory where backups have been written to. Default (\"\") for the default backup folder") String path) {

		try {
			RESTConnection connection = context.getConnection();

			// The reply is expected to map each model name to a boolean and goes straight to the
			// consistency table, with no success flag checked.
			String backupUrl = HUB_SERVICE_URL + "/streams/graphs/backups";
			// Trimming only decides whether to add the parameter; the untrimmed path is what gets
			// encoded. A blank path leaves the choice of folder to the server.
			if (!"".equals(path.trim()))
				backupUrl += "?path=" + URLEncoder.encode(path, "UTF-8");

			String modelsJSONStr = connection.get(backupUrl, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(modelsJSONStr);
			return getBackupConsistencyTable(jsonObject);
		} catch (Throwable e) {
			logger.debug("Exception getting list of models", e);
			errLogger.severe("Exception getting list of models: " + e.getMessage());
		}
		return null;
	}

	@CliCommand(value = { "hub backup model" }, help = "backup hub model")
	public String backupModel(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "name of the model") final String model,
			@CliOption(key = { "f", "fullBackup" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "true", help = "Perform a full (initial) backup if true or an incremental to an existing backup if false") String fullBackup,
			@CliOption(key = { "p",
					"path" }, specifiedDefaultValue = "", unspecifiedDefaultValue = "", help = "Target path for backup. Must be empty for full backup and must contain a full backup if incremental. Directory must have 'model.' prefix to be recognized by Spectrum. Default (\"\") to write to default backup folder") String path) {

		try {
			RESTConnection connection = context.getConnection();

			// fullBackup is appended exactly as typed, without encoding. For example, model "a b"
			// with the default gives .../backup/a+b?full=true, since URLEncoder turns a space into
			// +.
			String backupUrl = HUB_SERVICE_URL + "/streams/graphs/backup/" + URLEncoder.encode(model, "UTF-8") + "?full=" + fullBackup;
			// The path joins with & here because the query string already holds full.
			if (!"".equals(path.trim()))
				backupUrl += "&path=" + URLEncoder.encode(path, "UTF-8");

			String modelsJSONStr = connection.get(backupUrl, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(modelsJSONStr);
			// getBoolean throws if the flag is missing or not boolean-like, which lands in the
			// catch below.
			if (jsonObject.getBoolean(SUCCESS_RESPONSE))
				return jsonObject.getString(RESULT_RESPONSE);
			else
				return "Error: " + jsonObject.getString(ERROR_RESPONSE);
		} catch (Throwable e) {
			logger.debug("Exception backing up model " + model, e);
			errLogger.severe("Exception backing up model " + model + ": " + e.getMessage());

		}
		return null;
	}

	@CliCommand(value = { "hub backup restore" }, help = "restore from hub model backup")
	public String restoreModel(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "name of the model") final String model,
			@CliOption(key = { "d", "deleteIfExists" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "true", help = "Whether to allow restoring on top of an existing model (automatically deleting it first)") String deleteIfExists,
			@CliOption(key = { "p",
					"path" }, specifiedDefaultValue = "", unspecifiedDefaultValue = "", help = "The path of the backup. Directory must have 'model.' prefix to be recognized by Spectrum. Default (\"\") to restore from default backup folder") String path) {
		try {
			RESTConnection connection = context.getConnection();

			// Model m with default options gives .../backup/restore/m?deleteIfExists=true; the
			// flag value is not encoded.
			String restoreUrl = HUB_SERVICE_URL + "/streams/graphs/backup/restore/" + URLEncoder.encode(model, "UTF-8") + "?deleteIfExists="
					+ deleteIfExists;
			if (!"".equals(path.trim()))
				restoreUrl += "&path=" + URLEncoder.encode(path, "UTF-8");

			String modelsJSONStr = connection.get(restoreUrl, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(modelsJSONStr);

			if (jsonObject.getBoolean(SUCCESS_RESPONSE))
				return jsonObject.getString(RESULT_RESPONSE);
			else
				return "Error: " + jsonObject.getString(ERROR_RESPONSE);

		} catch (Throwable e) {
			logger.debug("Exception restoring back up of model " + model, e);
			errLogger.severe("Exception restoring back up of model " + model + ": " + e.getMessage());
		}
		return null;

	}

	@CliCommand(value = { "hub backup delete" }, help = "delete hub model backup")
	public String deleteBackupModel(
			@CliOption(key = { "m", "model" }, mandatory = true, help = "name of the model") final String model,
			@CliOption(key = { "p",
					"path" }, specifiedDefaultValue = "", unspecifiedDefaultValue = "", help = "The path of the backup. Directory must have 'model.' prefix to be recognized by Spectrum. Default (\"\") to restore from default backup folder") String path) {

		try {
			RESTConnection connection = context.getConnection();

			// This uses the same route as backupModel but with no query string yet, so the path
			// parameter starts with ?.
			String deleteUrl = HUB_SERVICE_URL + "/streams/graphs/backup/" + URLEncoder.encode(model, "UTF-8");
			if (!"".equals(path.trim()))
				deleteUrl += "?path=" + URLEncoder.encode(path, "UTF-8");

			// A DELETE request is made with no media type argument, unlike the GET calls; its
			// reply is still parsed as a JSON object.
			String modelsJSONStr = connection.delete(deleteUrl);
			JSONObject jsonObject = new JSONObject(modelsJSONStr);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE))
				return jsonObject.getString(RESULT_RESPONSE);
			else
				return "Error: " + jsonObject.getString(ERROR_RESPONSE);
		} catch (Throwable e) {
			logger.debug("Exception deleting backed up model " + model, e);
			errLogger.severe("Exception deleting backed up model " + model + ": " + e.getMessage());
		}

		return null;

	}

	@CliCommand(value = { "hub backup all" }, help = "backup all hub models")
	public String backupAllModels(
			@CliOption(key = { "f", "fullBackup" }, specifiedDefaultValue = "true", unspecifiedDefaultValue = "true", help = "Perform a full (initial) backup if true or an incremental to an existing backup if false") String fullBackup,
			@CliOption(key = { "p",
					"path" }, specifiedDefaultValue = "", unspecifiedDefaultValue = "", help = "The directory where backups are to be written to. Default (\"\") to backup to the default backup folder") String path) {

		try {
			RESTConnection connection = context.getConnection();

			// No model is named; full is the first query parameter, so any path joins with &.
			String backupUrl = HUB_SERVICE_URL + "/streams/graphs/backupall?full=" + fullBackup;
			if (!"".equals(path.trim()))
				backupUrl += "&path=" + URLEncoder.encode(path, "UTF-8");

			String results = connection.get(backupUrl, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(results);

			if (jsonObject.getBoolean(SUCCESS_RESPONSE))
				return getBackupStatusTable((JSONObject) jsonObject.get(RESULT_RESPONSE));
			else
				return "Error: " + jsonObject.getString(ERROR_RESPONSE);

		} catch (Throwable e) {
			logger.debug("Exception backing up all models", e);
			errLogger.severe("Exception backing up all models:" + e.getMessage());
		}
		return null;

	}

	/**
	 * Shows the name and status columns only.
	 */
	private String getBackupStatusTable(JSONObject jsonObject) throws CliException {
		return getBackupTable(jsonObject, false, true);
	}

	/**
	 * Shows the name and inconsistency-marker columns only.
	 */
	private String getBackupConsistencyTable(JSONObject jsonObject) throws CliException {
		return getBackupTable(jsonObject, true, false);
	}

	/**
	 * Builds one row per top-level key, sorted by name, and renders the rows with
	 * ASCIITableGenerator. The second argument of each addHeader is the row field the column
	 * reads. The two flags each add a column and are independent.
	 */
	private String getBackupTable(JSONObject jsonObject, boolean consistency, boolean status) throws CliException {
		Set<String> keys = jsonObject.keySet();
		List<String> models = new ArrayList<String>(keys);
		Collections.sort(models);
		// An empty object yields the text "No results" instead of a table.
		if (models.size() == 0)
			return "No results";

		JSONArray resultArray = new JSONArray();
		for (String model : models) {
			JSONObject obj = new JSONObject();
			obj.put("name", model);

			if (consistency)
				obj.put("hasInconsistency", jsonObject.getBoolean(model) ? "" : "X");
			if (status)
				obj.put("status", jsonObject.get(model));

			resultArray.put(obj);
		}

		ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
		tableGenerator.addHeader("Model Name", "name");
		if (consistency)
			tableGenerator.addHeader("Has Inconsistency", "hasInconsistency");
		if (status)
			tableGenerator.addHeader("Status", "status");

		return tableGenerator.generateTable(resultArray);
	}

}
