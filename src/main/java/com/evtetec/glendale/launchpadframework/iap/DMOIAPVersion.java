/*
 * Constants DMOIAP uses for its log tag and for the version line it logs when constructed.
 */
package com.evtetec.glendale.launchpadframework.iap;

public class DMOIAPVersion {

	public static final String kLogTag = "[DMOIAP 1.1.0]";
	public static final String kVersionNumber = "1.1.0";
	public static final String kVersionDate = "(2015-17-15)";
}
