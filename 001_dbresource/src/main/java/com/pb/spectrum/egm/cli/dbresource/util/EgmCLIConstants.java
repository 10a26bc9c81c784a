package com.pb.spectrum.egm.cli.dbresource.util;

/**
 * The Class EgmCLIConstants.
 */
public class EgmCLIConstants
{

	/** The Constant STR_NAME. */
	public static final String STR_NAME = "name";

	/** The Constant STR_PROPERTIES. */
	public static final String STR_PROPERTIES = "properties";

	/** The Constant STR_MAX_ACTIVE. */
	public static final String STR_MAX_ACTIVE = "maxActive";

	/** The Constant STR_PRODUCT. */
	public static final String STR_PRODUCT = "product";

	/** The Constant STR_MODULE. */
	public static final String STR_MODULE = "module";

	/** The Constant STR_GLOBAL. */
	public static final String STR_GLOBAL = "global";

	/** The Constant STR_PRODUCT_GLOBAL. */
	public static final String STR_PRODUCT_GLOBAL = "InternationalGeocoder GLOBAL";

	/** The Constant STR_MODULE_GLOBAL. */
	public static final String STR_MODULE_GLOBAL = "igeocode-global";

	/** The Constant STR_WORLD. */
	public static final String STR_WORLD = "world";

	/** The Constant STR_PRODUCT_WORLD. */
	public static final String STR_PRODUCT_WORLD = "InternationalGeocoder World";

	/** The Constant STR_MODULE_WORLD. */
	public static final String STR_MODULE_WORLD = "igeocode-XMW";
}
