// Part of the stand-in for the platform server: hub graph models kept as their metadata
// documents, schema changes recorded as jobs, and backups written as model.<name> directories.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class HubHandler extends StubHandler {

    static final String PREFIX = "/managers/NetworkAnalysisRuntime";
    private static final int BASE = 2;
    private static final String[] INDEX_TYPES = {"NONE", "EXACT", "CASE_INSENSITIVE"};

    /** Each model's metadata document: {"metadata": {...}} plus monitors and queries if given. */
    private final Map<String, JSONObject> models = new TreeMap<>();
    private final List<JSONObject> jobs = new ArrayList<>();
    private final File defaultBackups;

    HubHandler() throws IOException {
        defaultBackups = Files.createTempDirectory("hub-backups").toFile();
        defaultBackups.deleteOnExit();
    }

    @Override
    Reply answer(Call call) throws Exception {
        try {
            if ("schema".equals(call.seg(BASE))) {
                return schema(call, call.seg(call.path.size() - 1));
            }
            if ("jobs".equals(call.seg(BASE))) {
                return jobs(call);
            }
            return graphs(call);
        } catch (IllegalArgumentException e) {
            return Reply.hubError(e.getMessage());
        }
    }

    private JSONObject model(String name) {
        JSONObject model = models.get(name);
        if (model == null) {
            throw new IllegalArgumentException("Model " + name + " does not exist");
        }
        return model;
    }

    private static JSONObject meta(JSONObject model) {
        return model.getJSONObject("metadata");
    }

    // ---- models: /streams/graphs ----

    private Reply graphs(Call call) throws Exception {
        String route = call.route(BASE);
        String last = call.seg(call.path.size() - 1);
        String op = call.seg(BASE + 2);
        if (call.is("GET", "streams/graphs", BASE)) {
            return Reply.json(new JSONArray(models.keySet()));
        }
        if (call.is("GET", "streams/graphs/counts", BASE)) {
            JSONArray counts = new JSONArray();
            for (Map.Entry<String, JSONObject> model : models.entrySet()) {
                counts.put(new JSONObject().put("graphName", model.getKey()).put("edgeCount", meta(model.getValue()).optLong("edgeCount"))
                        .put("nodeCount", meta(model.getValue()).optLong("nodeCount")));
            }
            return Reply.json(counts);
        }
        if (call.is("GET", "streams/graphs/reindex", BASE)) {
            return Reply.json(reindex(call));
        }
        if (!route.startsWith("streams/graphs/")) {
            return null;
        }
        if (call.method.equals("DELETE") && call.path.size() == BASE + 3) {
            model(last);
            models.remove(last);
            return Reply.hub("Model " + last + " deleted");
        }
        if ("backup".equals(op) || "backupall".equals(op) || "backups".equals(op)) {
            return backups(call, op, last);
        }
        switch (call.method + " " + op) {
            case "GET exportMetadata": {
                JSONObject model = withoutExtras(model(last), call);
                if ("path".equals(call.seg(BASE + 3))) {
                    File file = new File(call.query.get("path"));
                    FileUtils.writeStringToFile(file, model.toString(), StandardCharsets.UTF_8);
                    return Reply.hub("Model " + last + " metadata written to " + file);
                }
                return Reply.hub(model.toString());
            }
            case "POST importMetadata":
                return create(last, new JSONObject(call.body));
            case "GET importMetadata":
                return create(last, new JSONObject(FileUtils.readFileToString(new File(call.query.get("path")), StandardCharsets.UTF_8)));
            case "GET copyMetadata":
            case "GET copy": {
                String source = call.seg(BASE + 3);
                JSONObject copy = withoutExtras(model(source), call);
                if (op.equals("copyMetadata")) {
                    zeroCounts(copy);
                }
                return create(last, copy);
            }
            case "GET clear":
                zeroCounts(model(last));
                return Reply.hub("Model " + last + " cleared");
            case "GET createSecurity":
                if (model(last).optBoolean("securityEntities")) {
                    return Reply.hubError("Security entities already exist for model " + last);
                }
                model(last).put("securityEntities", true);
                return Reply.hub("Security entities created for model " + last);
            default:
                return null;
        }
    }

    private Reply create(String name, JSONObject model) {
        if (models.containsKey(name)) {
            return Reply.hubError("Model " + name + " already exists");
        }
        if (model.optJSONObject("metadata") == null) {
            return Reply.hubError("No metadata in the document for model " + name);
        }
        models.put(name, model);
        return Reply.hub("Model " + name + " created");
    }

    /** A copy of the model without monitors or queries where the call says not to copy them. */
    private static JSONObject withoutExtras(JSONObject model, Call call) {
        JSONObject copy = new JSONObject(model.toString());
        if ("false".equalsIgnoreCase(call.query.get("copyMonitors"))) {
            copy.remove("monitors");
        }
        if ("false".equalsIgnoreCase(call.query.get("copyQueries"))) {
            copy.remove("queries");
        }
        return copy;
    }

    /** Sets every count of the document to 0, as a model without data has. */
    private static void zeroCounts(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            for (String key : object.keySet()) {
                if (key.equals("count") || key.equals("nodeCount") || key.equals("edgeCount")) {
                    object.put(key, 0);
                } else {
                    zeroCounts(object.get(key));
                }
            }
        } else if (json instanceof JSONArray) {
            for (Object item : (JSONArray) json) {
                zeroCounts(item);
            }
        }
    }

    private JSONArray reindex(Call call) {
        List<String> names = new ArrayList<>("true".equals(call.query.get("all")) ? models.keySet() : new ArrayList<String>());
        if (call.query.containsKey("model")) {
            names.add(call.query.get("model"));
        }
        JSONArray rows = new JSONArray();
        for (String name : names) {
            JSONObject model = models.get(name);
            Set<String> indexTypes = new TreeSet<>();
            for (Object property : model == null ? new JSONArray() : indexedProperties(model)) {
                indexTypes.add(((JSONObject) property).getString("indexType"));
            }
            rows.put(new JSONObject().put("modelName", name).put("status", model == null ? "FAILED" : "SUCCESS")
                    .put("indexProvider", model == null ? "" : indexTypes.isEmpty() ? "NONE" : String.join(",", indexTypes))
                    .put("failureMessage", model == null ? "Model " + name + " does not exist" : ""));
        }
        return rows;
    }

    // ---- backups ----

    private Reply backups(Call call, String op, String name) throws IOException {
        String path = call.query.getOrDefault("path", "");
        File root = path.trim().isEmpty() ? defaultBackups : new File(path);
        boolean full = !"false".equalsIgnoreCase(call.query.get("full"));
        if (call.is("GET", "streams/graphs/backups", BASE)) {
            JSONObject consistency = new JSONObject();
            File[] dirs = root.listFiles(f -> f.isDirectory() && f.getName().startsWith("model."));
            for (File dir : dirs == null ? new File[0] : dirs) {
                consistency.put(dir.getName().substring("model.".length()), latest(dir) != null);
            }
            return Reply.json(consistency);
        }
        if (call.is("GET", "streams/graphs/backupall", BASE)) {
            JSONObject statuses = new JSONObject();
            for (String model : models.keySet()) {
                statuses.put(model, backup(model, root, full));
            }
            return Reply.hub(statuses);
        }
        File dir = new File(root, "model." + name);
        if (call.method.equals("DELETE")) {
            if (!dir.isDirectory()) {
                return Reply.hubError("No backup of model " + name + " in " + root);
            }
            FileUtils.deleteDirectory(dir);
            return Reply.hub("Backup of model " + name + " deleted");
        }
        if ("restore".equals(call.seg(BASE + 3))) {
            JSONObject backup = latest(dir);
            if (backup == null) {
                return Reply.hubError("No backup of model " + name + " in " + root);
            }
            if (models.containsKey(name) && !Boolean.parseBoolean(call.query.get("deleteIfExists"))) {
                return Reply.hubError("Model " + name + " exists");
            }
            models.put(name, backup);
            return Reply.hub("Model " + name + " restored from " + dir);
        }
        model(name);
        String status = backup(name, root, full);
        return status.startsWith("Unable") ? Reply.hubError(status) : Reply.hub(status);
    }

    /** Writes full.json, or the next increment-N.json after a full backup; tells what happened. */
    private String backup(String name, File root, boolean full) throws IOException {
        File dir = new File(root, "model." + name);
        if (full) {
            FileUtils.deleteQuietly(dir);
            FileUtils.writeStringToFile(new File(dir, "full.json"), models.get(name).toString(), StandardCharsets.UTF_8);
            return "Full backup of model " + name + " written to " + dir;
        }
        if (!new File(dir, "full.json").isFile()) {
            return "Unable to back up model " + name + " incrementally: no full backup in " + dir;
        }
        int increment = dir.list().length;
        FileUtils.writeStringToFile(new File(dir, "increment-" + increment + ".json"), models.get(name).toString(), StandardCharsets.UTF_8);
        return "Incremental backup " + increment + " of model " + name + " written to " + dir;
    }

    /** The model as its newest backup holds it, or null when the backup is missing or unreadable. */
    private static JSONObject latest(File dir) {
        try {
            int increments = dir.list().length - 1;
            File file = new File(dir, increments == 0 ? "full.json" : "increment-" + increments + ".json");
            new JSONObject(FileUtils.readFileToString(new File(dir, "full.json"), StandardCharsets.UTF_8));
            return new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    // ---- jobs ----

    private Reply jobs(Call call) {
        if (call.is("GET", "jobs", BASE)) {
            long start = Long.parseLong(call.query.get("startDate"));
            long end = Long.parseLong(call.query.get("endDate"));
            JSONArray found = new JSONArray();
            for (JSONObject job : jobs) {
                if (job.getLong("startTime") >= start && job.getLong("startTime") <= end) {
                    found.put(job);
                }
            }
            return Reply.hub(found);
        }
        if (call.method.equals("GET") && "status".equals(call.seg(BASE + 1)) && call.path.size() == BASE + 3) {
            for (JSONObject job : jobs) {
                if (job.getString("id").equals(call.seg(BASE + 2))) {
                    return Reply.hub(job);
                }
            }
            return Reply.hubError("Job " + call.seg(BASE + 2) + " does not exist");
        }
        return null;
    }

    // ---- schema ----

    private Reply schema(Call call, String name) {
        String op = call.route(BASE + 1);
        op = op.substring(0, op.length() - name.length() - 1);
        JSONObject model = model(name);
        JSONObject meta = meta(model);
        Map<String, String> q = call.query;
        if (call.method.equals("GET")) {
            switch (op) {
                case "nodes/list":
                    return Reply.hub(entityTypes(meta));
                case "edges/list":
                    return Reply.hub(labels(meta, q.get("sourceEntityType"), q.get("targetEntityType")));
                case "nodes/properties/list":
                    return Reply.hub(properties(meta, "nodeTypes", "type", "nodeProperties", q.get("entityType"), "true".equals(q.get("indexedOnly"))));
                case "edges/properties/list":
                    return Reply.hub(properties(meta, "edgeLabels", "label", "edgeProperties", q.get("relationshipLabel"), false));
                case "all/list": {
                    JSONObject all = new JSONObject().put("entityCount", meta.optLong("nodeCount")).put("relationshipCount", meta.optLong("edgeCount"))
                            .put("entityTypes", entityTypes(meta)).put("relationshipLabels", labels(meta, null, null));
                    if ("true".equals(q.get("verbose"))) {
                        all.put("entityProperties", properties(meta, "nodeTypes", "type", "nodeProperties", null, false))
                                .put("relationshipProperties", properties(meta, "edgeLabels", "label", "edgeProperties", null, false))
                                .put("indexedProperties", indexedProperties(model));
                    }
                    return Reply.hub(all);
                }
                default:
                    return null;
            }
        }
        if (!call.method.equals("POST")) {
            return null;
        }
        long start = System.currentTimeMillis();
        String message = change(meta, op, q);
        if (message == null) {
            return null;
        }
        message += " in model " + name;
        JSONObject job = new JSONObject().put("id", String.valueOf(jobs.size() + 1)).put("jobType", op).put("model", name)
                .put("status", "COMPLETED").put("message", message).put("startTime", start).put("stopTime", System.currentTimeMillis());
        jobs.add(job);
        return Reply.hub("true".equals(q.get("waitForComplete")) ? message : job.getString("id"));
    }

    /** Applies a schema change to the document and tells what it did; null for an unknown change. */
    private String change(JSONObject meta, String op, Map<String, String> q) {
        String source = q.get("sourceName");
        String target = q.get("targetName");
        switch (op) {
            case "nodes/indexes/modify": {
                String type = q.get("indexType");
                int index = type != null && type.matches("[123]") ? Integer.parseInt(type) : 0;
                if (index == 0) {
                    throw new IllegalArgumentException("Invalid index type " + type);
                }
                find(meta.getJSONArray("nodeProperties"), "name", q.get("propertyName"), "Entity property").put("indexType", INDEX_TYPES[index - 1]);
                return "Index type of " + q.get("propertyName") + " set to " + INDEX_TYPES[index - 1];
            }
            case "nodes/types/rename":
                absent(meta.getJSONArray("nodeTypes"), "type", target, "Entity type");
                find(meta.getJSONArray("nodeTypes"), "type", source, "Entity type").put("type", target);
                for (JSONObject pair : pairs(meta, null, null, null)) {
                    pair.put("fromType", pair.getString("fromType").equals(source) ? target : pair.getString("fromType"));
                    pair.put("toType", pair.getString("toType").equals(source) ? target : pair.getString("toType"));
                }
                return "Entity type " + source + " renamed to " + target;
            case "edges/types/rename":
                moveLabel(meta, source, target, q.get("sourceEntityType"), q.get("targetEntityType"));
                return "Relationship label " + source + " renamed to " + target;
            case "nodes/types/delete": {
                String type = q.get("typeName");
                JSONObject entityType = find(meta.getJSONArray("nodeTypes"), "type", type, "Entity type");
                dropProperties(meta, "nodeTypes", "type", "nodeProperties", entityType);
                remove(meta.getJSONArray("nodeTypes"), entityType);
                meta.put("nodeCount", meta.optLong("nodeCount") - entityType.optLong("count"));
                removePairs(meta, null, type, null);
                removePairs(meta, null, null, type);
                return "Entity type " + type + " deleted";
            }
            case "edges/types/delete": {
                String label = q.get("typeName");
                find(meta.getJSONArray("edgeLabels"), "label", label, "Relationship label");
                removePairs(meta, label, q.get("sourceEntityType"), q.get("targetEntityType"));
                return "Relationship label " + label + " deleted";
            }
            case "nodes/properties/rename":
            case "edges/properties/rename":
            case "nodes/properties/delete":
            case "edges/properties/delete": {
                boolean nodes = op.startsWith("nodes");
                String property = op.endsWith("rename") ? source : q.get("propertyName");
                changeProperty(meta, nodes ? "nodeTypes" : "edgeLabels", nodes ? "type" : "label", nodes ? "nodeProperties" : "edgeProperties",
                        q.get("typeName"), q.get("sourceEntityType"), q.get("targetEntityType"), property, op.endsWith("rename") ? target : null);
                return (nodes ? "Entity" : "Relationship") + " property " + property + (target == null ? " deleted" : " renamed to " + target);
            }
            default:
                return null;
        }
    }

    /** Renames a label, or with entity type filters moves the matching connections to label target. */
    private static void moveLabel(JSONObject meta, String source, String target, String from, String to) {
        JSONArray labels = meta.getJSONArray("edgeLabels");
        JSONObject label = find(labels, "label", source, "Relationship label");
        if (from == null && to == null) {
            absent(labels, "label", target, "Relationship label");
            label.put("label", target);
            return;
        }
        List<JSONObject> moved = pairs(meta, source, from, to);
        if (moved.isEmpty()) {
            throw new IllegalArgumentException("Relationship label " + source + " connects no such entity types");
        }
        JSONObject into = lookup(labels, "label", target);
        if (into == null) {
            into = new JSONObject(label.toString()).put("label", target).put("nodesTypes", new JSONArray()).put("properties", new JSONArray());
            labels.put(into);
        }
        long all = labelCount(label);
        long part = 0;
        for (JSONObject pair : moved) {
            part += pair.optLong("count");
            remove(label.getJSONArray("nodesTypes"), pair);
            into.getJSONArray("nodesTypes").put(pair);
        }
        // The moved connections take their share of each property of the label with them.
        JSONArray properties = label.optJSONArray("properties");
        JSONArray intoProperties = into.has("properties") ? into.getJSONArray("properties") : new JSONArray();
        into.put("properties", intoProperties);
        for (int i = 0; properties != null && i < properties.length(); i++) {
            JSONObject property = properties.getJSONObject(i);
            long share = all == 0 ? 0 : property.optLong("count") * part / all;
            property.put("count", property.optLong("count") - share);
            JSONObject own = lookup(intoProperties, "name", property.getString("name"));
            if (own == null) {
                own = new JSONObject().put("name", property.getString("name"));
                intoProperties.put(own);
            }
            own.put("count", own.optLong("count") + share);
        }
        dropEmptyLabels(meta);
    }

    /** Removes the connections of the label (any label if null) between the given types (any if null). */
    private static void removePairs(JSONObject meta, String label, String from, String to) {
        for (Object item : meta.getJSONArray("edgeLabels")) {
            JSONObject edgeLabel = (JSONObject) item;
            if (label != null && !label.equals(edgeLabel.getString("label"))) {
                continue;
            }
            if (from == null && to == null) {
                meta.put("edgeCount", meta.optLong("edgeCount") - labelCount(edgeLabel));
                edgeLabel.put("nodesTypes", new JSONArray());
                edgeLabel.put("count", 0);
            }
            for (JSONObject pair : pairs(meta, edgeLabel.getString("label"), from, to)) {
                remove(edgeLabel.getJSONArray("nodesTypes"), pair);
                meta.put("edgeCount", meta.optLong("edgeCount") - pair.optLong("count"));
            }
        }
        dropEmptyLabels(meta);
    }

    private static void dropEmptyLabels(JSONObject meta) {
        JSONArray labels = meta.getJSONArray("edgeLabels");
        for (int i = labels.length() - 1; i >= 0; i--) {
            if (labels.getJSONObject(i).optJSONArray("nodesTypes") == null || labels.getJSONObject(i).getJSONArray("nodesTypes").length() == 0) {
                dropProperties(meta, "edgeLabels", "label", "edgeProperties", labels.getJSONObject(i));
                labels.remove(i);
            }
        }
    }

    /** Takes the properties of a type or label that goes away out of the model's own property list. */
    private static void dropProperties(JSONObject meta, String typesKey, String nameKey, String globalKey, JSONObject type) {
        JSONArray properties = type.optJSONArray("properties");
        for (int i = properties == null ? -1 : properties.length() - 1; i >= 0; i--) {
            changeProperty(meta, typesKey, nameKey, globalKey, type.getString(nameKey), null, null, properties.getJSONObject(i).getString("name"), null);
        }
    }

    /**
     * Renames (newName set) or deletes a property in every type, or in the one named typeName, or
     * in the labels that connect entity types from and to, and in the model's own property list
     * once no type has the old name.
     */
    private static void changeProperty(JSONObject meta, String typesKey, String nameKey, String globalKey, String typeName, String from,
            String to, String property, String newName) {
        boolean changed = false;
        boolean stillUsed = false;
        long moved = 0;
        for (Object item : meta.getJSONArray(typesKey)) {
            JSONObject type = (JSONObject) item;
            JSONArray properties = type.optJSONArray("properties");
            for (int i = properties == null ? -1 : properties.length() - 1; i >= 0; i--) {
                if (!properties.getJSONObject(i).getString("name").equals(property)) {
                    continue;
                }
                if ((typeName != null && !typeName.equals(type.getString(nameKey)))
                        || (from != null || to != null) && pairs(meta, type.getString(nameKey), from, to).isEmpty()) {
                    stillUsed = true;
                } else {
                    moved += properties.getJSONObject(i).optLong("count");
                    changed = true;
                    if (newName == null) {
                        properties.remove(i);
                    } else {
                        properties.getJSONObject(i).put("name", newName);
                    }
                }
            }
        }
        JSONArray global = meta.getJSONArray(globalKey);
        JSONObject entry = find(global, "name", property, typesKey.equals("nodeTypes") ? "Entity property" : "Relationship property");
        String between = from == null && to == null ? "" : " between those entity types";
        if (!changed && typeName != null) {
            throw new IllegalArgumentException(typeName + between + " has no property " + property);
        }
        if (!changed && !between.isEmpty()) {
            throw new IllegalArgumentException("No relationship label" + between + " has property " + property);
        }
        if (stillUsed) {
            entry.put("count", entry.optLong("count") - moved);
        }
        if (newName != null && stillUsed) {
            global.put(new JSONObject(entry.toString()).put("name", newName).put("count", moved));
        } else if (newName != null) {
            entry.put("name", newName);
        } else if (!stillUsed) {
            remove(global, entry);
        }
    }

    // ---- schema lists ----

    private static JSONArray entityTypes(JSONObject meta) {
        JSONArray types = new JSONArray();
        for (Object type : meta.getJSONArray("nodeTypes")) {
            types.put(new JSONObject().put("type", ((JSONObject) type).getString("type")).put("count", ((JSONObject) type).optLong("count")));
        }
        return types;
    }

    private static JSONArray labels(JSONObject meta, String from, String to) {
        JSONArray labels = new JSONArray();
        for (Object item : meta.getJSONArray("edgeLabels")) {
            JSONObject label = (JSONObject) item;
            List<JSONObject> pairs = pairs(meta, label.getString("label"), from, to);
            if (pairs.isEmpty() && (from != null || to != null)) {
                continue;
            }
            labels.put(new JSONObject().put("label", label.getString("label")).put("count", labelCount(label))
                    .put("nodesTypes", new JSONArray(pairs)));
        }
        return labels;
    }

    private static long labelCount(JSONObject label) {
        long count = 0;
        JSONArray pairs = label.optJSONArray("nodesTypes");
        for (int i = 0; pairs != null && i < pairs.length(); i++) {
            count += pairs.getJSONObject(i).optLong("count");
        }
        return pairs == null || pairs.length() == 0 ? label.optLong("count") : count;
    }

    /** The properties of one type (its own counts) or of the whole model, with type and index type. */
    private static JSONArray properties(JSONObject meta, String typesKey, String nameKey, String globalKey, String typeName, boolean indexedOnly) {
        Map<String, JSONObject> global = new LinkedHashMap<>();
        for (Object item : meta.getJSONArray(globalKey)) {
            global.put(((JSONObject) item).getString("name"), (JSONObject) item);
        }
        List<JSONObject> chosen = new ArrayList<>(global.values());
        if (typeName != null) {
            JSONArray own = find(meta.getJSONArray(typesKey), nameKey, typeName, typesKey.equals("nodeTypes") ? "Entity type" : "Relationship label")
                    .optJSONArray("properties");
            chosen.clear();
            for (int i = 0; own != null && i < own.length(); i++) {
                JSONObject property = own.getJSONObject(i);
                chosen.add(new JSONObject(global.getOrDefault(property.getString("name"), new JSONObject()).toString())
                        .put("name", property.getString("name")).put("count", property.optLong("count")));
            }
        }
        JSONArray rows = new JSONArray();
        for (JSONObject property : chosen) {
            JSONObject row = new JSONObject().put("name", property.getString("name")).put("count", property.optLong("count"))
                    .put("type", property.optString("type"));
            if (typesKey.equals("nodeTypes")) {
                row.put("indexType", property.optString("indexType", "NONE"));
            }
            if (!indexedOnly || !"NONE".equals(row.getString("indexType"))) {
                rows.put(row);
            }
        }
        return rows;
    }

    private static JSONArray indexedProperties(JSONObject model) {
        return properties(meta(model), "nodeTypes", "type", "nodeProperties", null, true);
    }

    // ---- document helpers ----

    /** The connections of a label (every label if null) between the given types (any where null). */
    private static List<JSONObject> pairs(JSONObject meta, String label, String from, String to) {
        List<JSONObject> found = new ArrayList<>();
        for (Object item : meta.getJSONArray("edgeLabels")) {
            JSONObject edgeLabel = (JSONObject) item;
            JSONArray pairs = edgeLabel.optJSONArray("nodesTypes");
            for (int i = 0; pairs != null && i < pairs.length() && (label == null || label.equals(edgeLabel.getString("label"))); i++) {
                JSONObject pair = pairs.getJSONObject(i);
                if ((from == null || from.equals(pair.getString("fromType"))) && (to == null || to.equals(pair.getString("toType")))) {
                    found.add(pair);
                }
            }
        }
        return found;
    }

    /** The item whose key holds value, or null. */
    private static JSONObject lookup(JSONArray items, String key, String value) {
        for (Object item : items) {
            if (((JSONObject) item).optString(key).equals(value)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray items, String key, String value, String what) {
        JSONObject found = lookup(items, key, value);
        if (found == null) {
            throw new IllegalArgumentException(what + " " + value + " does not exist");
        }
        return found;
    }

    private static void absent(JSONArray items, String key, String value, String what) {
        if (lookup(items, key, value) != null) {
            throw new IllegalArgumentException(what + " " + value + " already exists");
        }
    }

    private static void remove(JSONArray items, Object item) {
        for (int i = items.length() - 1; i >= 0; i--) {
            if (items.get(i) == item) {
                items.remove(i);
            }
        }
    }
}
