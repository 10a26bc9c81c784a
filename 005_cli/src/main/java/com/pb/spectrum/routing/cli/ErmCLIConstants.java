/*
 * JSON field names shared by the routing database commands for building request bodies and reading
 * resources, plus the export file name.
 */
package com.pb.spectrum.routing.cli;

public class ErmCLIConstants {

    public static final String NAME = "name";

    public static final String PROPERTIES = "properties";

    public static final String MAX_ACTIVE = "maxActive";

    public static final String PRODUCT = "product";

    public static final String MODULE = "module";

    public static final String DATASETPATHS = "DatasetPaths";

    public static final String EXPORTDB_FILENAME = "ermDbResource.txt";

}
