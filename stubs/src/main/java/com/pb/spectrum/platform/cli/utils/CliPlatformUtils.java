// Stand-in for the host's CLI utilities (outside code).
package com.pb.spectrum.platform.cli.utils;

public class CliPlatformUtils {

    /**
     * A file name as typed in the shell: surrounding blanks and one pair of enclosing double
     * quotes are taken off, so "C:/my files/a.xml" names C:/my files/a.xml.
     */
    public static String formatFileName(String fileName) {
        String name = fileName.trim();
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        return name;
    }
}
