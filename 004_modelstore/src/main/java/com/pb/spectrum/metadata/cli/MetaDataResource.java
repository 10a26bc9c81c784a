package com.pb.spectrum.metadata.cli;

/**
 * A resource as the metadata configuration service exports and imports it, and as an archive
 * holds it.
 */
public class MetaDataResource {

	private MetaDataResourceContent resource;

	public MetaDataResourceContent getResource() {
		return resource;
	}

	public void setResource(MetaDataResourceContent resource) {
		this.resource = resource;
	}
}
