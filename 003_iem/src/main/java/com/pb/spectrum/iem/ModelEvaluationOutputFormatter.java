/*
 * Renders the evaluation statistics stored under MODEL_EVALUATION_STATISTICS_KEY of a JSON
 * response, either as an ASCII table or as comma separated text. Implementers supply
 * getOutputResponse and printOutput, and the default methods are the building blocks they combine;
 * TCModelOutputFormatter calls the table form for console output and the comma form for file
 * output. The confusionMatrix flag switches the statistics between a four-metric vertical list and
 * a single row of precision, recall and F1. getOutPutConfusionMatrix reads the four counts and
 * builds both renderings on each call, returning only the one asked for.
 */
package com.pb.spectrum.iem;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 		<b>Filename: </b><br/>
 *      	ModelEvaluationOutputFormatter.java<br/>
 *      <b>Description: </b><br/>
 *      	ModelEvaluationOutputFormatter is an interface that contains default methods that might be useful in specific implementations of ModelEvaluationOutputFormatter. <br/> 
 *     
 * 
 */
public interface ModelEvaluationOutputFormatter {
	/**
	 * get the output response
	 * @param detailedReport
	 * @param jsonObject
	 * @param confusionMatrix
	 * @return String
	 * @throws CliException
	 */
	public String getOutputResponse(boolean detailedReport,
			JSONObject jsonObject, boolean confusionMatrix)
			throws CliException;

	/**
	 * print the output 
	 * @param detailedAnalysis
	 * @param jsonObject
	 * @param outputFile
	 * @param confusionMatrix
	 * @throws CliException
	 */
	public void printOutput(boolean detailedAnalysis, JSONObject jsonObject,
			String outputFile, boolean confusionMatrix) throws CliException;
	/**
	 * return the JSON in the table string format
	 * @param jsonObject
	 * @param confusionMatrix
	 * @return String
	 * @throws CliException
	 */
	public default String getEvaluationStatisticsInTableFormat(
			JSONObject jsonObject, boolean confusionMatrix)
			throws CliException {
		// With org.json, getJSONObject throws a JSONException when the key is absent or its value
		// is not an object, so every default method here fails the same way on a response without
		// statistics.
		JSONObject modelStats = jsonObject
				.getJSONObject(IEMConstants.MODEL_EVALUATION_STATISTICS_KEY);

		ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
		JSONArray newEntityJSONArray = new JSONArray();

		// Without the flag each metric becomes its own two-cell row; with it, the whole statistics
		// object is one row with three columns.
		if (!confusionMatrix) {
			// %.4f rounds to four decimals, so 0.912345 is shown as 0.9123.
			String precision = String.format("%.4f",
					modelStats.getDouble(IEMConstants.PRECISION_KEY));
			String recall = String.format("%.4f",
					modelStats.getDouble(IEMConstants.RECALL_KEY));
			String f1Measure = String.format("%.4f",
					modelStats.getDouble(IEMConstants.F1MEASURE_KEY));
			String accuracy = String.format("%.4f",
					modelStats.getDouble(IEMConstants.ACCURACY_KEY));
			String[][] data = {
					{ IEMConstants.PRECISION_HEADER, precision },
					{ IEMConstants.RECALL_HEADER, recall },
					{ IEMConstants.F1MEASURE_HEADER, f1Measure },
					{ IEMConstants.ACCURACY_HEADER, accuracy } };

			// The second argument of addHeader matches the keys put into each row object below, so
			// the METRICS and VALUE columns pick up data[i][0] and data[i][1].
			tableGenerator.addHeader(IEMConstants.METRICS, IEMConstants.METRICS);
			tableGenerator.addHeader(IEMConstants.VALUE, IEMConstants.VALUE);
			for (int i = 0; i < data.length; ++i) {
				JSONObject newEntityAnalysis = new JSONObject();
				newEntityAnalysis.put(IEMConstants.METRICS, data[i][0]);
				newEntityAnalysis.put(IEMConstants.VALUE, data[i][1]);
				// Rows are stored at index i, so the table keeps the order of data: precision,
				// recall, F1, accuracy.
				newEntityJSONArray.put(i, newEntityAnalysis);
			}

		} else {
			tableGenerator
					.addHeader(IEMConstants.PRECISION_HEADER,IEMConstants. PRECISION_KEY);
			tableGenerator.addHeader(IEMConstants.RECALL_HEADER,
					IEMConstants.RECALL_KEY);
			tableGenerator.addHeader(IEMConstants.F1MEASURE_HEADER,
					IEMConstants.F1MEASURE_KEY);
			// The statistics object itself is the only row, so the three columns read its raw
			// values under PRECISION_KEY, RECALL_KEY and F1MEASURE_KEY, with no four-decimal
			// rounding, and any other keys it holds are not shown.
			newEntityJSONArray.put(0, modelStats);

		}
		return tableGenerator.generateTable(newEntityJSONArray);

	}
	
	/**
	 * Generates model evaluation statistics in comma separated sting format  
	 * 
	 * Format : 
	 * 	 METRICS,VALUE,DESCRIPTION
	 * 	 PRECISION,value
	 * 	 RECALL,value
	 * 	 F_MEASURE,value
	 * 	 ACCURACY,VALUE
	 * 
	 * @param jsonObject
	 *            JSON object
	 * @param confusionMatrix
	 *            flag to know whether confusion matrix is included in output
	 * @return Model Evaluation statistics
	 * @throws CliException
	 *             exception thrown during response generation
	 */
	public default  String getEvaluationStatisticsFormat(JSONObject jsonObject, boolean confusionMatrix) throws CliException {
		JSONObject modelStats = jsonObject
				.getJSONObject(IEMConstants.MODEL_EVALUATION_STATISTICS_KEY);

		StringBuilder stringBuilder = new StringBuilder();
		if (!confusionMatrix) {
			stringBuilder.append(IEMConstants.METRICS);
			stringBuilder.append(",").append(IEMConstants.VALUE).append(",").append(IEMConstants.DESCRIPTION);
			// The platform line separator is used for every row, so the text matches the line
			// endings of the host system.
			stringBuilder.append(System.getProperty("line.separator"));
			stringBuilder.append(IEMConstants.PRECISION_HEADER);
			stringBuilder
					.append(",")
					.append(String
							.format("%.4f",
									modelStats.getDouble(IEMConstants.PRECISION_KEY)));
			stringBuilder.append(System.getProperty("line.separator"));
			stringBuilder.append(IEMConstants.RECALL_HEADER);
			stringBuilder
					.append(",")
					.append(String.format("%.4f",
							modelStats.getDouble(IEMConstants.RECALL_KEY)));
			stringBuilder.append(System.getProperty("line.separator"));
			stringBuilder.append(IEMConstants.F1MEASURE_HEADER);
			stringBuilder
					.append(",")
					.append(String
							.format("%.4f",
									modelStats.getDouble(IEMConstants.F1MEASURE_KEY)));
			stringBuilder.append(System.getProperty("line.separator"));
			stringBuilder.append(IEMConstants.ACCURACY_HEADER);
			stringBuilder
					.append(",")
					.append(String.format("%.4f",
							modelStats.getDouble(IEMConstants.ACCURACY_KEY)));
			stringBuilder.append(System.getProperty("line.separator"));

		} else {
			// This branch writes one header line and one value line; Double.toString keeps full
			// precision, so 0.912345 stays 0.912345 rather than 0.9123.
			stringBuilder.append(IEMConstants.PRECISION_HEADER);
			stringBuilder.append(",");
			stringBuilder.append(IEMConstants.RECALL_HEADER);
			stringBuilder.append(",");
			stringBuilder.append(IEMConstants.F1MEASURE_HEADER);
			stringBuilder.append(System.getProperty("line.separator"));
			stringBuilder.append(Double.toString(modelStats.getDouble(IEMConstants.PRECISION_KEY)));
			stringBuilder.append(",");
			stringBuilder.append(Double.toString(modelStats.getDouble(IEMConstants.RECALL_KEY)));
			stringBuilder.append(",");
			stringBuilder.append(Double.toString(modelStats.getDouble(IEMConstants.F1MEASURE_KEY)));
			stringBuilder.append(System.getProperty("line.separator"));
		}
		return stringBuilder.toString();
	}
	/**
	 * Generates the confusion matrix in String format
	 * @param jsonObject
	 *            JSON Object from API
	 * @param tableFormat
	 *            <tt>true</tt> if generated matrix is table format else
	 *            <tt>false</tt>
	 * @return the confusion matrix in String format
	 */
	public default  String getOutPutConfusionMatrix(JSONObject jsonObject, boolean tableFormat) throws CliException{
		JSONObject modelStats = jsonObject
				.getJSONObject(IEMConstants.MODEL_EVALUATION_STATISTICS_KEY);
		// The four counts are read with getInt, so each must be an integer in the statistics
		// object.
		String TP = String.valueOf(modelStats.getInt(IEMConstants.TRUE_POSITIVE));
		String FP = String.valueOf(modelStats.getInt(IEMConstants.FALSE_POSITIVE));
		String FN = String.valueOf(modelStats.getInt(IEMConstants.FALSE_NEGATIVE));
		String TN = String.valueOf(modelStats.getInt(IEMConstants.TRUE_NEGATIVE));
		StringBuilder stringBuilder = new StringBuilder();
		// The first row has four cells, CONFUSION_MATRIX, a blank, PREDICTED and an empty cell,
		// matching the four table columns set up below.
		stringBuilder.append(IEMConstants.CONFUSION_MATRIX).append(",").append(" ")
				.append(",").append(IEMConstants.PREDICTED).append(",").append("");
		stringBuilder.append(System.getProperty("line.separator"));
		stringBuilder.append(",").append(",").append(IEMConstants.POSITIVE).append(",")
				.append(IEMConstants.NEGATIVE);
		stringBuilder.append(System.getProperty("line.separator"));
		// Row TRUE holds TP and FN, row FALSE holds FP and TN, under the POSITIVE and NEGATIVE
		// columns.
		stringBuilder.append(IEMConstants.ACTUAL).append(",").append(IEMConstants.TRUE).append(",")
				.append(TP).append(",").append(FN);
		stringBuilder.append(System.getProperty("line.separator"));
		stringBuilder.append(",").append(IEMConstants.FALSE).append(",").append(FP)
				.append(",").append(TN);
		stringBuilder.append(System.getProperty("line.separator"));

		// The first data row repeats the POSITIVE and NEGATIVE labels because the table header row
		// only holds the CONFUSION_MATRIX and PREDICTED titles.
		String[][] data = {
				{ "", "", IEMConstants.POSITIVE, IEMConstants.NEGATIVE },
				{ IEMConstants.ACTUAL, IEMConstants.TRUE, TP, FN }, { "", IEMConstants.FALSE, FP, TN }, };
		ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
		tableGenerator.addHeader(IEMConstants.CONFUSION_MATRIX,IEMConstants.CONFUSION_MATRIX);
		// A single space and an empty string are distinct JSON keys, which lets the two untitled
		// columns hold separate values in each row.
		tableGenerator.addHeader(" ", " ");
		tableGenerator.addHeader(IEMConstants.PREDICTED, IEMConstants.PREDICTED);
		tableGenerator.addHeader("", "");
		JSONArray newEntityJSONArray = new JSONArray();

		for (int i = 0; i < data.length; ++i) {
			JSONObject newEntityAnalysis = new JSONObject();
			newEntityAnalysis.put(IEMConstants.CONFUSION_MATRIX, data[i][0]);
			newEntityAnalysis.put(" ", data[i][1]);
			newEntityAnalysis.put(IEMConstants.PREDICTED, data[i][2]);
			newEntityAnalysis.put("", data[i][3]);

			newEntityJSONArray.put(i, newEntityAnalysis);
		}

		// The table form ends its title with a plain newline, while the comma form uses the
		// platform separator and adds one more separator at the end.
		if (tableFormat) {
			return "Confusion Matrix:\n"
					+ tableGenerator.generateTable(newEntityJSONArray);
		} else {
			String result = "Confusion Matrix:"
					+ System.getProperty("line.separator")
					+ stringBuilder.toString()
					+ System.getProperty("line.separator");
			return result;
		}
	}
}
