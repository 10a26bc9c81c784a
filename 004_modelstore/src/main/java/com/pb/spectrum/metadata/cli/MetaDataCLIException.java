package com.pb.spectrum.metadata.cli;

/**
 * Failure of a metadata resource command: a request, a reply or an archive that could not be
 * handled. The message says why.
 */
public class MetaDataCLIException extends Exception {

	public MetaDataCLIException(String message) {
		super(message);
	}
}
