package com.pb.spectrum.metadata.cli;

import com.pb.spectrum.iem.ResponseType;

/**
 * Reply of the metadata configuration service to an import: its status and a message.
 */
public class ResourceImportExportResponse {

	private ResponseType responseType;
	private String message;

	public ResponseType getResponseType() {
		return responseType;
	}

	public String getMessage() {
		return message;
	}
}
