/*
 * Provides the shared plumbing for model manager shell commands. The injected CLI context supplies
 * the REST connection, a POST sends plain text to a model manager path, and JAXB turns the XML
 * reply into a response object. The string-returning executePostCommand wraps the typed one: an
 * ERROR response or any thrown error becomes a logged message and a null result, and anything else
 * yields the caller's success text. Every request goes through context, so setContext must run
 * before any command method.
 */
package com.pb.spectrum.iem;

import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.RESTConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for information extraction model CLI commands
 */

public class AbstractModelCommand{
    /**
     * Base path of the model manager service, to which subclasses append segments such as an
     * operation or a model name.
     */
    protected static final String MODEL_SERVICE_URL = "/managers/InformationExtractionRuntime/modelmanager";

    protected CliContext context;

    /**
     * getClass() returns the runtime class, so messages are logged under the subclass name.
     */
    private Logger errorLogger = Logger.getLogger(getClass().getName());

    @Autowired
    public void setContext(CliContext context){
        this.context = context;
    }
    
    /**
     * Returns successString unless the parsed response type is ERROR, in which case the server
     * message is logged. The catch takes any Throwable, including parse errors and a
     * NullPointerException from an unset context, and both failure paths return null.
     */
    protected String executePostCommand(String relativeURL, String content , String errorStr , String successString){
    	try{
    	   ModelCreateImportExportResponse  modelCreateImportExportResponse = executePostCommand(relativeURL,content,ModelCreateImportExportResponse.class);
           // A null response type throws here and lands in the catch below, so it also yields
           // null.
           if(!modelCreateImportExportResponse.getResponseType().equals(ResponseType.ERROR)){
               return successString;
           }else{
               errorLogger.log(Level.SEVERE, errorStr + "\nError description :" + modelCreateImportExportResponse.getMessage());
               return null;
           }
    	}catch(Throwable e){
    		  errorLogger.log(Level.SEVERE, errorStr + e);
              return null;
    	}
    	
    }
    
    /**
     * Posts content as text/plain and accepts text/plain back, then parses the body as XML.
     * responseClass must be ModelCreateImportExportResponse or a subclass, or the cast in
     * readResponse fails.
     */
    protected  ModelCreateImportExportResponse  executePostCommand(String relativeURL, String content , Class responseClass) throws CliException, JAXBException, IOException{
    	RESTConnection connection = context.getConnection();
        String result = connection.post(relativeURL, content, MediaType.TEXT_PLAIN_TYPE, MediaType.TEXT_PLAIN_TYPE);
        return readResponse(result, responseClass);
    }
    
    protected  ModelCreateImportExportResponse readResponse(String result , Class responseClass ) throws JAXBException, IOException{
    	// A new JAXBContext is built on every call, and this local variable hides the context
    	// field.
    	JAXBContext context = JAXBContext.newInstance(responseClass);
        Unmarshaller unMarshaller = context.createUnmarshaller();
        InputStream in = IOUtils.toInputStream(result, "UTF-8");

        ModelCreateImportExportResponse  modelCreateImportExportResponse = (ModelCreateImportExportResponse) unMarshaller.unmarshal(in);
    	
    	return modelCreateImportExportResponse;
    }

    /**
     * Same parsing as readResponse, but fixed to ModelEvaluationResponse, so no cast from a
     * caller-chosen class is involved.
     */
    protected  ModelEvaluationResponse readEvaluationResponse(String result) throws JAXBException, IOException{
        JAXBContext context = JAXBContext.newInstance(ModelEvaluationResponse.class);
        Unmarshaller unMarshaller = context.createUnmarshaller();
        InputStream in = IOUtils.toInputStream(result, "UTF-8");

        ModelEvaluationResponse modelEvaluationResponse = (ModelEvaluationResponse) unMarshaller.unmarshal(in);
        return modelEvaluationResponse;
    }

}
