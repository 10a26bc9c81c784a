/*
 * Runs the hub backup commands through the shell and checks their output, from a full backup
 * through incremental ones, listing, restore after the model is deleted, and removal. Each test
 * imports sales.json under its own model name and writes backups into a temporary folder.
 */
package com.pb.spectrum.graph.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubserver.Shell.run;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hub backup commands typed in the shell against the stand-in server, writing backups to a
 * folder of the test.
 */
public class HubBackupCommandsTest {

    /**
     * Path of sales.json on the test classpath, the source data for every model here.
     */
    private static final String SALES = HubBackupCommandsTest.class.getResource("/sales.json").getPath();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void backupIsListedRestoresADeletedModelAndIsDeleted() throws IOException {
        run("hub schema import --m b_one --f " + SALES);
        String path = temp.newFolder().getPath();
        // An incremental backup (--f false) before any full backup fails. The message names the
        // folder model.b_one under the given path.
        assertEquals("Error: Unable to back up model b_one incrementally: no full backup in " + path + File.separator + "model.b_one",
                run("hub backup model --m b_one --f false --p " + path));
        // Without --f the backup is full, after which incremental backups are numbered from 1.
        assertTrue(run("hub backup model --m b_one --p " + path).startsWith("Full backup of model b_one written to"));
        assertTrue(run("hub backup model --m b_one --f false --p " + path).startsWith("Incremental backup 1 of model b_one"));
        // The row for b_one has an empty second cell.
        assertTrue(run("hub backup list --p " + path).matches("(?s).*\\| b_one +\\|  +\\|.*"));

        run("hub model delete --m b_one");
        assertTrue(run("hub backup restore --m b_one --p " + path).startsWith("Model b_one restored from"));
        // After the restore the counts are 6 and 6, the same as after the import, so the data came
        // back and not just the schema.
        assertTrue(run("hub model list --c").matches("(?s).*\\| b_one +\\| 6 +\\| 6 +\\|.*"));

        assertEquals("Backup of model b_one deleted", run("hub backup delete --m b_one --p " + path));
        assertEquals("No results", run("hub backup list --p " + path));
        // Once the backup is deleted, restore finds nothing to use.
        assertTrue(run("hub backup restore --m b_one --p " + path).startsWith("Error: No backup of model b_one"));
    }

    @Test
    public void backupAllReportsEachModel() throws IOException {
        run("hub schema import --m b_all --f " + SALES);
        String table = run("hub backup all --p " + temp.newFolder());
        // backup all prints a table with one row per model, holding that model's backup message.
        assertTrue(table.matches("(?s).*\\| b_all +\\| Full backup of model b_all written to .*"));
    }
}
