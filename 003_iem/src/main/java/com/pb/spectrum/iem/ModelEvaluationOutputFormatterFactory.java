package com.pb.spectrum.iem;

/**
 * 
 * 		<b>Filename: </b><br/>
 *      	ModelEvaluationOutputFormatterFactory.java<br/>
 *      <b>Description: </b><br/>
 *      	ModelEvaluationOutputFormatterfactory class contains a single factory method that can be used to get the ModelEvaluationOutputFormatter for the specific entity model. <br/> 
 *     
 * 
 */

public class ModelEvaluationOutputFormatterFactory {
	/**
	 * A null type throws NullPointerException. Any value other than exactly "TC" (case-sensitive)
	 * gets EntityModelOutputFormatter.
	 */
	public static ModelEvaluationOutputFormatter getModelEvaluationOutputFormatter(String type) {
		if(type.equals("TC")) 
			return new TCModelOutputFormatter();
		else
			return new EntityModelOutputFormatter();		
	}	
}
