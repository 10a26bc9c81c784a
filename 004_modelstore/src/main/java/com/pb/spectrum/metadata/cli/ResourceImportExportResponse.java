package com.pb.spectrum.metadata.cli;

import com.pb.spectrum.iem.ModelCreateImportExportResponse;

/**
 * Reply of the metadata configuration service to an import: like the model manager's replies, a
 * status and a message.
 */
public class ResourceImportExportResponse extends ModelCreateImportExportResponse {
}
