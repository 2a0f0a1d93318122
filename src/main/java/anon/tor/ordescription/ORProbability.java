package anon.tor.ordescription;

import java.util.Iterator;
import java.util.Vector;

/**
 * An ORProbability obtains a cumulative probability of choosing a given OR.
 * Contributors to the cumulative probability take information obtained from
 * the ORDescription's set of attributes (or from other sources), and the
 * resulting probability is a weighted summary containing all participants'
 * views about that OR.
 */
public class ORProbability implements ORAttributes
{
	/**
	 * The default initial weight.
	 */
	public final static double DefaultInitialWeight = 1.0;

	/**
	 * The default weight for an OR description host that is an exit node.
	 */
	public final static double DefaultExitWeight = 0.5;

	private Vector       m_contributors = null;
	private double       m_exitWeight   = DefaultExitWeight;
	private double       m_initialWeight = DefaultInitialWeight;
	/**
	 * The thread between begin_or_probability and end_or_probability; null when free.
	 */
	private Thread       m_locked = null;

	/**
	 * Obtain the weight given to an exit node during probability
	 * calculations.
	 * @return the weight for an exit node host, default is 0.5
	 */
	public double getExitWeight() {
		return m_exitWeight;
	}

	/**
	 * Set the weight given to an exit node during probability
	 * calculations.
	 * @param newValue  the weight for an exit node host.
	 */
	public void setExitWeight(double newValue) {
		m_exitWeight = newValue;
	}

	/**
	 * Obtain the initial weight value used for probability calculations
	 * @return the starting weight given all hosts
	 */
	public double getInitialWeight() {
		return m_initialWeight;
	}

	/**
	 * Set the initial weight value used for probability calculations
	 * @param newValue the new initial weight
	 */
	public void setInitialWeight(double newValue) {
		m_initialWeight = newValue;
	}

	/**
	 * Get the current number of contributors operating for this object.
	 * @return the number of installed contributors
	 */
	public synchronized int getContributors() {
		int retVal = 0;
		if (m_contributors != null) {
			retVal = m_contributors.size();
		}
		return retVal;
	}

	/**
	 * Fetch the given contributor at the desired index of the internal list.
	 * @param index the numerical index of the contributor to get
	 * @return the ORProbContributor at the given index, or null if not present
	 */
	public synchronized ORProbContributor getContributor(int index) {
		ORProbContributor retVal = null;
		if ((m_contributors != null)
		&& (index >= 0)) {
			int len = m_contributors.size();
			if (index < len) {
				retVal = (ORProbContributor)m_contributors.get(index);
			}
		}
		return retVal;
	}

	/**
	 * Add a contributor to this ORProbability's calculations
	 * @param newContributor the new ORProbContributor
	 */
	public synchronized void addContributor(ORProbContributor newContributor) {
		if (m_contributors == null) {
			m_contributors = new Vector();
		}
		// Duplicates are ignored, so a contributor is never consulted twice for one OR.
		if (!m_contributors.contains(newContributor)) {
			m_contributors.add(newContributor);
		}
	}

	/**
	 * Return whether we need to pre-traverse the OR list
	 * for information before calling get_or_probability(...) to obtain
	 * a probability.
	 */
	public synchronized boolean need_pretraversal(int circuit_len, Vector cur_chain) {
		boolean retVal = false;
		if (m_contributors != null) {
			for (Iterator it = m_contributors.iterator(); it.hasNext(); ) {
				ORProbContributor contributor = (ORProbContributor)it.next();
				// Every contributor is asked, so each one's side effect, such as a reset, happens.
				if (contributor.need_pretraversal(circuit_len, cur_chain)) {
					retVal = true;
				}
			}
		}
		return retVal;
	}

	/**
	 * Send the given ORDescription to each ORProbContributor.
	 * @param ord the ORDescription to present for pre-traversal
	 * @return true if no contributor needs more processing, false otherwise
	 */
	protected boolean pretraversal(ORDescription ord) {
		// Called from begin_or_probability after the internal lock is taken.
		boolean retVal = true;
		if (m_contributors != null) {
			for (Iterator it = m_contributors.iterator(); it.hasNext(); ) {
				ORProbContributor contributor = (ORProbContributor)it.next();
				// Every contributor sees the OR, even after another one returned false.
				retVal = contributor.pretraversal(ord) && retVal;
			}
		}
		return retVal;
	}

	/**
	 * Return whether we need to notify this object when a circuit fails.
	 */
	public synchronized boolean need_failed_notify()
	{
		if (m_contributors != null) {
			for (Iterator it = m_contributors.iterator(); it.hasNext(); ) {
				ORProbContributor contributor = (ORProbContributor)it.next();
				if (contributor.need_failed_notify()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Perform circuit failure notification for those contributors that
	 * requested such a notification.
	 * @param failed_circuit the Vector of the full OR description circuit
	 * that failed.
	 */
	protected void failed_circuit(Vector failed_circuit)
	{
		if (m_contributors != null) {
			for (Iterator it = m_contributors.iterator(); it.hasNext(); ) {
				ORProbContributor contributor = (ORProbContributor)it.next();
				if (contributor.need_failed_notify()) {
					contributor.failed_circuit(failed_circuit);
				}
			}
		}
	}

	/**
	 * Begin a set of queries for or_probability.
	 * The `next or probability' methodology is largely suited for a linear
	 * traversal of ORDescription OBJECTs.
	 * <br><br>
	 * <b>Side effect(s)</b>: locks the internals so that only one thread
	 * can get an OR probability at a time.
	 * @param circuit_len the desired length of this anon circuit (possibly unused)
	 * @param cur_chain the vector of OR description OBJECTs to pre-traverse
	 */
	public void begin_or_probability(int circuit_len, Vector cur_chain)
	{
		// Held until end_or_probability, so another thread cannot restart pre-traversal state
		// between the traversal and the probability queries. The same thread must call
		// end_or_probability, or other threads wait indefinitely.
		wait_for_lock();

		if (need_pretraversal(circuit_len, cur_chain)) {
			boolean keepIterating = true;
			ORDescription ord = null;
			for (Iterator it = cur_chain.iterator(); keepIterating && it.hasNext(); ) {
				ord = (ORDescription)it.next();
				// stop once every contributor reports it needs no more processing
				keepIterating = !pretraversal(ord);
			}
		}
	}

	/**
	 * Query contributors for a probability on the given OR description.
	 * @param ord a candidate OR description.
	 * @return the cumulative probability for choosing ord as the next OR in the circuit
	 */
	public double get_or_probability(ORDescription ord)
	{
		// Exit nodes start lower. An initial weight of 1.0 and an exit weight of 0.5 give 0.5
		// before any contributor runs.
		double retVal = this.m_initialWeight;
		if (ord.isExitNode()) {
			retVal *= m_exitWeight;
		}
		if (m_contributors != null) {
			for (Iterator it = m_contributors.iterator(); it.hasNext(); ) {
				ORProbContributor contributor = (ORProbContributor)it.next();
				// Contributors run in insertion order, which matters when adding and multiplying
				// are mixed: (0.5+0.2)*0.5 differs from 0.5*0.5+0.2.
				retVal = contributor.adjust_or_probability(ord, retVal);
			}
		}
		return retVal;
	}

	/**
	 * Finish a traversal of the OR description list.
	 * <br><br>
	 * <b>Side effect</b>: unlocks the internal lock.
	 * @param circuit_len the size of the circuit to attempt
	 * @param cur_chain the current traversal chain so far.
	 */
	public void end_or_probability(int circuit_len, Vector cur_chain) {
		// The parameters are unused; only the thread that called begin_or_probability actually
		// frees the lock.
		release_lock();
	}

	/**
	 * Wait for the internal lock to clear, rechecking at least once a
	 * minute, then take it.
	 */
	protected void wait_for_lock()
	{
		Thread cur = Thread.currentThread();
		while (true) {
			synchronized(this)
			{
				// Re-entrant: the owning thread passes straight through. Any other thread waits
				// until notified or for up to a minute, then rechecks.
				if ((m_locked != cur) && (m_locked != null)) {
					try {
						// Interrupts and other throwables are swallowed, and the loop simply
						// rechecks the lock.
						this.wait(60000);
					} catch (Throwable t) {
					}
				} else {
					// grab the lock if this is not already grabbed
					// or if we're that one
					m_locked = cur;
					break;
				}
			}
		}
	}

	/**
	 * Release the internal lock.
	 */
	protected synchronized void release_lock()
	{
		Thread cur = Thread.currentThread();
		// A thread that does not hold the lock cannot clear it; the call then only wakes waiters.
		if (m_locked == cur) {
			// we're done with the lock, wake up all pending
			// threads.
			m_locked = null;
		}
		// Every waiter wakes and rechecks under the monitor, so only one of them takes the lock.
		this.notifyAll();
	}
}
