package anon.tor.ordescription;

/*
 * An ORListFetcher is a class that retrieves a full list of ORs.
 */
public interface ORListFetcher {
	/**
	 * Fetch an OR list.
	 * @return the OR list
	 */
	public String getORList();
}
