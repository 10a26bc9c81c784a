/*
 * Drives the modelstore shell commands through stubserver.Shell.run and checks the exact text they
 * return. Unlike the iemodel and ermdb commands, failures here come back as output rather than as
 * null with a log entry. The tests cover list, export and import with and without --u, bulkExport
 * and bulkImport over a folder of archives, and deploy and undeploy, whose second call is refused.
 */
package com.pb.spectrum.metadata.cli.modelstore;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubserver.Shell.run;

import com.pb.spectrum.metadata.cli.MetaDataResource;
import com.pb.spectrum.metadata.cli.MetaDataResourceContent;
import com.pb.spectrum.metadata.cli.MetaDataResourceIO;
import com.pb.spectrum.metadata.cli.ResourceType;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The modelstore commands typed in the shell against the stand-in server, which is seeded with
 * Model Store SalesStore.
 */
public class ModelStoreCommandsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void listShowsTheSeededStore() {
        // The table starts with a border of "+" and "-" and a "Model Store names" header row.
        assertTrue(run("modelstore list").matches("(?s)\\+-+\\+\n\\| Model Store names \\|\n.*\\| SalesStore +\\|.*"));
    }

    @Test
    public void exportedArchiveIsRefusedWhileTheStoreExistsAndReplacesItWithUpdate() throws IOException {
        File dir = temp.newFolder();
        assertEquals("Model Store SalesStore exported successfully", run("modelstore export --n SalesStore --o " + dir));
        // The archive name is "mi_", the ResourceType.ModelStore detail "modelStore", "_", the
        // store name and ".smims".
        File archive = new File(dir, "mi_modelStore_SalesStore.smims");
        assertTrue(archive.isFile());
        // Without --u an archive of an existing store is refused with an Error line.
        assertEquals("Error: ModelStore SalesStore already exists", run("modelstore import --i " + archive));
        // With --u true the store is replaced, and a Warning line follows the success line.
        assertEquals("Model Store SalesStore imported successfully\nWarning: ModelStore SalesStore already existed and was replaced",
                run("modelstore import --i " + archive + " --u true"));
        // The server's HTTP status and message are appended after " -- ".
        assertEquals("Unable to export Model Store NoStore -- HTTP 404: No modelStore named NoStore", run("modelstore export --n NoStore --o " + dir));
    }

    @Test
    public void bulkExportAndBulkImportReportEveryStore() throws Exception {
        File dir = temp.newFolder();
        // bulkExport writes one archive per store in the --o folder and prints one line per store.
        assertEquals("Model Store SalesStore exported successfully", run("modelstore bulkExport --o " + dir));

        MetaDataResourceContent content = new MetaDataResourceContent();
        content.setResourceName("BulkStore");
        content.setResourceType(ResourceType.ModelStore);
        content.setResourceContentAsJSON("{\"name\":\"BulkStore\"}");
        MetaDataResource resource = new MetaDataResource();
        resource.setResource(content);
        // Written straight through MetaDataResourceIO, so the folder holds one new store and one
        // that already exists.
        MetaDataResourceIO.archiveResource(resource, dir.getPath(), "mi_modelStore_BulkStore");

        // Successes come first, then the failures, whatever the order of the files.
        assertEquals("Model Store BulkStore imported successfully\nError: ModelStore SalesStore already exists",
                run("modelstore bulkImport --i " + dir));
        // bulkImport registered the new store on the server.
        assertTrue(run("modelstore list").contains("BulkStore"));
        // An unreadable archive is reported on its own and the other files are still imported.
        File broken = new File(dir, "broken.smims");
        // Has the .smims suffix but is not a zip.
        FileUtils.writeStringToFile(broken, "not a zip", UTF_8);
        String out = run("modelstore bulkImport --i " + dir);
        // By now both stores exist, so both archives are refused.
        assertTrue(out.contains("Error: ModelStore SalesStore already exists") && out.contains("Error: ModelStore BulkStore already exists"));
        // The broken file is named by its absolute path, followed by the archive reader's message.
        assertTrue(out.contains("Unable to import Model Store " + broken.getAbsolutePath() + " - Unable to read archive"));
        assertEquals("input directory /no/dir does not exists", run("modelstore bulkImport --i /no/dir"));
    }

    @Test
    public void deployAndUndeployRefuseRepeatsAndUnknownStores() {
        // Deploy and undeploy change the store's state on the server, so the order of these calls
        // matters.
        assertEquals("Model Store SalesStore deployed successfully", run("modelstore deploy --n SalesStore"));
        assertEquals("Unable to deploy Model Store SalesStore\nCan not deploy Model Store SalesStore, since Model Store already deployed",
                run("modelstore deploy --n SalesStore"));
        assertEquals("Model Store SalesStore un-deployed successfully", run("modelstore undeploy --n SalesStore"));
        // The refusal message puts a colon after "Model Store" in both of its lines.
        assertEquals("Unable to un-deploy Model Store: SalesStore\nCan not undeploy Model Store: SalesStore, since Model Store SalesStore is not deployed",
                run("modelstore undeploy --n SalesStore"));
        assertEquals("Unable to deploy Model Store NoStore\nCan not deploy Model Store NoStore, since it does not exist",
                run("modelstore deploy --n NoStore"));
        assertEquals("Unable to un-deploy Model Store: NoStore\nCan not undeploy Model Store NoStore, since it does not exist",
                run("modelstore undeploy --n NoStore"));
    }
}
