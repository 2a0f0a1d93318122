package anon.tor.ordescription;

import java.util.Vector;

/**
 * A partial implementation of the ORProbContributor interface suitable
 * for use as a base implementation of an ORProbContributor object.
 * <br><br>
 * The adjust_or_probability() method <b>must</b> be implemented by
 * a useful ORProbContributor implementation.
 */
public abstract class ORProbContributorBase implements ORProbContributor
{
	/**
	 * Return false, no pre-traversal needed.
	 */
	public boolean need_pretraversal(int circuit_len, Vector cur_chain) {
		// Returning false keeps this contributor out of the pre-traversal, so pretraversal(...) is
		// only reached when another contributor asks for one.
		return false;
	}

	/**
	 * No-op; indicate that no more processing is required.
	 */
	public boolean pretraversal(ORDescription ord) {
		// True means this contributor will not hold the pre-traversal loop open.
		return true;
	}

	/**
	 * Return false, no failed circuit notification needed.
	 */
	public boolean need_failed_notify() {
		return false;
	}

	/**
	 * No-op.
	 */
	public void failed_circuit(Vector failed_circuit) {
	}

	/**
	 * This method <b>must</b> be implemented to provide a probability
	 * contribution.
	 * <br><br>
	 * {@inheritDoc}
	 */
	public abstract double adjust_or_probability(ORDescription ord, double cumulative_probability);
}
