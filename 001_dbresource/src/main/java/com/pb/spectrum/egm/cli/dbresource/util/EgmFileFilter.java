/*
 * Accepts only file names that begin with "spectrum" in any letter case, for filtering directory
 * listings.
 */
package com.pb.spectrum.egm.cli.dbresource.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

public class EgmFileFilter implements FilenameFilter
{
	/** The Constant SPECTRUM. */
	private static final String SPECTRUM = "spectrum";

	@Override
	public boolean accept(final File dir, final String name)
	{
		// Lower-casing with Locale.ROOT keeps the default locale from changing the match, so
		// "SPECTRUM.jar" passes.
		return name.toLowerCase(Locale.ROOT).startsWith(SPECTRUM);
	}
}
