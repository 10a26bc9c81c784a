/*
 * A plain bean that Jackson fills through these setters when an exported resource, or one read
 * from an archive, is turned into a MetaDataResource.
 */
package com.pb.spectrum.metadata.cli;

/**
 * One exported resource: its name, its type and its definition as JSON text.
 */
public class MetaDataResourceContent {

	private String resourceName;
	private ResourceType resourceType;
	/**
	 * Kept as a string, so Jackson writes it as escaped text inside the outer JSON rather than as
	 * a nested object.
	 */
	private String resourceContentAsJSON;

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceContentAsJSON() {
		return resourceContentAsJSON;
	}

	public void setResourceContentAsJSON(String resourceContentAsJSON) {
		this.resourceContentAsJSON = resourceContentAsJSON;
	}
}
