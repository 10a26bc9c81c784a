/*
 * Exercises the evaluation formatters that ModelEvaluationOutputFormatterFactory returns for a
 * model type, feeding them hand-built JSON instead of a server reply. tc builds a TC evaluation
 * with one category "a" and the shared STATISTICS. Each test checks either the padded table text,
 * the CSV text, or the file that printOutput writes.
 */
package com.pb.spectrum.iem;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModelEvaluationOutputFormatterTest {

    /**
     * CSV output and report files end lines with the platform separator, while the tables asserted
     * here use "\n".
     */
    private static final String NL = System.lineSeparator();
    /**
     * The precision has six decimals so the rounding to 0.9123 in the metrics report shows. The
     * four counts are all different, so each confusion-matrix cell can be told apart.
     */
    private static final String STATISTICS = "\"modelEvaluationStatistic\":{\"precision\":0.912345,\"recall\":0.5,\"f1Measure\":0.6,"
            + "\"accuracy\":0.75,\"truePositive\":1,\"falsePositive\":2,\"falseNegative\":3,\"trueNegative\":4}";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * otherLevels is raw JSON spliced after totalMatchCount. It must start with a comma, or be ""
     * for no extra levels.
     */
    private static JSONObject tc(String otherLevels) {
        return new JSONObject("{\"modelEvaluationType\":\"TC\"," + STATISTICS + ",\"categoryWiseAnalysisList\":["
                + "{\"categoryName\":\"a\",\"categoryWiseTotalInput\":9,\"misMatch\":4,\"totalMatchCount\":5" + otherLevels + "}]}");
    }

    @Test
    public void tcLevelMatchesBecomeNumberedColumns() throws Exception {
        // The pipe-separated "2|1" becomes two columns: the first value goes under Match Count[2]
        // and the second under Match Count[3].
        String out = ModelEvaluationOutputFormatterFactory.getModelEvaluationOutputFormatter("TC")
                .getOutputResponse(true, tc(",\"otherLevelMatch\":\"2|1\""), true);
        assertTrue(out.contains("| Category Name | Input Count | Mismatch Count | Match Count | Match Count[2] | Match Count[3] |\n"));
        assertTrue(out.contains("| a             | 9           | 4              | 5           | 2              | 1              |\n"));
    }

    @Test
    public void entityTableReadsTheEntityFields() throws Exception {
        // NER evaluations are read from entityWiseAnalysisList, using entityName and
        // entityWiseTotalInput where TC uses categoryName and categoryWiseTotalInput.
        JSONObject evaluation = new JSONObject("{\"modelEvaluationType\":\"NER\"," + STATISTICS + ",\"entityWiseAnalysisList\":["
                + "{\"entityName\":\"PERSON\",\"entityWiseTotalInput\":7,\"misMatch\":2,\"totalMatchCount\":5}]}");
        String out = ModelEvaluationOutputFormatterFactory.getModelEvaluationOutputFormatter("NER").getOutputResponse(true, evaluation, true);
        assertTrue(out.contains("| PERSON      | 7           | 2              | 5           |"));
    }

    @Test
    public void confusionMatrixPutsActualRowsAgainstPredictedColumns() throws Exception {
        // Traced from STATISTICS: row ACTUAL TRUE holds truePositive 1 then falseNegative 3, and
        // row FALSE holds falsePositive 2 then trueNegative 4.
        String table = new TCModelOutputFormatter().getOutPutConfusionMatrix(tc(""), true);
        assertTrue(table.contains("| ACTUAL           | TRUE  | 1         | 3        |\n"
                + "|                  | FALSE | 2         | 4        |\n"));
        // With false the matrix comes as CSV, under the POSITIVE and NEGATIVE column names, and
        // ends with a blank line.
        String csv = new TCModelOutputFormatter().getOutPutConfusionMatrix(tc(""), false);
        assertEquals("Confusion Matrix:" + NL + "Confusion Matrix, ,Predicted," + NL + ",,POSITIVE,NEGATIVE" + NL
                + "ACTUAL,TRUE,1,3" + NL + ",FALSE,2,4" + NL + NL, csv);
    }

    @Test
    public void reportFileHoldsRoundedStatisticsAndTheCategoryRows() throws Exception {
        File file = new File(temp.getRoot(), "report.csv");
        // With both flags true the file starts with the three metrics unrounded (0.912345), then a
        // blank line, then the category rows.
        new TCModelOutputFormatter().printOutput(true, tc(",\"otherLevelMatch\":\"2\""), file.getPath(), true);
        assertEquals("Precision,Recall,F1Measure" + NL + "0.912345,0.5,0.6" + NL + NL + "Model evaluation results:" + NL
                + "Category Name,Input Count,Mismatch Count,Match Count,Match Count[2]" + NL + "a,9,4,5,2" + NL,
                FileUtils.readFileToString(file, UTF_8));
        // A later category with fewer levels than the first leaves its level cells empty.
        JSONObject twoCategories = tc(",\"otherLevelMatch\":\"2|1\"");
        // The level columns of the header follow category "a", which has two levels, so "b" with
        // one level ends in an empty cell.
        twoCategories.getJSONArray("categoryWiseAnalysisList").put(new JSONObject("{\"categoryName\":\"b\",\"categoryWiseTotalInput\":3,"
                + "\"misMatch\":1,\"totalMatchCount\":2,\"otherLevelMatch\":\"1\"}"));
        new TCModelOutputFormatter().printOutput(true, twoCategories, file.getPath(), true);
        assertTrue(FileUtils.readFileToString(file, UTF_8).endsWith("Match Count[2],Match Count[3]" + NL + "a,9,4,5,2,1" + NL + "b,3,1,2,1," + NL));
        // The file is replaced, not appended to, since its whole content equals the metrics table
        // alone.
        new TCModelOutputFormatter().printOutput(false, tc(""), file.getPath(), false);
        // Values are rounded to four decimals, e.g. 0.5 becomes 0.5000. Rows hold two values under
        // a three-column header.
        assertEquals("METRICS,VALUE,DESCRIPTION" + NL + "Precision,0.9123" + NL + "Recall,0.5000" + NL + "F1Measure,0.6000" + NL
                + "Accuracy,0.7500" + NL, FileUtils.readFileToString(file, UTF_8));
    }
}
