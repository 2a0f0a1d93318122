package anon.tor.ordescription;

import java.util.Arrays;

/**
* A router's identity digest, 20 bytes.
*/

public class ORFingerprint {

	/** The digest bytes. */
	public byte[] m_fingerprint = null;

	public ORFingerprint(byte[] fingerprint)
	{
		m_fingerprint = fingerprint;
	}

	/** Same digest bytes? */
	public boolean equals(Object other)
	{
		return other instanceof ORFingerprint &&
			Arrays.equals(m_fingerprint, ((ORFingerprint) other).m_fingerprint);
	}

	public int hashCode()
	{
		return Arrays.hashCode(m_fingerprint);
	}

	/** The "$" and upper-case hex form that family lists use. */
	public String hex_string()
	{
		return "$" + toString();
	}

	/** The upper-case hex digits. */
	public String toString()
	{
		return ORDocumentParser.ToString(m_fingerprint, "", 2);
	}
}
