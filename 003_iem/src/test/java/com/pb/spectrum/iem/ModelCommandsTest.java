/*
 * Drives the iemodel shell commands through stubserver.Shell.run and checks the text each one
 * returns. A failing command returns null from run, and its error text is then looked up in
 * Shell.log. Each test writes a training file, a test file and a TrainingOptions XML into its own
 * temporary folder through options. Most tests then train a model through train and go on to list,
 * evaluate, export, delete or import it. Every test uses its own model name.
 */
package com.pb.spectrum.iem;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubserver.Shell.log;
import static stubserver.Shell.run;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The iemodel commands typed in the shell against the stand-in server, which trains a model from
 * the words of each category and evaluates it on a test file.
 */
public class ModelCommandsTest {

    /**
     * Five lines, each a category, a tab, then the text: two sports lines, two politics lines and
     * one weather line.
     */
    private static final String TRAINING = "sports\tthe team won the match\nsports\tgoal scored in the final minute\n"
            + "politics\tthe senate passed the bill\npolitics\tvoters elect a new mayor\nweather\train and wind expected tomorrow\n";
    /**
     * Four tab-separated lines. The two sports lines give the "Input Count" of 2 that the detailed
     * sports row is asserted to show.
     */
    private static final String TEST = "sports\tthe team scored a goal\npolitics\tthe mayor signed the bill\n"
            + "weather\twind and rain in the match\nsports\tvoters watch the final\n";

    /**
     * Gives each test a fresh directory, which JUnit deletes afterwards, so files from one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Writes the training and test files and a TrainingOptions file naming them. */
    private String options(String model, String type) throws IOException {
        // A new folder per call keeps train.txt, test.txt and options.xml of one model apart from
        // those of another.
        File dir = temp.newFolder();
        FileUtils.writeStringToFile(new File(dir, "train.txt"), TRAINING, UTF_8);
        FileUtils.writeStringToFile(new File(dir, "test.txt"), TEST, UTF_8);
        File options = new File(dir, "options.xml");
        // The XML names the model and its type, and gives the absolute paths of train.txt and
        // test.txt as inputFilePath and testFilePath.
        FileUtils.writeStringToFile(options, "<trainingOptions><modelName>" + model + "</modelName><modelType>" + type
                + "</modelType><modelDescription>News topics</modelDescription><inputFilePath>" + dir + "/train.txt</inputFilePath>"
                + "<testFilePath>" + dir + "/test.txt</testFilePath></trainingOptions>", UTF_8);
        // The caller gets the path of options.xml to pass to a command's --f option.
        return options.getPath();
    }

    /**
     * Always trains with type TC and asserts the exact success text.
     */
    private String train(String model) throws IOException {
        String options = options(model, "TC");
        assertEquals("Information Extraction Model trained successfully [" + model + "]", run("iemodel train --f " + options));
        // Returns the folder that holds options.xml and test.txt, so tests can train again or
        // evaluate against the same files.
        return new File(options).getParent();
    }

    @Test
    public void trainedModelIsListedAndIsNotTrainedAgainWithoutOverwrite() throws IOException {
        String dir = train("news_list");
        // (?s) lets ".*" cross line breaks. The row must show name, type and description in table
        // cells padded with spaces.
        assertTrue(run("iemodel list").matches("(?s).*\\| news_list +\\| TC +\\| News topics +\\|.*"));
        // Training an existing name without --u fails: run returns null and the server's reason
        // goes to the log.
        assertNull(run("iemodel train --f " + dir + "/options.xml"));
        assertTrue(log().contains("Error description :Model news_list already exists"));
        // With --u true the same options file trains over the existing model.
        assertTrue(run("iemodel train --f " + dir + "/options.xml --u true").contains("trained successfully"));
        // The missing options file is reported by its absolute path, resolved against the working
        // directory.
        assertEquals("Training option file not found " + new File("nofile.xml").getAbsoluteFile(), run("iemodel train --f nofile.xml"));
    }

    @Test
    public void evaluateModelPrintsStatisticsAndInDetailTheCategoriesAndMatrix() throws IOException {
        String dir = train("news_eval");
        String stats = run("iemodel evaluate model --n news_eval --t " + dir + "/test.txt");
        assertTrue(stats.startsWith("Model evaluation statistics:\n") && stats.contains("| Accuracy  | 0.5000 |"));
        // Without --d the output holds the statistics only.
        assertFalse(stats.contains("Confusion Matrix"));

        // --c 2 adds a "Match Count[2]" column to the category table, and --d true adds the
        // confusion matrix.
        String detailed = run("iemodel evaluate model --n news_eval --t " + dir + "/test.txt --d true --c 2");
        assertTrue(detailed.contains("| Category Name | Input Count | Mismatch Count | Match Count | Match Count[2] |"));
        assertTrue(detailed.contains("| sports        | 2           | 1              | 1           | 1              |"));
        assertTrue(detailed.contains("| ACTUAL           | TRUE  | 2         | 2        |"));
    }

    @Test
    public void evaluateModelWritesTheReportFile() throws IOException {
        String dir = train("news_file");
        // --o sends the report to a CSV file instead of returning it as a table.
        run("iemodel evaluate model --n news_file --t " + dir + "/test.txt --d true --o " + dir + "/report.csv");
        String report = FileUtils.readFileToString(new File(dir, "report.csv"), UTF_8);
        assertTrue(report.startsWith("METRICS,VALUE,DESCRIPTION"));
        // Category and matrix rows appear as comma-separated values with no padding.
        assertTrue(report.contains("politics,1,0,1") && report.contains("ACTUAL,TRUE,2,2"));
    }

    @Test
    public void evaluateOfAnUnknownModelLogsTheServersError() {
        // An unknown model gives null output, and the server's error text is written to the log.
        assertNull(run("iemodel evaluate model --n no_model --t test.txt"));
        assertTrue(log().contains("Error description :Model no_model does not exist"));
    }

    @Test
    public void trainAndEvaluateDoesBothStepsWithTheMatrix() throws IOException {
        // trainAndevaluate takes the options file alone and evaluates against its testFilePath, so
        // no --t is given.
        String out = run("iemodel trainAndevaluate model --f " + options("news_both", "TC") + " --d true");
        // The training message keeps a space before the newline that joins it to the statistics.
        assertTrue(out.startsWith("Information Extraction Model trained successfully [news_both] \nModel evaluation statistics:\n"));
        assertTrue(out.contains("Confusion Matrix:"));
        // The model trained by trainAndevaluate stays on the server.
        assertTrue(run("iemodel list").contains("news_both"));
    }

    @Test
    public void deprecatedTrainModelShowsOneStatisticsRowWithoutTheMatrix() throws IOException {
        String out = run("iemodel evaluate train_model --f " + options("news_old", "TC") + " --d true");
        // This row prints its values unrounded, unlike the four-decimal accuracy cell of evaluate
        // model.
        assertTrue(out.contains("| 0.3333333333333333 | 0.5    | 0.4       |"));
        // Even with --d true this command prints no confusion matrix.
        assertFalse(out.contains("Confusion Matrix"));
    }

    @Test
    public void entityModelIsReportedPerEntity() throws IOException {
        // An NER model is reported per entity instead of per category.
        String out = run("iemodel trainAndevaluate model --f " + options("people", "NER") + " --d true");
        assertTrue(out.contains("| Entity Name | Input Count | Mismatch Count | Match Count |"));
        // The weather label of the data becomes an entity row; its input count of 1 matches the
        // single weather line in TEST.
        assertTrue(out.contains("| weather     | 1           | 1              | 0           |"));
    }

    @Test
    public void exportedModelIsImportedBackAfterDelete() throws IOException {
        String dir = train("news_move");
        // The message has two spaces before the bracket, and the import message below does too.
        assertEquals("Information Extraction Model exported successfully  [news_move]", run("iemodel export --n news_move --o " + dir));
        assertEquals("Information Extraction Model deleted [news_move]", run("iemodel delete --n news_move"));
        // A second delete fails with null output, and the log line starts with the model name.
        assertNull(run("iemodel delete --n news_move"));
        assertTrue(log().contains("news_move - Model news_move does not exist"));
        // Imports from the same folder that export wrote to.
        assertEquals("Information Extraction Model imported successfully  [news_move]", run("iemodel import --n news_move --o " + dir));
        assertTrue(run("iemodel list").contains("news_move"));
    }
}
