/*
 * Runs the hub model commands and schema export, import, copy and logical-model import through the
 * shell, checking printed messages and the model list tables. Each test imports sales.json under
 * its own model name. Some failures are printed as "Error: ..." text, while others make run return
 * null with the reason in log(). The last test stores a logical model directly through
 * MetaDataCLIUtil before importing it with the shell.
 */
package com.pb.spectrum.graph.model;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubserver.Shell.log;
import static stubserver.Shell.run;

import com.pb.spectrum.api.cli.CliContext;
import com.pb.spectrum.metadata.cli.MetaDataCLIUtil;
import com.pb.spectrum.metadata.cli.MetaDataResource;
import com.pb.spectrum.metadata.cli.MetaDataResourceContent;
import com.pb.spectrum.metadata.cli.ResourceType;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hub model commands and the schema export, import and copy, typed in the shell against the
 * stand-in server.
 */
public class HubModelCommandsTest {

    /**
     * Path of sales.json on the test classpath. Models built from it have 6 entities and 6
     * relationships.
     */
    private static final String SALES = HubModelCommandsTest.class.getResource("/sales.json").getPath();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static String importSales(String model) {
        return run("hub schema import --m " + model + " --f " + SALES);
    }

    @Test
    public void importedModelIsListedAndWithCountsShowsThem() {
        assertEquals("Model m_list created", importSales("m_list"));
        assertTrue(run("hub model list").matches("(?s).*\\| m_list +\\|.*"));
        // --c adds the entity and relationship counts to the list, 6 and 6 for sales.json.
        assertTrue(run("hub model list --c").matches("(?s).*\\| m_list +\\| 6 +\\| 6 +\\|.*"));
        // A second import under the same name is printed as an error and does not return null.
        assertEquals("Error: Model m_list already exists", importSales("m_list"));
        assertEquals("Error: File nofile.json not found.", run("hub schema import --m m_none --f nofile.json"));
    }

    @Test
    public void exportWritesModelJsonThatImportsAgain() throws IOException {
        importSales("m_export");
        File dir = temp.newFolder();
        // With --cq false the export writes <model>.json into the folder.
        assertEquals("Model metadata for m_export exported", run("hub schema export --m m_export --f " + dir + " --cq false"));
        String exported = FileUtils.readFileToString(new File(dir, "m_export.json"), UTF_8);
        // The exported JSON contains bigOrders and does not contain topCustomers.
        assertTrue(exported.contains("bigOrders") && !exported.contains("topCustomers"));
        assertEquals("Model m_export2 created", run("hub schema import --m m_export2 --f " + new File(dir, "m_export.json")));
        // Re-importing the exported file keeps Customer's count of 3, so the export carries data
        // as well as schema.
        assertTrue(run("hub schema list entityTypes --m m_export2").contains("| Customer    | 3          |"));
    }

    @Test
    public void deprecatedServerPathExportAndImportWarn() throws IOException {
        importSales("m_path");
        // The file name contains a space, so it is quoted on the command lines below.
        File file = new File(temp.getRoot(), "server side.json");
        // The --p warning comes first, ending in the platform line separator, followed by the
        // normal message.
        String warning = "WARNING: The path option (--p) has been deprecated. Please migrate to the file option (--f)." + System.lineSeparator();
        assertEquals(warning + "Model metadata for m_path exported", run("hub schema export --m m_path --p \"" + file + "\""));
        assertEquals(warning + "Model m_path2 created", run("hub schema import --m m_path2 --p \"" + file + "\""));
    }

    @Test
    public void schemaCopyHasNoCountsAndModelCopyKeepsThem() {
        importSales("m_copy");
        assertEquals("Model m_copy_schema created", run("hub schema copy --m m_copy --nm m_copy_schema"));
        assertEquals("Model m_copy_full created", run("hub model copy --m m_copy --nm m_copy_full"));
        String counts = run("hub model list --c");
        // Schema copy makes a model with counts 0 and 0, while model copy keeps 6 and 6.
        assertTrue(counts.matches("(?s).*\\| m_copy_schema +\\| 0 +\\| 0 +\\|.*") && counts.matches("(?s).*\\| m_copy_full +\\| 6 +\\| 6 +\\|.*"));
        assertEquals("Error: Model m_none does not exist", run("hub model copy --m m_none --nm m_x"));
    }

    @Test
    public void clearSetsCountsToZero() {
        importSales("m_clear");
        assertEquals("Model m_clear cleared", run("hub model clear --m m_clear"));
        // Clear keeps the entity types but sets their counts to 0.
        assertTrue(run("hub schema list entityTypes --m m_clear").contains("| Customer    | 0          |"));
    }

    @Test
    public void deleteRemovesTheModel() {
        importSales("m_delete");
        assertEquals("Model m_delete deleted", run("hub model delete --m m_delete"));
        // A second delete of the same model reports that it no longer exists.
        assertEquals("Error: Model m_delete does not exist", run("hub model delete --m m_delete"));
    }

    @Test
    public void createSecurityOnlyOnce() {
        importSales("m_security");
        assertEquals("Security entities created for model m_security", run("hub model create security --m m_security"));
        assertEquals("Error: Security entities already exist for model m_security", run("hub model create security --m m_security"));
    }

    @Test
    public void reindexTakesOneModelOrAllButNotBothOrNeither() {
        importSales("m_reindex");
        // A reindexed model's row shows SUCCESS and the index type EXACT.
        assertTrue(run("hub model reindex --m m_reindex").matches("(?s).*\\| m_reindex +\\| SUCCESS +\\| EXACT +\\|.*"));
        assertTrue(run("hub model reindex --a").contains("m_reindex"));
        // With --m and an unknown model, the reason appears in the output and not as a failed
        // command.
        assertTrue(run("hub model reindex --m m_none").contains("Model m_none does not exist"));
        // Giving neither --m nor --a, as with giving both below, fails with null output and the
        // reason in the log.
        assertNull(run("hub model reindex"));
        assertTrue(log().contains("Invalid options. You must specify a model or use the all option to index all."));
        assertNull(run("hub model reindex --m m_reindex --a"));
        assertTrue(log().contains("Invalid options."));
    }

    @Test
    public void importLogicalModelMakesEntitiesNodeTypesAndLinksRelationshipLabels() {
        // Imports the logical model RetailModel, so its entities become node types with count 0.
        assertEquals("Model m_logical created", run("hub schema importLogicalModel --m m_logical --n RetailModel"));
        String all = run("hub schema list all --m m_logical --v");
        assertTrue(all.matches("(?s).*\\| Customer +\\| 0 +\\|.*\\| Product +\\| 0 +\\|.*"));
        // A link in the logical model becomes a relationship row with an empty label cell between
        // Customer and Product.
        assertTrue(all.matches("(?s).*\\| +\\| Customer +\\| Product +\\| 0 +\\|.*"));
        assertTrue(all.matches("(?s).*\\| id +\\| 0 +\\| int +\\| NONE +\\|.*\\| quantity +\\| 0 +\\| int +\\|.*"));
        assertNull(run("hub schema importLogicalModel --m m_logical2 --n NoModel"));
        // An unknown logical model name produces a 404 from the server, reported through the log.
        assertTrue(log().contains("Exception importing metadata: HTTP 404: No logicalModel named NoModel"));
    }

    @Test
    public void logicalModelWithOnePropertyOfTwoTypesIsRefused() throws Exception {
        run("hub model list");
        MetaDataResourceContent content = new MetaDataResourceContent();
        content.setResourceName("Conflicting");
        content.setResourceType(ResourceType.LogicalModel);
        // Two entities each define an id attribute, one as integer and one as string.
        content.setResourceContentAsJSON("{\"entities\":[{\"name\":\"A\",\"attributes\":[{\"name\":\"id\",\"type\":\"integer\"}]},"
                + "{\"name\":\"B\",\"attributes\":[{\"name\":\"id\",\"type\":\"string\"}]}],\"links\":[]}");
        MetaDataResource resource = new MetaDataResource();
        resource.setResource(content);
        MetaDataCLIUtil.importResource(resource, false, false, true, new CliContext());
        assertNull(run("hub schema importLogicalModel --m m_conflict --n Conflicting"));
        // The words in the message run together without spaces and are matched exactly as printed.
        assertTrue(log().contains("Node property id cannot be defined as typestringas it has already been defined as typeinteger"));
    }
}
