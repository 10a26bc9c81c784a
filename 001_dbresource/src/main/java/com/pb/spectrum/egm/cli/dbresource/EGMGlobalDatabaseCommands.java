/*
 * Provides shell commands that manage the database resources of one fixed product and module
 * through a REST configuration API, and that export and import a service's options. Each command
 * takes a RESTConnection from the injected CliContext, builds a URL from a base path plus
 * PRODUCT_NAME, MODULE_NAME and any name argument, and turns the JSON reply into a file, a table
 * or key = value text. Import reads a JSON list of ConfigurationModel objects with Gson, checks
 * each one through DatabaseCommandsUtil, and posts the whole list in one request only if every
 * model passes. The service-option import fetches the current options, compares the file against
 * them, and posts the valid entries one at a time. setContext must run before any command, and
 * every failure is logged at SEVERE and returns null rather than throwing.
 */
package com.pb.spectrum.egm.cli.dbresource;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;
import com.pb.spectrum.egm.cli.dbresource.util.ConfigurationModel;
import com.pb.spectrum.egm.cli.dbresource.util.DatabaseCommandsUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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

@Component
public class EGMGlobalDatabaseCommands implements CommandMarker {
    /**
     * Each instance gets its own logger, named after its runtime class.
     */
    Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Resource commands append "/" + PRODUCT_NAME + "/" + MODULE_NAME, and sometimes a database
     * name, to this base; import posts to the bare base.
     */
    public static final String RESOURCE_SERVICE_URL = "/productapi/PlatformConfiguration/resource/dbresources";
    public static final String SERVICE_SERVICE_URL = "/productapi/PlatformConfiguration/serviceoptions";
    /**
     * Only getResource uses this, to separate its output lines.
     */
    final static String NEW_LINE = System.getProperty("line.separator");
    private static final String PRODUCT_NAME = "InternationalGeocoder GLOBAL";
    /**
     * MODULE_NAME is also passed to DatabaseCommandsUtil during import, so validation is scoped to
     * the same module as the URLs.
     */
    private static final String MODULE_NAME = "igeocode-global";

    /**
     * Set by Spring through setContext; every command dereferences it without a null check.
     */
    private CliContext context;

    @Autowired
    public void setContext(CliContext context) {
        this.context = context;
    }

    @CliCommand(
            value = "egmglobaldb export",
            help = "export global database resources"
    )
    public String exportResource(
            @CliOption(key = {"", "o", "directory"}, mandatory = false, help = "Output directory", unspecifiedDefaultValue = ".")
            final String outputDirectory
    ) {

        // Used only in the generic error message; the file actually written is built from
        // outputDirectory and the same name further down.
        String resourceFileName = outputDirectory + "/egmGlobalDbResource.txt";

        try {
            RESTConnection connection = context.getConnection();
            String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME;
            String result = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            // A null or empty reply stops here, before any directory or file is created.
            if (StringUtils.isEmpty(result)) {
                logger.severe("No results");
                return null;
            }
            // If mkdirs cannot create the directory, the FileWriter below throws and the Throwable
            // branch reports it.
            File outputDir = new File(outputDirectory);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            File resourceFile = new File(outputDirectory, "egmGlobalDbResource.txt");
            // FileWriter replaces any existing file and uses the platform default charset; the
            // server's JSON is written unchanged.
            Writer writer = new BufferedWriter(new FileWriter(resourceFile));
            writer.write(result);
            writer.close();

            return "Database resource exported to file [" + resourceFile + "]";
        } catch (CliRESTException e) {
            logger.severe("Unable to export database resource: " + e.getServerMessage());
            return null;
        } catch (Throwable e) {
            logger.severe("Unable to export database resource to file [" + resourceFileName + "] " + e.getMessage());
            return null;
        }
    }

    @CliCommand(
            value = "egmglobaldb list",
            help = "list global database resources"
    )
    public String listResource() {

        try {
            RESTConnection connection = context.getConnection();
            String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME;
            String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            // The reply must be a JSON array; a null or non-array reply throws and is reported by
            // the Throwable branch, while "[]" reaches the "No results" check.
            JSONArray jsonArray = new JSONArray(resourceJSONStr);

            if (jsonArray.length() == 0) {
                logger.severe("No results");
                return null;
            }
            ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
            // Each header pairs a column title with the JSON key read from every array element.
            tableGenerator.addHeader("database name", "name");
            tableGenerator.addHeader("pool size", "maxActive");
            return tableGenerator.generateTable(jsonArray);
        } catch (CliRESTException e) {
            logger.severe("Unable to list database resource: " + e.getServerMessage());
            return null;
        } catch (Throwable e) {
            logger.severe("Unable to list database resources " + e.getMessage());
            return null;
        }
    }

    @CliCommand(
            value = "egmglobaldb get",
            help = "get detail info of a global database resource"
    )
    public String getResource(
            @CliOption(key = {"n", "name"}, mandatory = true, help = "Database name") String dbname
    ) {

        try {
            RESTConnection connection = context.getConnection();
            // dbname becomes the last path segment exactly as typed.
            String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname;
            String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);

            if (StringUtils.isEmpty(resourceJSONStr)) {
                logger.severe("No results");
                return null;
            }
            String ret = "";
            JSONObject jsonObject = new JSONObject(resourceJSONStr);
            // isNull is true for a missing key as well as a JSON null, so each field is optional.
            // For {"name":"db1","maxActive":4,"properties":{"a":"x"}} the result is three lines:
            // "DATABASE NAME = db1", "POOL SIZE = 4", "a = x".
            if (!jsonObject.isNull("name")) {
                String name = jsonObject.getString("name");
                ret += "DATABASE NAME = " + name;
            }

            if (!jsonObject.isNull("maxActive")) {
                // get().toString() prints the pool size whether the server sends it as a number or
                // a string.
                String poolsize = jsonObject.get("maxActive").toString();
                ret += (NEW_LINE + "POOL SIZE = " + poolsize);
            }

            if (!jsonObject.isNull("properties")) {
                // properties is re-parsed from its string form, and its lines follow the
                // JSONObject key iterator, which need not match the server's order.
                String jsonStr = jsonObject.get("properties").toString();
                JSONObject properties = new JSONObject(jsonStr);

                Iterator<?> keys = properties.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = properties.getString(key);
                    ret += (NEW_LINE + key + " = " + value);
                }
            }
            return ret;
        } catch (CliRESTException e) {
            // A 404 gets a fixed "does not exist" text; any other status logs the server's own
            // message.
            if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
                logger.severe("Unable to get database resource: Resource does not exist " + e.getMessage());
                return null;
            } else {
                logger.severe("Unable to get database resource: " + e.getServerMessage());
                return null;
            }
        } catch (Throwable e) {
            logger.severe("Unable to get database resources " + e.getMessage());
            return null;
        }
    }

    @CliCommand(
            value = "egmglobaldb import",
            help = "import database resources"
    )
    public String createResource(
            @CliOption(key = {"", "f", "file"}, mandatory = true, help = "egm database property file") String file
    ) {
        try {
            RESTConnection connection = context.getConnection();

            File dbresourceFile = new File(file);

            // Checking existence first gives a clearer message than the exception FileReader would
            // throw.
            if (!dbresourceFile.exists()) {
                logger.severe("Database resource file does not exist: " + dbresourceFile.getAbsoluteFile());
                return null;
            }

            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // ConfigurationModel objects instead of generic maps.
            Type listType = new TypeToken<ArrayList<ConfigurationModel>>() {
            }.getType();
            List<ConfigurationModel> modelList;
            // try-with-resources closes the reader even when parsing throws.
            try (FileReader reader = new FileReader(file)) {
                modelList = gson.fromJson(reader, listType);
            }

            // Gson returns null for an empty file, which is reported here instead of failing in
            // the loop.
            if (modelList == null) {
                logger.severe("Unable to import file " + file);
                return null;
            }

            // Every model is checked before anything is sent, so the first failing model aborts
            // the whole import and nothing is posted.
            for (ConfigurationModel model : modelList) {
                // Any non-empty string returned is treated as an error message.
                String message = DatabaseCommandsUtil.cleanConfiguration(model, MODULE_NAME);
                if (StringUtils.isNotEmpty(message)) {
                    logger.severe(message);
                    return null;
                }

                List<String> messages = new ArrayList<String>();
                // validateDatasets can use the connection and adds any problems to messages; all
                // of them are logged before aborting.
                DatabaseCommandsUtil.validateDatasets(model, messages, MODULE_NAME, connection);

                if (messages.size() > 0) {
                    for (String m : messages) {
                        logger.severe(m);
                    }
                    return null;
                }
            }
            // The list is serialized again after the loop, so the request carries the models as
            // they stand after cleaning and validation.
            connection.post(RESOURCE_SERVICE_URL, gson.toJson(modelList), MediaType.APPLICATION_JSON_TYPE, MediaType.TEXT_PLAIN_TYPE);

            return "Database resource imported [" + file + "]";

        } catch (CliRESTException e) {
            // A CONFLICT status is reported as the resource already existing.
            if (e.getStatus().equals(Response.Status.CONFLICT)) {
                logger.severe("Unable to import file " + file + ": Database resource already exists");
                return null;
            } else {
                logger.severe("Unable to import file " + file + ": " + e.getServerMessage());
                return null;
            }
        } catch (Throwable e) {
            logger.severe("Unable to import file " + e.getMessage());
            return null;
        }
    }

    @CliCommand(
            value = "egmglobaldb delete",
            help = "delete a global database resource"
    )
    public String deleteResource(
            @CliOption(key = {"n", "name"}, mandatory = true, help = "Database name") String dbname
    ) {
        try {
            RESTConnection connection = context.getConnection();
            String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname;
            // Any delete that raises no CliRESTException is reported as success.
            connection.delete(url);
            return "Database resource deleted";
        } catch (CliRESTException e) {
            if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
                logger.severe("Unable to delete database resource: Resource does not exist");
                return null;
            } else {
                logger.severe("Unable to delete database resource: " + e.getServerMessage());
                return null;
            }
        } catch (Throwable e) {
            logger.severe("Unable to delete database resource " + e.getMessage());
            return null;
        }
    }

    @CliCommand(
            value = "egmglobaldb poolsize set",
            help = "set pool size of a global database resource"
    )
    public String updateResource(
            @CliOption(key = {"n", "name"}, mandatory = true, help = "Database name") String dbname,
            @CliOption(key = {"s", "poolsize"}, mandatory = false, help = "Database pool size", unspecifiedDefaultValue = "4") int maxactive
    ) {
        try {
            RESTConnection connection = context.getConnection();
            // For poolsize 8 and name db1, the body "8" is sent as plain text to .../db1/poolsize;
            // if the option is omitted the size is 4.
            String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname + "/poolsize";

            connection.put(url, String.valueOf(maxactive), MediaType.TEXT_PLAIN_TYPE, MediaType.TEXT_PLAIN_TYPE);
            return "Database " + dbname + "'s pool size set to " + maxactive;
        } catch (CliRESTException e) {
            if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
                logger.severe("Unable to update database resource: Resource does not exist");
                return null;
            } else {
                logger.severe("Unable to create database resource: " + e.getServerMessage());
                return null;
            }
        } catch (Throwable e) {
            logger.severe("Unable to update database resource " + e.getMessage());
            return null;
        }
    }

    @CliCommand(
            value = "egmglobaldb create_sample_file",
            help = "create sample json files of global DB resources"
    )
    public String createSampleFiles(
            @CliOption(key = {"", "o", "directory"}, mandatory = false, help = "Output directory", unspecifiedDefaultValue = ".")
            final String outputDirectory

    ) {

        String resourceFileName = outputDirectory + "/egmGlobalSingleDictDbResource.txt";

        JSONArray jsonArray = null;
        // Holds one line per file written; it is returned only if both files succeed.
        StringBuffer message = new StringBuffer();

        DatabaseCommandsUtil util = new DatabaseCommandsUtil();

        // Both sample builders are called with the same "global" argument.
        jsonArray = util.createSingleDictGlobalJSONFile("global");

        // No directory is created here, so a missing outputDirectory makes FileWriter throw and
        // the command returns null.
        File outputFile = new File(resourceFileName);

        try {
            Writer writer = new BufferedWriter(new FileWriter(outputFile));
            // replaceAll adds a newline after every comma, including commas inside string values:
            // [{"a":1,"b":2}] becomes [{"a":1,\n"b":2}].
            writer.write(jsonArray.toString().replaceAll(",", ",\n"));
            writer.close();
            message.append("Created Database sample file [ " + resourceFileName + " ]\n");
        } catch (Throwable e) {
            logger.severe("Unable to create Database sample file [ " + resourceFileName + " ]" + e.getMessage());
            message.append("Unable to create Database sample file [ " + resourceFileName + " ]" + e.getMessage() + "\n");
            return null;
        }

        // The second file is tried only after the first succeeds; if it fails, the first file
        // stays on disk and null is returned.
        resourceFileName = outputDirectory + "/egmGlobalDoubleDictDbResource.txt";

        jsonArray = util.createDoubleDictGlobalJSONFile("global");

        outputFile = new File(resourceFileName);

        try {
            Writer writer = new BufferedWriter(new FileWriter(outputFile));
            writer.write(jsonArray.toString().replaceAll(",", ",\n"));
            writer.close();
            message.append("Created Database sample file [ " + resourceFileName + " ]\n");
        } catch (Throwable e) {
            logger.severe("Unable to create Database sample file [ " + resourceFileName + " ]" + e.getMessage());
            message.append("Unable to create Database sample file [ " + resourceFileName + " ]\n");
            return null;
        }

        return message.toString();

    }

    @CliCommand(
            value = "egmexport service options",
            help = "Export options for service"
    )

    public String exportServiceOptions(
            @CliOption(key = {"", "s", "serviceName"}, mandatory = true, help = "Service name") String serviceName,
            @CliOption(key = {"o", "directory"}, mandatory = false, help = "Output directory", unspecifiedDefaultValue = ".")
            final String outputDirectory
    ) {
        try {
            RESTConnection connection = context.getConnection();
            // Options are read from SERVICE_SERVICE_URL/<serviceName>/options.
            String url = SERVICE_SERVICE_URL + "/" + serviceName + "/options";
            String dataflowsJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            JSONArray jsonArray = new JSONArray(dataflowsJSONStr);

            if (jsonArray.length() == 0) {
                logger.severe("No results");
                return null;
            }
            // The compact JSON array written here is the format that updateServiceOptions reads
            // back.
            String resourceFileName = outputDirectory + "/egmServiceOptions.txt";
            File outputDir = new File(outputDirectory);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            File resourceFile = new File(resourceFileName);

            Writer writer = new BufferedWriter(new FileWriter(resourceFile));
            writer.write(jsonArray.toString());
            writer.close();

            return "Service options of " + serviceName + " exported successfully to egmServiceOptions.txt";
        } catch (CliRESTException e) {
            // Status codes are compared as integers here, while the database commands compare
            // Response.Status values.
            if (e.getStatus().getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
                logger.severe("Unable to find service: " + serviceName);
                return null;
            } else {
                logger.severe("Unable to export service option values" + e.getMessage());
                return null;
            }
        } catch (Throwable e) {
            logger.severe("Unable to export service option values" + e.getMessage());
            return null;
        }
    }

    @CliCommand(value = "egmimportmultiple service options",
            help = "Import options for service")
    public String updateServiceOptions (@CliOption(key = {"","s","serviceName"},mandatory = true,
            help = "Service name") String serviceName,
                                        @CliOption(key = {"f","file"},mandatory = true,
                                                help = "egm database property file")
                                        String file) {
        try {
            RESTConnection connection = context.getConnection();
            String url = SERVICE_SERVICE_URL + "/" + serviceName + "/options";
            // The current options both prove the service exists and serve as the reference that
            // the file is compared against.
            String dataflowsJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            JSONArray serviceJsonArray = new JSONArray(dataflowsJSONStr);
            if (serviceJsonArray.length() == 0){
                logger.severe("No Service Exist with service name: "+serviceName);
                return null;
            }
            File dbresourceFile = new File(file);

            if (!dbresourceFile.exists()) {
                logger.severe("Service option file does not exist: " + dbresourceFile.getAbsoluteFile());
                return null;
            }
            // The whole file is read into one string and must parse as a JSON array.
            String contents = FileUtils.read(dbresourceFile);

            JSONArray inputJsonArray = new JSONArray(contents);
            if (inputJsonArray.length() == 0) {
                logger.severe("No Service options exist in file: "+file);
                return null;
            }

            DatabaseCommandsUtil util = new DatabaseCommandsUtil();
            // In the array returned, elements carrying "InvalidOption" mark rejected entries, and
            // elements with "name" and "value" are the ones to send.
            JSONArray jsonArray = util.compareJsonArray(inputJsonArray, serviceJsonArray);
            StringBuffer invalidOptionsMsg = new StringBuffer();
            // Built before the loop and used only if an invalid option turns up; invalid options A
            // and B give "... [ A, B,]".
            invalidOptionsMsg.append("Invalid options provided for service name: "+serviceName +" [");
            boolean invalidOptionFound = false;
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject invalidOption = jsonArray.getJSONObject(i);
                    if (!invalidOption.isNull("InvalidOption")) {
                        invalidOptionsMsg.append(" " + invalidOption.getString("InvalidOption") + ",");
                        invalidOptionFound = true;
                    }
                }
                // Any invalid option aborts before any POST and is returned as the normal result,
                // neither logged nor null.
                if (invalidOptionFound) {
                    return invalidOptionsMsg.append("]").toString();
                }

                // Options are posted one request at a time, skipping entries without a name or
                // value; a failure partway leaves the earlier options already updated.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject input = jsonArray.getJSONObject(i);
                    if (!input.isNull("name") && !input.isNull("value")) {
                        String urlServiceName = SERVICE_SERVICE_URL + "/" + serviceName + "/options/" + input.get("name").toString();
                        connection.post(urlServiceName, input.get("value").toString(), MediaType.TEXT_PLAIN_TYPE, MediaType.TEXT_PLAIN_TYPE);
                    }
                }
            }

            // Also reached when compareJsonArray returns null or an empty array, in which case
            // nothing was posted.
            return "Service options of " + serviceName + " imported successfully.";
        } catch (CliRESTException e) {
            // The 404 may come from the initial GET or from any of the per-option POSTs.
            if (e.getStatus().getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
                logger.severe("Unable to update service: " + serviceName);
                return null;
            } else {
                logger.severe("Unable to import service option values " + e.getMessage());
                return null;
            }
        } catch (Throwable e) {
            logger.severe("Unable to import service option values" + e.getMessage());
            return null;
        }

    }
}
