/*
 * Runs the EGM database-resource and service-option commands through the shell's run and checks
 * either the printed text or the files the commands write. Most tests first build an importable
 * resource file with sample, which asks the shell for the product's template and fills in its
 * placeholders; importGlobal wraps that for the global product. When a command fails, run returns
 * null, and the test then looks for the reason in log(). Each test imports under its own resource
 * name, because the server refuses a second import of the same name.
 */
package com.pb.spectrum.egm.cli.dbresource;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The egmglobaldb, egmworlddb and service option commands typed in the shell against the stand-in
 * server.
 */
public class EGMDatabaseCommandsTest {

    /**
     * Gives each test fresh folders that are removed after it; they hold templates, dictionary
     * paths and exports.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The sample file of the product, with its placeholders filled in. */
    private File sample(String product, String name, String dataPath) throws IOException {
        // A new folder per call, so this call's template cannot overwrite one written by an
        // earlier call.
        File dir = temp.newFolder();
        run("egm" + product + "db create_sample_file --o " + dir);
        // The template name follows the product: "global" reads egmGlobalSingleDictDbResource.txt,
        // and any other product, here "world", reads egmWorldSingleDictDbResource.txt.
        String sample = FileUtils.readFileToString(new File(dir, "egm" + (product.equals("global") ? "Global" : "World") + "SingleDictDbResource.txt"), UTF_8);
        File file = new File(dir, name + ".json");
        // Each placeholder is replaced literally. For example, sample("global", "g_bad",
        // "/no/such/dir") yields a resource g_bad for country USA whose dictionary path is
        // /no/such/dir, saved as g_bad.json next to the template.
        FileUtils.writeStringToFile(file, sample.replace("$$DATABASE_NAME$$", name).replace("$$COUNTRY_CODE1$$", "USA")
                .replace("$$DICTIONARY_PATH1$$", dataPath).replace("$$DICTIONARY_PATH_NAME1$$", "usa").replace("$$DICTIONARY_NAME1$$", "usa"), UTF_8);
        return file;
    }

    private String importGlobal(String name) throws IOException {
        // The dictionary path is a newly created, existing folder, which the global import
        // accepts, unlike the absent path used in the refusal test.
        return run("egmglobaldb import --f " + sample("global", name, temp.newFolder().getPath()));
    }

    @Test
    public void createSampleFileWritesTheSingleAndDoubleTemplates() throws IOException {
        File dir = temp.newFolder();
        String out = run("egmglobaldb create_sample_file --o " + dir);
        assertTrue(out.contains("egmGlobalSingleDictDbResource.txt") && out.contains("egmGlobalDoubleDictDbResource.txt"));
        String doubleDict = FileUtils.readFileToString(new File(dir, "egmGlobalDoubleDictDbResource.txt"), UTF_8);
        assertTrue(doubleDict.contains("$$DICTIONARY_PATH2$$"));
        // Filling in the one country placeholder gives a file that imports.
        File file = new File(dir, "g_double.json");
        FileUtils.writeStringToFile(file, doubleDict.replace("$$DATABASE_NAME$$", "g_double").replace("$$COUNTRY_CODE1$$", "USA")
                .replace("$$DICTIONARY_PATH1$$", temp.newFolder().getPath()).replace("$$DICTIONARY_PATH2$$", temp.newFolder().getPath())
                .replace("$$DICTIONARY_PATH_NAME1$$", "n1").replace("$$DICTIONARY_PATH_NAME2$$", "n2"), UTF_8);
        // The success message echoes the file path exactly as it was passed, so the expected text
        // is built from file.
        assertEquals("Database resource imported [" + file + "]", run("egmglobaldb import --f " + file));
        run("egmworlddb create_sample_file --o " + dir);
        // In the world double template, DICTIONARY_COUNT is stored as the JSON string "2", not as
        // a number.
        assertTrue(FileUtils.readFileToString(new File(dir, "egmWorldDoubleDictDbResource.txt"), UTF_8).contains("\"DICTIONARY_COUNT\":\"2\""));
    }

    @Test
    public void importedGlobalResourceIsListedWithItsPoolSize() throws IOException {
        assertTrue(importGlobal("g_list").startsWith("Database resource imported"));
        // The list output is a table. With (?s) the pattern spans lines and matches a row whose
        // name cell is g_list and whose pool-size cell is 4, the size an imported resource gets
        // when it gives none.
        assertTrue(run("egmglobaldb list").matches("(?s).*\\| g_list +\\| 4 +\\|.*"));
    }

    @Test
    public void globalGetPrintsNamePoolSizeAndProperties() throws IOException {
        importGlobal("g_get");
        String out = run("egmglobaldb get --n g_get");
        // get prints the name and then the pool size on separate lines, joined with the platform
        // line separator, before any properties.
        assertTrue(out.startsWith("DATABASE NAME = g_get" + System.lineSeparator() + "POOL SIZE = 4"));
        // Dictionary keys carry the country code as a prefix, so DICTIONARY_PATH_NAME1 of USA is
        // printed as USA_DICTIONARY_PATH_NAME1.
        assertTrue(out.contains("COUNTRY_CODE1 = USA") && out.contains("USA_DICTIONARY_PATH_NAME1 = usa"));
    }

    @Test
    public void globalPoolsizeSetChangesThePoolSize() throws IOException {
        importGlobal("g_pool");
        assertEquals("Database g_pool's pool size set to 9", run("egmglobaldb poolsize set --n g_pool --s 9"));
        assertTrue(run("egmglobaldb get --n g_pool").contains("POOL SIZE = 9"));
        // Setting the pool size of a name that was never imported fails, with null output and the
        // reason in the log.
        assertNull(run("egmglobaldb poolsize set --n g_none --s 9"));
        assertTrue(log().contains("Resource does not exist"));
    }

    @Test
    public void globalExportWritesTheResourcesFile() throws IOException {
        importGlobal("g_export");
        // The folder "out" is not created in advance, and the export is still expected to succeed
        // into it.
        File dir = new File(temp.getRoot(), "out");
        assertTrue(run("egmglobaldb export --o " + dir).startsWith("Database resource exported to file"));
        assertTrue(FileUtils.readFileToString(new File(dir, "egmGlobalDbResource.txt"), UTF_8).contains("\"name\":\"g_export\""));
    }

    @Test
    public void globalDeleteRemovesTheResourceOnce() throws IOException {
        importGlobal("g_delete");
        assertEquals("Database resource deleted", run("egmglobaldb delete --n g_delete"));
        // A second delete of the same name fails, which shows the first delete really removed the
        // resource.
        assertNull(run("egmglobaldb delete --n g_delete"));
        assertTrue(log().contains("Unable to delete database resource: Resource does not exist"));
    }

    @Test
    public void globalImportRefusesDataPathsTheServerFindsInvalidAndExistingNames() throws IOException {
        // A dictionary path that does not exist makes the server reject the dataset, and the
        // message names both the country and the path.
        assertNull(run("egmglobaldb import --f " + sample("global", "g_bad", "/no/such/dir")));
        assertTrue(log().contains("Invalid data for country:USA, path:/no/such/dir"));
        // A rejected import leaves no resource behind, so get of that name fails as well.
        assertNull(run("egmglobaldb get --n g_bad"));

        importGlobal("g_twice");
        assertNull(importGlobal("g_twice"));
        assertTrue(log().contains("Database resource already exists"));
    }

    @Test
    public void worldResourceGoesThroughImportListGetPoolsizeExportAndDelete() throws IOException {
        // This world path is never created here, yet the world import below is expected to
        // succeed, and the value comes back as BASE_DB_PATH.
        File file = sample("world", "w1", "/data/world");
        assertEquals("Database resource imported [" + file + "]", run("egmworlddb import --f " + file));
        assertTrue(run("egmworlddb list").matches("(?s).*\\| w1 +\\| 4 +\\|.*"));
        assertTrue(run("egmworlddb get --n w1").contains("BASE_DB_PATH = /data/world"));
        assertEquals("Database w1's pool size set to 2", run("egmworlddb poolsize set --n w1 --s 2"));
        File dir = temp.newFolder();
        run("egmworlddb export --o " + dir);
        // After the poolsize change, the export writes maxActive as the JSON number 2.
        assertTrue(FileUtils.readFileToString(new File(dir, "egmWorldDbResource.txt"), UTF_8).contains("\"maxActive\":2"));
        assertEquals("Database resource deleted", run("egmworlddb delete --n w1"));
        assertNull(run("egmworlddb get --n w1"));
        assertTrue(log().contains("Resource does not exist"));
    }

    @Test
    public void serviceOptionsExportAndImportOfAChangedValue() throws IOException {
        File dir = temp.newFolder();
        // The export writes egmServiceOptions.txt into the given folder and reports only the file
        // name.
        assertEquals("Service options of GeocodeAddressGlobal exported successfully to egmServiceOptions.txt",
                run("egmexport service options --s GeocodeAddressGlobal --o " + dir));
        File options = new File(dir, "egmServiceOptions.txt");
        String exported = FileUtils.readFileToString(options, UTF_8);
        // The file is edited in place to change MaxCandidates from "1" to "5". The replace only
        // matches if the export writes name before value and leaves no spaces.
        FileUtils.writeStringToFile(options, exported.replace("\"name\":\"MaxCandidates\",\"value\":\"1\"", "\"name\":\"MaxCandidates\",\"value\":\"5\""), UTF_8);
        // Here the service name is passed positionally, not with --s. Both forms are used in this
        // file.
        assertEquals("Service options of GeocodeAddressGlobal imported successfully.",
                run("egmimportmultiple service options GeocodeAddressGlobal --f " + options));
        run("egmexport service options GeocodeAddressGlobal --o " + dir);
        // Exporting again overwrites the same file, which must now hold the imported value 5.
        assertTrue(FileUtils.readFileToString(options, UTF_8).contains("\"value\":\"5\""));
    }

    @Test
    public void serviceOptionsImportNamesUnknownOptionsAndPostsNothing() throws IOException {
        File options = temp.newFile();
        // One known option and one unknown option in the same file.
        FileUtils.writeStringToFile(options, "[{\"name\":\"SearchDistance\",\"value\":\"9\"},{\"name\":\"Bogus\",\"value\":\"1\"}]", UTF_8);
        // Any unknown option makes the whole import fail. The unknown names are listed inside
        // brackets, each followed by a comma.
        assertEquals("Invalid options provided for service name: ReverseGeocodeAddressGlobal [ Bogus,]",
                run("egmimportmultiple service options --s ReverseGeocodeAddressGlobal --f " + options));
        File dir = temp.newFolder();
        run("egmexport service options --s ReverseGeocodeAddressGlobal --o " + dir);
        // The export still holds the value 150 and not the 9 from the refused file, which is taken
        // to mean that no option was posted.
        assertTrue(FileUtils.readFileToString(new File(dir, "egmServiceOptions.txt"), UTF_8).contains("\"value\":\"150\""));
        // An unknown service name makes the export fail, with the reason logged.
        assertNull(run("egmexport service options --s NoSuchService --o " + dir));
        assertTrue(log().contains("Unable to find service: NoSuchService"));
    }
}
