package com.pb.spectrum.iem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * TrainingOptions POJO class contains following training options.
 * 
 * <ul>
 * <li>The <tt>modelName</tt> contains the name of the model</li>
 * <li>The <tt>modelType</tt> contains the type of the model</li>
 * <li>The <tt>modelDescription</tt> contains the description about the model</li>
 * <li>The <tt>inputFilePath</tt> contains the input file path</li>
 * <li>The <tt>testFilePath</tt> contains the test file path</li>
 * <li>The <tt>version</tt> contains the version of the model</li>
 * <li>The <tt>trainingParams</tt> contains the custom training params for
 * model</li>
 * <li>The <tt>trainingFeatures</tt> contains the list of training feature for model</li>
 * </ul>
 * The TrainingOptions object is marshalled and unmarshalled to XML using JaxB.
 *
 */

@XmlRootElement
@XmlType(name = "TrainingOptions")
@XmlAccessorType(XmlAccessType.FIELD)
public class TrainingOptions {
	
	/**
	 * The modelName contains the name of the model
	 */
	private String modelName = "";

	/**
	 * The modelType contains the type of the model
	 */
	private String modelType = "TC";

	/**
	 * The modelDescription contains the description of the model
	 */
	private String modelDescription;

	/**
	 * The inputFilePath contains the input file path
	 */
	private String inputFilePath = "";
	
	/**
	 * The testFilePath contains the test file path
	 */
	private String testFilePath = "";

	/**
	 * The version of the model
	 */
	private String version = "1";

	/**
	 * The list of training feature for model
	 */

	@XmlElement(name = "trainingFeature")
	@XmlElementWrapper
	private List<TrainingFeature> trainingFeatures = new ArrayList<>();
	
	/**
	 * The custom training params for model
	 */
	private Map<String, String> trainingParams = new HashMap<>();	
	

	/**
	 * getter for <tt>trainingFeatures</tt> field
	 * 
	 * @return list of the training feature
	 */
	public List<TrainingFeature> getTrainingFeatures() {
		// Returns the live list, so caller changes alter this object.
		return trainingFeatures;
	}

	/**
	 * setter for <tt>trainingFeatures</tt> field
	 * 
	 * @param trainingFeatures
	 *            list of the training feature
	 */
	public void setTrainingFeatures(List<TrainingFeature> trainingFeatures) {
		// null is accepted and replaces the default empty list.
		this.trainingFeatures = trainingFeatures;
	}

	/**
	 * Getter for model type
	 * 
	 * @return model type of the training model
	 */
	public String getModelType() {
		return modelType;
	}

	/**
	 * Setter for model type
	 * 
	 * @param modelType
	 *            model type of the training model
	 */
	public void setModelType(String modelType) {
		// A null or blank type is ignored, keeping the previous value (initially "TC"). Otherwise
		// the value is trimmed, e.g. " TC " becomes "TC", which matters because the factory
		// compares exactly. XML unmarshalling sets the field directly and skips this trimming.
		if (modelType != null) {
			if (modelType.trim().length() > 0) {
				this.modelType = modelType.trim();
			}
		}
	}

	/**
	 * Getter for model description
	 * 
	 * @return description of the model
	 */
	public String getModelDescription() {
		return modelDescription;
	}

	/**
	 * Setter for model description
	 * 
	 * @param modelDescription
	 *            description of the model
	 */
	public void setModelDescription(String modelDescription) {
		this.modelDescription = modelDescription;
	}

	/**
	 * Getter for input File path
	 * 
	 * @return inputFilePath input file path
	 */
	public String getInputFilePath() {
		return inputFilePath;
	}

	/**
	 * Setter for input File path
	 * 
	 * @param inputFilePath
	 *            input file path
	 */
	public void setInputFilePath(String inputFilePath) {
		// Stored as given, including null, which replaces the "" default. The modelName, version
		// and testFilePath setters behave the same way.
		this.inputFilePath = inputFilePath;
	}	

	/**
	 * getter for modelName
	 * 
	 * @return modelName name of the model
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * setter for modelName
	 * 
	 * @param modelName
	 *            name of the model
	 */
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	/**
	 * getter for version
	 * 
	 * @return version version of the model
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * setter for version
	 * 
	 * @param version
	 *            version of the model
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	

	/**
	 * @return the testFilePath
	 */
	public String getTestFilePath() {
		return testFilePath;
	}

	/**
	 * @param testFilePath the testFilePath to set
	 */
	public void setTestFilePath(String testFilePath) {
		this.testFilePath = testFilePath;
	}

	/**
	 * @return the trainingParams
	 */
	public Map<String, String> getTrainingParams() {
		// Returns the live map, so caller changes alter this object.
		return trainingParams;
	}

	/**
	 * @param trainingParams the trainingParams to set
	 */
	public void setTrainingParams(Map<String, String> trainingParams) {
		// null is accepted and replaces the default empty map.
		this.trainingParams = trainingParams;
	}
}
