/*
 * Spring Shell commands that list, export, import, deploy and undeploy Model Stores, each
 * returning a readable status string instead of letting checked failures escape. Listing,
 * deploying and undeploying go through a fresh ModelStoreInfoProvider, which sends REST requests
 * over the connection held by the injected CliContext. Export and import hand over to
 * MetaDataCLIUtil and MetaDataResourceIO, which move archives between the server and local files.
 * The bulk commands gather successes and failures in two separate builders and then join them,
 * successes first. The only state shared between commands is the context.
 */
package com.pb.spectrum.metadata.cli.modelstore;

import com.pb.spectrum.api.cli.ASCIITableGenerator;
import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.api.cli.CliException;
import com.pb.spectrum.metadata.cli.MetaDataCLIException;
import com.pb.spectrum.metadata.cli.MetaDataCLIUtil;
import com.pb.spectrum.metadata.cli.MetaDataResource;
import com.pb.spectrum.metadata.cli.MetaDataResourceIO;
import com.pb.spectrum.metadata.cli.ResourceImportExportResponse;
import com.pb.spectrum.metadata.cli.ResourceType;
import com.pb.spectrum.iem.ResponseType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

/**
 * Commands to import, export, list, deploy and undeploy Model Stores
 * 
 */
@Component
public class ModelStoreCommands implements CommandMarker {

	/**
	 * Spring injects this, and every command passes it on. Commands therefore need the bean wired
	 * before they run.
	 */
	@Autowired
	private CliContext cliContext;
	/**
	 * Failures are logged only at debug level. The user sees them through the returned string.
	 */
	private static final Logger  logger  = LoggerFactory.getLogger(ModelStoreCommands.class);

	/**
	 * Command to list available Model Stores
	 * 
	 * @return String table of Model Store names, or an error message
	 */
	@CliCommand(value = "modelstore list", help = "List all  Model Store")
	public String listVirtualDataStores() {
		// The provider holds only the context, so nothing carries over from one command to the
		// next.
		ModelStoreInfoProvider msInfoProvider = new ModelStoreInfoProvider(cliContext);

		try {
			List<String> msNamesList = msInfoProvider.listAllModelStore();
			// listAllModelStore turns each entry of the server's JSON array into a list item. An
			// empty array gives an empty list, which lands here.
			if (msNamesList.size() <= 0) {
				return "Model Store does not exists";
			} else {
				ASCIITableGenerator tableGenerator = new ASCIITableGenerator();
				return tableGenerator.generateTable("Model Store names", msNamesList);
			}

		} catch (MetaDataCLIException | CliException e) {
			logger.debug(e.getMessage());
			// The provider wraps REST and JSON errors in MetaDataCLIException with the original
			// message. That message becomes the command output.
			return e.getMessage();
		}
	}

	/**
	 * Command to export a Model Store
	 * 
	 * @param msName
	 *            String Model Store name
	 * @param outputDirectory
	 *            String output directory
	 * @param exportDependencies
	 *            whether dependencies are exported as well
	 * @return String status of the export
	 */
	@CliCommand(value = "modelstore export", help = "Exports a Model Store")
	public String exportVirtualDataStore(@CliOption(key = {"", "n", "modelStoreName"}, mandatory = true, help = "Specifies a Model Store name to be exported") String msName, @CliOption(key = {"o", "outputDirectory"}, mandatory = false, help = "Output directory", unspecifiedDefaultValue = ".") String outputDirectory, @CliOption(key = {"d", "exportDependency"}, mandatory = false, help = "Exports the Model Store along with its dependencies", unspecifiedDefaultValue = "false") boolean exportDependencies) {

		String commandStatus;

		try {
			// Dependencies go into the resource only when the -d option is true.
			MetaDataResource mdResource = MetaDataCLIUtil.exportResource(ResourceType.ModelStore, msName, exportDependencies, true, cliContext);
			// For a store named "Sales", the archive name is "mi_" followed by the resource type's
			// detail, an underscore and "Sales".
			String archiveFileName = "mi_" + mdResource.getResource().getResourceType().getDetail() + "_" + msName;
			MetaDataResourceIO.archiveResource(mdResource, outputDirectory, archiveFileName);

			// Success is reported only after archiveResource returns, so it covers both fetching
			// the resource and writing the file.
			commandStatus = "Model Store " + msName + " exported successfully";
		} catch (MetaDataCLIException e) {
			// Only MetaDataCLIException is turned into text here. Runtime exceptions still
			// propagate to the shell.
			commandStatus = "Unable to export Model Store " + msName + " -- " + e.getMessage();
			logger.debug(commandStatus);
		}
		return commandStatus;
	}

	/**
	 * Command to export all Model Stores
	 * 
	 * @param outputDirectory
	 *            String output directory
	 * @param exportDependency
	 *            whether dependencies are exported as well
	 * @return String status of each export
	 */
	@CliCommand(value = "modelstore bulkExport", help = "Exports all Model Stores")
	public String exportAllVirtualDataStore(@CliOption(key = {"", "o", "outputDirectory"}, mandatory = false, help = "Specify a o/p directory where Model Store has to be exported", unspecifiedDefaultValue = ".") String outputDirectory, @CliOption(key = {"d", "exportDependency"}, mandatory = false, help = "Exports the Model Store along with its dependencies", unspecifiedDefaultValue = "false") boolean exportDependency) {

		String commandStatus;
		// Keeping successes and failures apart lets the final output list every success before any
		// failure.
		StringBuilder successfulOperation = new StringBuilder();
		StringBuilder failedOperation = new StringBuilder();
		ModelStoreInfoProvider msInfoProvider = new ModelStoreInfoProvider(cliContext);
		try {
			// When listing fails, the outer catch records one failure line and no store is
			// attempted.
			List<String> msNamesList = msInfoProvider.listAllModelStore();

			for (String msName : msNamesList) {
				// Each store has its own try, so one failing export does not stop the rest.
				try {
					MetaDataResource mdResource = MetaDataCLIUtil.exportResource(ResourceType.ModelStore, msName, exportDependency, true, cliContext);
					String archiveFileName = "mi_" + mdResource.getResource().getResourceType().getDetail() + "_" + msName;
					MetaDataResourceIO.archiveResource(mdResource, outputDirectory, archiveFileName);
					// A newline is added only once the builder has content, which avoids a leading
					// blank line. Stores A and B give "Model Store A exported successfully\nModel
					// Store B exported successfully".
					if (successfulOperation.toString().isEmpty()) {
						commandStatus = "Model Store " + msName + " exported successfully";
					} else {
						commandStatus = "\nModel Store " + msName + " exported successfully";
					}
					successfulOperation.append(commandStatus);
				} catch (MetaDataCLIException e) {
					if (failedOperation.toString().isEmpty()) {
						// Unlike the single export, this line leaves out the exception message.
						commandStatus = "Unable to export Model Store " + msName;
					} else {
						commandStatus = "\nUnable to export Model Store " + msName;
					}
					failedOperation.append(commandStatus);
				}
			}
		} catch (MetaDataCLIException e) {
			commandStatus = "Unable to export any Model Store";
			failedOperation.append(commandStatus);
		}
		logger.debug(failedOperation.toString());
		
		// With no successes, only the failures are returned. If the server lists no stores, both
		// builders are empty and the command returns an empty string.
		if (successfulOperation.toString().isEmpty() ) {
			commandStatus = failedOperation.toString();
		} else {
			commandStatus = successfulOperation.toString();
			if (!(failedOperation.toString().isEmpty())) {
				// If A succeeded and B failed, the result is "Model Store A exported
				// successfully\nUnable to export Model Store B".
				commandStatus = commandStatus + "\n" + failedOperation.toString();
			}
		}
		return commandStatus;
	}

	/**
	 * Command to import a Model Store
	 * 
	 * @param inputFile
	 *            String Model Store archive file
	 * @param updateIfExists
	 *            whether an existing Model Store is updated
	 * @param importDependency
	 *            whether dependencies are imported as well
	 * @return String status of the import
	 */
	@CliCommand(value = "modelstore import", help = "Imports a Model Store")
	public String importVirtualDataStore(@CliOption(key = {"", "i", "modelStoreInputFile"}, mandatory = true, help = "Input File") String inputFile, @CliOption(key = {"u", "updateIfExists"}, mandatory = false, help = "Update if exists", unspecifiedDefaultValue = "false") boolean updateIfExists, @CliOption(key = {"d", "importDependency"}, mandatory = false, help = "Import dependency or not", unspecifiedDefaultValue = "false") boolean importDependency) {

		String commandStatus;

		try {
			// The archive is read before any server call. An unreadable file throws here and is
			// reported by the catch below.
			MetaDataResource mdResource = MetaDataResourceIO.unArchiveResource(inputFile);
			ResourceImportExportResponse response = MetaDataCLIUtil.importResource(mdResource, importDependency, updateIfExists, true, cliContext);
			// An ERROR response gives only the server message. Any other response counts as
			// success, named from the unarchived resource rather than the file. A WARNING also
			// adds its message on a second line.
			if (response.getResponseType() == ResponseType.ERROR) {
				commandStatus = "Error: " + response.getMessage();
				logger.debug(commandStatus);
			} else {
				commandStatus = "Model Store " + mdResource.getResource().getResourceName() + " imported successfully";
				if (response.getResponseType() == ResponseType.WARNING) {
					commandStatus = commandStatus + "\nWarning: " + response.getMessage();
				}
			}

		} catch (MetaDataCLIException e) {
			// The input path is used because the resource name may never have been read.
			commandStatus = "Unable to import Model Store " + inputFile + " - " + e.getMessage();
			logger.debug(commandStatus);
		}
		return commandStatus;
	}

	/**
	 * Command to import all Model Store archives (.smims) from a directory
	 * 
	 * @param inputDirectory
	 *            String Model Store input directory
	 * @param updateIfExists
	 *            whether existing Model Stores are updated
	 * @param importDependency
	 *            whether dependencies are imported as well
	 * @return String status of each import
	 */
	@CliCommand(value = "modelstore bulkImport", help = "Imports all Model Stores")
	public String importAllVirtualDataStores(@CliOption(key = {"", "i", "inputDirectory"}, mandatory = false, help = "Input Directory from where Model Stores need to be imported", unspecifiedDefaultValue = ".") String inputDirectory, @CliOption(key = {"u", "updateIfExists"}, mandatory = false, help = "Update if exists", unspecifiedDefaultValue = "false") boolean updateIfExists, @CliOption(key = {"d", "importDependency"}, mandatory = false, help = "Import dependency or not", unspecifiedDefaultValue = "false") boolean importDependency) {

		String commandStatus;
		StringBuilder successfulOperation = new StringBuilder();
		StringBuilder failedOperation = new StringBuilder();
		File dir = new File(inputDirectory);
		// A missing path and a path to a regular file both fail this check and give the same "does
		// not exists" message.
		if (dir.isDirectory()) {
			// Only names ending in ".smims" are taken, and the match is case-sensitive. Files are
			// processed in the order listFiles returns them, which is not guaranteed to be sorted.
			List<File> msFileList = Arrays.asList(dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".smims");
				}
			}));
			// Each file has its own try, so one unreadable archive or failing import is recorded
			// and the loop goes on to the next file.
			for (File msFile : msFileList) {
				try {
					MetaDataResource mdResource = MetaDataResourceIO.unArchiveResource(msFile.getAbsolutePath());
					ResourceImportExportResponse importResponse = MetaDataCLIUtil.importResource(mdResource, importDependency, updateIfExists, true, cliContext);
					// A server-side ERROR is filed as a failure. It carries only the server
					// message, not the file name.
					if (importResponse.getResponseType() == ResponseType.ERROR) {
						if (failedOperation.toString().isEmpty()) {

							commandStatus = "Error: " + importResponse.getMessage();
						} else {
							commandStatus = "\nError: " + importResponse.getMessage();
						}
						failedOperation.append(commandStatus);
					} else {
						if (successfulOperation.toString().isEmpty()) {
							commandStatus = "Model Store " + mdResource.getResource().getResourceName() + " imported successfully";
						} else {
							commandStatus = "\nModel Stores " + mdResource.getResource().getResourceName() + " imported successfully";
						}
						successfulOperation.append(commandStatus);
						// The warning is appended straight after its store's success line, so the
						// two stay together in the output.
						if (importResponse.getResponseType() == ResponseType.WARNING) {
							commandStatus = "\nWarning: " + importResponse.getMessage();
							successfulOperation.append(commandStatus);
						}
					}
				} catch (MetaDataCLIException e) {
					if (failedOperation.toString().isEmpty()) {
						// The absolute path identifies which archive failed, since its resource
						// may not have been read.
						commandStatus = "Unable to import Model Store " + msFile.getAbsolutePath() + " - " + e.getMessage();
					} else {
						commandStatus = "\nUnable to import Model Store " + msFile.getAbsolutePath() + " - " + e.getMessage();
					}
					failedOperation.append(commandStatus);
				}
			}
		} else {
			commandStatus = "input directory " + inputDirectory + " does not exists";
			// A bad directory yields a single failure entry, and no file is attempted.
			failedOperation.append(commandStatus);
		}
		logger.debug(failedOperation.toString());
		// Same joining as bulk export. A directory with no ".smims" files returns an empty string.
		if (successfulOperation.toString().isEmpty()) {
			commandStatus = failedOperation.toString();
		} else {
			commandStatus = successfulOperation.toString();
			if (!(failedOperation.toString().isEmpty())) {
				commandStatus = commandStatus + "\n" + failedOperation.toString();
			}
		}
		return commandStatus;
	}

	/**
	 * Command to deploy a Model Store
	 * 
	 * @param msName
	 *            String Model Store name
	 * @return String status of deployment
	 */
	@CliCommand(value = "modelstore deploy", help = "Deploys Model Stores")
	public String deployVirtualDataStores(@CliOption(key = {"", "n", "modelStoreName"}, mandatory = true, help = "Name of the Model Stores need to be deployed", unspecifiedDefaultValue = ".") String msName) {
		String status;
		// The success text is set first and replaced only in the catch. Any normal return from
		// deployModelStore is therefore reported as deployed.
		status = "Model Store " + msName + " deployed successfully";
		ModelStoreInfoProvider msInfoProvider = new ModelStoreInfoProvider(cliContext);
		try {
			// The provider first checks that the store exists with a GET. It rejects a store whose
			// runtime status is "Deployed" (ignoring case), and only then POSTs the deploy
			// request.
			msInfoProvider.deployModelStore(msName);
		} catch (MetaDataCLIException e) {
			// The provider's message states the reason, for example that the store does not exist
			// or is already deployed.
			status = "Unable to deploy Model Store " + msName + "\n" + e.getMessage();
		}
		return status;
	}

	/**
	 * Command to un-deploy a Model Store
	 * 
	 * @param msName
	 *            String Model Store name
	 * @return String status of un-deployment
	 */
	@CliCommand(value = "modelstore undeploy", help = "Undeploys Model Stores")
	public String undeployVirtualDataStores(@CliOption(key = {"", "n", "modelStoreName"}, mandatory = true, help = "Name of the Model Stores need to be deployed", unspecifiedDefaultValue = ".") String msName) {
		String status;
		// As with deploy, success is the default, and only a thrown MetaDataCLIException changes
		// it.
		status = "Model Store " + msName + " un-deployed successfully";
		ModelStoreInfoProvider msInfoProvider = new ModelStoreInfoProvider(cliContext);
		try {
			// The provider deletes the deployment only when the status is exactly "Deployed".
			// Otherwise it throws with the server's statusDescription, or with "Model Store
			// already undeployed" when the status is NotDeployed and no description is given.
			msInfoProvider.undeployModelStore(msName);
		} catch (MetaDataCLIException e) {
			status = "Unable to un-deploy Model Store: " + msName + "\n" + e.getMessage();
		}
		return status;
	}
}
