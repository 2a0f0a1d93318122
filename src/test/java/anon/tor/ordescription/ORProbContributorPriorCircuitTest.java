/*
 * Checks ORProbContributorPriorCircuit. It remembers the routers of observed circuits and scales
 * their later probability by a factor for the first, middle or last position. Repeated appearances
 * compound, decay_priors moves each factor back toward 1, and an entry is dropped once it is close
 * enough.
 */
package anon.tor.ordescription;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ORProbContributorPriorCircuitTest {

	@Test
	public void firstMiddleAndLastValues() throws Exception
	{
		Vector ors = ORProbabilityTest.Status().getORDirEntries();
		// The three arguments are the first, middle and last factors.
		ORProbContributorPriorCircuit prior = new ORProbContributorPriorCircuit(0.5, 0.6, 0.7);

		// For a four-router circuit, the first router gets 0.5, the two middle ones 0.6 and the
		// last 0.7; the fifth router, not in the circuit, stays at 1.0.
		prior.observed_circuit(new Vector(ors.subList(0, 4)));
		double[] expected = { 0.5, 0.6, 0.6, 0.7, 1.0 };
		for (int i = 0; i < expected.length; ++i)
			assertEquals(expected[i], prior.adjust_or_probability((ORDescription) ors.get(i), 1.0), 1e-9);

		prior = new ORProbContributorPriorCircuit(0.5, 0.6, 0.7);
		// In a one-router circuit that router counts as first, so 0.5 wins over the last factor.
		prior.observed_circuit(new Vector(ors.subList(4, 5)));
		assertEquals(0.5, prior.adjust_or_probability((ORDescription) ors.get(4), 1.0), 1e-9);
	}

	@Test
	public void repeatsCompoundAndDecayDrops() throws Exception
	{
		Vector ors = ORProbabilityTest.Status().getORDirEntries();
		ORDescription alpha = (ORDescription) ors.get(0);
		ORDescription bravo = (ORDescription) ors.get(1);
		ORProbContributorPriorCircuit prior = new ORProbContributorPriorCircuit();

		prior.observed_circuit(new Vector(ors.subList(0, 2)));
		prior.observed_circuit(new Vector(ors.subList(0, 1)));
		prior.observed_circuit(new Vector());
		// alpha, seen in two circuits, compounds to 0.375; bravo, seen once, gets 0.75, and the
		// empty circuit adds nothing.
		assertEquals(0.375, prior.adjust_or_probability(alpha, 1.0), 1e-9);
		assertEquals(0.75, prior.adjust_or_probability(bravo, 1.0), 1e-9);
		// The same router parsed again is the same OR.
		ORDescription bravo_again = ORProbabilityTest.Status().findORDirEntryByName("bravo");
		assertEquals(0.75, prior.adjust_or_probability(bravo_again, 1.0), 1e-9);

		for (int i = 0; i < 5; ++i)
			prior.decay_priors();
		// Each decay halves the distance to 1, so after five decays bravo's gap of 0.25 is 0.25 /
		// 32, giving 0.9921875.
		assertEquals(0.9921875, prior.adjust_or_probability(bravo, 1.0), 1e-9);
		prior.decay_priors();
		// The sixth decay removes bravo's entry, while alpha's wider gap keeps its entry.
		assertNull(prior.find_entry(bravo));
		assertNotNull(prior.find_entry(alpha));
	}
}
