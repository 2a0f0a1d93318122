package anon.tor.ordescription;

import anon.crypto.MyRSAPublicKey;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
* A router entry in the Tor directory.
*/

public class ORDirEntry extends ORBase
	implements ORDirAuthorityAttributes, ORDescription {

	/** CVS version string. */
	public static final String version_string =
		"$Id: ORDirEntry.java,v 1.6 2007/04/10 17:41:54 devuser Exp $";

	/** Router attributes, in a key -> value map, currently. */
	public Hashtable /* synchronized */ m_attributes = null;

	/** Has there been a request to update, but update not started? */
	public boolean m_needs_update = true;

	/** Directory [host][:port] pair for router.   Filled on demand. */
	public String m_dir_host_port = null;

	public String m_nickname = null;
	public ORFingerprint m_fingerprint = null;
	public String m_address = null;
	public int m_port = 0;
	public int m_dir_port = 0;
	public long m_pub_time = 0;

	public String m_descriptor_hash = null;

	public Vector m_status = null;
	public Hashtable m_params = null;
	public int m_socks_port = 0;

	/** Look up an attribute, falling back to the status parameters. */
	public synchronized Object get_attribute(String key)
	{
		Object ret_val = null;

		if (m_attributes != null)
			ret_val = m_attributes.get(key);

		if (ret_val == null && m_params != null)
			ret_val = m_params.get(key);

		return ret_val;
	}

	/**
	 * Creates the attribute map on first use. Returns the value previously stored under key, or
	 * null.
	 */
	public synchronized Object set_attribute(String key, Object value)
	{
		if (m_attributes == null)
			m_attributes = new Hashtable();

		return m_attributes.put(key, value);
	}

	/** Look up an attribute for the probability contributors. */
	public Object getAttribute(String key)
	{
		return get_attribute(key);
	}

	/** Is this router flagged Exit? */
	public boolean isExitNode()
	{
		return has_flag("Exit");
	}

	/** Does this entry match the other directory entry? */
	public boolean isSame(ORDescription other)
	{
		return other instanceof ORDirEntry && matches((ORDirEntry) other);
	}

	/** Get onion key for router, if any.
	* @return onion key for router, or null.
	*/
	public MyRSAPublicKey getOnionKey()
	{
		// Catches any Throwable, including ORDocumentInvalid, so callers only ever see a key or
		// null.
		try {
			return getBase64PublicKey("onion-key");
		}
		catch ( Throwable t ) {
			log(t);
			return null;
		}
	}

	/** Get signing key for router, if any.
	* @return signing key for router, or null.
	*/
	public MyRSAPublicKey getSigningKey()
	{
		try {
			return getBase64PublicKey("signing-key");
		}
		catch ( Throwable t ) {
			log(t);
			return null;
		}
	}

	/** Get a key for router, given a value for key = attribute.
	* @return key for given tag, or null.
	*/
	public MyRSAPublicKey getBase64PublicKey(String attribute)
		throws ORDocumentInvalid
	{
		MyRSAPublicKey ret_val = null;

		Object or_key = get_attribute(attribute);

		// Only a parsed document element can yield a key. Any other value stored under the
		// attribute gives null.
		if (or_key != null && or_key instanceof ORDocumentElement)
		{
			ORDocumentElement element = (ORDocumentElement) or_key;
			ret_val = element.getBase64PublicKeyObject();
		}

		return ret_val;
	}

	/** Is the given flag set for this router? */
	public synchronized boolean has_flag(String flag)
	{
		boolean retVal = false;

		if (m_status != null)
			retVal = m_status.contains(flag);

		return retVal;
	}

	/** Does this entry verify the other entry? */
	public synchronized boolean verifies(ORDirEntry other)
	{
		// Fingerprint, and fingerprint for this, must match.
		if (m_fingerprint == null ||
			m_fingerprint.m_fingerprint == null ||
			other.m_fingerprint == null ||
			other.m_fingerprint.m_fingerprint == null ||
			!m_fingerprint.equals(other.m_fingerprint))
			return false;

		// Times must be close within 5 minutes.
		long delta_pub = m_pub_time - other.m_pub_time;

		// 300000 ms is 5 minutes, allowed in either direction.
		if (delta_pub < -300000 || delta_pub > 300000)
			return false;

		// Nicknames must be equal.
		if (m_nickname == null ||
			other.m_nickname == null ||
			!m_nickname.equals(other.m_nickname))
			return false;

		// Addresses must be equal.
		if (m_address == null || other.m_address == null ||
			m_port == 0 || other.m_port == 0 ||
			m_port != other.m_port ||
			m_dir_port != other.m_dir_port ||
			!m_address.equals(other.m_address))
			return false;

		/**
		* What about hash?
		*/

		return true;
	}

	/** Does this entry match the fingerprint?
	* @return true if match, false otherwise, or parameter = null.
	*/
	public synchronized boolean matches(ORFingerprint fingerprint)
	{
		// Two entries without a fingerprint count as matching here.
		if (m_fingerprint != null)
			return m_fingerprint.equals(fingerprint);
		else
			return fingerprint == null;
	}

	/** Does this entry match the given entry?
	* Match by fingerprint, else by nickname and address.
	* @return true if match, false otherwise, or parameter = null.
	*/
	public synchronized boolean matches(ORDirEntry other)
	{
		boolean ret_val = false;

		// A fingerprint, when present, decides alone. Nickname and address are compared only when
		// this entry has none. With neither, the result is false.
		if (m_fingerprint != null)
			ret_val = other.matches(m_fingerprint);
		else if (m_nickname != null && m_address != null)
			ret_val = m_nickname.equals(other.m_nickname) &&
				m_address.equals(other.m_address);

		return ret_val;
	}

	/** Does this entry match the given entry or family members?
	* Match by fingerprint, else by nickname and address.
	* @return true if match, false otherwise, or parameter = null.
	*/
	public synchronized boolean matches_family(ORDirEntry other)
	{
		boolean ret_val = matches(other);

		// Family membership has to be mutual: each entry must name the other in its family list.
		if (!ret_val)
		{
			ret_val =  other.matches_name(this.get_family()) &&
				matches_name(other.get_family());
		}

		return ret_val;
	}

	/** Does this entry match with one of the given names?
	* @return true if match, false otherwise.
	*/
	public synchronized boolean matches_name(Iterator iter)
	{
		boolean ret_val = false;

		// Stops at the first matching name. A null iterator matches nothing.
		if (iter != null)
			while (iter.hasNext() && !ret_val)
				ret_val = matches_name(iter.next().toString());

		return ret_val;
	}

	/** Does this entry match with one of the given names?
	* @return true if match, false otherwise.
	*/
	public synchronized boolean matches_name(String[] list)
	{
		boolean ret_val = false;

		if (list != null)
			for (int i = 0; list.length > i; ++i)
			{
				if (matches_name(list[i]))
				{
					ret_val = true;
					break;
				}
			}

		return ret_val;
	}

	/** Does this entry match with one of the given names?
	* @return true if match, false otherwise.
	*/
	public synchronized boolean matches_name(String name)
	{
		boolean ret_val = false;

		if (name != null)
		{
			// If first char is a '$', match by hex string.
			char first = name.charAt(0);

			// A name starting with '$' is compared only with the fingerprint hex string. Any other
			// name may match either the nickname or the address. All comparisons ignore case.
			if (first == '$')
			{
				if (m_fingerprint != null)
					ret_val = name.equalsIgnoreCase(m_fingerprint.hex_string());
			}
			else
			{
				ret_val =
					(m_nickname != null && name.equalsIgnoreCase(m_nickname))
					||
					(
						m_address != null &&
						name.equalsIgnoreCase(m_address)
					);
			}
		}

		return ret_val;
	}

	/** Does this entry match the given address and port?
	* @return true if match false otherwise, or null parameters.
	*/
	public synchronized boolean matches_exit (InetAddress addr, int port)
	{
		boolean ret_val = false;

		// Only ports 1 to 65535 are checked; anything else gives false. Patterns are tried in list
		// order, and the first pattern that matches decides. If no pattern matches, or there is no
		// list, the result stays true.
		if (addr != null && port > 0 && port < 65536)
		{
			ret_val = true;

			Iterator iter = get_exit_list();

			if (iter != null)
			{
                		while (iter.hasNext())
                		{
                    			ORDirExitPattern pattern =
						(ORDirExitPattern) iter.next();

                    			if (pattern.matches(addr, port))
					{
                        			ret_val = pattern.accept();
						break;
					}
				}
			}
			else 
				log("Exit check with no list!");
		}

		return ret_val;
	}

	/** Get my family members, if any. */
	public synchronized Iterator get_family()
	{
		Iterator ret_val = null;

		Object obj = get_attribute("family");

		if (obj != null && obj instanceof ORDocumentElement)
		{
			ORDocumentElement element = (ORDocumentElement) obj;

			Vector v = element.wsArguments();

			if (v != null)
				ret_val = v.iterator();
		}

		return ret_val;
	}

	/** Get exit policy list, if any. */
	public synchronized Iterator get_exit_list()
	{
		Iterator ret_val = null;

		Object obj = get_attribute("accept");

		if (obj != null && obj instanceof Vector)
			ret_val = ((Vector) obj).iterator();
			
		return ret_val;
	}

	/** Get [hostname][:port] for this router.
	* @return [hostname][:port] for this router, or null if one is unknown.
	*/
	public synchronized String host_port()
	{
		// The result is cached until merge clears it. Without an address and a directory port in 1
		// to 65535, null is returned and the computation is retried on the next call.
		if (m_dir_host_port == null &&
			m_address != null &&
			m_dir_port > 0 && m_dir_port < 65536)
		{
			m_dir_host_port = m_address + ":" + m_dir_port;
		}

		return m_dir_host_port;
	}

	/** Merge passed-in entry into this entry.
	* @return true = successful merge, false = not.
	*/
	public synchronized boolean merge(ORDirEntry e)
	{
		// An older entry is refused. One with an equal publication time is still merged. Both
		// refusals happen before any field changes, so a rejected merge leaves this entry
		// untouched.
		if (m_pub_time > e.m_pub_time)
			return false;

		if (m_fingerprint == null)
			m_fingerprint = e.m_fingerprint;
		else if (e.m_fingerprint != null &&
			 !m_fingerprint.equals(e.m_fingerprint))
			return false;

		// When this entry has no map, it takes e's map itself and shares it with e. Otherwise e's
		// values overwrite ours for keys the two maps have in common.
		if (m_attributes == null)
			m_attributes = e.m_attributes;
		else if (e.m_attributes != null)
			m_attributes.putAll(e.m_attributes);

		// Cleared so host_port rebuilds it from the new address and directory port.
		m_dir_host_port = null;

		// These fields are replaced only when e supplies a value.
		if (e.m_descriptor_hash != null)
			m_descriptor_hash = e.m_descriptor_hash;

		if (e.m_status != null)
			m_status = e.m_status;

		if (e.m_params != null)
			m_params = e.m_params;

		if (e.m_socks_port != 0)
			m_socks_port = e.m_socks_port;

		// These fields are always taken from e, even when e holds null or 0.
		m_needs_update = e.m_needs_update;
		m_nickname = e.m_nickname;
		m_address = e.m_address;
		m_port = e.m_port;
		m_dir_port = e.m_dir_port;
		m_pub_time = e.m_pub_time;

		return true;
	}

	/** Display shorthand entry for this router entry.
	 * @return shorthand router description string.
        */
	public synchronized String toString() 
	{
		return toString(false);
	}

	/** Display shorthand entry for this router entry.
	* @param full iff true, also display publication date, descriptor hash, flags and family.
	* @return shorthand router description string.
        */
	public synchronized String toString(boolean full)
	{
		if (m_nickname == null)
		{
			return super.toString();
		}
		else
		{
			String retVal = m_nickname;

			if (m_fingerprint != null)
				retVal += " fingerprint: " + m_fingerprint;

			if (m_needs_update)
				retVal += " needs update";

			if (m_address != null)
				retVal += " addr: " + m_address;

			retVal += " ports: " + m_port + " " + m_dir_port;

			if (full) 
			{
				if (m_pub_time != 0)
					retVal += " published: " + new Date(m_pub_time);

				if (m_descriptor_hash != null)
					retVal += " descriptor hash: " + m_descriptor_hash;

				if (m_status != null)
				{
					retVal += " flags: ";
	
					int len = m_status.size();
	
					for (int i = 0; i < len; ++i)
						retVal += " " + m_status.get(i);
				}

				Iterator fam = get_family();

				if (fam != null)
				{
					retVal += " family:";

					while (fam.hasNext())
						retVal += " " + fam.next().toString();
				}
			}
			else
			{
				// The short form prints the raw millisecond count rather than a date.
				if (m_pub_time != 0)
					retVal += " published: " + m_pub_time;
			}

			return retVal;
		}
	}

	/** Log an entry. */
	public synchronized void dumpToLog(String header)
	{
		dumpToStream(null, header);
	}

	/** Display to a passed-in stream, or if null, log stream. */
	public synchronized void dumpTextToStream(PrintStream out, String text)
	{
		// A null stream sends the text to the log.
		if (out == null)
			Log(text);
		else
			out.println(text);
	}

	/** Dump a router description to some stream. */
	public synchronized void dumpToStream(PrintStream out, String header)
	{
		if (m_nickname == null)
		{
			dumpTextToStream(out, header + "Empty entry: " + super.toString());
			return;
		}

		String temp = header + m_nickname;

		if (m_fingerprint != null)
			temp += " fingerprint: " + m_fingerprint;

		if (m_needs_update)
			temp += " <NEEDS UPDATE>";

		dumpTextToStream(out, temp);

		header += "  ";
		temp = header;

		if (m_address != null)
			temp += "address: " + m_address + " ";

		temp += "ports: " + m_port + " " + m_dir_port;

		if (m_socks_port > 0)
			temp += " socks: " + m_socks_port;

		dumpTextToStream(out, temp);
		temp = header;

		if (m_pub_time != 0)
		{
			temp = header + "published: " + new Date(m_pub_time);
			dumpTextToStream(out, temp);
		}

		if (m_descriptor_hash != null)
		{
			temp = header + "descriptor hash: " + m_descriptor_hash;
			dumpTextToStream(out, temp);
		}

		if (m_status != null)
		{
			temp = header + "flags: ";

			int len = m_status.size();

			for (int i = 0; i < len; ++i)
				temp += " " + m_status.get(i);

			dumpTextToStream(out, temp);
		}

		// A key that cannot be parsed is logged by getOnionKey and its line is left out.
		Object param = getOnionKey();

		if (param != null)
			dumpTextToStream(out, header + "onion_key: " + param);

		dumpAttributeToStream(out, header, "bandwidth");
		dumpAttributeToStream(out, header, "uptime");
		dumpAttributeToStream(out, header, "family");
		dumpAttributeToStream(out, header, "hibernating");
		dumpAttributeToStream(out, header, "eventdns");
		dumpAttributeToStream(out, header, "platform");
	}

	/** Dump an attribute description to some stream. */
	public synchronized void dumpAttributeToStream(
		PrintStream out, String header, String key)
	{
		Object param = get_attribute(key);

		if (param != null)
		{
			if (param instanceof ORDocumentElement)
				dumpTextToStream(out, header + param);
			else
				dumpTextToStream(out, header + key + ": " + param);
		}
	}

	/**
	* Log a list of router entries.
	*/
	public static void LogEntryList(
		PrintStream out, String prefix, List list)
	{
		DumpEntryList(null, prefix, list);
	}

	/**
	* Dump a list of router entries to passed-in stream.
	* If stream is null, uses ORBase.Log.
	*/
	public static void DumpEntryList(
		PrintStream out, String prefix, List list)
	{
		int i = 0;

		Iterator iter = list.iterator();

		// i advances for null elements too, so printed indices match list positions.
		while (iter.hasNext())
		{
			Object obj = iter.next();

			if (obj != null)
			{
				if (obj instanceof ORDirEntry)
				{
					ORDirEntry entry = (ORDirEntry) obj;

					entry.dumpToStream(out, prefix + "[" + i + "]: ");
				}
				else
				{
					if (out != null)
						out.println(prefix + "[" + i + "]: " + obj);
					else
						Log(prefix + "[" + i + "]: " + obj);
				}
			}

			++i;
		}
	}
}
