package anon.tor.ordescription;

/**
* Where a directory authority is: a name, a host and a directory port.
*/

public class ORDirAuthorityLocation {

	public String m_name = null;
	public String m_host = null;
	public int m_port = 0;

	public ORDirAuthorityLocation(String name, String host, int port)
	{
		m_name = name;
		m_host = host;
		m_port = port;
	}

	/** Same host, ignoring case, and same port? */
	public boolean matches(ORDirAuthorityLocation loc)
	{
		return loc != null && m_port == loc.m_port &&
			m_host != null && m_host.equalsIgnoreCase(loc.m_host);
	}

	/** The host:port string. */
	public String host_port()
	{
		return m_host + ":" + m_port;
	}

	public String toString()
	{
		return m_name + ":" + host_port();
	}
}
