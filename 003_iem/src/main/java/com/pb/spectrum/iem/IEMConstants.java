/*
 * Holds the labels and JSON keys used for evaluation statistics and the confusion matrix table.
 * The first group of fields is public static but not final, so any code can reassign them at
 * runtime.
 */
package com.pb.spectrum.iem;

public class IEMConstants {
	
	/**
	 * Each *_HEADER value is a displayed column label, and the matching *_KEY value is the field
	 * name read from the evaluation JSON.
	 */
	public static String PRECISION_HEADER 		= "Precision";
	public static String PRECISION_KEY 	        ="precision";
	public static String RECALL_HEADER 		    = "Recall";
	public static String RECALL_KEY 			= "recall"; 
	public static String F1MEASURE_HEADER   	= "F1Measure";
	public static String F1MEASURE_KEY 			= "f1Measure";
	public static String ACCURACY_HEADER  		="Accuracy";
	public static String ACCURACY_KEY      		= "accuracy";
	public static String MODEL_EVALUATION_STATISTICS_KEY = "modelEvaluationStatistic";
	public static final String DESCRIPTION =  "DESCRIPTION";
	public static final String VALUE = "VALUE";
	public static final String METRICS = "METRICS";
	public static final String FALSE = "FALSE";
	public static final String TRUE = "TRUE";
	public static final String ACTUAL = "ACTUAL";
	public static final String NEGATIVE= "NEGATIVE";
	public static final String POSITIVE= "POSITIVE";
	public static final String PREDICTED = "Predicted";
	public static final String CONFUSION_MATRIX = "Confusion Matrix";
	/**
	 * JSON keys for the four cell counts of the confusion matrix.
	 */
	public static final String TRUE_NEGATIVE= "trueNegative";
	public static final String FALSE_NEGATIVE= "falseNegative";
	public static final String FALSE_POSITIVE= "falsePositive";
	public static final String TRUE_POSITIVE= "truePositive";
}
