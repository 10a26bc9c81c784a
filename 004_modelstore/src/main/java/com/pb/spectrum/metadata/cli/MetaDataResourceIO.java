/*
 * archiveResource writes a MetaDataResource as Jackson JSON into a single zip entry, and
 * unArchiveResource scans an archive for that entry and reads it back. The two methods work
 * together only through the shared entry name and the ".smims" suffix. Every IOException,
 * including the ones raised here, is rethrown as MetaDataCLIException with the archive path in its
 * message.
 */
package com.pb.spectrum.metadata.cli;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Writes and reads resource archives: a zip named &lt;archiveFileName&gt;.smims that holds the
 * resource as JSON.
 */
public class MetaDataResourceIO {

	private static final String ARCHIVE_EXTENSION = ".smims";
	/**
	 * Both methods use this name; on reading, entries with other names are skipped.
	 */
	private static final String RESOURCE_ENTRY = "resource.json";

	/**
	 * Writes &lt;outputDirectory&gt;/&lt;archiveFileName&gt;.smims, creating the directory if need
	 * be, and replacing an earlier archive of that name.
	 */
	public static void archiveResource(MetaDataResource resource, String outputDirectory, String archiveFileName)
			throws MetaDataCLIException {
		File directory = new File(outputDirectory);
		File archive = new File(directory, archiveFileName + ARCHIVE_EXTENSION);
		try {
			// isDirectory comes first because mkdirs returns false for a directory that already
			// exists. A path that exists as a plain file fails here.
			if (!directory.isDirectory() && !directory.mkdirs()) {
				throw new IOException("Unable to create directory " + directory);
			}
			// FileOutputStream truncates an earlier archive. Closing the stream writes the zip's
			// closing directory.
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
				zip.putNextEntry(new ZipEntry(RESOURCE_ENTRY));
				zip.write(new ObjectMapper().writeValueAsBytes(resource));
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new MetaDataCLIException("Unable to write archive " + archive + ": " + e.getMessage());
		}
	}

	/**
	 * Reads the resource of an archive written by archiveResource.
	 */
	public static MetaDataResource unArchiveResource(String archivePath) throws MetaDataCLIException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archivePath))) {
			// A file with no zip entries, such as an empty one, ends this loop at once.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (RESOURCE_ENTRY.equals(entry.getName())) {
					// ZipInputStream signals end of stream at the end of the current entry, so
					// only the resource.json bytes are read.
					return new ObjectMapper().readValue(IOUtils.toByteArray(zip), MetaDataResource.class);
				}
			}
			// Thrown inside the try, so the catch below wraps it in the same "Unable to read
			// archive" message.
			throw new IOException("no " + RESOURCE_ENTRY + " in the archive");
		} catch (IOException e) {
			throw new MetaDataCLIException("Unable to read archive " + archivePath + ": " + e.getMessage());
		}
	}
}
