package com.pb.spectrum.metadata.cli.modelstore;

import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.api.cli.RESTConnection;
import com.pb.spectrum.metadata.cli.MetaDataCLIException;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider class for Model store related operations
 * 
 */
public class ModelStoreInfoProvider {
	/**
	 * The context is kept instead of a connection, so each method fetches the connection when it
	 * runs.
	 */
	private CliContext cliContext;

	public ModelStoreInfoProvider(CliContext cliContext) {
		this.cliContext = cliContext;
	}

	/**
	 * Lists available Model Stores
	 * 
	 * @return List<String> of Model Store names
	 * @throws MetaDataCLIException
	 *             if the request fails or the response cannot be parsed
	 */
	public List<String> listAllModelStore() throws MetaDataCLIException {
		try {
			RESTConnection connection = cliContext.getConnection();
			// The body must be a JSON array of names; a parse failure is rethrown as
			// MetaDataCLIException, keeping only the message.
			String msNames = connection.get("/managers/metadatainsightsConfiguration/configuration/virtualdatastore/names/", MediaType.APPLICATION_JSON_TYPE);
			JSONArray msNamesArray = new JSONArray(msNames);
			List<String> msNamesList = new ArrayList<String>();
			for (int i = 0; i < msNamesArray.length(); i++) {
				msNamesList.add(msNamesArray.getString(i));
			}
			return msNamesList;
		} catch (CliException | JSONException e) {
			throw new MetaDataCLIException(e.getMessage());
		}
	}

	/**
	 * Deploys a Model Store
	 * 
	 * @param msName
	 *            Model Store to be deployed
	 * @throws MetaDataCLIException
	 *             if the Model Store does not exist, is already deployed or the request fails
	 */
	public void deployModelStore(String msName) throws MetaDataCLIException {
		RESTConnection connection;
		try {
			connection = cliContext.getConnection();
			// The existence check comes first, so a missing store gets its own message rather than
			// a failure from the status request.
			if (!checkIfModelStoreExist(msName, connection)) {
				throw new MetaDataCLIException(String.format("Can not deploy Model Store %s, since it does not exist", msName));
			}
			// The GET reads the current status. The POST to the same path with a trailing slash
			// and an empty body performs the deploy.
			String status = connection.get("/managers/metadatainsightsConfiguration/runtime/virtualdatastore/deploy/" + msName, MediaType.APPLICATION_JSON_TYPE);
			// The status comparison ignores case.
			if (getDeploymentStatus(status).equalsIgnoreCase("Deployed")) {
				throw new MetaDataCLIException(String.format("Can not deploy Model Store %s, since Model Store already deployed", msName));
			}
			connection.post("/managers/metadatainsightsConfiguration/runtime/virtualdatastore/deploy/" + msName + "/", "", MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE);

		} catch (CliException e) {
			throw new MetaDataCLIException(e.getMessage());
		}
	}

	/**
	 * Reads the deployment status from a deployment status response
	 * 
	 * @param status
	 *            JSON deployment status response
	 * @return value of its "status" field
	 */
	private String getDeploymentStatus(String status) {
		JSONObject statusObject = new JSONObject(status);
		// getString throws JSONException if "status" is absent.
		return statusObject.getString("status");
	}

	/**
	 * Checks if a model store exist or not
	 * 
	 * @param msName
	 *            Model Store name
	 * @param connection
	 *            connection used for the request
	 * @return true if the Model Store could be fetched
	 */
	private boolean checkIfModelStoreExist(String msName, RESTConnection connection) {
		try {
			connection.get("/managers/metadatainsightsConfiguration/configuration/virtualdatastore/" + msName + "/", MediaType.APPLICATION_JSON_TYPE);
		} catch (CliException e) {
			// Any CliException from the GET counts as "does not exist", whatever its cause.
			return false;
		}
		return true;
	}

	/**
	 * Un-deploys a model store
	 * 
	 * @param msName
	 *            Model Store to be un-deployed
	 * @throws MetaDataCLIException
	 *             if the Model Store does not exist, is not deployed or the request fails
	 */
	public void undeployModelStore(String msName) throws MetaDataCLIException {
		try {
			RESTConnection connection = cliContext.getConnection();

			if (!checkIfModelStoreExist(msName, connection)) {
				throw new MetaDataCLIException(String.format("Can not undeploy Model Store %s, since it does not exist", msName));
			}
			// This default reason stays empty unless the status is "NotDeployed" or a description
			// is present.
			String errorStatus = "";
			String status = connection.get("/managers/metadatainsightsConfiguration/runtime/virtualdatastore/deploy/" + msName, MediaType.APPLICATION_JSON_TYPE);
			if (getDeploymentStatus(status).equalsIgnoreCase("NotDeployed")) {
				errorStatus = "Model Store already undeployed";
			}
			// Here the match is exact. Any status other than "Deployed" blocks the undeploy, and a
			// non-empty statusDescription replaces the default reason.
			if (!getDeploymentStatus(status).equals("Deployed")) {
				JSONObject jsonobject = new JSONObject(status);
				if (!jsonobject.optString("statusDescription").isEmpty()) {
					errorStatus = jsonobject.optString("statusDescription");
				}
				throw new MetaDataCLIException(String.format("Can not undeploy Model Store: %s, since %s", msName, errorStatus));
			}
			// The DELETE on the deploy path performs the undeploy.
			connection.delete("/managers/metadatainsightsConfiguration/runtime/virtualdatastore/deploy/" + msName + "/");
		} catch (CliException | JSONException e) {
			throw new MetaDataCLIException(e.getMessage());
		}
	}
}
