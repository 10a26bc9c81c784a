package com.pb.spectrum.metadata.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliException;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

/**
 * Export and import of metadata resources through the metadata configuration service.
 */
public class MetaDataCLIUtil {

	private static final String RESOURCE_URL = "/managers/metadatainsightsConfiguration/configuration/resource/";

	/**
	 * Fetches a resource, e.g. ".../export/modelStore/Sales/false/" for Model Store Sales alone.
	 *
	 * @param fromCli
	 *            true when a shell command asks; the request is the same either way
	 */
	public static MetaDataResource exportResource(ResourceType type, String name, boolean dependencies, boolean fromCli,
			CliContext cliContext) throws MetaDataCLIException {
		try {
			String response = cliContext.getConnection().get(RESOURCE_URL + "export/" + type.getDetail() + "/" + name + "/" + dependencies + "/",
					MediaType.APPLICATION_JSON_TYPE);
			return new ObjectMapper().readValue(response, MetaDataResource.class);
		} catch (CliException | IOException e) {
			throw new MetaDataCLIException(e.getMessage());
		}
	}

	/**
	 * Sends a resource to the service, which answers ERROR when it exists and update was not
	 * asked.
	 *
	 * @param fromCli
	 *            true when a shell command asks; the request is the same either way
	 */
	public static ResourceImportExportResponse importResource(MetaDataResource resource, boolean dependencies, boolean update,
			boolean fromCli, CliContext cliContext) throws MetaDataCLIException {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String response = cliContext.getConnection().post(RESOURCE_URL + "import/" + dependencies + "/" + update + "/",
					mapper.writeValueAsString(resource), MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);
			return mapper.readValue(response, ResourceImportExportResponse.class);
		} catch (CliException | IOException e) {
			throw new MetaDataCLIException(e.getMessage());
		}
	}
}
