/*
 * Provides Spring Shell commands that manage graph models on the hub's network analysis service
 * through a RESTConnection taken from the injected CliContext. Each command builds a URL under the
 * service base path and issues a GET, POST or DELETE. It parses the JSON reply and returns either
 * its result text or "Error: " plus its error text. Export and import move metadata through a
 * local file or a server-side path, while the logical-model import fetches a model from the
 * metadata service and converts its entities and links into node and edge metadata first. Any
 * throwable is logged to both loggers and makes the command return null, and setContext must have
 * run before any command because each one reads context.
 */
package com.pb.spectrum.graph.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.RESTConnection;
import com.pb.spectrum.edv.dvcore.api.model.logical.Attribute;
import com.pb.spectrum.edv.dvcore.api.model.logical.Entity;
import com.pb.spectrum.edv.dvcore.api.model.logical.Link;
import com.pb.spectrum.edv.dvcore.api.model.logical.LogicalModel;
import com.pb.spectrum.metadata.cli.MetaDataResource;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

/**
 * HubModelCommands is a Spring Shell command class implementation used for exporting and importing models
 */

@SuppressWarnings({"ConstantConditions", "StringBufferReplaceableByString", "StringBufferMayBeStringBuilder"})
@Component
public class HubModelCommands implements CommandMarker {
	// Receives the full stack trace at debug level, while errLogger gets only a one-line severe
	// message.
	private static final org.slf4j.Logger logger = LoggerFactory.getLogger(HubModelCommands.class);
	private final java.util.logging.Logger errLogger = java.util.logging.Logger.getLogger(getClass().getName());

    // Keys read from the server's JSON replies: a boolean outcome, the text shown on success, and
    // the text shown on failure.
    private final String SUCCESS_RESPONSE = "success";
    private final String RESULT_RESPONSE = "result";
    private final String ERROR_RESPONSE = "Error";
    static final String UTF8_BOM = "\uFEFF";

    // Base path prefixed to every hub request; METADATA_RESOURCE_IMPORT_URL is used only by
    // importLogicalModel.
    private static final String HUB_SERVICE_URL = "/managers/NetworkAnalysisRuntime";
    private static final String METADATA_RESOURCE_IMPORT_URL = "/managers/metadatainsightsConfiguration/configuration/resource/";

	// Injected by Spring through setContext; every command gets its RESTConnection from it.
	private CliContext context;
	
	@Autowired
	public void setContext(CliContext context) {
		this.context = context;
	}


	// With --p the server writes the export itself; otherwise the JSON comes back and is written
	// locally. The local target is resolved this way: a blank --f gives ./<model>.json, an
	// existing directory gets <model>.json appended, and any other value is used as the file name.
	// For example, -m sales -f /tmp writes /tmp/sales.json.
	@CliCommand(value = "hub schema export", help="export metadata, monitors and queries")
	public String exportMetadata(
            @CliOption(key={"m","model"}, mandatory= true, help="model") String model,
			@CliOption(key={"p","path"}, mandatory= false, specifiedDefaultValue= "", unspecifiedDefaultValue= "", help="DEPRECATED: output file path relative to server") String serverPath,
			@CliOption(key={"f","file"}, mandatory= false, specifiedDefaultValue= "", unspecifiedDefaultValue= "", help="output file path relative to CLI") String localPath,
			@CliOption(key={"cm","copymonitors"}, specifiedDefaultValue= "true", unspecifiedDefaultValue= "true", help="whether to copy monitors") final String copymonitors,
			@CliOption(key={"cq","copyqueries"}, specifiedDefaultValue= "true", unspecifiedDefaultValue= "true", help="whether to copy queries") final String copyqueries)
	{
		try {
			RESTConnection connection = context.getConnection();
			JSONObject jsonObject;
            String deprecationMsg = "";
			// Trimming makes a whitespace-only --p count as absent, so that case takes the
			// local-file branch.
			if (!"".equals(serverPath.trim())) {
                deprecationMsg = "WARNING: The path option (--p) has been deprecated. Please migrate to the file option (--f)." + System.lineSeparator();
                // Only the server path is URL-encoded, because it travels in the query string; the
                // model name and the two flags are appended as given.
                String json = connection.get(HUB_SERVICE_URL + "/streams/graphs/exportMetadata/path/" + model + "?copyMonitors=" + copymonitors + "&copyQueries="+copyqueries + "&path="+ URLEncoder.encode(serverPath, "UTF-8"), MediaType.APPLICATION_JSON_TYPE);
                jsonObject = new JSONObject(json);
			}
            else {
                String json = connection.get(HUB_SERVICE_URL + "/streams/graphs/exportMetadata/json/" + model + "?copyMonitors=" + copymonitors + "&copyQueries=" + copyqueries, MediaType.APPLICATION_JSON_TYPE);
                jsonObject = new JSONObject(json);
                // The file is written only when the server reports success; on failure the check
                // below returns the server's error and no file is created.
                if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
                    File file = new File(localPath);
                    if ("".equals(localPath.trim()))
                        file = new File("." + File.separator + model + ".json");
                    else if (file.exists() && file.isDirectory()) {
                        file = new File(localPath + File.separator + model + ".json");
                    }
                    // Writes the reply's result string, which is the exported JSON text, as UTF-8.
                    // If writing throws, close is skipped and the catch returns null.
                    BufferedWriter bWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8.name()));
                    bWriter.write(jsonObject.getString(RESULT_RESPONSE));
                    bWriter.close();
                }
            }
			// This outcome check serves both branches, and only a successful export carries the
			// deprecation warning.
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return deprecationMsg + "Model metadata for " + model +" exported";
			} else {
				return "Error: "+ jsonObject.getString(ERROR_RESPONSE);
			}
		} catch (Throwable e) {
			logger.debug("Exception exporting metadata", e);
		   errLogger.severe("Exception exporting metadata: " + e.getMessage());
			return null;
		} 

	}

	// Mirrors exportMetadata. A server path is handed to the server by GET; otherwise a local file
	// is read and its JSON is POSTed. The local path resolves the same way: blank gives
	// ./<model>.json and a directory gets <model>.json appended.
	@CliCommand(value = "hub schema import", help="import metadata, monitors and queries")
	public String importMetadata(
            @CliOption(key={"m","model"}, mandatory= true, help="new target model") String model,
			@CliOption(key={"p","path"},  mandatory=false, specifiedDefaultValue="", unspecifiedDefaultValue="", help="DEPRECATED: input metadata file path relative to server") String serverPath,
			@CliOption(key={"f","file"},  mandatory=false, specifiedDefaultValue="", unspecifiedDefaultValue="", help="input metadata file path relative to CLI") String localPath
			) 
	{
		try {
			RESTConnection connection = context.getConnection();
			String json;
            String deprecationMsg = "";
			// Compared without trimming, so a --p of only spaces still takes the server-path
			// branch, unlike in export.
			if(!serverPath.equals("")) {
                deprecationMsg = "WARNING: The path option (--p) has been deprecated. Please migrate to the file option (--f)." + System.lineSeparator();
				json = connection.get(HUB_SERVICE_URL + "/streams/graphs/importMetadata/path/" + model + "?path="+ URLEncoder.encode(serverPath, "UTF-8"), MediaType.APPLICATION_JSON_TYPE);
			} else {
                File file = new File(localPath);
                if ("".equals(localPath.trim()))
                    file = new File("." + File.separator + model + ".json");
                else if (file.exists() && file.isDirectory()) {
                    file = new File(localPath + File.separator + model + ".json");
                }
                // Checked before reading, so a missing file yields a readable message instead of
                // the null returned from the catch.
                if (!file.exists()) {
                    return "Error: File " + file.getPath() + " not found.";
                }
                String contents = FileUtils.readFileToString(file, StandardCharsets.UTF_8.name());
                // Parsing and re-serialising rejects a file that is not a JSON object, since the
                // parse error reaches the catch. It also sends compact JSON; a file that starts
                // with a byte-order mark would fail this parse.
                JSONObject metadataObj = new JSONObject(contents);
				// Sends the body as text/json with a UTF-8 charset and asks for a JSON reply.
				json = connection.post(HUB_SERVICE_URL + "/streams/graphs/importMetadata/json/"+ model, metadataObj.toString(), new MediaType("text","json","UTF-8"), MediaType.APPLICATION_JSON_TYPE);
			}
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return deprecationMsg + jsonObject.getString(RESULT_RESPONSE);
			} else {
				return "Error: "+ jsonObject.getString(ERROR_RESPONSE);
			}
		} catch (Throwable e) {
			logger.debug("Exception importing metadata", e);
			errLogger.severe("Exception importing metadata: " + e.getMessage());
			return null;
		} 
	}

	// Fetches the named logical model from the metadata service, converts it with getMetadataJSON,
	// and posts the result to the same import endpoint used for file imports. A property-type
	// conflict found during conversion surfaces as an exception and therefore a null return.
	@CliCommand(value = "hub schema importLogicalModel", help="import logical model into Hub")
	public String importLogicalModel(
            @CliOption(key={"m","model"}, mandatory= true, help="new target model") String model,
			@CliOption(key={"n","logicalModelName"},  mandatory=true, help= "Name of the Logical Model to export") String logicalModelName
    ) {
		try {
			String json;
			RESTConnection connection = context.getConnection();

			ObjectMapper mapper = new ObjectMapper();

			// The boolean is concatenated into the path, so the segment is the literal text
			// "false".
			String response = connection.get(METADATA_RESOURCE_IMPORT_URL + "export/logicalModel/" +logicalModelName + "/" + false + "/",
					MediaType.APPLICATION_JSON_TYPE);

			// Jackson maps the reply into a MetaDataResource, whose embedded content holds the
			// logical model as JSON text.
			MetaDataResource dataVirtualizationResource= mapper.readValue(response, MetaDataResource.class);

			String metadataJSON = getMetadataJSON(dataVirtualizationResource);

			json = connection.post(HUB_SERVICE_URL + "/streams/graphs/importMetadata/json/"+ model, metadataJSON, new MediaType("text","json","UTF-8"), MediaType.APPLICATION_JSON_TYPE);

			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return jsonObject.getString(RESULT_RESPONSE);
			} else {
				return "Error: "+ jsonObject.getString(ERROR_RESPONSE);
			}
		} catch (Throwable e) {
			logger.debug("Exception importing metadata", e);
			errLogger.severe("Exception importing metadata: " + e.getMessage());
			return null;
		}
	}

	// Builds the import payload {"metadata":{edgeProperties, edgeLabels, nodeTypes,
	// nodeProperties, edgeCount:0, nodeCount:0}}. The arrays are attached before they are filled,
	// and org.json keeps the same instances, so items added later appear in the output. Every
	// count is written as 0.
	private String getMetadataJSON(MetaDataResource dataVirtualizationResource) throws Exception {

		// Name-to-type maps that force a property name to keep one type across all entities, and
		// separately across all links. A node property and an edge property may therefore share a
		// name with different types.
		Map<String, String> nodePropertyTypes = new HashMap<>();
		Map<String, String> edgePropertyTypes = new HashMap<>();
		JSONObject metadataObj = new JSONObject();
		JSONObject metadata = new JSONObject();
		metadataObj.put("metadata", metadata);

		JSONArray edgeProperties = new JSONArray();
		JSONArray edgeLabels = new JSONArray();
		JSONArray nodeTypes = new JSONArray();
		JSONArray nodeProperties = new JSONArray();
		metadata.put("edgeProperties", edgeProperties);
		metadata.put("edgeLabels", edgeLabels);
		metadata.put("nodeTypes", nodeTypes);
		metadata.put("nodeProperties", nodeProperties);
		metadata.put("edgeCount", 0);
		metadata.put("nodeCount", 0);

		String logicalModelJSON = dataVirtualizationResource.getResource().getResourceContentAsJSON();
		ObjectMapper mapper = new ObjectMapper();
		LogicalModel logicalModel = mapper.readValue(logicalModelJSON, LogicalModel.class);

		// Each entity becomes one node type that lists its attribute names, while each distinct
		// attribute name is also recorded once in nodeProperties.
		for (Entity entity: logicalModel.getEntities()) {

			JSONObject nodeType = new JSONObject();
			nodeTypes.put(nodeType);
			nodeType.put("type", entity.getName());
			JSONArray properties = new JSONArray();
			nodeType.put("properties", properties);

			for (Attribute attribute: entity.getAttributes()) {

				String name = attribute.getName();
				String type = attribute.getType();
				// Example: if entities A and B both have id of type integer, nodeProperties gets
				// one entry {name:id, type:int} and both node types list id. If B's id were
				// string, this throws and the import returns null.
				if (nodePropertyTypes.keySet().contains(name)) {
					if (! nodePropertyTypes.get(name).equals(type) ) {
						throw new Exception("Node property " + name + " cannot be defined as type" + type + "as it has already been defined as type" + nodePropertyTypes.get(name) );
					}
				}
				else {
					// The map keeps the raw type, so conflicts are compared before conversion:
					// "integer" and "int" count as different types.
					nodePropertyTypes.put(name, type);
					JSONObject nodeProperty = new JSONObject();
					nodeProperties.put(nodeProperty);
					nodeProperty.put("name", name);
					nodeProperty.put("type", convertType(type));
					// Node properties get indexType "NONE". Edge properties are given null below,
					// and org.json drops a key put with null, so edge properties carry no
					// indexType entry.
					nodeProperty.put("indexType", "NONE");
					nodeProperty.put("count", 0);
				}

				// The per-type property list is added for every attribute, including names already
				// registered, so each node type lists all of its own attributes.
				JSONObject property = new JSONObject();
				properties.put(property);
				property.put("name", name);
				property.put("count", 0);

			}
		}

		// Each link becomes one edge label with a single from/to pair taken from its source and
		// target entity names; links with the same name produce separate labels.
		for (Link link: logicalModel.getLinks()) {

			JSONObject edgeLabel = new JSONObject();
			edgeLabels.put(edgeLabel);
			edgeLabel.put("label", link.getName());
			JSONArray edgeNodeTypes = new JSONArray();
			edgeLabel.put("nodesTypes", edgeNodeTypes);

			JSONObject edgeNodeType = new JSONObject();
			edgeNodeTypes.put(edgeNodeType);

			edgeNodeType.put("fromType", link.getSourceEntity().getName());
			edgeNodeType.put("toType", link.getTargetEntity().getName());
			edgeNodeType.put("count",0);

			JSONArray properties = new JSONArray();
			edgeLabel.put("properties", properties);

			for (Attribute attribute: link.getAttributes()) {
				String name = attribute.getName();
				String type = attribute.getType();
				// Same single-type rule as for nodes, but checked only among link attributes.
				if (edgePropertyTypes.keySet().contains(name)) {
					if (! edgePropertyTypes.get(name).equals(type)) {
						throw new Exception("Edge property " + name + " cannot be defined as type" + type + "as it has already been defined as type" + edgePropertyTypes.get(name));
					}
				}
				else {
					edgePropertyTypes.put(name, type);
					JSONObject edgeProperty = new JSONObject();
					edgeProperties.put(edgeProperty);
					edgeProperty.put("name", name);
					edgeProperty.put("type", convertType(type));
					edgeProperty.put("indexType", (String) null);
					edgeProperty.put("count", 0);
				}

				JSONObject property = new JSONObject();
				properties.put(property);
				property.put("name", name);
				property.put("count", 0);

			}
		}

		return metadataObj.toString();
	}

	// Renames "integer" to "int" and passes every other type through unchanged. A null type makes
	// the string switch throw, which ends the whole import.
	private String convertType (String type) {
		switch (type) {
			case "integer":
				type = "int";
				break;
			default:
				break;
		}
		return type;
	}


	// With --c the work goes to listModelsWithCounts. Otherwise the server returns a JSON array of
	// model names, which is sorted and shown as a one-column table.
	@CliCommand (value = "hub model list", help="List all models")
	public String listModels (
			@CliOption(key={"c","counts"}, mandatory = false, help = "edge and node counts", specifiedDefaultValue = "true", unspecifiedDefaultValue = "false") Boolean printCounts)
	{
		try {
			if (printCounts) {
				return listModelsWithCounts();
			}

			RESTConnection connection = context.getConnection();
			String modelsJSONStr = connection.get(HUB_SERVICE_URL + "/streams/graphs", MediaType.APPLICATION_JSON_TYPE);

			JSONArray jsonArray = new JSONArray(modelsJSONStr);

			// An empty array gives "No results" instead of an empty table.
			if (jsonArray.length() == 0) {
				return "No results";
			}

			List <String> modelNames = new ArrayList<String>();
			for (int i=0;i<jsonArray.length();i++) {
				modelNames.add(jsonArray.getString(i));
			}
			// Natural String ordering, so the sort is case-sensitive and uppercase names come
			// before lowercase ones.
			Collections.sort(modelNames);


			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
			tableGenerator.addHeader("Model Name", "name");
			return tableGenerator.generateTable("Model Name", modelNames);

		} catch (Throwable e) {
			logger.debug("Exception getting list of models", e);
			errLogger.severe("Exception getting list of models: " + e.getMessage());
			return null;
		} 
	}

	// Lists each model with its node and edge counts from the counts endpoint, and the table
	// columns are bound to the graphName, edgeCount and nodeCount keys of each reply object.
	private String listModelsWithCounts ()  {

		try {
			RESTConnection connection = context.getConnection();

			logger.debug(HUB_SERVICE_URL + "/streams/graphs");

			String rowData = connection.get(HUB_SERVICE_URL + "/streams/graphs/counts", MediaType.APPLICATION_JSON_TYPE);

			// Only a zero-length body gives "No results"; an empty JSON array goes on to the table
			// generator.
			if (rowData.length() == 0) {
				return "No results";
			}
			JSONArray ja = new JSONArray(rowData);

			List <String> modelNames = new ArrayList<String>();
			for (int i=0;i<ja.length();i++) {
				JSONObject jo = new JSONObject(ja.getJSONObject(i));
				if (! "{}".equals(jo.toString())) {

					modelNames.add(jo.getString("graphName"));
				}
			}
			Collections.sort(modelNames);
			modelNames.add(HUB_SERVICE_URL + "/streams/graphs");

			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
			tableGenerator.addHeader("Model Name", "graphName");
			tableGenerator.addHeader("Edge Count", "edgeCount");
			tableGenerator.addHeader("Node Count", "nodeCount");

			// The table is built directly from the reply array, so rows keep the server's order
			// rather than the sorted name list.
			return tableGenerator.generateTable(ja);

		} catch (Throwable e) {
			logger.debug("Exception getting list of models", e);
			errLogger.severe("Exception getting list of models: " + e.getMessage());
			return null;
		}

	}

	// Differs from copyModel only in the endpoint (copyMetadata rather than copy). The two names
	// are inserted as path segments without encoding, and the flag strings are passed through
	// unchecked.
	@CliCommand (value = "hub schema copy", help="Copy hub schema")
	public String copySchema (
			@CliOption(key={"m","model"}, mandatory = true, help = "name of the model") final String model,
			@CliOption(key={"nm","newmodel"}, mandatory = true, help = "name for the new model") final String newmodel,
			@CliOption(key={"cm","copymonitors"}, specifiedDefaultValue= "true", unspecifiedDefaultValue= "true", help="whether to copy monitors") final String copymonitors,
			@CliOption(key={"cq","copyqueries"}, specifiedDefaultValue= "true", unspecifiedDefaultValue= "true", help="whether to copy queries") final String copyqueries) 
	{
		try {
			RESTConnection connection = context.getConnection();
			String baseURL = HUB_SERVICE_URL + "/streams/graphs/copyMetadata/" + model +"/" + newmodel;
			String responseJSON = connection.get(baseURL + "?copyMonitors=" + copymonitors + "&copyQueries=" + copyqueries, MediaType.APPLICATION_JSON_TYPE);
			final JSONObject jsonObject = new JSONObject(responseJSON);

			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return jsonObject.getString(RESULT_RESPONSE);
			} else {
				return "Error: "+ jsonObject.getString(ERROR_RESPONSE);
			}	

		} catch (Throwable e) {
			logger.debug("Exception copying model " + model, e);
			errLogger.severe("Exception copying model " + model + ": " + e.getMessage());
			return null;
		} 
	}


	// Calls the copy endpoint with the same parameters as copySchema and reports the outcome the
	// same way.
	@CliCommand (value = "hub model copy", help="Copy hub model")
	public String copyModel (
			@CliOption(key={"m","model"}, mandatory = true, help = "name of the model") final String model,
			@CliOption(key={"nm","newmodel"}, mandatory = true, help = "name for the new model") final String newmodel,
			@CliOption(key={"cm","copymonitors"}, specifiedDefaultValue= "true", unspecifiedDefaultValue= "true", help="whether to copy monitors") final String copymonitors,
			@CliOption(key={"cq","copyqueries"}, specifiedDefaultValue= "true", unspecifiedDefaultValue= "true", help="whether to copy queries") final String copyqueries) 
	{
		try {
			RESTConnection connection = context.getConnection();
			String baseURL = HUB_SERVICE_URL + "/streams/graphs/copy/" + model +"/" + newmodel;
			String responseJSON = connection.get(baseURL + "?copyMonitors=" + copymonitors + "&copyQueries=" + copyqueries, MediaType.APPLICATION_JSON_TYPE);
			final JSONObject jsonObject = new JSONObject(responseJSON);

			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return jsonObject.getString(RESULT_RESPONSE);
			} else {
				return "Error: "+ jsonObject.getString(ERROR_RESPONSE);
			}	

		} catch (Throwable e) {
			logger.debug("Exception copying model " + model, e);
			errLogger.severe("Exception copying model " + model + ": " + e.getMessage());
			return null;
		} 
	}


	// Issues a GET on the clear endpoint for the model and reports the reply's result or error.
	@CliCommand (value = "hub model clear", help="Clear hub model")
	public String clearModel (
            @CliOption(key={"m","model"}, mandatory = true, help = "name of the model") final String model)
	{

		try {
			RESTConnection connection = context.getConnection();
			String modelsJSONStr = connection.get(HUB_SERVICE_URL + "/streams/graphs/clear/" + model, MediaType.APPLICATION_JSON_TYPE);
			JSONObject jsonObject = new JSONObject(modelsJSONStr);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return jsonObject.getString(RESULT_RESPONSE);
			}
			else {
				return "Error: " + jsonObject.getString(ERROR_RESPONSE);
			}
			
		} catch (Throwable e) {
            logger.debug("Exception clearing model " + model,e);
            errLogger.severe("Exception clearing model " + model + ": " + e.getMessage());
			return null;
		} 

	}

	// Uses an HTTP DELETE on the model's resource path rather than a GET, and reads the JSON reply
	// the same way as the other commands.
	@CliCommand (value = "hub model delete", help="Delete hub model")
	public String deleteModel (
            @CliOption(key={"m","model"}, mandatory = true, help = "name of the model") final String model)
	{

		try {
			RESTConnection connection = context.getConnection();
			String response =  connection.delete(HUB_SERVICE_URL + "/streams/graphs/" + model);

			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return jsonObject.getString(RESULT_RESPONSE);
			}
			else {
				return "Error: " + jsonObject.getString(ERROR_RESPONSE);
			}

		} catch (Throwable e) {
            logger.debug("Exception deleting model " + model,e);
            errLogger.severe("Exception deleting model " + model + ": " + e.getMessage());
			return null;
		}
		
	}

	// Asks the server by GET to create security entities for the model and relays the outcome.
	@CliCommand (value = "hub model create security", help="Create security entities for hub model")
	public String createModelSecurityEntities (
            @CliOption(key={"m","model"}, mandatory = true, help = "name of the model") final String model)
	{

		try {
			RESTConnection connection = context.getConnection();
			String response =  connection.get(HUB_SERVICE_URL + "/streams/graphs/createSecurity/" + model, MediaType.APPLICATION_JSON_TYPE);

			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
				return jsonObject.getString(RESULT_RESPONSE);
			}
			else {
				return "Error: " + jsonObject.getString(ERROR_RESPONSE);
			}

		} catch (Throwable e) {
            logger.debug("Exception creating security entities for model " + model,e);
            errLogger.severe("Exception creating security entities for model " + model + ": " + e.getMessage());
			return null;
		}
		
	}


	// Reindexes either one named model or all models and shows the per-model status rows returned
	// by the server.
	@CliCommand (value = "hub model reindex", help="Reindex one or all models")
	public String reindexModels (
            @CliOption(key={"m","model"}, specifiedDefaultValue= "", unspecifiedDefaultValue= "", help="model to index") final String model,
            @CliOption(key={"a","all"}, specifiedDefaultValue="true", unspecifiedDefaultValue="false", help="index all models") final String indexAll
	)  {

		try {
			RESTConnection connection = context.getConnection();
			String baseURL = HUB_SERVICE_URL + "/streams/graphs/reindex";

			boolean foundModel = false;
			boolean all = false;
			// parseBoolean returns true only for "true", ignoring case, so any other text means
			// false.
			try {all = Boolean.parseBoolean(indexAll); }
			catch (Exception e) {throw new Exception ("Invalid value for \"all\". Valid values are true and false");}

			if (! model.trim().equals("")) {
				foundModel = true;
			}
			// exactly one of a model name or the all option must be given
			if (!foundModel ^ all) {
				// For example, -m sales -a gives both options and -m "" with no -a gives neither,
				// and both cases reach this exception.
				throw new Exception ("Invalid options. You must specify a model or use the all option to index all.");
			}
			// Defaults to all=true and is replaced when a model is named. For example, -m " sales
			// " gives ?model=sales; the name is not URL-encoded.
			String qs = "all=true";
			if (foundModel) {
				qs = "model=" + model.trim();
			}
			String url = baseURL + "?" + qs;
			String responseJSON = connection.get(url, MediaType.APPLICATION_JSON_TYPE);

			// The reply is an array of per-model objects whose modelName, status, indexProvider
			// and failureMessage keys fill the four columns.
			JSONArray ja = new JSONArray(responseJSON);

			ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
			tableGenerator.addHeader("Model Name", "modelName");
			tableGenerator.addHeader("status", "status");
			tableGenerator.addHeader("index type", "indexProvider");
			tableGenerator.addHeader("failure message if applicable", "failureMessage");
			return tableGenerator.generateTable(ja);

		} catch (Throwable e) {
			// Logged at error level with the stack trace, unlike the other commands, which log
			// traces at debug.
			logger.error("Exception reindexing " , e);
			errLogger.severe("Exception reindexing " + e.getMessage());
			return null;
		} 
	}
	
}
