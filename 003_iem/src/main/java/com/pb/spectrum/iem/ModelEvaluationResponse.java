package com.pb.spectrum.iem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ModelEvaluationResponse is a subclass of ModelCreateImportExportResponse. In
 * addition to fields in ModelCreateImportExportResponse, ModelEvaluationResponse has the
 * <tt>modelEvaluation</tt> field which contains stringified model evaluation report.
 * 
 * JAXB is used to serialize the ModelEvaluationResponse object into XML.
 * 
 *
 */
@XmlRootElement
@XmlType(name = "ModelEvaluationResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModelEvaluationResponse extends ModelCreateImportExportResponse{
	/**
	 * stringified model evaluation report
	 */
	private String modelEvaluation;

	/**
	 * @return the modelEvaluation
	 */
	public String getModelEvaluation() {
		// With FIELD access JAXB reads and writes the field directly, so logic added to this
		// getter would not affect the XML.
		return modelEvaluation;
	}

	/**
	 * @param modelEvaluation
	 *            the modelEvaluation to set
	 */
	public void setModelEvaluation(String modelEvaluation) {
		// JAXB unmarshalling bypasses this setter as well.
		this.modelEvaluation = modelEvaluation;
	}

}
