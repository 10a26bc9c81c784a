/*
 * Spring Shell commands that manage search indexes, their snapshots and their exports by calling
 * one REST endpoint on the server. Each command takes a connection from the injected CLI context
 * and sends a GET, POST or DELETE to a sub-path built from its options. It then turns the JSON
 * reply into a message or an ASCII table for the shell. The context must be injected before any
 * command runs, because every command calls it first. Failures are caught inside each command:
 * most log a severe message and return null, while the three export commands return the error text
 * instead.
 */
package com.pb.spectrum.searchindex;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliRESTException;
import com.pb.spectrum.api.cli.RESTConnection;

import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component; implementing CommandMarker lets Spring Shell find the
 * CliCommand methods, and the only state kept between commands is the logger and the context.
 */
@Component
public class SearchIndexCommands implements CommandMarker {
    private Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Base path shared by every command; each URL is this plus a suffix, e.g.
     * "/managers/CDQConfiguration/searchindex/export" for starting an export.
     */
    private static final String SEARCHINDEX_SERVICE_URL = "/managers/CDQConfiguration/searchindex";
    /**
     * Null until Spring calls the setter below; any command run before then fails with an
     * exception that its own catch block handles.
     */
    private CliContext context;

    /**
     * Setter injection, so the field is filled after construction rather than in a constructor.
     */
    @Autowired
    public void setContext(CliContext context) {
        this.context = context;
    }

    /**
     * Fetches every index and splits the records by their isValid flag into two tables. Valid
     * indexes get name, type and record count, and invalid ones get only name and type. An empty
     * reply gives a fixed message, and any failure gives null.
     */
    @CliCommand(value = "index list", help = "List all Search Index")
    public String listIndex() {
        try {
            RESTConnection connection = context.getConnection();
            String indexJSONstr = connection.get(SEARCHINDEX_SERVICE_URL, MediaType.APPLICATION_JSON_TYPE);
            JSONArray jsonArray = new JSONArray(indexJSONstr);
            JSONArray jsonArrayValidIndexes = new JSONArray();
            // Created only when the first invalid record appears, which is why the later check
            // tests for null before the length.
            JSONArray jsonArrayInvalidIndexes = null;
            StringBuilder response = new StringBuilder();

            // An empty server array returns before any table is built, so the caller never gets an
            // empty string for this case.
            if (jsonArray.length() == 0) {
                return "No searchindex found for the user";
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                // JSONObject.get throws when isValid is absent, and the cast throws when it is not
                // a boolean; either case goes to the Throwable handler and the command returns
                // null.
                if ((Boolean) jsonObject.get("isValid")) {
                    jsonArrayValidIndexes.put(jsonObject);
                } else {
                    if (jsonArrayInvalidIndexes == null) {
                        jsonArrayInvalidIndexes = new JSONArray();
                    }
                    jsonArrayInvalidIndexes.put(jsonObject);
                }
            }
            // If every index is invalid, this block is skipped and the output starts directly with
            // the two newlines and the missing/corrupted heading.
            if (jsonArrayValidIndexes.length() > 0) {
                ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
                tableGenerator.addHeader("index name", "indexName");
                tableGenerator.addHeader("index type", "indexType");
                tableGenerator.addHeader("number of records", "recordCount");
                response.append(tableGenerator.generateTable(jsonArrayValidIndexes));
            }

            // Example: three records, two valid and one invalid, give a two-row table, then the
            // heading, then a one-row table of that invalid index.
            if (null != jsonArrayInvalidIndexes && jsonArrayInvalidIndexes.length() > 0) {
                response.append("\n\nList of Missing/Corrupted indexes\n");
                ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
                tableGenerator.addHeader("index name", "indexName");
                tableGenerator.addHeader("index type", "indexType");
                response.append(tableGenerator.generateTable(jsonArrayInvalidIndexes));
            }

            return response.toString();
        } catch (Throwable e) {
            logger.severe("Unable to list search index: " + e.getMessage());
        }

        return null;
    }


    /**
     * The empty option key lets the index name be given as a bare positional argument. The name is
     * appended to the path as typed.
     */
    @CliCommand(value = "index delete", help = "Delete the Search Index")
    public String deleteIndex(@CliOption(key = {"", "d", "indexName"}, mandatory = true, help = "Search Index name") String indexName) {
        try {
            RESTConnection connection = context.getConnection();

            String response = connection.delete(SEARCHINDEX_SERVICE_URL + "/" + indexName);
            JSONObject responseObj = new JSONObject(response);
            // The reply must carry an integer responseCode; if it is missing or not an Integer,
            // the Throwable handler logs it and null is returned.
            int responseCode = (Integer) responseObj.get("responseCode");

            // Code 2 is the only value read as "no such index"; every other code is reported as a
            // successful delete.
            if (responseCode == 2) {
                return "Index doesn't exist";
            }

            return "Search Index deleted [" + indexName + "]";
        } catch (CliRESTException e) {
            // The HTTP status only selects which message is logged; both branches fall through to
            // return null.
            if (e.getStatus().equals(Response.Status.UNAUTHORIZED)) {
                logger.severe("User not authorized to delete index [" + indexName + "]: " + e);
            } else {
                logger.severe("Unable to delete search index {" + indexName + "]: " + e.getMessage());
            }
        } catch (Throwable e) {
            logger.severe("Unable to delete search index: " + indexName + ": " + e.getMessage());
        }

        return null;
    }


    /**
     * The overwrite flag defaults to false when the option is left out, and both values are sent
     * in the JSON body rather than in the URL.
     */
    @CliCommand(value = "index snapshot repository", help = "Set the Search Index snapshot repository shared filesystem path")
    public String setIndexSnapshotRepositoryPath(@CliOption(key = {"p", "path"}, mandatory = true, help = "Snapshot repository path") String snapshotRepositorypath,
                                                 @CliOption(key = {"o", "overwrite"}, help = "Overwrite snapshot repository path", unspecifiedDefaultValue = "false") boolean overwrite) {
        String url = SEARCHINDEX_SERVICE_URL + "/snapshot/repository";
        RESTConnection connection;
        try {
            connection = context.getConnection();
            JSONObject object = new JSONObject();
            // Backslashes become forward slashes before sending, so "C:\snap\repo" is posted as
            // "C:/snap/repo"; the converted form is also what the success message echoes.
            snapshotRepositorypath = snapshotRepositorypath.replace("\\", "/");

            object.put("repositoryPath", snapshotRepositorypath);
            object.put("overwrite", overwrite);
            // The POST reply is not read; reaching the next line without an exception is treated
            // as success.
            connection.post(url, object, MediaType.APPLICATION_JSON_TYPE);

            return String.format("Snapshot repository created at path %s", snapshotRepositorypath);
        } catch (CliRESTException e) {
            // For REST errors the server's message is logged rather than the exception's own
            // message.
            logger.severe("Unable to create snapshot repository : " + e.getServerMessage());
        } catch (Throwable e) {
            logger.severe("Unable to create snapshot repository : " + e.getMessage());
        }

        return null;

    }


    /**
     * Both names are inserted into the path as given: index "cust" and snapshot "s1" post to
     * ".../searchindex/cust/snapshot/s1".
     */
    @CliCommand(value = "index snapshot create", help = "Create a snapshot of a Search Index")
    public String createIndexSnapshot(@CliOption(key = {"", "i", "indexName"}, mandatory = true, help = "Search Index name") String indexName,
                                      @CliOption(key = {"s", "snapshotName"}, mandatory = true, help = "Snapshot name (will be converted to lowercase)") String snapshotName) {
        String url = SEARCHINDEX_SERVICE_URL;
        RESTConnection connection;
        try {
            connection = context.getConnection();
            // The body is an empty object because everything the server needs is in the path.
            JSONObject object = new JSONObject("{}");
            connection.post(url + String.format("/%s/snapshot/%s", indexName, snapshotName), object, MediaType.APPLICATION_JSON_TYPE);
            // The wording says "started" because the reply is not examined; the snapshot may still
            // be running on the server.
            return String.format("Snapshot [%s] started successfully for Search Index [%s].", snapshotName, indexName);
        } catch (CliRESTException e) {
            logger.severe("Unable to create snapshot for search index: " + indexName + ": " + e.getServerMessage());
        } catch (Throwable e) {
            logger.severe("Unable to create snapshot for search index: " + indexName + ": " + e.getMessage());
        }

        return null;
    }

    /**
     * Same path shape as snapshot creation with "/restore" appended, posted with an empty JSON
     * body.
     */
    @CliCommand(value = "index snapshot restore", help = "Restore a Search Index snapshot")
    public String restoreIndexSnapshot(@CliOption(key = {"", "i", "indexName"}, mandatory = true, help = "Search Index name") String indexName,
                                       @CliOption(key = {"s", "snapshotName"}, mandatory = true, help = "Snapshot name (will be converted to lowercase)") String snapshotName) {
        String url = SEARCHINDEX_SERVICE_URL;
        RESTConnection connection;
        try {
            connection = context.getConnection();
            JSONObject object = new JSONObject("{}");
            // Example: index "cust" and snapshot "s1" post to
            // ".../searchindex/cust/snapshot/s1/restore".
            connection.post(url + String.format("/%s/snapshot/%s/restore", indexName, snapshotName), object, MediaType.APPLICATION_JSON_TYPE);
            return String.format("Started restoring snapshot [%s] for Search Index [%s].", snapshotName, indexName);
        } catch (CliRESTException e) {
            logger.severe("Unable to restore snapshot for search index: " + indexName + ": " + e.getServerMessage());
        } catch (Throwable e) {
            logger.severe("Unable to restore snapshot for search index: " + indexName + ": " + e.getMessage());
        }

        return null;
    }

    /**
     * Sends a DELETE to the same path that creation posts to; the reply is ignored and no
     * exception is taken as success.
     */
    @CliCommand(value = "index snapshot delete", help = "Delete a Search Index snapshot")
    public String deleteIndexSnapshot(@CliOption(key = {"", "i", "indexName"}, mandatory = true, help = "Search Index name") String indexName,
                                      @CliOption(key = {"s", "snapshotName"}, mandatory = true, help = "Snapshot name (will be converted to lowercase)") String snapshotName) {
        String url = SEARCHINDEX_SERVICE_URL;
        RESTConnection connection;
        try {
            connection = context.getConnection();
            connection.delete(url + String.format("/%s/snapshot/%s", indexName, snapshotName));
            return String.format("Deleted snapshot [%s] for Search Index [%s].", snapshotName, indexName);
        } catch (CliRESTException e) {
            logger.severe("Unable to delete snapshot for search index: " + indexName + ": " + e.getServerMessage());
        } catch (Throwable e) {
            logger.severe("Unable to delete snapshot for search index: " + indexName + ": " + e.getMessage());
        }

        return null;
    }

    /**
     * Expects a JSON array of snapshot objects from ".../searchindex/snapshot" and renders ten
     * columns, from name and state through the shard counts.
     */
    @CliCommand(value = "index snapshot list", help = "List the Search Index snapshots in the snapshot repository")
    public String listSnapshots() {
        String url = SEARCHINDEX_SERVICE_URL + "/snapshot";
        RESTConnection connection;
        try {
            connection = context.getConnection();

            String response = connection.get(url, MediaType.APPLICATION_JSON_TYPE);

            JSONArray snapshots = new JSONArray(response);

            // An empty array yields a fixed message instead of a header-only table.
            if (snapshots.length() > 0) {
                ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
                tableGenerator.addHeader("snapshot name", "snapshotName");
                tableGenerator.addHeader("indices", "indices");
                tableGenerator.addHeader("state", "state");
                tableGenerator.addHeader("reason", "reason");
                tableGenerator.addHeader("start time", "startTime");
                tableGenerator.addHeader("end time", "endTime");
                tableGenerator.addHeader("duration", "duration");
                tableGenerator.addHeader("total shards", "totalShards");
                tableGenerator.addHeader("successful shards", "successfulShards");
                tableGenerator.addHeader("failed shards", "failedShards");


                return tableGenerator.generateTable(snapshots);
            }
            return "No snapshots found.";
        } catch (Throwable e) {
            logger.severe("Unable to fetch snapshot details: " + e.getMessage());
        }

        return null;

    }

    /**
     * The reply is a JSON object keyed by index name; each value holds the index's restore fields
     * and a shardsStatus array, and each index is printed as a one-row index table followed by its
     * shard table.
     */
    @CliCommand(value = "index restore list", help = "List the progress of snapshot restores")
    public String snapshotRestoreStatus() {
        String url = SEARCHINDEX_SERVICE_URL + "/snapshot/restore";
        RESTConnection connection;
        try {
            connection = context.getConnection();

            String response = connection.get(url, MediaType.APPLICATION_JSON_TYPE);

            JSONObject recoveries = new JSONObject(response);


            // Both generators are built once and reused for every index, so the column headers are
            // declared only once per command.
            ASCIITableGenerator indexTable = new ASCIITableGenerator();
            indexTable.addHeader("index name", "indexName");
            indexTable.addHeader("restore status", "restoreStatus");

            ASCIITableGenerator shardTable = new ASCIITableGenerator();
            shardTable.addHeader("shard id", "shardId");
            shardTable.addHeader("start time", "startTime");
            shardTable.addHeader("end time", "endTime");
            shardTable.addHeader("totalTime", "totalTime");
            shardTable.addHeader("state", "state");
            shardTable.addHeader("details", "details");

            StringBuilder stringBuilder = new StringBuilder();
            // keySet returns a raw Set here, so each key is cast back to String before lookup.
            Set keys = recoveries.keySet();

            // An empty object means no restores, and a fixed message is returned instead of
            // building any table.
            if (keys.size() > 0) {
                for (Object key : keys) {
                    // The status object is wrapped in a one-element array because generateTable
                    // takes an array; this gives exactly one row per index.
                    JSONArray index = new JSONArray();
                    JSONObject indexStatus = (JSONObject) recoveries.get((String) key);
                    index.put(indexStatus);
                    stringBuilder.append(indexTable.generateTable(index));
                    stringBuilder.append("\n");
                    // getJSONArray throws when shardsStatus is absent, which aborts the whole
                    // listing, not just that index, and the command returns null.
                    stringBuilder.append(shardTable.generateTable(indexStatus.getJSONArray("shardsStatus")));
                    stringBuilder.append("\n\n");
                }
            } else {
                return "No snapshot restores found";
            }

            return stringBuilder.toString();
        } catch (Throwable e) {
            logger.severe("Unable to fetch snapshot restore details: " + e.getMessage());
        }

        return null;

    }

    /**
     * Posts the index name and target location, then maps exportCode: 0 means already running, 2
     * means no such index, 3 means the location is missing, and any other value is reported as
     * initiated. Unlike the earlier commands, this one never returns null.
     */
    @CliCommand(value = "index export start", help = "Export the Search Index")
    public String exportIndex(@CliOption(key = {"", "i", "indexName"}, mandatory = true, help = "Search Index name to export") String indexName,
                              @CliOption(key = {"o", "exportLocation"}, mandatory = true, help = "Location of the exported index") String exportLocation) {
        String url = SEARCHINDEX_SERVICE_URL + "/export";
        RESTConnection connection;
        try {
            connection = context.getConnection();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("indexName", indexName);
            jsonObject.put("exportLocation", exportLocation);
            String response = connection.post(url, jsonObject, MediaType.APPLICATION_JSON_TYPE);
            JSONObject responseObj = new JSONObject(response);
            // A missing or non-integer exportCode throws here and is answered by the final catch
            // with the exception message.
            int responseCode = (Integer) responseObj.get("exportCode");

            if (responseCode == 0) {
                return "Index export already in progress";
            }
            if (responseCode == 2) {
                return "Index doesn't exist";
            }
            if (responseCode == 3) {
                return "Index export location doesn't exist";
            }

            return "Index export initiated for : " + indexName;
        } catch (CliRESTException e) {
            // Unauthorized gets its own message without server detail; every other REST error
            // includes the exception message.
            if (e.getStatus().equals(Response.Status.UNAUTHORIZED)) {
                logger.severe("User not authorized to export index [" + indexName + "]");
                return "User not authorized to export search index [" + indexName + "]";
            }
            logger.severe("Unable to export search index {" + indexName + "]");
            return "Unable to export search index [" + indexName + "]: " + e.getMessage();
        } catch (Throwable e) {
            logger.severe("Unable to export search index: " + indexName);
            return "Unable to export search index: " + e.getMessage();
        }
    }

    /**
     * Cancellation is requested with a GET to "/export/cancel/<name>". A cancelCode of 0 means
     * nothing was running for that index, and any other value is reported as cancelled.
     */
    @CliCommand(value = "index export cancel", help = "Cancel the index export")
    public String cancelExportIndex(@CliOption(key = {"", "i", "indexName"}, mandatory = true, help = "Cancel Search Index Export") String indexName) {
        String url = SEARCHINDEX_SERVICE_URL;
        RESTConnection connection;
        try {
            connection = context.getConnection();
            String result = connection.get(url + String.format("/export/cancel/%s", indexName), MediaType.APPLICATION_JSON_TYPE);
            JSONObject responseObj = new JSONObject(result);
            int responseCode = (Integer) responseObj.get("cancelCode");

            if (responseCode == 0) {
                return "No export for the index " + indexName + " in progress";
            }

            return "Index export cancelled for [" + indexName + "]";
        } catch (CliRESTException e) {
            // Unauthorized is handled separately so the user sees a permission message rather than
            // the exception text.
            if (e.getStatus().equals(Response.Status.UNAUTHORIZED)) {
                logger.severe("User not authorized to cancel export index [" + indexName + "]");
                return "User not authorized to cancel export index [" + indexName + "]";
            }
            logger.severe("Unable to cancel export index {" + indexName + "]");
            return "Unable to cancel export index [" + indexName + "]: " + e.getMessage();
        } catch (Throwable e) {
            // The catch-all reuses the export wording, so parse or cast failures during cancel are
            // reported as export failures.
            logger.severe("Unable to export search index: " + indexName);
            return "Unable to export search index: " + e.getMessage();
        }
    }

    /**
     * Lists every running export as a table of id, index name, total and exported record counts,
     * and location. Permission and other errors are returned as text rather than null.
     */
    @CliCommand(value = "index export progress", help = "Get progress of all the indexes which are being exported")
    public String exportIndexProgress() {
        String url = SEARCHINDEX_SERVICE_URL;
        RESTConnection connection;
        try {
            connection = context.getConnection();
            // String.format with no arguments returns the literal unchanged, so the URL is always
            // ".../searchindex/export/progress".
            String indexJSONstr = connection.get(url + String.format("/export/progress"), MediaType.APPLICATION_JSON_TYPE);
            JSONArray jsonArray = new JSONArray(indexJSONstr);

            // An empty array means no export is running, and a fixed message replaces the table.
            if (jsonArray == null || jsonArray.length() == 0) {
                return "No Index export in progress";
            }

            ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
            tableGenerator.addHeader("export id", "id");
            tableGenerator.addHeader("index name", "indexName");
            tableGenerator.addHeader("total records", "totalRecords");
            tableGenerator.addHeader("records exported", "recordsExported");
            tableGenerator.addHeader("export location", "exportLocation");
            return tableGenerator.generateTable(jsonArray);
        } catch (CliRESTException e) {
            if (e.getStatus().equals(Response.Status.UNAUTHORIZED)) {
                logger.severe("User not authorized to check progress");
                return "User not authorized to check progress";
            }
            logger.severe("Unable to check export progress");
            // The exception message is appended directly after the fixed text, with no separator
            // between them.
            return "Unable to check export progress" + e.getMessage();
        } catch (Throwable e) {
            logger.severe("Unable to check export progress");
            return "Unable to check export progress" + e.getMessage();
        }
    }


}
