/*
 * Drives the globalgeocodedb shell commands through one resource's whole life. The resource is
 * created, rejected when imported from a bad path or as a second database, then listed, read,
 * resized, exported and deleted. Each step checks either the printed text or, when a command
 * prints nothing, the message in log().
 */
package com.pb.spectrum.sgi.cli.dbresource;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubserver.Shell.log;
import static stubserver.Shell.run;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The globalgeocodedb commands typed in the shell against the stand-in server. The product allows
 * one resource, so the test walks through the commands in order.
 */
public class EGMSGIDatabaseCommandsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Has the server write its sample files into a new folder. It then fills in the
     * single-dictionary template, replacing $$DATABASE_NAME$$ with name and $$DICTIONARY_PATH1$$
     * with basePath, and saves the result as name.json. The double-dictionary file is only checked
     * to exist.
     */
    private File sample(String name, String basePath) throws IOException {
        File dir = temp.newFolder();
        assertEquals("Sample files created in directory: " + dir, run("globalgeocodedb create_sample_file --o " + dir));
        String sample = FileUtils.readFileToString(new File(dir, "GeocodeGlobalSingleDictDbResource.txt"), UTF_8);
        assertTrue(new File(dir, "GlobalGeocodeDoubleDictDbResource.txt").isFile());
        File file = new File(dir, name + ".json");
        FileUtils.writeStringToFile(file, sample.replace("$$DATABASE_NAME$$", name).replace("$$DICTIONARY_PATH1$$", basePath), UTF_8);
        return file;
    }

    @Test
    public void resourceGoesThroughImportListGetPoolsizeExportAndDelete() throws IOException {
        // newFile() creates a plain file, so no "sub" directory can be made beneath it and the
        // command prints nothing.
        assertNull(run("globalgeocodedb create_sample_file --o " + new File(temp.newFile(), "sub")));
        assertNull(run("globalgeocodedb import --f " + sample("gg_bad", "/no/such/dir")));
        assertTrue(log().contains("Invalid data directory:/no/such/dir"));

        // A folder name containing a space and a '#' must reach the server unchanged; get at 126
        // finds it again as BASE_DB_PATH.
        String base = temp.newFolder("data #1").getPath();
        assertEquals("Database resource successfully added", run("globalgeocodedb import --f " + sample("gg1", base)));
        // A second import is refused even under the new name gg2, because only one database may be
        // added.
        assertNull(run("globalgeocodedb import --f " + sample("gg2", base)));
        assertTrue(log().contains("Database already added. More than one database is not allowed."));

        assertTrue(run("globalgeocodedb list").matches("(?s).*\\| gg1 +\\| 4 +\\|.*"));
        assertTrue(run("globalgeocodedb get --n gg1").contains("\"BASE_DB_PATH\": \"" + base + "\""));
        // Pool size 7 is checked again at 131, where the exported file holds it as maxActive.
        assertEquals("Database gg1's pool size set to 7", run("globalgeocodedb poolsize set --n gg1 --s 7"));

        File out = temp.newFolder();
        assertTrue(run("globalgeocodedb export --o " + out).startsWith("Database resource exported to file"));
        assertTrue(FileUtils.readFileToString(new File(out, "GlobalGeocodeDbResource.txt"), UTF_8).contains("\"maxActive\": 7"));

        assertEquals("Database resource deleted", run("globalgeocodedb delete --n gg1"));
        // Deleting gg1 a second time prints nothing and logs that the resource does not exist.
        assertNull(run("globalgeocodedb delete --n gg1"));
        assertTrue(log().contains("Resource does not exist"));
    }
}
