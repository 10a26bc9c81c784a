package com.pb.spectrum.iem;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * ResponseType is a enum class which specifies the response status.
 * 
 *  
 *
 */
@XmlType(name = "ResponseType")
@XmlAccessorType(XmlAccessType.FIELD)
public enum ResponseType {
	/**
	 * Used to indicate the successful response.
	 *
	 */
	OK,		
	
	/**
	 * Used to indicate the success response with warning.
	 *
	 */
	WARNING,	
	
	/**
	 * Used to indicate the error and failure in execution.
	 *
	 */
	ERROR, 
}
