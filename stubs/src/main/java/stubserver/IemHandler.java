// Part of the stand-in for the platform server: information extraction models. A model is the set
// of words seen per category in its training file; a test line is predicted as the category that
// shares most of its words.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

class IemHandler extends StubHandler {

    static final String PREFIX = "/managers/InformationExtractionRuntime/modelmanager";
    private static final int BASE = 3;
    private static final String RESPONSE = "modelCreateImportExportResponse";
    private static final String EVALUATION_RESPONSE = "modelEvaluationResponse";

    /** Models by name: modelName, modelType, modelDescription and words (category to word list). */
    private final Map<String, JSONObject> models = new LinkedHashMap<>();

    @Override
    Reply answer(Call call) throws Exception {
        String first = call.seg(BASE);
        if (call.is("GET", "", BASE)) {
            JSONArray list = new JSONArray();
            for (JSONObject model : models.values()) {
                list.put(new JSONObject().put("modelName", model.getString("modelName"))
                        .put("modelType", model.getString("modelType")).put("modelDescription", model.optString("modelDescription")));
            }
            return Reply.json(list);
        }
        if (call.method.equals("DELETE") && call.path.size() == BASE + 1) {
            return models.remove(first) == null ? xml(RESPONSE, "ERROR", "Model " + first + " does not exist", null)
                    : xml(RESPONSE, "OK", "Model " + first + " deleted", null);
        }
        if (!call.method.equals("POST")) {
            return null;
        }
        if (call.path.size() == BASE + 1) {
            String error = train(options(call.body), Boolean.parseBoolean(first));
            return error != null ? xml(RESPONSE, "ERROR", error, null) : xml(RESPONSE, "OK", "Model trained", null);
        }
        if ("evaluatemodel".equals(first) && call.path.size() == BASE + 3) {
            return evaluate(models.get(call.seg(BASE + 1)), call.seg(BASE + 1), call.body.trim(), Integer.parseInt(call.seg(BASE + 2)));
        }
        if ("createandevaluatemodel".equals(first) && call.path.size() == BASE + 3) {
            Map<String, String> options = options(call.body);
            String error = train(options, Boolean.parseBoolean(call.seg(BASE + 1)));
            if (error != null) {
                return xml(EVALUATION_RESPONSE, "ERROR", error, null);
            }
            String name = options.get("modelName");
            return evaluate(models.get(name), name, options.get("testFilePath"), Integer.parseInt(call.seg(BASE + 2)));
        }
        if ("exportmodel".equals(first) && call.path.size() == BASE + 2) {
            JSONObject model = models.get(call.seg(BASE + 1));
            File directory = new File(call.body.trim());
            if (model == null || !directory.isDirectory()) {
                return xml(RESPONSE, "ERROR", model == null ? "Model " + call.seg(BASE + 1) + " does not exist" : "Not a directory: " + directory, null);
            }
            FileUtils.writeStringToFile(new File(directory, model.getString("modelName") + ".iemodel"), model.toString(), StandardCharsets.UTF_8);
            return xml(RESPONSE, "OK", "Model exported to " + directory, null);
        }
        if ("importmodel".equals(first) && call.path.size() == BASE + 3) {
            String name = call.seg(BASE + 1);
            File file = new File(call.body.trim(), name + ".iemodel");
            if (!file.isFile()) {
                return xml(RESPONSE, "ERROR", "No exported model " + name + " in " + call.body.trim(), null);
            }
            if (models.containsKey(name) && !Boolean.parseBoolean(call.seg(BASE + 2))) {
                return xml(RESPONSE, "ERROR", "Model " + name + " already exists", null);
            }
            models.put(name, new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).put("modelName", name));
            return xml(RESPONSE, "OK", "Model " + name + " imported", null);
        }
        return null;
    }

    /** The text of each element of a TrainingOptions document, by element name. */
    private static Map<String, String> options(String xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Map<String, String> options = new TreeMap<>();
        for (String name : Arrays.asList("modelName", "modelType", "modelDescription", "inputFilePath", "testFilePath")) {
            options.put(name, document.getElementsByTagName(name).getLength() == 0 ? ""
                    : document.getElementsByTagName(name).item(0).getTextContent().trim());
        }
        return options;
    }

    /** Trains the model that the options name; gives the reason when it can't. */
    private String train(Map<String, String> options, boolean overwrite) throws Exception {
        String name = options.get("modelName");
        if (name.isEmpty()) {
            return "The training options name no model";
        }
        if (models.containsKey(name) && !overwrite) {
            return "Model " + name + " already exists";
        }
        List<String[]> lines = lines(options.get("inputFilePath"));
        if (lines == null) {
            return "Training file not found: " + options.get("inputFilePath");
        }
        JSONObject words = new JSONObject();
        for (String[] line : lines) {
            Set<String> seen = new HashSet<>(words.has(line[0]) ? toList(words.getJSONArray(line[0])) : new ArrayList<>());
            seen.addAll(words(line[1]));
            words.put(line[0], new JSONArray(seen));
        }
        String type = options.get("modelType").isEmpty() ? "TC" : options.get("modelType");
        models.put(name, new JSONObject().put("modelName", name).put("modelType", type)
                .put("modelDescription", options.get("modelDescription")).put("words", words));
        return null;
    }

    /**
     * Predicts every test line and reports, per category of the test file, its lines, their
     * first-choice matches and, up to categoryCount, the matches at each later choice.
     */
    private Reply evaluate(JSONObject model, String name, String testFile, int categoryCount) throws Exception {
        if (model == null) {
            return xml(EVALUATION_RESPONSE, "ERROR", "Model " + name + " does not exist", null);
        }
        List<String[]> lines = lines(testFile);
        if (lines == null) {
            return xml(EVALUATION_RESPONSE, "ERROR", "Test file not found: " + testFile, null);
        }
        JSONObject words = model.getJSONObject("words");
        Map<String, Set<String>> seen = new TreeMap<>();
        for (String category : words.keySet()) {
            seen.put(category, new HashSet<>(toList(words.getJSONArray(category))));
        }
        Set<String> categories = new HashSet<>(words.keySet());
        Map<String, int[]> perActual = new TreeMap<>();
        Map<String, Integer> predictedCount = new TreeMap<>();
        for (String[] line : lines) {
            categories.add(line[0]);
            List<String> ranking = rank(seen, words(line[1]));
            int[] counts = perActual.computeIfAbsent(line[0], k -> new int[Math.max(categoryCount, 1) + 1]);
            counts[0]++;
            for (int level = 1; level < counts.length && level <= ranking.size(); level++) {
                if (ranking.get(level - 1).equals(line[0])) {
                    counts[level]++;
                }
            }
            predictedCount.merge(ranking.isEmpty() ? "" : ranking.get(0), 1, Integer::sum);
        }
        boolean tc = "TC".equals(model.getString("modelType"));
        JSONArray analysis = new JSONArray();
        int truePositive = 0;
        int falsePositive = 0;
        int falseNegative = 0;
        int trueNegative = 0;
        double precision = 0;
        double recall = 0;
        for (String category : categories) {
            int[] counts = perActual.getOrDefault(category, new int[1]);
            int total = counts[0];
            int matched = counts.length > 1 ? counts[1] : 0;
            int predicted = predictedCount.getOrDefault(category, 0);
            truePositive += matched;
            falsePositive += predicted - matched;
            falseNegative += total - matched;
            trueNegative += lines.size() - total - predicted + matched;
            precision += predicted == 0 ? 0 : (double) matched / predicted;
            recall += total == 0 ? 0 : (double) matched / total;
            if (total == 0) {
                continue;
            }
            JSONObject row = new JSONObject().put(tc ? "categoryName" : "entityName", category)
                    .put(tc ? "categoryWiseTotalInput" : "entityWiseTotalInput", total)
                    .put("misMatch", total - matched).put("totalMatchCount", matched);
            if (tc && counts.length > 2) {
                StringBuilder levels = new StringBuilder();
                for (int level = 2; level < counts.length; level++) {
                    levels.append(level > 2 ? "|" : "").append(counts[level]);
                }
                row.put("otherLevelMatch", levels.toString());
            }
            analysis.put(row);
        }
        precision /= categories.size();
        recall /= categories.size();
        JSONObject statistics = new JSONObject().put("precision", precision).put("recall", recall)
                .put("f1Measure", precision + recall == 0 ? 0 : 2 * precision * recall / (precision + recall))
                .put("accuracy", lines.isEmpty() ? 0 : (double) truePositive / lines.size())
                .put("truePositive", truePositive).put("falsePositive", falsePositive)
                .put("falseNegative", falseNegative).put("trueNegative", trueNegative);
        JSONObject evaluation = new JSONObject().put("modelEvaluationType", model.getString("modelType"))
                .put("modelEvaluationStatistic", statistics).put(tc ? "categoryWiseAnalysisList" : "entityWiseAnalysisList", analysis);
        return xml(EVALUATION_RESPONSE, "OK", "Model " + name + " evaluated", evaluation.toString());
    }

    /** Categories by the number of the text's words they have seen, most first, then by name. */
    private static List<String> rank(Map<String, Set<String>> seen, Set<String> text) {
        List<String> ranking = new ArrayList<>(seen.keySet());
        Map<String, Integer> shared = new LinkedHashMap<>();
        for (String category : ranking) {
            Set<String> common = new HashSet<>(seen.get(category));
            common.retainAll(text);
            shared.put(category, common.size());
        }
        ranking.sort((a, b) -> shared.get(b) - shared.get(a));
        return ranking;
    }

    /** The "category TAB text" lines of a file, or null when there is no such file. */
    private static List<String[]> lines(String path) throws Exception {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        List<String[]> lines = new ArrayList<>();
        for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t", 2);
            if (parts.length == 2 && !parts[0].trim().isEmpty()) {
                lines.add(new String[] {parts[0].trim(), parts[1]});
            }
        }
        return lines;
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>(Arrays.asList(text.toLowerCase().split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static Reply xml(String root, String responseType, String message, String evaluation) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(root).append('>')
                .append("<responseType>").append(responseType).append("</responseType>")
                .append("<message>").append(escape(message)).append("</message>");
        if (evaluation != null) {
            xml.append("<modelEvaluation>").append(escape(evaluation)).append("</modelEvaluation>");
        }
        return new Reply(200, xml.append("</").append(root).append('>').toString(), "text/plain");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
