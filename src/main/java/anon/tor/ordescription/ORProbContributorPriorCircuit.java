package anon.tor.ordescription;

import java.util.Iterator;
import java.util.Vector;

/**
 * ORProbContributorPriorCircuit lowers the probability of ORs that were
 * used in previously observed circuits; the adjustment decays back
 * towards 1.0 with every further observed circuit.
 */
public class ORProbContributorPriorCircuit extends ORProbContributorBase
{
	/**
	 * adjustment multiplies the OR's probability; values below 1.0 make the OR less likely to be
	 * chosen.
	 */
	public class Entry
	{
		public ORDescription  ord;
		public double         adjustment;

		public Entry(ORDescription ordesc, double probability) {
			adjustment = probability;
			ord = ordesc;
		}
	};

	private Vector        m_priors;
	private double        m_initialFirst;
	private double        m_initialMiddle;
	private double        m_initialLast;
	/**
	 * The constructors never set the decay, so every instance starts at 0.5.
	 */
	private double        m_decay = 0.5;
	private double        m_threshold;
	private boolean       m_useFailed;

	public ORProbContributorPriorCircuit() {
		this(0.5);
	}

	public ORProbContributorPriorCircuit(double initial) {
		this(initial, initial, initial);
	}

	/**
	 * Constructor values are not passed through ForceNormalRange, unlike the setters.
	 */
	public ORProbContributorPriorCircuit(double firstValue, double middleValue, double lastValue) {
		m_initialFirst = firstValue;
		m_initialMiddle = middleValue;
		m_initialLast = lastValue;
		m_priors = new Vector();
		m_threshold = 0.995;
		m_useFailed = true;
	}

	/**
	 * If the given value is not in the normal range for this class,
	 * return either 0.0 or 1.0 as appropriate to adjust
	 * the value to fit within this class's usual parameters.
	 */
	public static double ForceNormalRange(double value)
	{
		double retVal = value;
		if (retVal < 0.0) {
			retVal = 0.0;
		}
		if (retVal > 1.0) {
			retVal = 1.0;
		}
		return retVal;
	}

	public double getDecay() {
		return m_decay;
	}

	/**
	 * Set the decay value, with input reality checks
	 * @param newValue the new value, whose range must be
	 * between 0.0 and 1.0, inclusive, otherwise the new
	 * value is set to either 0.0 or 1.0 as appropriate to
	 * enforce reality.
	 */
	public void setDecay(double newValue) {
		m_decay = ForceNormalRange(newValue);
	}

	public double getInitialFirst() {
		return m_initialFirst;
	}

	/**
	 * Set the first OR's adjustment for the entire circuit.
	 * @param newValue the new value, whose range must be
	 * between 0.0 and 1.0, inclusive, otherwise the new
	 * value is set to either 0.0 or 1.0 as appropriate to
	 * enforce reality.
	 */
	public void setInitialFirst(double newValue) {
		m_initialFirst = ForceNormalRange(newValue);
	}

	public double getInitialMiddle() {
		return m_initialMiddle;
	}

	/**
	 * Set all middle ORs' adjustments for the entire circuit.
	 * @param newValue the new value, whose range must be
	 * between 0.0 and 1.0, inclusive, otherwise the new
	 * value is set to either 0.0 or 1.0 as appropriate to
	 * enforce reality.
	 */
	public void setInitialMiddle(double newValue) {
		m_initialMiddle = ForceNormalRange(newValue);
	}

	public double getInitialLast() {
		return m_initialLast;
	}

	/**
	 * Set the last OR's adjustment for the entire circuit.
	 * @param newValue the new value, whose range must be
	 * between 0.0 and 1.0, inclusive, otherwise the new
	 * value is set to either 0.0 or 1.0 as appropriate to
	 * enforce reality.
	 */
	public void setInitialLast(double newValue) {
		m_initialLast = ForceNormalRange(newValue);
	}

	public double getThreshold() {
		return m_threshold;
	}

	/**
	 * Set the threshold above which decayed adjustments are dropped.
	 * @param newValue the new value, whose range must be
	 * between 0.0 and 1.0, inclusive, otherwise the new
	 * value is set to either 0.0 or 1.0 as appropriate to
	 * enforce reality.
	 */
	public void setThreshold(double newValue) {
		m_threshold = ForceNormalRange(newValue);
	}

	public boolean getUseFailed() {
		return m_useFailed;
	}

	public void setUseFailed(boolean newValue) {
		m_useFailed = newValue;
	}

	/**
	 * Observe a circuit, making changes if required.<br><br>
	 * Iterate through the OR description hosts in the given circuit and
	 * maintain a list of probability adjustments representing how often
	 * this OR has been used in a circuit.
	 */
	public void observed_circuit(Vector successful_circuit) {
		Iterator it = successful_circuit.iterator();
		ORDescription ord = null;
		if (it.hasNext()) {
			// Decay runs once per non-empty circuit, before the new entries are added, so new
			// entries start at their full initial value. An empty circuit changes nothing.
			decay_priors();

			add_entry((ORDescription)it.next(), m_initialFirst);
		}
		if (it.hasNext()) {
			// The first OR gets the first value, the last OR gets the last value, and every OR in
			// between gets the middle value. A one-OR circuit gets only the first value.
			ord = (ORDescription)it.next();
		}
		while (it.hasNext()) {
			if (ord != null) {
				add_entry(ord, m_initialMiddle);
			}

			ord = (ORDescription)it.next();
		}
		if (ord != null) {
			add_entry(ord, m_initialLast);
		}
	}

	public void decay_priors() {
		Iterator it = m_priors.iterator();
		while (it.hasNext()) {
			Entry entry = (Entry)it.next();
			// Moves the adjustment toward 1.0. With decay 0.5, 0.5 becomes 0.75, then 0.875, and
			// exceeds the 0.995 threshold after seven decays, when it is dropped. A decay of 0.0
			// never recovers.
			entry.adjustment += (1.0 - entry.adjustment)*m_decay;
			if (entry.adjustment > m_threshold) {
				it.remove();
			}
		}
	}

	public void add_entry(ORDescription ord, double probability) {
		Entry entry = find_entry(ord);
		if (entry != null) {
			// A repeated OR compounds its penalty, so 0.5 twice gives 0.25. An OR that appears
			// twice in one circuit is also penalised twice.
			entry.adjustment *= probability;
		} else {
			// Each OR has at most one entry, because an existing entry is updated instead of
			// adding another.
			m_priors.add(0, new Entry(ord, probability));
		}
	}

	public Entry find_entry(ORDescription comparison) {
		for (Iterator it = m_priors.iterator(); it.hasNext(); ) {
			Entry entry = (Entry)it.next();
			if (entry.ord.isSame(comparison)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * We need failed circuit notification if m_useFailed is true.
	 */
	public boolean need_failed_notify() {
		return m_useFailed;
	}

	/**
	 * Observe a failed circuit, making changes if required.<br><br>
	 * Iterate through the OR description hosts in the given circuit and
	 * maintain a list of probability adjustments representing how often
	 * this OR has been used in a <b>failed</b> circuit.
	 */
	public void failed_circuit(Vector failed_circuit) {
		if (m_useFailed) {
			// Failed circuits lower their ORs exactly as successful ones do, including decaying
			// the existing entries.
			observed_circuit(failed_circuit);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public double adjust_or_probability(ORDescription ord, double cumulative_probability)
	{
		double retVal = cumulative_probability;
		Entry entry = find_entry(ord);
		if (entry != null) {
			retVal *= entry.adjustment;
		}
		return retVal;
	}
}
