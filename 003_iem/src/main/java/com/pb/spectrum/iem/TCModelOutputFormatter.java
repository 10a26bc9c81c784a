package com.pb.spectrum.iem;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 		<b>Filename: </b><br/>
 *      	TCModelOutputFormatter.java<br/>
 *      <b>Description: </b><br/>
 *      	
 *      				TCModelOutputFormatter is a implementation of ModelEvaluationOutputFormatter which Formats the model evaluation data specifically for TC model. <br/> 
 * 		
 *     
 * 
 */
class TCModelOutputFormatter implements ModelEvaluationOutputFormatter {

	/**
	 * The separate confusion matrix is appended only when confusionMatrix is false. When true, the
	 * statistics table already carries the single precision/recall/F1 row.
	 */
	@Override
	public String getOutputResponse(boolean detailedReport,
			JSONObject jsonObject, boolean confusionMatrix)
			throws CliException {

		String evaluationStats = getEvaluationStatisticsInTableFormat(jsonObject, confusionMatrix);
		if (detailedReport) {			
			if (!confusionMatrix) {
				return evaluationStats + "\n\n"
						+ getOutPut(jsonObject,true) + "\n\n"
						+ getOutPutConfusionMatrix(jsonObject,true);	
				} else {
					return evaluationStats + "\n\n"
					+ getOutPut(jsonObject,true) + "\n\n";
				}			
			}
			else {
			return evaluationStats;
		}
		
	}

	@Override
	public void printOutput(boolean detailedAnalysis, JSONObject jsonObject,
			String outputFile, boolean confusionMatrix)
			throws CliException {
		StringBuilder response = new StringBuilder();
		response.append(getEvaluationStatisticsFormat(jsonObject, confusionMatrix));
		if (detailedAnalysis) {			
			response.append(System.getProperty("line.separator"));			
			response.append(getOutPut(jsonObject,false));
			if (!confusionMatrix) {				
				response.append(System.getProperty("line.separator"));
				response.append(getOutPutConfusionMatrix(jsonObject,false));
			}
		}
		try {
			// Overwrites any existing file. With no charset given, the platform default encoding
			// is used.
			FileUtils.writeStringToFile(new File(outputFile), response.toString());
		} catch (IOException e) {
			// Any IOException is wrapped so callers only handle CliException.
			throw new CliException(e);
		}
	}

	
	/**
	 * Generates the category wise model evaluation report. This report also includes the category match count for all the levels 
	 * 
	 * @param jsonObject
	 *            JSON object
	 * @param tableFormat
	 *            To indicate whether the report uses tabular
	 *            formatting.
	 * @return validation report
	 * @throws CliException
	 *             exception thrown during response generation
	 */
	private String getOutPut(JSONObject jsonObject, boolean tableFormat)
			throws CliException {

		JSONArray jsonArray = jsonObject.getJSONArray("categoryWiseAnalysisList");
		// An empty category list yields this message in both table and CSV modes, with no header
		// row.
		if(jsonArray.length()==0) {return "No model evaluation results found ";}
		//<CategoryName, <level match counts>>
		Map<String, String[]> otherLevelCategory = getOtherLevelCategoryCount(jsonArray);		
		JSONArray newCategoryJSONArray = new JSONArray();
		
		ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
		StringBuilder stringBuilder = new StringBuilder();
		tableGenerator.addHeader("Category Name", "categoryName");
		tableGenerator.addHeader("Input Count", "categoryWiseTotalInput");
		tableGenerator.addHeader("Mismatch Count", "misMatch");
		tableGenerator.addHeader("Match Count", "totalMatchCount");
		// The CSV header has one column for each value of the data rows.
		stringBuilder.append("Category Name").append(",")
						.append("Input Count").append(",")
						.append("Mismatch Count").append(",")
						.append("Match Count");		
		// Keeps the level headers in order so getFileOutPut writes the same columns as the header
		// row.
		List<String> headerList = new ArrayList<>();
		for(int i = 0; i < jsonArray.length(); ++i) {
			JSONObject categoryAnalysis = jsonArray.getJSONObject(i);
			JSONObject newCategoryAnalysis = new JSONObject();					
			newCategoryAnalysis.put("categoryName", categoryAnalysis.getString("categoryName"));
			newCategoryAnalysis.put("categoryWiseTotalInput", categoryAnalysis.getInt("categoryWiseTotalInput"));
			newCategoryAnalysis.put("misMatch", categoryAnalysis.getInt("misMatch"));
			newCategoryAnalysis.put("totalMatchCount", categoryAnalysis.getInt("totalMatchCount"));
			String categoryName = categoryAnalysis.getString("categoryName");
			String[] levelMatches = otherLevelCategory.get(categoryName);
			//putting the level matches in right place if there are 3 levels than put 2nd and 3rd level matches in position 2 and 3 respectively
			if(levelMatches!=null) {
				int levelNumber = 0;
				for(String levelMatch: levelMatches) {
					// Level numbering starts at 2. For example, otherLevelMatch "5|3" gives "Match
					// Count[2]" = 5 and "Match Count[3]" = 3.
					String header = "Match Count[" + Integer.toString(levelNumber+2) + "]";
					// Level columns are added only while processing the first row, so that row
					// fixes the extra headers. If it has no otherLevelMatch, no level columns
					// appear at all. A later row with fewer levels leaves the rest of its level
					// cells empty.
					if(i==0) {
						tableGenerator.addHeader(header, header);
						stringBuilder.append(",");
						stringBuilder.append(header);
						headerList.add(header);
					}
					++levelNumber;
					// The level values are the split strings, not ints, which is why getFileOutPut
					// reads them with getString.
					newCategoryAnalysis.put(header, levelMatch);	
				}
			}
			newCategoryJSONArray.put(i, newCategoryAnalysis);			
		}
		if (tableFormat) {
			return "Model evaluation results:\n"
					+ tableGenerator.generateTable(newCategoryJSONArray);
		} else {
			String result = "Model evaluation results:"
					+ System.getProperty("line.separator")
					+ stringBuilder.toString()
					+ System.getProperty("line.separator");
			return getFileOutPut(result, newCategoryJSONArray, headerList);
		}
	}

	
	/**
	 * Maps category name to its split level counts. Rows with otherLevelMatch missing or JSON null
	 * are skipped; if a category name repeats, the last row wins.
	 */
	private Map<String, String[]> getOtherLevelCategoryCount(JSONArray jsonArray) {
		Map<String, String[]> otherLevelCategory = new HashMap<>();
		for(int i = 0; i < jsonArray.length(); ++i) {
				JSONObject categoryAnalysis = jsonArray.getJSONObject(i);
				if(!categoryAnalysis.isNull("otherLevelMatch")) {
					String categoryName = categoryAnalysis.getString("categoryName");
					// split drops trailing empty pieces, so "5|3|" yields two levels. An empty
					// string still yields one empty level.
					String []levelMatches = categoryAnalysis.getString("otherLevelMatch").split("\\|");
					otherLevelCategory.put(categoryName, levelMatches);						
				}			
		}
		return otherLevelCategory;		
	}
	
	/**
	 * headers must already end with a line separator, since rows are appended directly after it.
	 */
	private String getFileOutPut(String headers, JSONArray jsonArray, List<String> headerList) {
		StringBuilder stringBuilder = new StringBuilder(headers);
		for(int i = 0; i < jsonArray.length(); ++i) {
			JSONObject newCategoryAnalysis = jsonArray.getJSONObject(i);
			stringBuilder.append(newCategoryAnalysis.getString("categoryName")).append(",")
			.append(newCategoryAnalysis.getInt("categoryWiseTotalInput")).append(",")
			.append(newCategoryAnalysis.getInt("misMatch")).append(",")
			.append(newCategoryAnalysis.getInt("totalMatchCount"));
			for(String header: headerList) {
				stringBuilder.append(",");
				stringBuilder.append(newCategoryAnalysis.optString(header));
			}
			stringBuilder.append(System.getProperty("line.separator"));
		}
		return stringBuilder.toString();
	}
	
	
}
