/*
 * Checks that an archive written by MetaDataResourceIO reads back field for field, and that a file
 * that is not a zip is turned into a MetaDataCLIException.
 */
package com.pb.spectrum.metadata.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetaDataResourceIOTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void archiveReadsBackTheSameResource() throws Exception {
        MetaDataResourceContent content = new MetaDataResourceContent();
        content.setResourceName("Retail");
        content.setResourceType(ResourceType.LogicalModel);
        content.setResourceContentAsJSON("{\"entities\":[]}");
        MetaDataResource resource = new MetaDataResource();
        resource.setResource(content);
        // Neither "new" nor "dir" exists yet, so archiveResource must create both levels.
        String dir = new File(temp.getRoot(), "new/dir").getPath();
        MetaDataResourceIO.archiveResource(resource, dir, "mi_logicalModel_Retail");

        // The archive file name is the given name with ".smims" appended.
        MetaDataResource read = MetaDataResourceIO.unArchiveResource(dir + "/mi_logicalModel_Retail.smims");
        assertEquals("Retail", read.getResource().getResourceName());
        assertEquals(ResourceType.LogicalModel, read.getResource().getResourceType());
        // The JSON text comes back exactly as set, not reformatted.
        assertEquals("{\"entities\":[]}", read.getResource().getResourceContentAsJSON());
    }

    @Test
    public void aFileThatIsNoArchiveIsRefused() throws Exception {
        // newFile creates an empty file, which has no zip entries and so reaches the "no
        // resource.json" failure.
        File notArchive = temp.newFile("plain.smims");
        try {
            MetaDataResourceIO.unArchiveResource(notArchive.getPath());
            fail();
        } catch (MetaDataCLIException e) {
            assertTrue(e.getMessage().startsWith("Unable to read archive " + notArchive));
        }
    }
}
