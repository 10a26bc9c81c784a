/*
 * Spring Shell commands under "hub schema" that read and change a model's schema through REST
 * calls to a server-side schema service. Each command takes the RESTConnection from the injected
 * CliContext and builds a URL from the service base path plus a node or edge subpath. The model
 * name goes into the path and user values into query parameters, all URL-encoded. Modify, rename
 * and delete commands POST and report a result or job id; list commands GET and render the
 * "result" payload as ASCII tables through the private table helpers. A false "success" flag shows
 * the server's "Error" text; any thrown problem is logged to two loggers and the command returns
 * null.
 */
package com.pb.spectrum.graph.schema;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.RESTConnection;

import java.net.URLEncoder;
import java.util.Locale;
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
public class HubSchemaCommands implements CommandMarker {
    /**
     * Receives the full stack trace of a failed command, but only at debug level.
     */
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(HubSchemaCommands.class);
    /**
     * Receives only the exception message, at severe level, so a failure is visible without debug
     * logging switched on.
     */
    private final java.util.logging.Logger errLogger = java.util.logging.Logger.getLogger(getClass().getName());

    /**
     * Key of the boolean flag checked on every reply; org.json's getBoolean throws when the key is
     * missing, which lands in the command's catch and yields null.
     */
    private final String SUCCESS_RESPONSE = "success";
    /**
     * Key of the payload: a result or job id for change commands, an array for most list commands,
     * and an object for "hub schema list all".
     */
    private final String RESULT_RESPONSE = "result";
    /**
     * Key of the failure text, read only when the success flag is false; note the capital E, which
     * must match the server's reply exactly.
     */
    private final String ERROR_RESPONSE = "Error";
    /**
     * Value Spring Shell supplies when -e or -r is given with no value; commands that see it leave
     * out the typeName parameter, so the request names no single type.
     */
    private final String ALL = "_ALL_";

    /**
     * Every request URL starts with this path, resolved against whatever server the RESTConnection
     * targets, followed by a /nodes, /edges or /all subpath.
     */
    private final static String HUB_SERVICE_URL = "/managers/NetworkAnalysisRuntime/schema";

    /**
     * Shared by all commands; null until the setter below is called by injection.
     */
    private CliContext context;

  /**
   * Setter injection supplies the context that holds the REST connection.
   */
  @Autowired
  public void setContext(CliContext context) {
    this.context = context;
  }

    /**
     * Maps the index-type name to a numeric code, then POSTs with an empty body. Example: -m "My
     * Model" -p name -i Exact lowercases to "exact", giving code 2 and the URL
     * .../nodes/indexes/modify/My+Model?propertyName=name&indexType=2&waitForComplete=false when
     * -w is omitted and its default "false" applies.
     */
    @CliCommand(value = {"hub schema modify indexType"}, help = "change a model property index type")
    public String modifyPropertyIndex(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                                      @CliOption(key = {"p", "property"}, mandatory = true, help = "property to be indexed") String propertyName,
                                      @CliOption(key = {"i", "index"}, mandatory = true, help = "new index type; valid values are NONE, EXACT, or CASE_INSENSITIVE ") String type,
                                      @CliOption(key = {"w", "waitForComplete"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode") String waitForComplete) {
        try {
            // 0 serves as the "no match" marker, because the switch has no default branch and
            // leaves it untouched for unknown names.
            int indexType = 0; // default
            switch (type.toLowerCase(Locale.ROOT)) {
                case "none":
                    indexType = 1;
                    break;
                case "exact":
                    indexType = 2;
                    break;
                case "case_insensitive":
                    indexType = 3;
                    break;
            }
            // The exception is caught by this method's own catch, so an unknown type ends with a
            // severe log line and a null return rather than a returned message.
            if (indexType == 0) {
                throw new IllegalArgumentException("Invalid index type specified. Valid options are NONE, EXACT, or CASE_INSENSITIVE");
            }

            // Fails with a NullPointerException, caught below, if the context was never injected.
            RESTConnection connection = context.getConnection();
            // Model and property name are encoded (a space becomes "+"); the numeric index code
            // needs no encoding.
            String url = HUB_SERVICE_URL +  "/nodes/indexes/modify/" + URLEncoder.encode(model, "UTF-8") +
                    "?propertyName=" + URLEncoder.encode(propertyName, "UTF-8") + "&indexType=" + indexType;
            // The option value is appended as given, without encoding, and is only skipped when
            // null.
            if (waitForComplete != null) {
                url += "&waitForComplete=" + waitForComplete;
            }
            // All inputs travel in the URL, so the body is empty; JSON is both the declared
            // content type and the accepted reply type.
            String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE,
                    MediaType.APPLICATION_JSON_TYPE);
            // A reply that is not a JSON object makes this constructor throw, which the catch
            // turns into a null return.
            JSONObject jsonObject = new JSONObject(results);
            if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
                // Compared ignoring case, so "TRUE" also selects the synchronous message;
                // otherwise the result is shown as a job id for "hub job status --id".
                if ("true".equalsIgnoreCase(waitForComplete)) {
                    return "Index change successfully submitted. " + jsonObject.get(RESULT_RESPONSE) + "'.";
                } else {
                    return "Index change successfully submitted. \nStatus can be checked using " +
                            "'hub job status --id " + jsonObject.get(RESULT_RESPONSE) + "'.";
                }
            } else {
                // getString throws if the reply has no Error key, so a failure reply without it
                // also ends in the catch.
                return "Error: " + jsonObject.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception modifying index type", t);
            errLogger.severe("Exception modifying index type: " + t.getMessage());
            return null;
        }
    }
  
    /**
     * POSTs to /nodes/types/rename/{model} with the old and new type names; reply handling matches
     * modifyPropertyIndex, with the wait option choosing between an inline result and a job id.
     */
    @CliCommand(value = {"hub schema rename entityType"}, help = "rename a model entity type")
    public String renameEntityType(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                                     @CliOption(key = {"e", "entityType"}, mandatory = true, help = "entity type to be renamed") String sourceName,
                                     @CliOption(key = {"ne", "newEntityType"}, mandatory = true, help = "new entity type name") String targetName,
                                     @CliOption(key = {"w", "waitForComplete"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode") String waitForComplete) {

        try {
            RESTConnection connection = context.getConnection();
            // Example: -m m1 -e Person -ne "Human Being" gives
            // .../nodes/types/rename/m1?sourceName=Person&targetName=Human+Being.
            String url = HUB_SERVICE_URL + "/nodes/types/rename/" + URLEncoder.encode(model, "UTF-8") + "?sourceName=" + URLEncoder.encode(sourceName, "UTF-8") +
                    "&targetName=" + URLEncoder.encode(targetName, "UTF-8");
            // Appended after the required parameters, so it always follows an existing "?" and
            // uses "&".
            if (waitForComplete != null) {
                url += "&waitForComplete=" + waitForComplete;
            }
            String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE,
                    MediaType.APPLICATION_JSON_TYPE);
            JSONObject jsonObject = new JSONObject(results);
            // A missing "success" key throws here and yields null rather than an error message.
            if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
                if ("true".equalsIgnoreCase(waitForComplete)) {
                    return "Entity type rename successfully submitted. " + jsonObject.get(RESULT_RESPONSE) + "'.";
                } else {
                    return "Entity type rename successfully submitted. \nStatus can be checked using " +
                            "'hub job status --id " + jsonObject.get(RESULT_RESPONSE) + "'.";
                }
            } else {
                return "Error: " + jsonObject.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception renaming entity type", t);
            errLogger.severe("Exception renaming entity type: " + t.getMessage());
            return null;
        }
    }

    /**
     * Same flow as renameEntityType but against /edges/types/rename/, with two optional
     * entity-type filters that are passed on only when given.
     */
    @CliCommand(value = {"hub schema rename relationshipLabel"}, help = "rename a model relationship label")
    public String renameRelationshipLabel(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                               @CliOption(key = {"r", "relationshipLabel"}, mandatory = true, help = "relationship label to be renamed") String sourceName,
                               @CliOption(key = {"nr", "newRelationshipLabel"}, mandatory = true, help = "new relationship label name") String targetName,
                               @CliOption(key = {"s", "sourceEntityType"}, help = "type of the source entity") String sourceEntityType,
                               @CliOption(key = {"t", "targetEntityType"}, help = "type of the target entity") String targetEntityType,
                               @CliOption(key = {"w", "waitForComplete"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode") String waitForComplete) {

        try {
            RESTConnection connection = context.getConnection();
            String url = HUB_SERVICE_URL + "/edges/types/rename/" + URLEncoder.encode(model, "UTF-8") + "?sourceName=" + URLEncoder.encode(sourceName, "UTF-8") +
                    "&targetName=" + URLEncoder.encode(targetName, "UTF-8");
            // Each optional parameter begins with "&" because "?sourceName" is always present
            // first, so the order of these three appends does not matter to the query.
            if (waitForComplete != null) {
                url += "&waitForComplete=" + waitForComplete;
            }
            // An omitted option has no declared default and arrives as null, so the parameter is
            // left out of the URL.
            if (sourceEntityType != null) {
                url += "&sourceEntityType=" + URLEncoder.encode(sourceEntityType, "UTF-8");
            }
            if (targetEntityType != null) {
                url += "&targetEntityType=" + URLEncoder.encode(targetEntityType, "UTF-8");
            }
            String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE,
                    MediaType.APPLICATION_JSON_TYPE);
            JSONObject jsonObject = new JSONObject(results);
            if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
                if ("true".equalsIgnoreCase(waitForComplete)) {
                    return "Relationship label type rename successfully submitted. " + jsonObject.get(RESULT_RESPONSE) + "'.";
                } else {
                    return "Relationship label type rename successfully submitted. \nStatus can be checked using " +
                            "'hub job status --id " + jsonObject.get(RESULT_RESPONSE) + "'.";
                }
            } else {
                return "Error: " + jsonObject.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception renaming relationship label", t);
            errLogger.severe("Exception renaming relationship label: " + t.getMessage());
            return null;
        }
    }

    /**
     * POSTs to /nodes/types/delete/{model} with typeName as the only required query parameter; the
     * reply is handled like the rename commands.
     */
    @CliCommand(value = {"hub schema delete entityType"}, help = "delete a model entity type")
    public String deleteEntityType(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                                   @CliOption(key = {"e", "entityType"}, mandatory = true, help = "entity type to be deleted") String typeName,
                                   @CliOption(key = {"w", "waitForComplete"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode") String waitForComplete) {
        try {
            RESTConnection connection = context.getConnection();
            // Example: -m m1 -e Person gives .../nodes/types/delete/m1?typeName=Person before the
            // wait flag is appended.
            String url = HUB_SERVICE_URL + "/nodes/types/delete/" + URLEncoder.encode(model, "UTF-8") + "?typeName=" + URLEncoder.encode(typeName, "UTF-8");
            if (waitForComplete != null) {
                url += "&waitForComplete=" + waitForComplete;
            }
            // The empty string is the request body; the service reads only the query parameters
            // built above.
            String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE,
                    MediaType.APPLICATION_JSON_TYPE);
            JSONObject jsonObject = new JSONObject(results);
            if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
                if ("true".equalsIgnoreCase(waitForComplete)) {
                    return "Entity type delete successfully submitted. " + jsonObject.get(RESULT_RESPONSE) + "'.";
                } else {
                    return "Entity type delete successfully submitted. \nStatus can be checked using " +
                            "'hub job status --id " + jsonObject.get(RESULT_RESPONSE) + "'.";
                }
            } else {
                return "Error: " + jsonObject.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception deleting entity type", t);
            errLogger.severe("Exception deleting entity type: " + t.getMessage());
            return null;
        }
    }

    /**
     * Deletes a relationship label via /edges/types/delete/{model}; optional source and target
     * entity types are added only when supplied.
     */
    @CliCommand(value = {"hub schema delete relationshipLabel"}, help = "delete a model relationship label")
    public String deleteRelationshipLabel(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                               @CliOption(key = {"r", "relationshipLabel"}, mandatory = true, help = "relationship label to be deleted") String typeName,
                               @CliOption(key = {"s", "sourceEntityType"}, help = "type of the source entity") String sourceEntityType,
                               @CliOption(key = {"t", "targetEntityType"}, help = "type of the target entity") String targetEntityType,
                               @CliOption(key = {"w", "waitForComplete"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode") String waitForComplete) {
        try {
            RESTConnection connection = context.getConnection();
            String url = HUB_SERVICE_URL + "/edges/types/delete/" + URLEncoder.encode(model, "UTF-8") + "?typeName=" + URLEncoder.encode(typeName, "UTF-8");
            if (waitForComplete != null) {
                url += "&waitForComplete=" + waitForComplete;
            }
            // Filters are appended after the wait flag; since each starts with "&", their position
            // in the query does not change how they parse.
            if (sourceEntityType != null) {
                url += "&sourceEntityType=" + URLEncoder.encode(sourceEntityType, "UTF-8");
            }
            if (targetEntityType != null) {
                url += "&targetEntityType=" + URLEncoder.encode(targetEntityType, "UTF-8");
            }
            String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE,
                    MediaType.APPLICATION_JSON_TYPE);
            JSONObject jsonObject = new JSONObject(results);
            if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
                if ("true".equalsIgnoreCase(waitForComplete)) {
                    return "Relationship label type delete successfully submitted. " + jsonObject.get(RESULT_RESPONSE) + "'.";
                } else {
                    return "Relationship label type delete successfully submitted. \nStatus can be checked using " +
                            "'hub job status --id " + jsonObject.get(RESULT_RESPONSE) + "'.";
                }
            } else {
                return "Error: " + jsonObject.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception deleting relationship label", t);
            errLogger.severe("Exception deleting relationship label: " + t.getMessage());
            return null;
        }
    }

    /**
     * The entityType option has three states: omitted (null) and given bare ("_ALL_") both send no
     * typeName, while -e Person sends typeName=Person.
     */
    @CliCommand(value = {"hub schema rename entityProperty"}, help = "rename an entity property of a model")
    public String renameEntityProperty(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                                     @CliOption(key = {"e", "entityType"}, specifiedDefaultValue = "_ALL_", help = "target entity type; all entity types if no value specified") String entityType,
                                     @CliOption(key = {"p", "property"}, mandatory = true, help = "property to be renamed") String sourceName,
                                     @CliOption(key = {"np", "newProperty"}, mandatory = true, help = "new property name") String targetName,
                                     @CliOption(key = {"w", "waitForComplete"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode") String waitForComplete) {

        try {
            RESTConnection connection = context.getConnection();
            String url = HUB_SERVICE_URL + "/nodes/properties/rename/";
            // Starts empty so the concatenation below adds nothing when no single type is
            // requested.
            String typeNameParam = "";
            if (entityType != null) {
                // Example: -e Person gives "&typeName=Person"; -e alone gives "".
                typeNameParam = ALL.equals(entityType) ? "" : "&typeName=" + URLEncoder.encode(entityType, "UTF-8");
            }
            // typeNameParam already starts with "&", so it can be joined directly after the
            // required targetName parameter.
            url = url + URLEncoder.encode(model, "UTF-8") + "?sourceName=" + URLEncoder.encode(sourceName, "UTF-8") +
                    "&targetName=" + URLEncoder.encode(targetName, "UTF-8") + typeNameParam;
            if (waitForComplete != null) {
                url += "&waitForComplete=" + waitForComplete;
            }
            // Same empty-body POST and JSON reply handling as the other change commands.
            String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE,
                    MediaType.APPLICATION_JSON_TYPE);
            JSONObject jsonObject = new JSONObject(results);
            if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
                if ("true".equalsIgnoreCase(waitForComplete)) {
                    return "Property rename successfully submitted. " + jsonObject.get(RESULT_RESPONSE) + "'.";
                } else {
                    return "Property rename successfully submitted. \nStatus can be checked using " +
                            "'hub job status --id " + jsonObject.get(RESULT_RESPONSE) + "'.";
                }
            } else {
                return "Error: " + jsonObject.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception renaming property", t);
            errLogger.severe("Exception renaming property: " + t.getMessage());
            return null;
        }
    }

    /**
     * Like renameEntityProperty but on /edges/properties/rename/; typeNameParam also collects the
     * source and target entity filters, so those are sent even when no label is given.
     */
    @CliCommand(value = {"hub schema rename relationshipProperty"}, help = "rename a relationship property of a model")
    public String renameRelationshipProperty(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                                      @CliOption(key = {"r", "relationshipLabel"}, specifiedDefaultValue = "_ALL_", help = "target relationship label; all relationship labels if no value specified") String relationshipLabel,
                                      @CliOption(key = {"p", "property"}, mandatory = true, help = "property to be renamed") String sourceName,
                                      @CliOption(key = {"np", "newProperty"}, mandatory = true, help = "new property name") String targetName,
                                      @CliOption(key = {"s", "sourceEntityType"}, help = "type of the source entity") String sourceEntityType,
                                      @CliOption(key = {"t", "targetEntityType"}, help = "type of the target entity") String targetEntityType,
                                      @CliOption(key = {"w", "waitForComplete"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode") String waitForComplete) {

        try {
            RESTConnection connection = context.getConnection();
            String url = HUB_SERVICE_URL + "/edges/properties/rename/";
            String typeNameParam = "";
            // Example: -r knows adds "&typeName=knows", -r alone adds nothing, and an omitted -r
            // also adds nothing.
            if (relationshipLabel != null) {
                typeNameParam = ALL.equals(relationshipLabel) ? "" : "&typeName=" + URLEncoder.encode(relationshipLabel, "UTF-8");
            }
            // Appended with += so an earlier typeName, if any, is kept in front of the entity
            // filters.
            if (sourceEntityType != null) {
                typeNameParam += "&sourceEntityType=" + URLEncoder.encode(sourceEntityType, "UTF-8");
            }
            if (targetEntityType != null) {
                typeNameParam += "&targetEntityType=" + URLEncoder.encode(targetEntityType, "UTF-8");
            }
            // All optional pieces are inserted after targetName and before the wait flag.
            url = url + URLEncoder.encode(model, "UTF-8") + "?sourceName=" + URLEncoder.encode(sourceName, "UTF-8") +
                    "&targetName=" + URLEncoder.encode(targetName, "UTF-8") + typeNameParam;
            if (waitForComplete != null) {
                url += "&waitForComplete=" + waitForComplete;
            }
            String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE,
                    MediaType.APPLICATION_JSON_TYPE);
            JSONObject jsonObject = new JSONObject(results);
            if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
                if ("true".equalsIgnoreCase(waitForComplete)) {
                    return "Property rename successfully submitted. " + jsonObject.get(RESULT_RESPONSE) + "'.";
                } else {
                    return "Property rename successfully submitted. \nStatus can be checked using " +
                            "'hub job status --id " + jsonObject.get(RESULT_RESPONSE) + "'.";
                }
            } else {
                return "Error: " + jsonObject.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception renaming property", t);
            errLogger.severe("Exception renaming property: " + t.getMessage());
            return null;
        }
    }

    /**
     * POSTs to /nodes/properties/delete/{model}; the same three-state entityType rule applies,
     * where an omitted or bare -e leaves out typeName.
     */
    @CliCommand(value = {"hub schema delete entityProperty"}, help = "delete an entity property of a model")
    public String deleteEntityProperty(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                                   @CliOption(key = {"e", "entityType"}, specifiedDefaultValue = "_ALL_", help = "target entity type; all entity types if no value specified") String entityType,
                                   @CliOption(key = {"p", "property"}, mandatory = true, help = "property to be deleted") String propertyName,
                                   @CliOption(key = {"w", "waitForComplete"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode") String waitForComplete) {
        try {
            RESTConnection connection = context.getConnection();
            String url = HUB_SERVICE_URL + "/nodes/properties/delete/";
            String typeNameParam = "";
            if (entityType != null) {
                // Only a real type name produces a typeName parameter; "_ALL_" becomes an empty
                // string.
                typeNameParam = ALL.equals(entityType) ? "" : "&typeName=" + URLEncoder.encode(entityType, "UTF-8");
            }
            // The base path already ends with "/", so += puts the encoded model directly after it,
            // followed by the query.
            url += URLEncoder.encode(model, "UTF-8") + "?propertyName=" + URLEncoder.encode(propertyName, "UTF-8") + typeNameParam;
            if (waitForComplete != null) {
                url += "&waitForComplete=" + waitForComplete;
            }
            String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE,
                    MediaType.APPLICATION_JSON_TYPE);
            JSONObject jsonObject = new JSONObject(results);
            if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
                if ("true".equalsIgnoreCase(waitForComplete)) {
                    return "Property delete successfully submitted. " + jsonObject.get(RESULT_RESPONSE) + "'.";
                } else {
                    return "Property delete successfully submitted. \nStatus can be checked using " +
                            "'hub job status --id " + jsonObject.get(RESULT_RESPONSE) + "'.";
                }
            } else {
                return "Error: " + jsonObject.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception deleting property", t);
            errLogger.severe("Exception deleting property: " + t.getMessage());
            return null;
        }
    }

    /**
     * Deletes a relationship property via /edges/properties/delete/{model}, combining the label
     * rule of renameRelationshipProperty with the propertyName parameter.
     */
    @CliCommand(value = {"hub schema delete relationshipProperty"}, help = "delete a relationship property of a model")
    public String deleteRelationshipProperty(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                                      @CliOption(key = {"r", "relationshipLabel"}, specifiedDefaultValue = "_ALL_", help = "target relationship label; all relationship labels if no value specified") String relationshipLabel,
                                      @CliOption(key = {"p", "property"}, mandatory = true, help = "property to be deleted") String propertyName,
                                      @CliOption(key = {"s", "sourceEntityType"}, help = "type of the source entity") String sourceEntityType,
                                      @CliOption(key = {"t", "targetEntityType"}, help = "type of the target entity") String targetEntityType,
                                      @CliOption(key = {"w", "waitForComplete"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "Specifies to wait for jobs to complete in a synchronous mode") String waitForComplete) {
        try {
            RESTConnection connection = context.getConnection();
            String url = HUB_SERVICE_URL + "/edges/properties/delete/";
            String typeNameParam = "";
            // Example: -r knows -s Person gives "&typeName=knows&sourceEntityType=Person"; without
            // -r only the entity filter remains.
            if (relationshipLabel != null) {
                typeNameParam = ALL.equals(relationshipLabel) ? "" : "&typeName=" + URLEncoder.encode(relationshipLabel, "UTF-8");
            }
            if (sourceEntityType != null) {
                typeNameParam += "&sourceEntityType=" + URLEncoder.encode(sourceEntityType, "UTF-8");
            }
            if (targetEntityType != null) {
                typeNameParam += "&targetEntityType=" + URLEncoder.encode(targetEntityType, "UTF-8");
            }
            // propertyName opens the query with "?", so every collected optional piece can start
            // with "&".
            url += URLEncoder.encode(model, "UTF-8") + "?propertyName=" + URLEncoder.encode(propertyName, "UTF-8") + typeNameParam;
            if (waitForComplete != null) {
                url += "&waitForComplete=" + waitForComplete;
            }
            String results = connection.post(url, "", MediaType.APPLICATION_JSON_TYPE,
                    MediaType.APPLICATION_JSON_TYPE);
            JSONObject jsonObject = new JSONObject(results);
            if (jsonObject.getBoolean(SUCCESS_RESPONSE)) {
                if ("true".equalsIgnoreCase(waitForComplete)) {
                    return "Property delete successfully submitted. " + jsonObject.get(RESULT_RESPONSE) + "'.";
                } else {
                    return "Property delete successfully submitted. \nStatus can be checked using " +
                            "'hub job status --id " + jsonObject.get(RESULT_RESPONSE) + "'.";
                }
            } else {
                return "Error: " + jsonObject.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception deleting property", t);
            errLogger.severe("Exception deleting property: " + t.getMessage());
            return null;
        }
    }

    /**
     * GETs /nodes/list/{model} and shows each entity type with its node count in a two-column
     * table.
     */
    @CliCommand(value = {"hub schema list entityTypes"}, help = "list all of the entity types for the model")
    public String listEntityTypes(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model) {
        try {
            RESTConnection connection = context.getConnection();
            // The model name is trimmed of surrounding whitespace and encoded into the path. An empty
            // result array gives "No results" before any table is built.
            String results = connection.get(HUB_SERVICE_URL + "/nodes/list/" + URLEncoder.encode(model.trim(), "UTF-8"), MediaType.APPLICATION_JSON_TYPE);
            JSONObject response = new JSONObject(results);
            if (response.getBoolean(SUCCESS_RESPONSE)) {
                JSONArray ja = response.getJSONArray(RESULT_RESPONSE);
                if (ja.length() == 0) {
                    return "No results";
                }
                // The helper repeats the empty check, which only matters for callers that skip it,
                // such as listAllMetadata.
                return getEntityTypeTable(ja);
            } else {
                return "Error: " + response.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception getting list of entity types", t);
            errLogger.severe("Exception getting list of entity types: " + t.getMessage());
            return null;
        }
    }

    /**
     * Builds a two-column table reading "type" and "count" from each array element; the field
     * names match those that listAllMetadata itself builds for its summary rows.
     */
    private String getEntityTypeTable(JSONArray ja) throws CliException {
        // Returns text instead of an empty table, so listAllMetadata still prints something under
        // its heading.
        if (ja.length() == 0) {
            return "No results";
        }

        ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
        tableGenerator.addHeader("Entity Type", "type");
        tableGenerator.addHeader("Node Count", "count");

        // CliException from the generator propagates to the calling command's catch.
        return tableGenerator.generateTable(ja);

    }

    /**
     * With showConnections equal to "true" (ignoring case) the nested "nodesTypes" of each label
     * is flattened into extra rows; otherwise each element becomes one two-column row. Example:
     * label knows, count 5, connections Person→Person 3 and Person→Org 2 gives rows [knows, , ,
     * 5], [ , Person, Person, 3], [ , Person, Org, 2].
     */
    private String getRelationshipLabelTable(JSONArray ja, String showConnections) throws CliException {
        if (ja.length() == 0) {
            return "No results";
        }

        // A null or any other value, including "false", selects the two-column layout below.
        if (showConnections != null && showConnections.equalsIgnoreCase("true")) {
            JSONArray ja2 = new JSONArray();
            for (int i=0; i < ja.length(); ++i) {
                JSONObject jo = ja.getJSONObject(i);
                JSONObject label = new JSONObject();
                label.put("label", jo.getString("label"));
                // The label row fills the connection columns with a single space so it carries all
                // four keys the headers read.
                label.put("fromType", " ");
                label.put("toType", " ");
                // getLong requires a numeric count; a missing or non-numeric value throws and ends
                // the command in its catch.
                label.put("count", jo.getLong("count"));
                ja2.put(label);
                // Every label must carry a "nodesTypes" array in this mode; one missing array
                // makes the whole listing fail.
                JSONArray connections = jo.getJSONArray("nodesTypes");
                for (int j=0; j < connections.length(); ++j) {
                    JSONObject jo2 = connections.getJSONObject(j);
                    JSONObject nodeTypes = new JSONObject();
                    // Connection rows leave the label cell blank, so they read as belonging to the
                    // label row above them.
                    nodeTypes.put("label", " ");
                    nodeTypes.put("fromType", jo2.getString("fromType"));
                    nodeTypes.put("toType", jo2.getString("toType"));
                    nodeTypes.put("count", jo2.getLong("count"));
                    ja2.put(nodeTypes);
                }
            }
            // A fresh generator with four headers is built for the flattened array; the original
            // array is not changed.
            ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
            tableGenerator.addHeader("Relationship Label", "label");
            tableGenerator.addHeader("From Type", "fromType");
            tableGenerator.addHeader("To Type", "toType");
            tableGenerator.addHeader("Edge Count", "count");

            return tableGenerator.generateTable(ja2);

        }
        ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
        tableGenerator.addHeader("Relationship Label", "label");
        tableGenerator.addHeader("Edge Count", "count");

        return tableGenerator.generateTable(ja);
    }

    /**
     * Four columns per property: name, count, data type and index type; also used in verbose "list
     * all" for the indexed properties.
     */
    private String getEntityPropertyTable(JSONArray ja) throws CliException {
        if (ja.length() == 0) {
            return "No results";
        }

        ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
        tableGenerator.addHeader("Property Name", "name");
        tableGenerator.addHeader("Count", "count");
        tableGenerator.addHeader("Data Type", "type");
        tableGenerator.addHeader("Index Type", "indexType");

        return tableGenerator.generateTable(ja);
    }

    /**
     * Three columns; unlike the entity property table there is no index type column.
     */
    private String getRelationshipPropertyTable(JSONArray ja) throws CliException {
        if (ja.length() == 0) {
            return "No results";
        }

        ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
        tableGenerator.addHeader("Property Name", "name");
        tableGenerator.addHeader("Count", "count");
        tableGenerator.addHeader("Data Type", "type");

        return tableGenerator.generateTable(ja);
    }

    /**
     * GETs /edges/list/{model} with up to two optional filters; showConnections has no unspecified
     * default, so omitting -c leaves it null and gives the two-column label table.
     */
    @CliCommand(value = {"hub schema list relationshipLabels"}, help = "list all of the relationship labels for the model")
    public String listRelationshipLabels(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                                 @CliOption(key = {"s", "sourceEntityType"}, help = "type of the source entity") String sourceEntityType,
                                 @CliOption(key = {"t", "targetEntityType"}, help = "type of the target entity") String targetEntityType,
                                 @CliOption(key = {"c", "showConnections"}, specifiedDefaultValue = "true", help = "whether to show source and target entity types") String showConnections) {
        try {
            RESTConnection connection = context.getConnection();
            String url = HUB_SERVICE_URL + "/edges/list/" + URLEncoder.encode(model.trim(), "UTF-8");
            // The query string is assembled separately because either filter may be absent, and
            // "?" must only be added when at least one is present.
            String params = "";
            if (sourceEntityType != null) {
                params += "sourceEntityType=" + URLEncoder.encode(sourceEntityType, "UTF-8");
            }
            if (targetEntityType != null) {
                // "&" is needed only when the source filter was already added. Example: only -t
                // Org gives "?targetEntityType=Org"; both give
                // "?sourceEntityType=Person&targetEntityType=Org".
                if (params.length() > 0) {
                    params += "&";
                }
                params += "targetEntityType=" + URLEncoder.encode(targetEntityType, "UTF-8");
            }

            if (params.length() > 0) {
                url += "?" + params;
            }
            String results = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            JSONObject response = new JSONObject(results);
            if (response.getBoolean(SUCCESS_RESPONSE)) {
                JSONArray ja = response.getJSONArray(RESULT_RESPONSE);
                if (ja.length() == 0) {
                    return "No results";
                }
                return getRelationshipLabelTable(ja, showConnections);
            } else {
                return "Error: " + response.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception getting list of relationship labels", t);
            errLogger.severe("Exception getting list of relationship labels: " + t.getMessage());
            return null;
        }
    }

    /**
     * GETs /nodes/properties/list/{model}; indexedOnly has the unspecified default "false", so the
     * query normally carries it even without -i. Example: -e Person gives
     * "?entityType=Person&indexedOnly=false".
     */
    @CliCommand(value = {"hub schema list entityProperties"}, help = "list the entity properties for the model")
    public String listEntityProperties(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                                   @CliOption(key = {"e", "entityType"}, help = "results filtered to specified entity type") String entityType,
                                   @CliOption(key = {"i", "indexedOnly"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "results filtered to indexed properties only") String indexedOnly) {
        try {
            RESTConnection connection = context.getConnection();
            String url = HUB_SERVICE_URL + "/nodes/properties/list/" + URLEncoder.encode(model.trim(), "UTF-8");
            String params = "";
            if (entityType != null) {
                params += "entityType=" + URLEncoder.encode(entityType, "UTF-8");
            }
            // Same separator rule as listRelationshipLabels: "&" only when entityType came first.
            if (indexedOnly != null) {
                if (params.length() > 0) {
                    params += "&";
                }
                params += "indexedOnly=" + URLEncoder.encode(indexedOnly, "UTF-8");
            }
            if (params.length() > 0) {
                url += "?" + params;
            }
            String results = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            JSONObject response = new JSONObject(results);
            if (response.getBoolean(SUCCESS_RESPONSE)) {
                JSONArray ja = response.getJSONArray(RESULT_RESPONSE);
                if (ja.length() == 0) {
                    return "No results";
                }
                return getEntityPropertyTable(ja);
            } else {
                return "Error: " + response.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception getting list of entity types", t);
            errLogger.severe("Exception getting list of entity types: " + t.getMessage());
            return null;
        }
    }

    /**
     * GETs /edges/properties/list/{model}; with a single optional filter, "?" can be added
     * directly when it is present.
     */
    @CliCommand(value = {"hub schema list relationshipProperties"}, help = "list the relationship properties for the model")
    public String listRelationshipProperties(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                                       @CliOption(key = {"r", "relationshipLabel"}, help = "results filtered to specified relationship label") String relationshipLabel) {
        try {
            RESTConnection connection = context.getConnection();
            String url = HUB_SERVICE_URL + "/edges/properties/list/" + URLEncoder.encode(model.trim(), "UTF-8");
            if (relationshipLabel != null) {
                url += "?relationshipLabel=" + URLEncoder.encode(relationshipLabel, "UTF-8");
            }

            String results = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            JSONObject response = new JSONObject(results);
            // The result must be an array here; getJSONArray throws for any other shape, which
            // ends in the catch.
            if (response.getBoolean(SUCCESS_RESPONSE)) {
                JSONArray ja = response.getJSONArray(RESULT_RESPONSE);
                if (ja.length() == 0) {
                    return "No results";
                }
                return getRelationshipPropertyTable(ja);
            } else {
                return "Error: " + response.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception getting list of entity types", t);
            errLogger.severe("Exception getting list of entity types: " + t.getMessage());
            return null;
        }
    }

    /**
     * Combines several schema views into one text. The result is an object holding counts and
     * arrays, not an array; verbose equal to "true" adds property and connection detail, otherwise
     * only the summary, entity types and plain labels are shown.
     */
    @CliCommand(value = {"hub schema list all"}, help = "list all of the schema information for the model")
    public String listAllMetadata(@CliOption(key = {"m", "model"}, mandatory = true, help = "model") String model,
                                          @CliOption(key = {"v", "verbose"}, specifiedDefaultValue = "true", unspecifiedDefaultValue = "false", help = "verbose output") String verbose) {
        try {
            RESTConnection connection = context.getConnection();
            // The model is trimmed for the URL only; the heading below prints it as typed.
            String url = HUB_SERVICE_URL + "/all/list/" + URLEncoder.encode(model.trim(), "UTF-8");

            if (verbose != null) {
                url += "?verbose=" + URLEncoder.encode(verbose, "UTF-8");
            }

            String results = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            JSONObject response = new JSONObject(results);
            if (response.getBoolean(SUCCESS_RESPONSE)) {
                JSONObject jo = response.getJSONObject(RESULT_RESPONSE);
                // length() counts the keys of the result object, so an object with no keys gives
                // "No results".
                if (jo.length() == 0) {
                    return "No results";
                }
                // Two synthetic rows built with the same "type"/"count" keys as the entity type
                // table, e.g. [Entities, 120] and [Relationships, 340].
                JSONArray ja = new JSONArray();
                JSONObject entities = new JSONObject();
                entities.put("type", "Entities");
                entities.put("count", jo.getLong("entityCount"));
                ja.put(entities);
                JSONObject relationships = new JSONObject();
                relationships.put("type", "Relationships");
                relationships.put("count", jo.getLong("relationshipCount"));
                ja.put(relationships);

                ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
                tableGenerator.addHeader("Type", "type");
                tableGenerator.addHeader("Total Count", "count");
                // The output is built in order: name, summary table, entity types, then the
                // verbose or plain remaining sections.
                StringBuilder sb = new StringBuilder("Name: " + model + "\n");
                sb.append(tableGenerator.generateTable(ja));
                sb.append("\nEntity Types: \n");
                // Each section's helper returns "No results" for an empty array, so every heading
                // is still followed by text.
                JSONArray entityTypes = jo.getJSONArray("entityTypes");
                sb.append(getEntityTypeTable(entityTypes));
                // Entity properties appear only in verbose mode, between entity types and
                // relationship labels.
                if (verbose != null && verbose.equalsIgnoreCase("true")) {
                    sb.append("\nEntity Properties: \n");
                    JSONArray entityProperties = jo.getJSONArray("entityProperties");
                    sb.append(getEntityPropertyTable(entityProperties));
                }
                if (verbose != null && verbose.equalsIgnoreCase("true")) {
                    sb.append("\nRelationship Labels: \n");
                    JSONArray relationshipLabels = jo.getJSONArray("relationshipLabels");
                    // The literal "true" forces connection rows, so every label in this reply must
                    // carry a "nodesTypes" array.
                    sb.append(getRelationshipLabelTable(relationshipLabels, "true"));
                    sb.append("\nRelationship Properties: \n");
                    JSONArray relationshipProperties = jo.getJSONArray("relationshipProperties");
                    sb.append(getRelationshipPropertyTable(relationshipProperties));
                    sb.append("\nIndexed Properties: \n");
                    JSONArray indexedProperties = jo.getJSONArray("indexedProperties");
                    // Indexed properties reuse the four-column entity property layout, including
                    // the index type column.
                    sb.append(getEntityPropertyTable(indexedProperties));
                } else {
                    sb.append("\nRelationship Labels: \n");
                    JSONArray relationshipLabels = jo.getJSONArray("relationshipLabels");
                    // "false" gives the two-column label table, so "nodesTypes" is not read in
                    // this mode.
                    sb.append(getRelationshipLabelTable(relationshipLabels, "false"));
                }
                return sb.toString();
            } else {
                return "Error: " + response.getString(ERROR_RESPONSE);
            }
        } catch (Throwable t) {
            logger.debug("Exception getting list of entity types", t);
            errLogger.severe("Exception getting list of entity types: " + t.getMessage());
            return null;
        }
    }
}
