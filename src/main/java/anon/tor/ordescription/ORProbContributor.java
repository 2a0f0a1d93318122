package anon.tor.ordescription;

import java.util.Vector;

/*
 * An ORProbContributor is a class intended to participate in the generation
 * of a cumulative probability which may be calculated for a given OR description.
 * The ORProbContributor may participate in pre-traversal calculations with the
 * following two functions:
 * <br><br>
 * <code>
 * public boolean need_pretraversal(int circuit_len, Vector cur_chain);<br>
 * public boolean pretraversal(ORDescription ord);
 * </code>
 * <br><br>
 * Pre-traversal support allows a contributor to calculate things like normalizing
 * an OR's attribute value, so that it need not iterate over the OR list for
 * every single probability query.
 * <br><br>
 * The adjust_or_probability(...) method is used to modify the cumulative probability.
 */
public interface ORProbContributor {
	/**
	 * Indicate whether this contributor needs a pre-traversal of the
	 * list of OR descriptions in order to calculate an adjustment to the
	 * probability.
	 * <br><br>
	 * For example, when normalizing an OR attribute value the contributor
	 * could need to iterate through the entire OR list to find the largest
	 * one in order to adjust the probability based on the
	 * <i>normalized</i> attribute value.
	 * @param circuit_len the desired length of the circuit
	 * @param cur_chain the Vector of ORDescription objects to be traversed
	 * @return true if a pre-traversal is requested, and the pretraversal(...) method will
	 * be called for the OR descriptions in the list; false otherwise.
	 */
	public boolean need_pretraversal(int circuit_len, Vector cur_chain);
	/**
	 * A pre-traversal has been requested; provide the contributor with an OR
	 * description that might need more processing, etc.
	 * @param ord an OR description from the traversed list
	 * @return true if no more processing is required, false otherwise
	 */
	public boolean pretraversal(ORDescription ord);
	/**
	 * Indicate whether this contributor needs to know about any failed circuits
	 * for which it possibly contributed a negative or positive probability to
	 * modify an OR.
	 * <br><br>
	 * For example, if a circuit of hosts fails when routing data, any
	 * supporting data about each OR involved in the circuit could be held against
	 * each OR--a sort of negative feedback.  That is, a contributor would like
	 * to know about failed circuits.
	 * @return true if the failed_circuit(...) method will be called with
	 * failed circuit's OR description vector; false otherwise.
	 */
	public boolean need_failed_notify();
	/**
	 * A circuit has failed and its OR descriptions are being reported to any
	 * contributors which requested a failed-circuit notification.
	 * @param failed_circuit the Vector of ORDescription objects which made up
	 * the failed circuit chain.
	 */
	public void failed_circuit(Vector failed_circuit);
	/**
	 * Adjust the probability of an anonymous circuit using the given OR description.
	 * @param ord the OR description to consider when adjusting probability
	 * @param cumulative_probability the cumulative probability for the OR description based
	 * upon other contributors that may have already been consulted.
	 * @return the adjusted probability
	 */
	public double adjust_or_probability(ORDescription ord, double cumulative_probability);

}
