// Part of the stand-in for the platform server: search indexes, their snapshots in a repository
// directory on this machine, restores and exports.
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class SearchIndexHandler extends StubHandler {

    static final String PREFIX = "/managers/CDQConfiguration/searchindex";
    private static final int BASE = 3;

    private final Map<String, JSONObject> indexes = new LinkedHashMap<>();
    /** Snapshots by repository, then by name. */
    private final Map<File, Map<String, JSONObject>> snapshots = new LinkedHashMap<>();
    private final JSONObject restores = new JSONObject();
    private final Map<String, JSONObject> exports = new LinkedHashMap<>();
    private File repository;
    private int exportIds;

    SearchIndexHandler(JSONObject seed) {
        JSONArray seeded = seed.getJSONArray("searchIndexes");
        for (int i = 0; i < seeded.length(); i++) {
            indexes.put(seeded.getJSONObject(i).getString("indexName"), seeded.getJSONObject(i));
        }
    }

    @Override
    Reply answer(Call call) throws Exception {
        String route = call.route(BASE);
        if (call.is("GET", "", BASE)) {
            return Reply.json(new JSONArray(indexes.values()));
        }
        if (call.is("POST", "snapshot/repository", BASE)) {
            JSONObject request = new JSONObject(call.body);
            File path = new File(request.getString("repositoryPath"));
            if (!path.isDirectory()) {
                return Reply.error(400, "Snapshot repository path is not a directory: " + path);
            }
            if (repository != null && !request.optBoolean("overwrite")) {
                return Reply.error(409, "Snapshot repository is already set to " + repository + "; overwrite it to change it");
            }
            repository = path;
            return Reply.text("Snapshot repository set to " + path);
        }
        if (call.is("GET", "snapshot", BASE)) {
            return Reply.json(new JSONArray(snapshots().values()));
        }
        if (call.is("GET", "snapshot/restore", BASE)) {
            return Reply.json(restores);
        }
        if (call.is("POST", "export", BASE)) {
            return Reply.json(new JSONObject().put("exportCode", startExport(new JSONObject(call.body))));
        }
        if (call.is("GET", "export/progress", BASE)) {
            return Reply.json(new JSONArray(exports.values()));
        }
        if (call.method.equals("GET") && route.startsWith("export/cancel/") && call.path.size() == BASE + 3) {
            return Reply.json(new JSONObject().put("cancelCode", exports.remove(call.seg(BASE + 2)) == null ? 0 : 1));
        }
        if (call.method.equals("DELETE") && call.path.size() == BASE + 1) {
            return Reply.json(new JSONObject().put("responseCode", indexes.remove(call.seg(BASE)) == null ? 2 : 1));
        }
        if ("snapshot".equals(call.seg(BASE + 1)) && call.path.size() >= BASE + 3) {
            return snapshot(call, call.seg(BASE), call.seg(BASE + 2).toLowerCase());
        }
        return null;
    }

    /** The snapshots in the repository set now. */
    private Map<String, JSONObject> snapshots() {
        return snapshots.computeIfAbsent(repository, k -> new LinkedHashMap<>());
    }

    /** 2: no such index, 3: the location is not a directory, 0: already running, 1: started. */
    private int startExport(JSONObject request) {
        JSONObject index = indexes.get(request.optString("indexName"));
        if (index == null) {
            return 2;
        }
        String location = request.optString("exportLocation");
        if (!new File(location).isDirectory()) {
            return 3;
        }
        if (exports.containsKey(index.getString("indexName"))) {
            return 0;
        }
        exports.put(index.getString("indexName"), new JSONObject().put("id", ++exportIds).put("indexName", index.getString("indexName"))
                .put("totalRecords", index.optLong("recordCount")).put("recordsExported", 0).put("exportLocation", location));
        return 1;
    }

    /** Create (POST), restore (POST .../restore) or delete (DELETE) snapshot name of index. */
    private Reply snapshot(Call call, String index, String name) throws Exception {
        if (repository == null) {
            return Reply.error(400, "No snapshot repository is set");
        }
        File file = new File(new File(repository, name), index + ".json");
        boolean restore = call.path.size() == BASE + 4 && "restore".equals(call.seg(BASE + 3));
        if (call.method.equals("POST") && call.path.size() == BASE + 3) {
            if (!indexes.containsKey(index)) {
                return Reply.error(404, "Search index " + index + " does not exist");
            }
            if (snapshots().containsKey(name)) {
                return Reply.error(409, "Snapshot " + name + " already exists");
            }
            long start = System.currentTimeMillis();
            FileUtils.writeStringToFile(file, indexes.get(index).toString(), StandardCharsets.UTF_8);
            long end = System.currentTimeMillis();
            snapshots().put(name, new JSONObject().put("snapshotName", name).put("indices", index).put("state", "SUCCESS").put("reason", "")
                    .put("startTime", start).put("endTime", end).put("duration", end - start)
                    .put("totalShards", 1).put("successfulShards", 1).put("failedShards", 0));
            return Reply.text("Snapshot " + name + " of " + index + " created");
        }
        if (!file.isFile()) {
            return Reply.error(404, "Snapshot " + name + " of " + index + " does not exist");
        }
        if (call.method.equals("POST") && restore) {
            if (indexes.containsKey(index)) {
                return Reply.error(409, "Search index " + index + " exists; delete it before restoring it");
            }
            long start = System.currentTimeMillis();
            indexes.put(index, new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)));
            long end = System.currentTimeMillis();
            JSONObject shard = new JSONObject().put("shardId", 0).put("startTime", start).put("endTime", end)
                    .put("totalTime", end - start).put("state", "DONE").put("details", "restored from snapshot " + name);
            restores.put(index, new JSONObject().put("indexName", index).put("restoreStatus", "DONE")
                    .put("shardsStatus", new JSONArray().put(shard)));
            return Reply.text("Snapshot " + name + " of " + index + " restored");
        }
        if (call.method.equals("DELETE") && call.path.size() == BASE + 3) {
            FileUtils.deleteDirectory(file.getParentFile());
            snapshots().remove(name);
            return Reply.text("Snapshot " + name + " deleted");
        }
        return null;
    }
}
