// Part of the stand-in for the platform server: database resources, service options and the
// data checks that the resource imports ask for.
package stubserver;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class DbResourceHandler extends StubHandler {

    /** Resources by "product/module", then by name. */
    private final Map<String, Map<String, JSONObject>> resources = new LinkedHashMap<>();
    private final JSONObject services;

    DbResourceHandler(JSONObject seed) {
        services = seed.getJSONObject("services");
    }

    @Override
    Reply answer(Call call) {
        if (call.is("POST", "managers/InternationalGeocoderGLOBALRuntime/getDataInfo", 0)) {
            JSONObject list = new JSONObject(call.body);
            JSONArray infos = list.optJSONArray("dataInfoList");
            for (int i = 0; infos != null && i < infos.length(); i++) {
                JSONObject info = infos.getJSONObject(i);
                info.put("dataValid", new File(info.optString("dataPath")).isDirectory());
            }
            return Reply.json(list);
        }
        if (call.is("GET", "managers/GlobalGeocodeConfiguration/verify", 0)) {
            return Reply.json(new JSONObject().put("isValid", new File(call.query.getOrDefault("rootFolder", "")).isDirectory()));
        }
        if ("serviceoptions".equals(call.seg(2)) && "options".equals(call.seg(4))) {
            return serviceOptions(call);
        }
        if (!"resource/dbresources".equals(call.seg(2) + "/" + call.seg(3))) {
            return null;
        }
        if (call.path.size() == 4) {
            return store(call);
        }
        Map<String, JSONObject> module = resources.computeIfAbsent(call.seg(4) + "/" + call.seg(5), k -> new LinkedHashMap<>());
        if (call.path.size() == 6 && call.method.equals("GET")) {
            return Reply.json(new JSONArray(module.values()));
        }
        JSONObject resource = module.get(call.seg(6));
        if (resource == null) {
            return Reply.error(404, "Database resource " + call.seg(6) + " does not exist");
        }
        if (call.path.size() == 7 && call.method.equals("GET")) {
            return Reply.json(resource);
        }
        if (call.path.size() == 7 && call.method.equals("DELETE")) {
            module.remove(call.seg(6));
            return Reply.text("Database resource " + call.seg(6) + " deleted");
        }
        if (call.path.size() == 8 && "poolsize".equals(call.seg(7)) && call.method.equals("PUT")) {
            resource.put("maxActive", Integer.parseInt(call.body.trim()));
            return Reply.text("Pool size of " + call.seg(6) + " set to " + call.body.trim());
        }
        return null;
    }

    /** POST adds new resources, PUT replaces existing ones; all are checked before any is kept. */
    private Reply store(Call call) {
        boolean add = call.method.equals("POST");
        if (!add && !call.method.equals("PUT")) {
            return null;
        }
        JSONArray list = new JSONArray(call.body);
        for (int i = 0; i < list.length(); i++) {
            JSONObject resource = list.getJSONObject(i);
            String name = resource.getString("name");
            boolean exists = resources.containsKey(key(resource)) && resources.get(key(resource)).containsKey(name);
            if (add && exists) {
                return Reply.error(409, "Database resource " + name + " already exists");
            }
            if (!add && !exists) {
                return Reply.error(404, "Database resource " + name + " does not exist");
            }
            JSONObject properties = resource.optJSONObject("properties");
            String paths = properties == null ? "" : properties.optString("DatasetPaths");
            if ("Spatial".equals(resource.optString("product")) && !new File(paths).isDirectory()) {
                return Reply.error(500, "DatasetPaths is not a directory: " + paths);
            }
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject resource = list.getJSONObject(i);
            resources.computeIfAbsent(key(resource), k -> new LinkedHashMap<>()).put(resource.getString("name"), resource);
        }
        return Reply.text(list.length() + " database resource(s) " + (add ? "added" : "updated"));
    }

    private static String key(JSONObject resource) {
        return resource.optString("product") + "/" + resource.optString("module");
    }

    private Reply serviceOptions(Call call) {
        JSONArray options = services.optJSONArray(call.seg(3));
        if (options == null) {
            return Reply.error(404, "Service " + call.seg(3) + " does not exist");
        }
        if (call.path.size() == 5 && call.method.equals("GET")) {
            return Reply.json(options);
        }
        for (int i = 0; call.path.size() == 6 && call.method.equals("POST") && i < options.length(); i++) {
            if (options.getJSONObject(i).getString("name").equalsIgnoreCase(call.seg(5))) {
                options.getJSONObject(i).put("value", call.body);
                return Reply.text("Option " + call.seg(5) + " set to " + call.body);
            }
        }
        return Reply.error(404, "Service " + call.seg(3) + " has no option " + call.seg(5));
    }
}
