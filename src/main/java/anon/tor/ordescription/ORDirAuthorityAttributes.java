package anon.tor.ordescription;

/**
* Keywords, flags and options of the directory documents.
*/

public interface ORDirAuthorityAttributes {

	/** Status document keywords: required ones up to directory-signature, then optional. */
	public static final String[] ORDA_Keywords = {
		"network-status-version", "dir-source", "fingerprint",
		"published", "dir-signing-key", "directory-signature",
		"contact", "dir-options", "client-versions", "server-versions",
		"r", "s"
	};

	/** Router status flags. */
	public static final String[] ORDA_StatusFlags = {
		"Authority", "BadExit", "Exit", "Fast", "Guard",
		"Named", "Stable", "Running", "Valid", "V2Dir"
	};

	/** Status document options. */
	public static final String[] ORDA_DirOptions = {
		"Names", "Versions"
	};

	/** Router descriptor keywords: required ones up to router-signature, then optional. */
	public static final String[] ORDA_RDKeywords = {
		"router", "bandwidth", "published", "onion-key", "signing-key",
		"router-signature",
		"platform", "fingerprint", "uptime", "hibernating", "contact",
		"family", "read-history", "write-history", "eventdns",
		"accept", "reject"
	};
}
