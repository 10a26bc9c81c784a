/*
 * Renders entity-wise model evaluation results from a JSON object, either as an ASCII table for
 * the console or as comma-separated lines for a file. Both public methods start with the overall
 * evaluation statistics. When a detailed report is asked for, they add per-entity rows built from
 * entityWiseAnalysisList and, only when the confusionMatrix flag is false, the confusion matrix
 * section. The per-entity data is first copied into a new JSON array keyed by the table column
 * keys, and both the table path and the file path read from it.
 */
package com.pb.spectrum.iem;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

class EntityModelOutputFormatter implements ModelEvaluationOutputFormatter{

    /**
     * With detailedReport false, only the statistics are returned. With it true, a confusionMatrix
     * of true ends the text after the entity table and two blank lines, while false adds the
     * confusion matrix table as well.
     */
    @Override
    public String getOutputResponse(boolean detailedReport, JSONObject jsonObject,boolean confusionMatrix) throws CliException{

        String evaluationStats = getEvaluationStatisticsInTableFormat(jsonObject,confusionMatrix);
        // If detailed report required
        if(detailedReport){
            if(!confusionMatrix){
            	 return evaluationStats + "\n\n" + getOutPut(jsonObject,true) + "\n\n" +getOutPutConfusionMatrix(jsonObject,true);
            }else{
                return evaluationStats + "\n\n" + getOutPut(jsonObject, true) + "\n\n";
            }
        }else{
            return evaluationStats;
        }
    }
    
    /**
     * Builds the same sections as getOutputResponse, but with the platform line separator and CSV
     * entity rows, and writes the result to outputFile, replacing any existing content. An
     * IOException is rethrown as a CliException.
     */
    @Override
    public void printOutput(boolean detailedAnalysis,JSONObject jsonObject,String outputFile,boolean confusionMatrix) throws CliException{

        StringBuilder response = new StringBuilder();

        response.append(getEvaluationStatisticsFormat(jsonObject,confusionMatrix));

        // If detailed report required
        if(detailedAnalysis){
            response.append(System.getProperty("line.separator"));
            response.append(getOutPut(jsonObject,false));
            if(!confusionMatrix){
            	response.append(System.getProperty("line.separator"));
                response.append(getOutPutConfusionMatrix(jsonObject,false));
            }
        }
                
       try {
		FileUtils.writeStringToFile(new File(outputFile), response.toString());
	} catch (IOException e) {
		throw new CliException(e);
	}

    }

    /**
     * Each entry of entityWiseAnalysisList needs entityName as a string and three integer fields.
     * A missing key throws org.json's unchecked JSONException, and an empty array returns a fixed
     * message instead of a table.
     */
    private String getOutPut(JSONObject jsonObject,boolean tableFormat) throws CliException{

        JSONArray jsonArray = jsonObject.getJSONArray("entityWiseAnalysisList");

        if(jsonArray.length() == 0){
           return "No model evaluation results found ";
        }

        JSONObject entityAnalysis;
        JSONObject newEntityAnalysis;
        JSONArray newEntityJSONArray = new JSONArray();

        // The second argument of each addHeader call is the key the generator looks up in every
        // row of newEntityJSONArray, so it must match the keys written in the loop below.
        ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
        StringBuilder stringBuilder = new StringBuilder();

        //HEADER

        tableGenerator.addHeader("Entity Name", "EntityName");
        tableGenerator.addHeader("Input Count", "EntityWiseTotalInput");
        tableGenerator.addHeader("Mismatch Count", "MisMatch");
        tableGenerator.addHeader("Match Count", "TotalMatchCount");
        
        // The CSV header line, in the same column order in which getFileOutPut writes the values.
        stringBuilder.append("Entity Name");
        stringBuilder.append(",");
        stringBuilder.append("Input Count");
        stringBuilder.append(",");
        stringBuilder.append("Mismatch Count");
        stringBuilder.append(",");
        stringBuilder.append("Match Count");

        // Nothing is ever added to this list, so getFileOutPut writes only the four fixed columns.
        List<String> headerList = new ArrayList <String>();

        for(int i=0; i < jsonArray.length();i++){

            entityAnalysis = jsonArray.getJSONObject(i);

            newEntityAnalysis = new JSONObject();

            // Copies each entry under the column keys. For example,
            // {"entityName":"Person","entityWiseTotalInput":10,"misMatch":2,"totalMatchCount":8}
            // becomes
            // {"EntityName":"Person","EntityWiseTotalInput":10,"MisMatch":2,"TotalMatchCount":8}.
            newEntityAnalysis.put("EntityName",entityAnalysis.getString("entityName"));
            newEntityAnalysis.put("EntityWiseTotalInput",entityAnalysis.getInt("entityWiseTotalInput"));
            newEntityAnalysis.put("MisMatch",entityAnalysis.getInt("misMatch"));
            newEntityAnalysis.put("TotalMatchCount",entityAnalysis.getInt("totalMatchCount"));

            newEntityJSONArray.put(i, newEntityAnalysis);
        }

        if(tableFormat){
            return "Model evaluation results:\n" + tableGenerator.generateTable(newEntityJSONArray);
        }else{
            // The title and CSV header come first, then one line per entity, such as
            // "Person,10,2,8" for the example above.
            String result = "Model evaluation results:" + System.getProperty("line.separator") +
            stringBuilder.toString() + System.getProperty("line.separator");

            return getFileOutPut(result,newEntityJSONArray,headerList);
        }

    }

    /**
     * headers already holds the title and the column line. Each row adds the four fixed values,
     * then the string value of each key in headerList, then a line separator.
     */
    private String getFileOutPut(String headers, JSONArray jsonArray,List<String> headerList){

        JSONObject newEntityAnalysis;

        StringBuilder stringBuilder = new StringBuilder (headers);

        for(int i=0; i < jsonArray.length();i++) {
            newEntityAnalysis = jsonArray.getJSONObject(i);
            stringBuilder.append(
                    newEntityAnalysis.getString("EntityName"));
            stringBuilder.append(",");
            stringBuilder.append(newEntityAnalysis.getInt("EntityWiseTotalInput"));
            stringBuilder.append(",");
            stringBuilder.append(newEntityAnalysis.getInt("MisMatch"));
            stringBuilder.append(",");
            stringBuilder.append(newEntityAnalysis.getInt("TotalMatchCount"));

            for(String header:headerList){
                stringBuilder.append(",");
                // getString throws a JSONException if the key is absent or its value is not a
                // string.
                stringBuilder.append( newEntityAnalysis.getString(header));
            }

            stringBuilder.append(System.getProperty("line.separator"));
        }

        return stringBuilder.toString();
    }

}
