package com.pb.spectrum.metadata.cli;

/**
 * Kinds of metadata resources. The detail is the type's word in the service paths and archive
 * names, e.g. ".../export/logicalModel/...".
 */
public enum ResourceType {
	ModelStore("modelStore"),
	LogicalModel("logicalModel");

	private final String detail;

	ResourceType(String detail) {
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
}
