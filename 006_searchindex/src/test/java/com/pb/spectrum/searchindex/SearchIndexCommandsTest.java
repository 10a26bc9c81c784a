/*
 * Runs search index shell commands through Shell.run and checks the text each one prints. Where a
 * command fails, the asserts here expect run to return null and the reason to appear in log(). One
 * test covers listing and deleting indexes, one takes a snapshot of customers from repository
 * setup to deletion, and one starts, inspects and cancels an export.
 */
package com.pb.spectrum.searchindex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubserver.Shell.log;
import static stubserver.Shell.run;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The index commands typed in the shell against the stand-in server, which is seeded with the
 * valid index customers and the invalid index legacy_orders. The snapshot repository is one per
 * server, so the snapshot commands are walked through in one test.
 */
public class SearchIndexCommandsTest {

    /**
     * JUnit creates a fresh directory tree for each test and deletes it afterwards, so the
     * snapshot repository and export location start empty.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void listShowsValidIndexesThenTheMissingOnesAndDeleteRemovesOneOnce() {
        String out = run("index list");
        // Each border is its column's widest text plus two dashes: "number of records" has 17
        // characters, so its border has 19 dashes.
        assertTrue(out.startsWith("+------------+------------+-------------------+\n"
                + "| index name | index type | number of records |\n"));
        assertTrue(out.contains("| customers  | Standard   | 1250              |\n"));
        // (?s) lets .* cross line breaks, so the missing-index table may follow the valid one
        // anywhere after a blank line; the legacy_orders row ends after its type, with no record
        // count.
        assertTrue(out.matches("(?s).*\n\nList of Missing/Corrupted indexes\n.*\\| legacy_orders \\| Standard   \\|\n.*"));

        assertEquals("Search Index deleted [legacy_orders]", run("index delete --d legacy_orders"));
        // Deleting the same name a second time must report a missing index rather than fail
        // silently.
        assertEquals("Index doesn't exist", run("index delete --d legacy_orders"));
    }

    @Test
    public void snapshotIsCreatedListedRestoredAndDeleted() throws IOException {
        // A path that is not a directory produces no output; the reason is only in the log, which
        // the next line reads.
        assertNull(run("index snapshot repository --p /no/such/dir"));
        assertTrue(log().contains("Unable to create snapshot repository : Snapshot repository path is not a directory: /no/such/dir"));
        File repository = temp.newFolder();
        assertEquals("Snapshot repository created at path " + repository, run("index snapshot repository --p " + repository + " --o true"));

        assertEquals("Snapshot [Snap1] started successfully for Search Index [customers].", run("index snapshot create --i customers --s Snap1"));
        // The snapshot name is stored lower-cased: the repository gets a snap1 folder holding
        // customers.json, and the list at the next line shows snap1.
        assertTrue(new File(repository, "snap1/customers.json").isFile());
        assertTrue(run("index snapshot list").matches("(?s).*\\| snap1 +\\| customers +\\| SUCCESS +\\|.*\\| 1 +\\| 1 +\\| 0 +\\|.*"));

        // Restoring over an index that still exists is refused, so customers is deleted first and
        // then shows its 1250 records again after the restore.
        assertNull(run("index snapshot restore --i customers --s Snap1"));
        assertTrue(log().contains("Search index customers exists; delete it before restoring it"));
        run("index delete --d customers");
        assertEquals("Started restoring snapshot [Snap1] for Search Index [customers].", run("index snapshot restore --i customers --s Snap1"));
        assertTrue(run("index list").contains("| customers  | Standard   | 1250              |"));
        String restores = run("index restore list");
        assertTrue(restores.matches("(?s).*\\| customers +\\| DONE +\\|.*\\| 0 +\\|.*\\| DONE +\\| restored from snapshot snap1 +\\|.*"));

        assertEquals("Deleted snapshot [Snap1] for Search Index [customers].", run("index snapshot delete --i customers --s Snap1"));
        assertEquals("No snapshots found.", run("index snapshot list"));
        // A second delete fails, and the log names the lower-cased snap1.
        assertNull(run("index snapshot delete --i customers --s Snap1"));
        assertTrue(log().contains("Snapshot snap1 of customers does not exist"));
    }

    @Test
    public void exportRunsUntilCancelledAndReportsBadIndexesAndLocations() throws IOException {
        String location = temp.newFolder().getPath();
        // Before any export starts, progress reports that none is running.
        assertEquals("No Index export in progress", run("index export progress"));
        assertEquals("Index export initiated for : customers", run("index export start --i customers --o " + location));
        assertTrue(run("index export progress").matches("(?s).*\\| 1 +\\| customers +\\| 1250 +\\| 0 +\\| " + location + " +\\|.*"));
        // This second start omits --i and is refused because the first export is still running.
        assertEquals("Index export already in progress", run("index export start customers --o " + location));
        assertEquals("Index export cancelled for [customers]", run("index export cancel --i customers"));
        // Once the export is cancelled, a second cancel reports that nothing is running for
        // customers.
        assertEquals("No export for the index customers in progress", run("index export cancel --i customers"));
        // These two starts run with no export in progress, so each one reaches its own check: the
        // unknown index, then the missing location.
        assertEquals("Index doesn't exist", run("index export start --i no_index --o " + location));
        assertEquals("Index export location doesn't exist", run("index export start --i customers --o /no/such/dir"));
    }
}
