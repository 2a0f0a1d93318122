package anon.tor.ordescription;

import java.net.InetAddress;

/**
* A Tor directory entry for an exit pattern.
*/

public class ORDirExitPattern extends ORBase implements ORDirAuthorityAttributes {

	/** CVS version string. */
	public static final String version_string =
		"$Id: ORDirExitPattern.java,v 1.2 2007/04/10 17:41:54 devuser Exp $";

	/**
	 * Unless a pattern's port part narrows it, the pattern covers the full range MIN_PORT to
	 * MAX_PORT.
	 */
	public static final int MIN_PORT = 1;
	public static final int MAX_PORT = 65535;

	protected ORDocumentElement element;
	protected byte[] address;
	protected byte[] mask;
	protected int port_low;
	protected int port_high;

	/**
	* Construct an exit pattern.
	*/
	public ORDirExitPattern(ORDocumentElement element)
		throws ORDocumentInvalid
	{
		this.element = element;
		// A null address means the pattern matches any address.
		address = null;
		mask = null;
		port_low = MIN_PORT;
		port_high = MAX_PORT;

		element.wsArguments(1);

		String 
			addr_string = element.argGet(0),
			port_string = null;

		// The port suffix follows the ']' of a bracketed IPv6 address.
		int colon = addr_string.indexOf(':', Math.max(0, addr_string.indexOf(']')));

		// Parse off the port suffix, if present.
		if (colon == 0)
		{
			port_string = addr_string.substring(1);
			addr_string = null;
		}
		else if (colon > 0)
		{
			port_string = addr_string.substring(colon + 1);
			addr_string = addr_string.substring(0, colon);
		}

		// Convert addresses to binary format, ignore "*".
		if (addr_string != null && !addr_string.equals("*"))
		{
			int slash = addr_string.indexOf('/');
			String mask_string = null;

			// A mask with no address before it is rejected.
			if (slash == 0)
				throw new ORDocumentInvalid(
					"Invalid address string: " + element);
			else if (slash > 0)
			{
				mask_string = addr_string.substring(slash + 1);
				addr_string = addr_string.substring(0, slash);
			}

			// Strip square brackets, if any.
			char 
				first = addr_string.charAt(0),
				last = addr_string.charAt(addr_string.length() - 1);

			if (first == '[' && last == ']')
				addr_string = addr_string.substring(1,
					addr_string.length() - 1);

			// Parse primary address than mask.
			address = parse_addr("", addr_string);

			if (mask_string != null)
			{
				int dot = mask_string.indexOf('.');

				// A mask without a dot is a CIDR bit count, from 0 up to the address width. For
				// example, /20 on IPv4 gives ff ff f0 00.
				if (dot < 0)
				{
					// Numeric, part of CIDR address.
					int bits =
						parse_mask_bits(mask_string,
							address.length * 8);

					mask = new byte[address.length];

					for (int i = 0; i < mask.length; ++i)
					{
						if (bits >= 8)
						{
							mask[i] = (byte) 0xff;
							bits -= 8;
						}
						else if (bits > 0)
						{
							// The cast drops the bits shifted above the low byte. With 4 bits
							// left, 0xff << 4 = 0xff0 becomes 0xf0.
							mask[i] = (byte) (0xff << (8 - bits));
							bits = 0;
						}
						else
							mask[i] = 0;
					}
				}
				else
				{
					/*
					* Mask is explicitly specified address.
					* Parse and check for length.
					*/
					mask = parse_addr("mask", mask_string);

					// A dotted mask must have the same family, and so the same byte length, as the
					// address.
					if (mask.length != address.length)
						throw new ORDocumentInvalid(
							"Invalid mask string for "
							+ element);
				}

				// The address is stored pre-masked, so matches compares it directly with the
				// masked test address.
				for (int i = 0; i < address.length; ++i)
					address[i] = (byte) (address[i] & mask[i]);
			}
		}

		// Parse port or port ranges, ignore blanket port spec.
		if (port_string != null)
		{
			String port_string_high = null;
			int dash = port_string.indexOf('-');

			// "-443" keeps the low port at MIN_PORT. "80" gives 80-80. "80-*" gives 80-65535. "*"
			// keeps the full range.
			if (dash == 0)
			{
				port_string_high = port_string.substring(1);
				port_string = null;
			}
			else if (dash > 0)
			{
				port_string_high =
					port_string.substring(dash + 1);

				port_string =
					port_string.substring(0, dash);
			}

			if (port_string != null && !port_string.equals("*"))
			{
				port_low = parse_port(" low-port", port_string);
				port_high = port_low;
			}

			if (port_string_high != null)
			{
				if (port_string_high.equals("*"))
					port_high = MAX_PORT;
				else
					port_high = parse_port(" high-port", port_string_high);
			}
		}
	}

	/**
	* Parse an address, sufficiently for matching connections with.
	*/
	public byte[] parse_addr(String what, String addr_string)
		throws ORDocumentInvalid
	{
		InetAddress addr = 	
			ORDocumentParser.ParseInetAddress(
				element.keyword + what, addr_string);

		return addr.getAddress();
	}

	/**
	* Parse a mask bit count.
	*/
	public int parse_mask_bits(String mask_string, int max)
		throws ORDocumentInvalid
	{
		return ORDocumentParser.ParseInt(
			element.keyword + " mask", mask_string, 0, max);
	}

	/**
	* Parse a port.
	*/
	public int parse_port(String what, String port)
		throws ORDocumentInvalid
	{
		int ret_val = ORDocumentParser.ParseInt(
			element.keyword + what, port, 0, MAX_PORT);

		// A parsed port of 0 is raised to MIN_PORT.
		if (ret_val < MIN_PORT)
			ret_val = MIN_PORT;

		return ret_val;
	}

	/** Is this an accept pattern? */
	public boolean accept()
	{
		// Any keyword other than "accept" makes this a reject pattern.
		return "accept".equals(element.keyword);
	}

	/** Does this exit pattern match the given address? */
	public boolean matches(InetAddress addr, int port)
	{
		boolean ret_val = (port_low <= port) && (port <= port_high);

		if (ret_val && address != null)
		{
			byte[] test_addr = addr.getAddress();

			// An address of a different family, for example IPv6 against an IPv4 pattern, never
			// matches.
			ret_val = (test_addr.length == address.length);

			if (ret_val)
			{
				if (mask == null)
				{
					for (int i = 0; i < address.length; ++i)
					{
						if (address[i] != test_addr[i])
						{
							ret_val = false;
							break;
						}
					}
				}
				else
				{
					for (int i = 0; i < address.length; ++i)
					{
						// Both bytes are sign-extended the same way, so the byte/int comparison is
						// still exact.
						if (address[i] != (test_addr[i] & mask[i]))
						{
							ret_val = false;
							break;
						}
					}
				}
			}
		}

		return ret_val;
	}

	/**
	* Build a text address string from a byte array.
	*/
	public static String addrString(byte[] addr)
	{
		return "[" + ORDocumentParser.ToString(addr, ",", 2) + "]";
	}

	public String toString()
	{
		return toString(false);
	}

	public String toString(boolean verbose)
	{
		String ret_val = element.keyword;

		if (address != null)
		{
			ret_val += " " + addrString(address);

			if (mask != null)
				ret_val += "/" + addrString(mask);
		}

		ret_val += ":" + port_low + "-" + port_high;

		if (verbose)
			ret_val += " parsed from \"" + element + "\"";

		return ret_val;
	}
}
