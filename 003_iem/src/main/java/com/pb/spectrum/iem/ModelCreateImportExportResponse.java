package com.pb.spectrum.iem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ModelCreateImportExportResponse is the reply of the model manager service to a create, import,
 * export or delete request: its status and a message.
 * 
 * JAXB is used to read the ModelCreateImportExportResponse object from XML.
 *
 */
@XmlRootElement
@XmlType(name = "ModelCreateImportExportResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModelCreateImportExportResponse {
	/**
	 * status of the request
	 */
	private ResponseType responseType;

	/**
	 * message of the service, such as the reason of an error
	 */
	private String message;

	/**
	 * @return the responseType
	 */
	public ResponseType getResponseType() {
		return responseType;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
}
