package anon.tor.ordescription;

/**
* An OR as the probability contributors see it.
*/

public interface ORDescription {

	/** Look up an attribute, or null. */
	public Object getAttribute(String key);

	/** Is this OR an exit node? */
	public boolean isExitNode();

	/** Is this the same OR as the other? */
	public boolean isSame(ORDescription other);
}
