/*
 * Spring Shell commands under "ermdb" (list, add, delete, modify, get, import, export) manage
 * routing database resources through a REST resource service. Each command gets a RESTConnection
 * from the injected CliContext. It builds a URL under the dbresources path, fixed to product
 * "Spatial" and module "routing", and sends or reads JSON resource objects keyed by the
 * ErmCLIConstants names. Failures are logged and the command returns null; CliRESTException
 * statuses are mapped to specific messages. Import checks and rewrites the file content through
 * fileContentValidation and validateJsonObject before posting it. Export fetches the list, trims
 * each object and writes it to ermDbResource.txt.
 */
package com.pb.spectrum.routing.cli;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

/**
 * CLI commands for routing db management.
 *
 */
@Component
public class ERMDataSourceCommands implements CommandMarker {

    /**
     * Commands report failures only through this logger and then return null, not an error string.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ERMDataSourceCommands.class);

    /**
     * List, get, modify and delete append "/Spatial/routing" (plus "/name" for one resource) to
     * this path; add, import and the modify update send to the bare path with the name in the
     * body.
     */
    private static final String RESOURCE_SERVICE_URL = "/productapi/PlatformConfiguration/resource/dbresources";

    private static final String PRODUCT_NAME = "Spatial";

    private static final String MODULE_NAME = "routing";

    private static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * Set by Spring through setContext; every command reads it without a null check, so it must be
     * injected before any command runs.
     */
    private CliContext context;

    /**
     * Sets the CLI context.
     *
     * @param context The CLI context.
     */
    @Autowired
    public void setContext(CliContext context) {
        this.context = context;
    }

    /**
     * Lists all ERM database resources.
     *
     * @return List of ERM database resources, displayed as output of the CLI command.
     */
    @CliCommand(value = "ermdb list", help = "list Enterprise Routing database resources")
    public String listDBResource() {
        final String ERROR_MESSAGE = "Unable to list database resources: ";
        try {
            final RESTConnection connection = context.getConnection();
            final String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME;
            // The response is expected to be a JSON array of resource objects; a body that is not
            // an array makes the constructor throw, and the generic catch logs it.
            String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            final JSONArray jsonArray = new JSONArray(resourceJSONStr);
            if (jsonArray.length() == 0) {
                return "No results";
            }
            final ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
            // Each header pairs a column label with the JSON key read from every array element,
            // here "name" and "maxActive".
            tableGenerator.addHeader("database name", ErmCLIConstants.NAME);
            tableGenerator.addHeader("pool size", ErmCLIConstants.MAX_ACTIVE);
            return tableGenerator.generateTable(jsonArray);
        } catch (CliRESTException e) {
            LOGGER.error(ERROR_MESSAGE + e.getServerMessage());
        } catch (Exception e) {
            LOGGER.error(ERROR_MESSAGE + e.getMessage());
        }
        // Reached only after one of the catches has logged the failure.
        return null;
    }

    /**
     * Adds ERM database resource.
     *
     * @param name     Name of database resource.
     * @param path     Path to ERM database resource.
     * @param poolSize Size of database connection pool.
     * @return status of adding ERM DB resource operation
     */
    @CliCommand(value = "ermdb add", help = "add an Enterprise Routing database resource")
    public String addDBResource(
            @CliOption(key = {"n", "name"}, mandatory = true, help = "name of the database resource to be added") final String name,
            @CliOption(key = {"path"}, mandatory = true, help = "path of the database resource") final String path,
            @CliOption(key = {"s", "poolsize"}, mandatory = false, help = "Database pool size", unspecifiedDefaultValue = "4") final int poolSize) {
        final String ERROR_MESSAGE = "Unable to add database resource: ";
        try {
            // Both operands are plain comparisons, so the single & gives the same result as &&: 1
            // and 128 pass, while 0 or 129 take the else branch. The default when --poolsize is
            // omitted is 4.
            if (poolSize >= 1 & poolSize <= 128) {
                final RESTConnection connection = context.getConnection();
                // Example: name "db1", poolsize 4, path "/data/us" gives [ { "product":"Spatial",
                // "module":"routing", "name":"db1", "maxActive":4,
                // "properties":{"DatasetPaths":"/data/us"}} ]. Name and path are quoted as JSON
                // strings, so backslashes and quotes in them arrive as typed.
                final String contents = "[ { " +
                        " \"product\" : " + "\"" + this.PRODUCT_NAME + "\",  " +
                        "\"module\"" + " : " + "\"" + this.MODULE_NAME + "\",  " +
                        "\"name\"" + " : " + JSONObject.quote(name) + ",  " +
                        "\"" + ErmCLIConstants.MAX_ACTIVE + "\"" + " : " + poolSize + ",  " +
                        "\"" + ErmCLIConstants.PROPERTIES + "\"" + " : {" + "    " +
                        "\"" + ErmCLIConstants.DATASETPATHS + "\"" + " : " + JSONObject.quote(path) + "  }} ]";

                // The whole one-element array is sent in one POST; a non-2xx reply surfaces as the
                // CliRESTException handled below.
                connection.post(RESOURCE_SERVICE_URL, contents, MediaType.APPLICATION_JSON_TYPE, MediaType.TEXT_PLAIN_TYPE);
                return "Database resource added [" + name + "]";
            } else {
                // An out-of-range size never contacts the server; control falls through to return
                // null.
                LOGGER.error("Invalid poolsize. Accepted range is from 1 to 128.");
            }
        } catch (CliRESTException e) {
            // CONFLICT means a resource with this name already exists. An INTERNAL_SERVER_ERROR is
            // reported as a bad path, so that message assumes the server's failure came from the
            // path.
            if (e.getStatus().equals(Response.Status.CONFLICT)) {
                LOGGER.error(ERROR_MESSAGE + name + ": Database resource already exists");
            } else if (e.getStatus().equals(Response.Status.INTERNAL_SERVER_ERROR)) {
                LOGGER.error(ERROR_MESSAGE + name + ": Invalid path [" + path + "]");
            } else {
                LOGGER.error(ERROR_MESSAGE + name + ": " + e.getServerMessage());
            }
        } catch (Exception e) {
            LOGGER.error(ERROR_MESSAGE + name + ":" + e.getMessage());
        }
        return null;
    }

    /**
     * Deletes ERM database resource.
     *
     * @param dbName Name of ERM database resource to be deleted.
     * @return status of delete db resource operation
     */
    @CliCommand(value = "ermdb delete", help = "delete an Enterprise Routing database resource")
    public String deleteDBResource(@CliOption(key = {"n", "name"},
            mandatory = true, help = "Database name") final String dbName) {
        final String ERROR_MESSAGE = "Unable to delete database resource: ";
        try {
            final RESTConnection connection = context.getConnection();
            // The name is appended to the URL as typed, with no encoding.
            final String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbName;
            connection.delete(url);
            return "Database resource deleted [" + dbName + "]";
        } catch (CliRESTException e) {
            // NOT_FOUND means no resource has this name; any other status shows the server's
            // message.
            if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
                LOGGER.error(ERROR_MESSAGE + dbName + ": Resource does not exist");
            } else {
                LOGGER.error(ERROR_MESSAGE + dbName + ": " + e.getServerMessage());
            }
        } catch (Exception e) {
            LOGGER.error(ERROR_MESSAGE + dbName + ":" + e.getMessage());
        }
        return null;
    }

    /**
     * Modifies attributes of ERM database resource.
     *
     * @param dbName   Database resource name.
     * @param poolSize New pool size.
     * @param path     New path of ERM database resource.
     * @return status of modify db resource operation
     */
    @CliCommand(value = "ermdb modify", help = "modify an Enterprise Routing database resource")
    public String modifyDBResource(
            @CliOption(key = {"n", "name"}, mandatory = true, help = "Database name") final String dbName,
            @CliOption(key = {"s", "poolsize"}, mandatory = false, help = "new pool size") final Integer poolSize,
            @CliOption(key = {"path"}, mandatory = false, help = "new database path") final String path) {
        final String ERROR_MESSAGE = "Unable to modify database resource: ";
        try {
            // At least one of the two options is needed. An empty --path counts as absent because
            // isEmpty is true for both null and "".
            if (poolSize == null && StringUtils.isEmpty(path)) {
                LOGGER.error("Nothing to modify. Please specify either --poolsize or --path");
                return null;
            }
            final RESTConnection connection = context.getConnection();
            final String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbName;
            // The current resource is fetched first so that any field not given on the command
            // line keeps its stored value. A NOT_FOUND here or from the later PUT is reported as
            // "Resource does not exist".
            final String dbJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            JSONObject jsonObject = new JSONObject(dbJSONStr);

            int finalPoolSize;
            String finalPath;

            if (poolSize == null) {
                // Going through toString and Integer.valueOf accepts maxActive stored either as a
                // JSON number or as a numeric string, e.g. 4 or "4" both give 4. A missing key
                // throws and is logged by the generic catch.
                String originalPoolSize = jsonObject.get(ErmCLIConstants.MAX_ACTIVE).toString();
                finalPoolSize = Integer.valueOf(originalPoolSize);
            } else {
                // Same inclusive 1..128 range as add; an out-of-range value stops before anything
                // is sent.
                if (poolSize >= 1 & poolSize <= 128) {
                    finalPoolSize = poolSize;
                } else {
                    LOGGER.error("Invalid poolsize. Accepted range is from 1 to 128.");
                    return null;
                }
            }

            if (StringUtils.isEmpty(path)) {
                // Properties are re-parsed from their string form. getString throws if
                // DatasetPaths is missing, and the generic catch logs that.
                String jsonStr = jsonObject.get(ErmCLIConstants.PROPERTIES).toString();
                JSONObject properties = new JSONObject(jsonStr);
                finalPath = properties.getString(ErmCLIConstants.DATASETPATHS);
            } else {
                finalPath = path;
            }


            // The full resource is rebuilt in the same shape as add, so the PUT replaces every
            // field. For example, "--poolsize 8" on db1 stored with path /data/us sends maxActive
            // 8 together with the old path /data/us.
            final String contents = "[ { " +
                    " \"product\" : " + "\"" + this.PRODUCT_NAME + "\",  " +
                    "\"module\"" + " : " + "\"" + this.MODULE_NAME + "\",  " +
                    "\"name\"" + " : " + JSONObject.quote(dbName) + ",  " +
                    "\"" + ErmCLIConstants.MAX_ACTIVE + "\"" + " : " + finalPoolSize + ",  " +
                    "\"" + ErmCLIConstants.PROPERTIES + "\"" + " : {" + "    " +
                    "\"" + ErmCLIConstants.DATASETPATHS + "\"" + " : " + JSONObject.quote(finalPath) + "  }} ]";

            connection.put(RESOURCE_SERVICE_URL, contents, MediaType.APPLICATION_JSON_TYPE, MediaType.TEXT_PLAIN_TYPE);
            return "Database resource modified [" + dbName + "]";
        } catch (CliRESTException e) {
            if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
                LOGGER.error(ERROR_MESSAGE + dbName + ": Resource does not exist");
            } else if (e.getStatus().equals(Response.Status.INTERNAL_SERVER_ERROR)) {
                LOGGER.error(ERROR_MESSAGE + dbName + ": Invalid path [" + path + "]");
            } else {
                LOGGER.error(ERROR_MESSAGE + dbName + ": " + e.getServerMessage());
            }
        } catch (Exception e) {
            LOGGER.error(ERROR_MESSAGE + dbName + ":" + e.getMessage());
        }
        return null;
    }

    /**
     * Gets details of ERM database resource.
     *
     * @param dbname Name of database resource.
     * @return Database attributes as output of command.
     */
    @CliCommand(value = "ermdb get", help = "get detail info of a routing database resource")
    public String getResource(
            @CliOption(key = {"n", "name"}, mandatory = true, help = "Database name") final String dbname) {
        try {
            final RESTConnection connection = context.getConnection();
            final String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME + "/" + dbname;
            final String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            // An empty body is only logged; control falls through to return null.
            if (StringUtils.isEmpty(resourceJSONStr)) {
                LOGGER.error("No results. Please specify a database name.");
            } else {
                String result = "";
                JSONObject jsonObject = new JSONObject(resourceJSONStr);
                // Each field is printed only when present and not JSON null. For name db1,
                // maxActive 4 and path /data/us the output is three lines: "DATABASE NAME = db1",
                // "POOL SIZE = 4", "PATH = /data/us". If name is absent, the text starts with a
                // line break.
                if (!jsonObject.isNull(ErmCLIConstants.NAME)) {
                    final String name = jsonObject.getString(ErmCLIConstants.NAME);
                    result = result + "DATABASE NAME = " + name;
                }
                if (!jsonObject.isNull(ErmCLIConstants.MAX_ACTIVE)) {
                    String poolsize = jsonObject.get(ErmCLIConstants.MAX_ACTIVE).toString();
                    result = result + NEW_LINE + "POOL SIZE = " + poolsize;
                }
                if (!jsonObject.isNull(ErmCLIConstants.PROPERTIES)) {
                    String jsonStr = jsonObject.get(ErmCLIConstants.PROPERTIES).toString();
                    JSONObject properties = new JSONObject(jsonStr);
                    result = result + NEW_LINE + "PATH = " + properties.getString(ErmCLIConstants.DATASETPATHS);
                }
                return result;
            }
        } catch (CliRESTException e) {
            if (e.getStatus().equals(Response.Status.NOT_FOUND)) {
                LOGGER.error("Unable to get database resource: Resource does not exist");
            } else {
                LOGGER.error("Unable to get database resource: " + e.getServerMessage());
            }
        } catch (Throwable e) {
            LOGGER.error("Unable to get database resources: " + e.getMessage());
        }
        return null;
    }

    /**
     * Imports ERM database resources from a file.
     *
     * @param file Name of file which holds ERM database resource
     * @return status of "ermdb import"
     */

    @CliCommand(value = "ermdb import", help = "import database resources")
    public String createResource(
            @CliOption(key = {"", "f", "file"}, mandatory = true, help = "erm database property file") final String file) {
        final String ERROR_MESSAGE = "Unable to import file ";
        try {
            final RESTConnection connection = context.getConnection();
            // A relative file name resolves against the working directory of the CLI process.
            File dbresourceFile = new File(file);
            if (!dbresourceFile.exists()) {
                LOGGER.error("Database resource file does not exist: " + dbresourceFile.getAbsoluteFile());
            } else {
                // The content is held in a StringBuilder because fileContentValidation replaces it
                // in place with the checked and adjusted JSON.
                StringBuilder contents = new StringBuilder(FileUtils.readFileToString(dbresourceFile, Charsets.UTF_8));
                final StringBuilder msg = new StringBuilder();
                fileContentValidation(msg, contents);
                // Any validation message becomes the command's output, and nothing is posted.
                if (!StringUtils.isBlank(msg.toString())) {
                    return msg.toString();
                }
                // Java-style escape sequences in the re-serialized JSON text are turned back into
                // characters before the body is sent.
                contents = new StringBuilder(StringEscapeUtils.unescapeJava(contents.toString()));
                connection.post(RESOURCE_SERVICE_URL, contents.toString(), MediaType.APPLICATION_JSON_TYPE, MediaType.TEXT_PLAIN_TYPE);
                return "Database resource imported [" + file + "]";
            }
        } catch (CliRESTException e) {
            // CONFLICT means a resource in the file already exists on the server.
            if (e.getStatus().equals(Response.Status.CONFLICT)) {
                LOGGER.error(ERROR_MESSAGE + file + ": Database resource already exists");
            } else {
                LOGGER.error(ERROR_MESSAGE + file + ": " + e.getMessage(), e.getServerMessage());
            }
        } catch (JSONException e) {
            LOGGER.error("Error in JSON Content :" + e.getMessage(), e.getMessage());
        } catch (Exception e) {
            LOGGER.error(ERROR_MESSAGE + file + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Treats content of two characters or fewer, e.g. "[]", as empty and reports it. Otherwise it
     * parses the text as a JSON array; this throws JSONException to the caller if it is not an
     * array. It then checks the elements in turn and finally writes the array's serialization back
     * into content. "[ ]" passes the length check, parses as an empty array and becomes "[]" with
     * no message.
     */
    private void fileContentValidation(StringBuilder msg, StringBuilder content) throws JSONException {
        if (content == null || content.length() <= 2) {
            msg.append("Empty input file: Unable to add db resources");
        } else {
            JSONObject jsonObject = null;
            JSONArray jsonArray = new JSONArray(content.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                // Once any element has produced a message, the rest are skipped, so at most one
                // element's error is reported.
                if (StringUtils.isBlank(msg.toString())) {
                    jsonObject = jsonArray.getJSONObject(i);
                    validateJsonObject(msg, jsonObject);
                }
            }
            // Rewriting the builder carries the changes made by validateJsonObject (slashes in
            // DatasetPaths, default maxActive) back to createResource, which posts this text.
            content.delete(0, content.length()).append(jsonArray.toString());
        }
    }

    /**
     * Appends at most one message per object and may change the object in place. Each present key
     * must be product, module, name, properties or maxActive. Only the keys that are present are
     * checked, so an object lacking, for example, name draws no message.
     */
    private void validateJsonObject(StringBuilder msg, JSONObject jsonObject) throws JSONException {

        // maxActive is accepted separately from these keys so that its absence can be detected and
        // filled in.
        String[] keyValues = {ErmCLIConstants.PRODUCT, ErmCLIConstants.MODULE,
                ErmCLIConstants.NAME, ErmCLIConstants.PROPERTIES};

        try {
            // Fetch all the names of existing keys to compare and validate
            String[] keys = JSONObject.getNames(jsonObject);
            // An empty object makes getNames return null; the loop then throws, the catch below
            // reports it and maxActive is not defaulted.
            boolean maxActiveFound = false;
            // Every failed check ends with break, so the first problem found stops the scan of
            // this object.
            for (String key : keys) {
                boolean found = false;
                String selectedValue = "";
                for (String value : keyValues) {
                    if (key.equals(value)) {
                        // Found a matched value
                        found = true;
                        selectedValue = value;
                        break;
                    }
                }
                if (found || key.equals(ErmCLIConstants.MAX_ACTIVE)) {
                    // no error. Simply validate 'value' of each key below
                    if(key.equals(ErmCLIConstants.MAX_ACTIVE)) {
                        maxActiveFound = true;
                    }
                    if (key.equals(ErmCLIConstants.PRODUCT)) {
                        String value = jsonObject.getString(ErmCLIConstants.PRODUCT);
                        // The product must equal "Spatial" exactly, case included; module below
                        // must equal "routing" the same way.
                        if ((value != null) && (!value.equals(PRODUCT_NAME))) {
                            msg.append("Invalid product name\n");
                            break;
                        }
                    }
                    if (key.equals(ErmCLIConstants.MODULE)) {
                        String value = jsonObject.getString(ErmCLIConstants.MODULE);
                        if ((value != null) && (!value.equals(MODULE_NAME))) {
                            msg.append("Invalid module name\n");
                            break;
                        }
                    }
                    if (key.equals(ErmCLIConstants.NAME)) {
                        String value = jsonObject.getString(ErmCLIConstants.NAME);
                        // A name of only whitespace, e.g. "  ", is rejected like an empty one.
                        if (StringUtils.isBlank(value)) {
                            msg.append("Invalid database name\n");
                            break;
                        }
                    }
                    if (key.equals(ErmCLIConstants.PROPERTIES)) {
                        // If the 'value' is of type JSONObject and it has nested
                        // values inside it
                        JSONObject locJsonObject = jsonObject.getJSONObject(key);
                        // An empty properties object yields null here, and the loop below then
                        // throws into the catch.
                        String[] names = JSONObject.getNames(locJsonObject);
                        found = false;
                        // Fetch all the names of that inner JSONObject and
                        // check for the existence of the name
                        for (String name : names) {
                            if (name.equals(ErmCLIConstants.DATASETPATHS)) {
                                found = true;
                                // Get the value
                                selectedValue = locJsonObject.getString(name);
                                break;
                            }
                        }
                        if (!found) {
                            msg.append("DatasetPaths is not provided in input file.\n");
                            break;
                        } else {
                            if (StringUtils.isBlank(selectedValue)) {
                                msg.append("Invalid DatasetPaths\n");
                                break;
                            } else if (selectedValue.contains("\\")) {
                                selectedValue = selectedValue.replace("\\", "/");
                                locJsonObject.put(ErmCLIConstants.DATASETPATHS, selectedValue);
                            }
                        }
                    }
                } else {
                    msg.append(key + " is not provided in input file.\n");
                    break;
                }
            }
            // An object without maxActive gets 4, the same default as "ermdb add".
            if(!maxActiveFound) {
                jsonObject.put(ErmCLIConstants.MAX_ACTIVE, 4);
            }
        } catch (Exception e) {
            // The message stops the caller from posting the content.
            LOGGER.error("Error in validating dictionary JSON file: " + e.getMessage());
            msg.append("Error in validating dictionary JSON file\n");
        }

    }

    /**
     * Fetches every routing resource, keeps only the product, module, maxActive, name and
     * properties keys of each, and drops two properties. It writes the result to ermDbResource.txt
     * in the chosen directory, one line break after each comma outside quotes. The file can then
     * be fed to "ermdb import", whose validation accepts exactly these keys.
     */
    @CliCommand(value = "ermdb export", help = "export database resources")
    public String exportResource(
            @CliOption(key = {"", "o", "directory"}, mandatory = false, help = "Output directory", unspecifiedDefaultValue = ".") final String outputDirectory) {
        Writer writer = null;
        try {
            final RESTConnection connection = context.getConnection();
            final String url = RESOURCE_SERVICE_URL + "/" + PRODUCT_NAME + "/" + MODULE_NAME;
            String resourceJSONStr = connection.get(url, MediaType.APPLICATION_JSON_TYPE);
            // With an empty body nothing is written; control reaches the final return null.
            if (StringUtils.isEmpty(resourceJSONStr)) {
                LOGGER.error("No ERM data sources configured.");
            } else {
                JSONArray jsonArray = new JSONArray(resourceJSONStr);
                final Set<String> requiredProperties = new HashSet<>();
                requiredProperties.add(ErmCLIConstants.MODULE);
                requiredProperties.add(ErmCLIConstants.PRODUCT);
                requiredProperties.add(ErmCLIConstants.MAX_ACTIVE);
                requiredProperties.add(ErmCLIConstants.NAME);
                requiredProperties.add(ErmCLIConstants.PROPERTIES);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Removing through keySet drops the entries from the object itself, so the
                    // array serialized below holds only the five kept keys.
                    jsonObject.keySet().removeIf(key -> !requiredProperties.contains(key));
                    // A resource without properties makes get throw, and the cast fails if
                    // properties is not an object. Either case lands in the generic catch, which
                    // reports a file error.
                    JSONObject properties = (JSONObject) jsonObject.get(ErmCLIConstants.PROPERTIES);
                    // "path" and "cache.size" are left out of the exported properties
                    properties.remove("path");
                    properties.remove("cache.size");
                }

                File outputDir = new File(outputDirectory);
                // The default "." is replaced with the absolute current directory so the success
                // message shows a full path.
                if (outputDir.toString().equals(".")) {
                    outputDir = new File("").getAbsoluteFile();
                }
                if (!outputDir.exists()) {
                    // The result of mkdirs is not checked; if the directory cannot be made,
                    // opening the writer fails and the generic catch reports it.
                    outputDir.mkdirs();
                }

                final File resourceFile = new File(outputDir.toString(), ErmCLIConstants.EXPORTDB_FILENAME);
                // Encoding to UTF-8 bytes and decoding them again gives back the same string.
                String content = new String(jsonArray.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                // Unescaped in the same way as import, so the file holds the characters themselves
                // rather than escape sequences.
                content = StringEscapeUtils.unescapeJava(content);
                writer = new BufferedWriter(new FileWriterWithEncoding(resourceFile, StandardCharsets.UTF_8));
                // Put a line break after each comma that an even number of quotes follows, so
                // commas inside names and paths stay as they are
                writer.write(content.replaceAll(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", ",\n"));
                // The writer is closed in the finally block after this return value is computed.
                return "Database resource exported to file [" + resourceFile + "]";
            }
        } catch (CliRESTException e) {
            LOGGER.error("Unable to export database resource: " + e.getServerMessage());
            return null;
        } catch (Exception e) {
            // The reported path is built from the option as typed, e.g. "./ermDbResource.txt" for
            // the default, not from the resolved directory.
            String resourceFileName = new StringBuilder().append(outputDirectory).append("/")
                    .append(ErmCLIConstants.EXPORTDB_FILENAME).toString();
            LOGGER.error("Unable to export database resource to file [" + resourceFileName + "]");
            return null;
        } finally {
            if (writer != null) {
                try {
                    // Closing flushes the buffered text to the file. If that throws, the return in
                    // this finally block replaces the success message with null.
                    writer.close();
                } catch (IOException e) {
                    LOGGER.error("Unable to export database resource: " + e.getMessage());
                    return null;
                }
            }

        }
        // Reached only when the server returned an empty body.
        return null;
    }

}
