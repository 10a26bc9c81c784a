/*
 * Registers Spring Shell commands under "iemodel" that list, delete, train, evaluate, export and
 * import information extraction models through the model manager REST service. Each command builds
 * a URL from MODEL_SERVICE_URL plus path segments taken from its options, sends the request over
 * the connection from the inherited context, and parses the reply. Training commands read an XML
 * training options file and parse it locally only to learn the model name for the success message;
 * the raw file text is what gets posted. Evaluation replies carry a JSON string that is rendered
 * by a formatter chosen from its modelEvaluationType. Server errors and thrown exceptions are
 * logged and the command returns null.
 */
package com.pb.spectrum.iem;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.RESTConnection;
import com.pb.spectrum.platform.cli.utils.CliPlatformUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class ModelCommands extends AbstractModelCommand implements CommandMarker{


    /**
     * This field hides the base class's private logger; it logs under the same runtime class name.
     */
    private Logger errorLogger = Logger.getLogger(getClass().getName());

    /**
     * Sends a GET that asks for JSON. The reply must be a JSON array whose objects hold modelName,
     * modelType and modelDescription, which become the three table columns. A reply that is not an
     * array throws and returns null.
     */
    @CliCommand(value = "iemodel list", help = "Lists all the information extraction models")
    public String listModels() {
        try {
            RESTConnection connection = context.getConnection();
            String modelJSONstr = connection.get(MODEL_SERVICE_URL, MediaType.APPLICATION_JSON_TYPE);
            JSONArray jsonArray = new JSONArray(modelJSONstr);
            if (jsonArray.length() == 0) {
                return "No information extraction model found for the user";
            }
            ASCIITableGenerator tableGenerator = new ASCIITableGenerator();

            tableGenerator.addHeader("IEModel Name", "modelName");
            tableGenerator.addHeader("IEModel Type", "modelType");
            tableGenerator.addHeader("Description", "modelDescription");

            return tableGenerator.generateTable(jsonArray);
        } catch (Throwable e) {
            errorLogger.log(Level.SEVERE, "Unable to list information extraction model" + e.getMessage());
            return null;
        }
    }

    /**
     * Sends DELETE to the base path plus the model name, for example ".../modelmanager/Names" for
     * modelName "Names", and reads the XML reply with readResponse. An ERROR response is logged
     * with the server message and returns null.
     */
    @CliCommand(value = "iemodel delete", help = "Delete the information extraction model")
    public String deleteModel(
            @CliOption(key = {"", "n", "modelName" }, mandatory = true, help = "Information Extraction Model name")
            final String modelName) {
        try{

            RESTConnection connection = context.getConnection();
            String result = connection.delete(MODEL_SERVICE_URL + "/" + modelName);
            ModelCreateImportExportResponse  modelCreateImportExportResponse = readResponse(result,ModelCreateImportExportResponse.class);
            if(modelCreateImportExportResponse.getResponseType().equals(ResponseType.ERROR)){
                errorLogger.log(Level.SEVERE, "Error occurred on deleting information extraction model : " + modelName + " - " + modelCreateImportExportResponse.getMessage());
                return null;
            }else{
                return "Information Extraction Model deleted [" + modelName + "]";
            }
        }catch (Throwable e) {
            errorLogger.log(Level.SEVERE,"Unable to delete Information Extraction Model: " + modelName  + e);
            return null;
        }
    }

    /**
     * The overwrite flag becomes the last path segment as the text "true" or "false", giving
     * ".../modelmanager/false" by default. The options file's text is posted as is.
     */
    @CliCommand(value = "iemodel train", help = "Train an information extraction model")
    public String trainModel(
            @CliOption(key = {"", "f", "file" }, mandatory = true, help = "training options file")
            String file, @CliOption(key = { "u", "overWriteIfExists"}, help = "Overwrite if exists" ,unspecifiedDefaultValue = "false") final boolean overWriteIfExists) {

        file = CliPlatformUtils.formatFileName(file);
        File trainingOptionsFile = new File(file);
        // A missing file returns a message instead of null, so the shell shows the absolute path
        // that was checked.
        if (!trainingOptionsFile.exists()) {
            return "Training option file not found " + trainingOptionsFile.getAbsoluteFile();
        }
        String contents = org.springframework.shell.support.util.FileUtils.read(trainingOptionsFile);
        String serviceUrl = MODEL_SERVICE_URL + "/" + overWriteIfExists;
        String modelName = "";

        // The model name is parsed before anything is posted, so options XML that fails to parse
        // stops the command here without calling the server.
        try{
            modelName = extractModelName(contents);
        }catch (JAXBException | IOException e){
            errorLogger.log(Level.SEVERE, "Error occurred while training information extraction model " + "\nError description :" + e.getMessage());
            return null;
        }
        // Returns the success text naming the model, or null after the base class logs the
        // failure.
        return executePostCommand(serviceUrl, contents, "Error occurred while training information extraction model " , "Information Extraction Model trained successfully [" + modelName + "]");
    }

    /**
     * Builds ".../evaluatemodel/<modelName>/<categoryCount>", for example
     * ".../evaluatemodel/Names/1" with the default count. The POST body is the testFileName text
     * itself; this method does not read the file.
     */
    @CliCommand(value = "iemodel evaluate model", help = "Evaluates an information extraction model")
    public String evaluateModel(
            @CliOption(key = {"", "n", "modelName"}, mandatory = true, help = "model to evaluate") String modelName,
            @CliOption(key = {"t", "testFileName"}, mandatory = true, help = "test file on which model will be evaluated") String testFileName,
            @CliOption(key = {"d", "detailedAnalysis"}, unspecifiedDefaultValue = "false", help = "entity wise detailed analysis required or not") final boolean detailedAnalysis,
            @CliOption(key = {"o", "outputFileName"}, help = "output file to store the evaluation results") String outputFileName,
            @CliOption(key = {"c", "categoryCount"}, unspecifiedDefaultValue = "1", help = "number of categories") int categoryCount) {

        final String serviceUrl = MODEL_SERVICE_URL + "/evaluatemodel/" + modelName + "/" + categoryCount;

        final String errorStr = "Error occurred while evaluating information extraction model ";

        // A confusionMatrix of false means a detailed report from EntityModelOutputFormatter
        // includes the confusion matrix section.
        return evaluateModel(serviceUrl, detailedAnalysis, testFileName, ModelEvaluationResponse.class, outputFileName, errorStr, "Model evaluation statistics:\n", false);
    }

    /**
     * Takes the same steps as trainThenEvaluate, including the URL
     * ".../createandevaluatemodel/false/1" under defaults, and differs only in passing true as the
     * last argument of evaluateModel.
     */
    @CliCommand(value = "iemodel evaluate train_model", help = "Train and Evaluates an information extraction model : This command is deprecated . Please use command \"iemodel trainAndevaluate\"")
    public String trainAndEvaluate(
            @CliOption(key = {"", "f", "file"}, mandatory = true, help = "training options file") String file,
            @CliOption(key = {"u", "overWriteIfExists"}, help = "Overwrite if exists", unspecifiedDefaultValue = "false") final boolean overWriteIfExists,
            @CliOption(key = {"d", "detailedAnalysis"}, unspecifiedDefaultValue = "false", help = "entity wise detailed analysis required or not") final boolean detailedAnalysis,
            @CliOption(key = {"o", "outputFileName"}, help = "output file to store the evaluation results") String outputFileName,
            @CliOption(key = {"c", "categoryCount"}, unspecifiedDefaultValue = "1", help = "number of categories") int categoryCount) {

        file = CliPlatformUtils.formatFileName(file);
        File trainingOptionsFile = new File(file);
        if (!trainingOptionsFile.exists()) {
            return "Training option file not found " + trainingOptionsFile.getAbsoluteFile();
        }
        String contents = org.springframework.shell.support.util.FileUtils.read(trainingOptionsFile);

        String serviceUrl = MODEL_SERVICE_URL + "/createandevaluatemodel/" + overWriteIfExists + "/" + categoryCount;
        String modelName = "";

        try {
            modelName = extractModelName(contents);
        } catch (JAXBException | IOException e) {
            errorLogger.log(Level.SEVERE, "Error occurred while training information extraction model " + "\nError description :" + e.getMessage());
            return null;
        }

        final String errorStr = "Error occurred while training and evaluating information extraction model ";
        final String successString = "Information Extraction Model trained successfully [" + modelName + "] \nModel evaluation statistics:\n";

        // With true, the detailed report from EntityModelOutputFormatter leaves out the confusion
        // matrix section.
        return evaluateModel(serviceUrl, detailedAnalysis, contents, ModelEvaluationResponse.class, outputFileName, errorStr, successString, true);
    }

    /**
     * Checks that the options file exists, reads it, parses the model name, then posts the file
     * text to ".../createandevaluatemodel/<overWriteIfExists>/<categoryCount>". The reply is
     * rendered as an evaluation.
     */
    @CliCommand(value = "iemodel trainAndevaluate model", help = "Train and Evaluates an information extraction model")
    public String trainThenEvaluate(
            @CliOption(key = {"", "f", "file"}, mandatory = true, help = "training options file") String file,
            @CliOption(key = {"u", "overWriteIfExists"}, help = "Overwrite if exists", unspecifiedDefaultValue = "false") final boolean overWriteIfExists,
            @CliOption(key = {"d", "detailedAnalysis"}, unspecifiedDefaultValue = "false", help = "entity wise detailed analysis required or not") final boolean detailedAnalysis,
            @CliOption(key = {"o", "outputFileName"}, help = "output file to store the evaluation results") String outputFileName,
            @CliOption(key = {"c", "categoryCount"}, unspecifiedDefaultValue = "1", help = "number of categories") int categoryCount) {

        file = CliPlatformUtils.formatFileName(file);
        File trainingOptionsFile = new File(file);
        if (!trainingOptionsFile.exists()) {
            return "Training option file not found " + trainingOptionsFile.getAbsoluteFile();
        }
        String contents = org.springframework.shell.support.util.FileUtils.read(trainingOptionsFile);

        String serviceUrl = MODEL_SERVICE_URL + "/createandevaluatemodel/" + overWriteIfExists + "/" + categoryCount;
        String modelName = "";

        try {
            modelName = extractModelName(contents);
        } catch (JAXBException | IOException e) {
            errorLogger.log(Level.SEVERE, "Error occurred while training information extraction model " + "\nError description :" + e.getMessage());
            return null;
        }

        final String errorStr = "Error occurred while training and evaluating information extraction model ";
        final String successString = "Information Extraction Model trained successfully [" + modelName + "] \nModel evaluation statistics:\n";

        return evaluateModel(serviceUrl, detailedAnalysis, contents, ModelEvaluationResponse.class, outputFileName, errorStr, successString, false);
    }

    /**
     * Unmarshals the options text, encoded as UTF-8, into TrainingOptions and keeps only its model
     * name. XML that does not map to TrainingOptions throws a JAXBException, which the callers log
     * before returning null.
     */
    private String extractModelName(String contents) throws JAXBException, IOException {
        JAXBContext context = JAXBContext.newInstance(TrainingOptions.class);
        Unmarshaller unMarshaller = context.createUnmarshaller();
        InputStream in = IOUtils.toInputStream(contents, "UTF-8");

        TrainingOptions trainingOptions = (TrainingOptions) unMarshaller.unmarshal(in);
        return trainingOptions.getModelName();
    }

    /**
     * Posts the body, then handles three outcomes. An ERROR response is logged and returns null. A
     * reply that is not a ModelEvaluationResponse is logged and returns errorString itself rather
     * than null. Otherwise the embedded JSON is formatted and appended to successString.
     */
    private String evaluateModel(String serviceURL, boolean detailedAnalysis, String testFile, Class modelEvaluationClass, String outputFileName, String errorString, String successString, boolean confusionMatrix) {
        try {
            ModelCreateImportExportResponse modelCreateImportExportResponse = executePostCommand(serviceURL, testFile, modelEvaluationClass);
            if (modelCreateImportExportResponse.getResponseType().equals(ResponseType.ERROR)) {
                errorLogger.log(Level.SEVERE, errorString + "\nError description :" + modelCreateImportExportResponse.getMessage());
                return null;
            } else {
                if(modelCreateImportExportResponse instanceof ModelEvaluationResponse) {

                    ModelEvaluationResponse modelEvaluationResponse = (ModelEvaluationResponse) modelCreateImportExportResponse;

                    String evaluationResponse = modelEvaluationResponse.getModelEvaluation();

                    // The model evaluation text must be a JSON object containing a string
                    // modelEvaluationType; otherwise the JSONException is caught below and the
                    // command returns null.
                    JSONObject jsonObject = new JSONObject(evaluationResponse);

                    ModelEvaluationOutputFormatter modelEvaluationOutputFormatter = ModelEvaluationOutputFormatterFactory.getModelEvaluationOutputFormatter(jsonObject.getString("modelEvaluationType"));

                    // The file is written before the console text is built, so a failed write
                    // throws a CliException, produces no console output, and returns null.
                    if (outputFileName != null) {
                        modelEvaluationOutputFormatter.printOutput(detailedAnalysis, jsonObject, outputFileName, confusionMatrix);
                    }
                    return successString + modelEvaluationOutputFormatter.getOutputResponse(detailedAnalysis, jsonObject,confusionMatrix);

                }else{
                    errorLogger.log(Level.SEVERE, errorString);
                    return errorString;
                }
            }

        } catch (Throwable e) {
            // The exception is passed as the log record's throwable, so its stack trace is logged
            // along with errorString.
            errorLogger.log(Level.SEVERE, errorString, e);
            return null;
        }
    }

    @CliCommand(value = "iemodel export", help = "Exports an information extraction model and its metadata")
    public String exportModel(
            @CliOption(key = {"", "n", "modelName" }, mandatory = true, help = "Specifies a information extraction model name to be exported")
            String modelName, @CliOption(key = { "o", "outputDirectory" }, mandatory = true, help = "Output directory for the information extraction model export and its metadata")
            String outputDirectory) {
        // For example, ".../exportmodel/Names". The directory path is posted as the plain-text
        // body, and the success or null result comes from the base class.
        String serviceUrl = MODEL_SERVICE_URL + "/exportmodel/" + modelName;
        return executePostCommand(serviceUrl, outputDirectory, "Unable to export information extraction model  [" + modelName + "]" , "Information Extraction Model exported successfully  [" + modelName + "]");
    }

    @CliCommand(value = "iemodel import", help = "Imports an information extraction model and its metadata")
    public String importModel(
            @CliOption(key = {"", "n", "modelName" }, mandatory = true, help = "Specifies a information extraction model name to be imported")
            String modelName, @CliOption(key = { "o", "inputDirectory" }, mandatory = true, help = "Output directory for the information extraction model import and its metadata")
            String inputDirectory, @CliOption(key = { "u", "overWriteIfExists" }, help = "Overwrite if exists",unspecifiedDefaultValue = "false") final boolean overWriteIfExists) {
        // For example, ".../importmodel/Names/false" under the default flag, with the input
        // directory path posted as the body.
        String serviceUrl = MODEL_SERVICE_URL + "/importmodel/" + modelName + "/"+ overWriteIfExists;
        return executePostCommand(serviceUrl, inputDirectory, "Unable to import information extraction model  [" + modelName + "]" , "Information Extraction Model imported successfully  [" + modelName + "]");
    }
}
