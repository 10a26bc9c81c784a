/*
 * Drives the ermdb commands through stubserver.Shell.run: add, list, get, modify, export, import
 * and delete of database resources. Failed add, modify and delete calls return null and leave
 * their reason in Shell.log, while import validation errors and get output come back as text. The
 * helpers add and importFile make fresh directories or files in the temporary folder, so every
 * resource path exists.
 */
package com.pb.spectrum.routing.cli;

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
 * The ermdb commands typed in the shell against the stand-in server.
 */
public class ERMDataSourceCommandsTest {

    /**
     * Fresh per test; its folders serve as existing dataset paths.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Pool size 6 and a new existing directory; returns the command's output, or null on failure.
     */
    private String add(String name) throws IOException {
        return run("ermdb add --n " + name + " --path " + temp.newFolder() + " --s 6");
    }

    /**
     * Writes the given text to a new temporary file and returns what "ermdb import" prints for it.
     */
    private String importFile(String content) throws IOException {
        File file = temp.newFile();
        FileUtils.writeStringToFile(file, content, UTF_8);
        return run("ermdb import --f " + file);
    }

    @Test
    public void addedResourceIsListedWithItsPoolSize() throws IOException {
        assertEquals("Database resource added [r_add]", add("r_add"));
        // The list row must show the name with pool size 6 in the next cell.
        assertTrue(run("ermdb list").matches("(?s).*\\| r_add +\\| 6 +\\|.*"));
        // A second add with the same name returns null.
        assertNull(add("r_add"));
        assertTrue(log().contains("Unable to add database resource: r_add: Database resource already exists"));
    }

    @Test
    public void addRefusesPoolSizesOutsideOneTo128AndPathsThatAreNotDirectories() {
        // 129 is one above the accepted range of 1 to 128.
        assertNull(run("ermdb add --n r_big --path /tmp --s 129"));
        assertTrue(log().contains("Invalid poolsize. Accepted range is from 1 to 128."));
        // No --s is given, so only the path can be at fault.
        assertNull(run("ermdb add --n r_nodir --path /no/such/dir"));
        assertTrue(log().contains("Unable to add database resource: r_nodir: Invalid path [/no/such/dir]"));
    }

    @Test
    public void getPrintsNamePoolSizeAndPath() throws IOException {
        File dir = temp.newFolder();
        run("ermdb add --n r_get --path " + dir);
        // Without --s the pool size is 4. get prints three lines joined by the platform line
        // separator.
        assertEquals("DATABASE NAME = r_get" + System.lineSeparator() + "POOL SIZE = 4" + System.lineSeparator() + "PATH = " + dir,
                run("ermdb get --n r_get"));
    }

    @Test
    public void modifyChangesPoolSizeOrPathAndKeepsTheOther() throws IOException {
        add("r_mod");
        // Giving neither --s nor --path is refused.
        assertNull(run("ermdb modify --n r_mod"));
        assertTrue(log().contains("Nothing to modify. Please specify either --poolsize or --path"));
        assertEquals("Database resource modified [r_mod]", run("ermdb modify --n r_mod --s 12"));
        File dir = temp.newFolder();
        run("ermdb modify --n r_mod --path " + dir);
        // Changing the path kept the pool size of 12 set by the earlier modify.
        assertTrue(run("ermdb get --n r_mod").endsWith("POOL SIZE = 12" + System.lineSeparator() + "PATH = " + dir));
        // Modifying an unknown name fails with null output.
        assertNull(run("ermdb modify --n r_none --s 2"));
        assertTrue(log().contains("r_none: Resource does not exist"));
    }

    @Test
    public void addAndModifyStoreBackslashesInPathsAsTyped() throws IOException {
        // The folder name holds a backslash, and add must store and print the path exactly as
        // typed.
        File dir = temp.newFolder("a\\b");
        assertEquals("Database resource added [r_bs]", run("ermdb add --n r_bs --path " + dir));
        assertTrue(run("ermdb get --n r_bs").endsWith("PATH = " + dir));
        File other = temp.newFolder("c\\d");
        // modify keeps backslashes in the same way.
        assertEquals("Database resource modified [r_bs]", run("ermdb modify --n r_bs --path " + other));
        assertTrue(run("ermdb get --n r_bs").endsWith("PATH = " + other));
    }

    @Test
    public void exportWritesTheResourcesFile() throws IOException {
        add("r_export");
        // "out" is not created by the test; export writes ermDbResource.txt into it.
        File dir = new File(temp.getRoot(), "out");
        assertTrue(run("ermdb export --o " + dir).startsWith("Database resource exported to file"));
        String exported = FileUtils.readFileToString(new File(dir, "ermDbResource.txt"), UTF_8);
        assertTrue(exported.contains("\"name\":\"r_export\""));
        // Commas inside a path get no line break.
        File commaDir = temp.newFolder("x,y");
        run("ermdb add --n r_comma --path " + commaDir);
        run("ermdb export --o " + dir);
        // The path is stored under the DatasetPaths property.
        assertTrue(FileUtils.readFileToString(new File(dir, "ermDbResource.txt"), UTF_8).contains("\"DatasetPaths\":\"" + commaDir + "\""));
    }

    @Test
    public void importAddsResourcesWithForwardSlashesAndDefaultPoolSize() throws IOException {
        // Creates the nested folders a/b.
        String path = temp.newFolder("a", "b").getPath();
        // Each "/" is written as an escaped backslash, so the parsed JSON holds, e.g.,
        // "\tmp\x\a\b" for "/tmp/x/a/b".
        String file = "[{\"product\":\"Spatial\",\"module\":\"routing\",\"name\":\"r_imp\",\"properties\":{\"DatasetPaths\":\""
                + path.replace("/", "\\\\") + "\"}}]";
        assertTrue(importFile(file).startsWith("Database resource imported"));
        // The import turned the backslashes back into "/" and, with no pool size in the file, used
        // 4.
        assertTrue(run("ermdb get --n r_imp").endsWith("POOL SIZE = 4" + System.lineSeparator() + "PATH = " + path));
    }

    @Test
    public void importValidationNamesTheFirstProblem() throws IOException {
        // An empty array is refused before any entry is checked.
        assertEquals("Empty input file: Unable to add db resources", importFile("[]"));
        // Each validation message ends with "\n". A product other than Spatial is reported first.
        assertEquals("Invalid product name\n", importFile("[{\"product\":\"Other\",\"name\":\"x\",\"properties\":{\"DatasetPaths\":\"/d\"}}]"));
        // An entry with no product gets past the product check; its "geo" module is what is
        // reported.
        assertEquals("Invalid module name\n", importFile("[{\"module\":\"geo\"}]"));
        // A name of spaces counts as invalid.
        assertEquals("Invalid database name\n", importFile("[{\"name\":\" \"}]"));
        // A properties object without the DatasetPaths key gets its own message.
        assertEquals("DatasetPaths is not provided in input file.\n", importFile("[{\"name\":\"x\",\"properties\":{\"path\":\"/d\"}}]"));
        // An entry with no name gets past the name check, and the empty DatasetPaths is reported.
        assertEquals("Invalid DatasetPaths\n", importFile("[{\"properties\":{\"DatasetPaths\":\"\"}}]"));
    }

    @Test
    public void deleteRemovesTheResourceOnce() throws IOException {
        add("r_del");
        assertEquals("Database resource deleted [r_del]", run("ermdb delete --n r_del"));
        // A second delete of the same name returns null.
        assertNull(run("ermdb delete --n r_del"));
        assertTrue(log().contains("Unable to delete database resource: r_del: Resource does not exist"));
    }
}
