// Part of the stand-in for the platform server: model stores, logical models, their deployment
// and the resource export and import calls.
package stubserver;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class ModelStoreHandler extends StubHandler {

    static final String PREFIX = "/managers/metadatainsightsConfiguration";
    private static final int BASE = 2;

    /** Definitions by resource type ("ModelStore", "LogicalModel"), then by name. */
    private final Map<String, Map<String, JSONObject>> resources = new LinkedHashMap<>();
    private final Set<String> deployed = new HashSet<>();

    ModelStoreHandler(JSONObject seed) {
        keep("ModelStore", seed.getJSONObject("modelStores"));
        keep("LogicalModel", seed.getJSONObject("logicalModels"));
    }

    private void keep(String type, JSONObject seeded) {
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        for (String name : seeded.keySet()) {
            byName.put(name, seeded.getJSONObject(name));
        }
        resources.put(type, byName);
    }

    @Override
    Reply answer(Call call) {
        Map<String, JSONObject> stores = resources.get("ModelStore");
        String route = call.route(BASE);
        if (call.is("GET", "configuration/virtualdatastore/names", BASE)) {
            return Reply.json(new JSONArray(stores.keySet()));
        }
        if (route.startsWith("configuration/resource/export/") && call.path.size() == BASE + 6) {
            return export(call.seg(BASE + 3), call.seg(BASE + 4));
        }
        if (call.method.equals("POST") && route.startsWith("configuration/resource/import/") && call.path.size() == BASE + 5) {
            return Reply.json(importResource(new JSONObject(call.body).getJSONObject("resource"), Boolean.parseBoolean(call.seg(BASE + 4))));
        }
        String name = call.seg(call.path.size() - 1);
        if (!stores.containsKey(name)) {
            return Reply.error(404, "Model Store " + name + " does not exist");
        }
        if (call.is("GET", "configuration/virtualdatastore/" + name, BASE)) {
            return Reply.json(new JSONObject().put("name", name).put("definition", stores.get(name)));
        }
        if (!route.equals("runtime/virtualdatastore/deploy/" + name)) {
            return null;
        }
        if (call.method.equals("GET")) {
            boolean isDeployed = deployed.contains(name);
            return Reply.json(new JSONObject().put("status", isDeployed ? "Deployed" : "NotDeployed")
                    .put("statusDescription", "Model Store " + name + (isDeployed ? " is deployed" : " is not deployed")));
        }
        if (call.method.equals("POST")) {
            deployed.add(name);
            return Reply.json(new JSONObject().put("status", "Deployed"));
        }
        if (call.method.equals("DELETE")) {
            deployed.remove(name);
            return Reply.json(new JSONObject().put("status", "NotDeployed"));
        }
        return null;
    }

    private Reply export(String typeDetail, String name) {
        String type = Character.toUpperCase(typeDetail.charAt(0)) + typeDetail.substring(1);
        JSONObject definition = resources.containsKey(type) ? resources.get(type).get(name) : null;
        if (definition == null) {
            return Reply.error(404, "No " + typeDetail + " named " + name);
        }
        return Reply.json(new JSONObject().put("resource", new JSONObject().put("resourceName", name)
                .put("resourceType", type).put("resourceContentAsJSON", definition.toString())));
    }

    private JSONObject importResource(JSONObject resource, boolean update) {
        String type = resource.getString("resourceType");
        String name = resource.getString("resourceName");
        Map<String, JSONObject> byName = resources.computeIfAbsent(type, k -> new LinkedHashMap<>());
        JSONObject reply = new JSONObject();
        if (byName.containsKey(name) && !update) {
            return reply.put("responseType", "ERROR").put("message", type + " " + name + " already exists");
        }
        boolean replaced = byName.put(name, new JSONObject(resource.getString("resourceContentAsJSON"))) != null;
        if (replaced) {
            return reply.put("responseType", "WARNING").put("message", type + " " + name + " already existed and was replaced");
        }
        return reply.put("responseType", "OK").put("message", type + " " + name + " imported");
    }
}
