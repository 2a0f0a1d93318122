/*
 * Checks ORProbability, which starts each router at a base value and then runs its contributors in
 * the order they were added. It also checks that begin_or_probability lets normalising
 * contributors scan the list, that failed circuits reach only contributors that ask for them, and
 * that a second begin waits until the first end. The Status helper parses the sample status that
 * the other contributor tests share.
 */
package anon.tor.ordescription;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ORProbabilityTest {

	/** The sample status entries, by nickname. */
	static ORDirAuthority Status() throws Exception
	{
		// Each call parses the sample anew, so attributes set in one test do not carry over to the
		// next.
		return ORDirAuthorityTest.Load(null, ORDirAuthorityTest.Sample("tor/status/authority"));
	}

	/**
	 * A contributor that does not normalise, so it needs no list pass before use.
	 */
	static ORProbContributorNumberAttribute Contributor(String key, boolean multiply)
	{
		ORProbContributorNumberAttribute ret_val = new ORProbContributorNumberAttribute(key);

		ret_val.setNormalize(false);
		ret_val.setOperatorMultiply(multiply);
		return ret_val;
	}

	@Test
	public void exitWeightAndContributorOrder() throws Exception
	{
		ORDirAuthority authority = Status();
		ORDirEntry alpha = authority.findORDirEntryByName("alpha");
		ORDirEntry charlie = authority.findORDirEntryByName("charlie");
		ORProbability probability = new ORProbability();

		assertEquals(1.0, probability.get_or_probability(alpha), 1e-9);
		// With no contributors, alpha starts at 1.0 and charlie at 0.5.
		assertEquals(0.5, probability.get_or_probability(charlie), 1e-9);

		charlie.set_attribute("add", Double.valueOf(0.2));
		charlie.set_attribute("times", Double.valueOf(0.5));
		probability.addContributor(Contributor("add", false));
		probability.addContributor(Contributor("times", true));
		// Order matters: (0.5 + 0.2) * 0.5 = 0.35 here, while the reversed order gives 0.5 * 0.5 +
		// 0.2 = 0.45.
		assertEquals(0.35, probability.get_or_probability(charlie), 1e-9);

		ORProbability reversed = new ORProbability();
		reversed.addContributor(Contributor("times", true));
		reversed.addContributor(Contributor("add", false));
		assertEquals(0.45, reversed.get_or_probability(charlie), 1e-9);
		reversed.setExitWeight(0.25);
		// The exit weight replaces charlie's starting 0.5: 0.25 * 0.5 + 0.2 = 0.325.
		assertEquals(0.325, reversed.get_or_probability(charlie), 1e-9);
	}

	@Test
	public void everyNormalisingContributorSeesEveryList() throws Exception
	{
		Vector ors = Status().getORDirEntries("Stable");
		ORProbability probability = new ORProbability();

		probability.addContributor(new ORProbContributorNumberAttribute("bandwidth"));
		probability.addContributor(new ORProbContributorNumberAttribute("uptime"));

		double[][] values = { { 100, 10 }, { 400, 20 }, { 200, 5 } };
		for (int i = 0; i < ors.size(); ++i)
		{
			((ORDirEntry) ors.get(i)).set_attribute("bandwidth", Double.valueOf(values[i][0]));
			((ORDirEntry) ors.get(i)).set_attribute("uptime", Double.valueOf(values[i][1]));
		}
		// Entry 0 gets 1 + 100 / 400 + 10 / 20 = 1.75, each contributor dividing by the largest
		// value of its own attribute.
		probability.begin_or_probability(3, ors);
		assertEquals(1.75, probability.get_or_probability((ORDescription) ors.get(0)), 1e-9);
		// Each begin must be matched by an end, because a second begin blocks until it arrives.
		probability.end_or_probability(3, ors);

		for (int i = 0; i < ors.size(); ++i)
		{
			((ORDirEntry) ors.get(i)).set_attribute("bandwidth", Double.valueOf(values[i][0] / 10));
			((ORDirEntry) ors.get(i)).set_attribute("uptime", Double.valueOf(values[i][1] / 10));
		}
		// Dividing every value by ten keeps the ratios, so entry 0 is again 1.75, and entry 1, the
		// maximum of both, gives 1 + 1 + 1 = 3.0.
		probability.begin_or_probability(3, ors);
		assertEquals(1.75, probability.get_or_probability((ORDescription) ors.get(0)), 1e-9);
		assertEquals(3.0, probability.get_or_probability((ORDescription) ors.get(1)), 1e-9);
		probability.end_or_probability(3, ors);
	}

	@Test
	public void failedCircuitReachesOnlyContributorsThatAsk() throws Exception
	{
		Vector ors = Status().getORDirEntries();
		ORProbability probability = new ORProbability();
		ORProbContributorPriorCircuit asks = new ORProbContributorPriorCircuit();
		ORProbContributorPriorCircuit ignores = new ORProbContributorPriorCircuit();

		// With use of failed circuits turned off, this contributor does not ask, so
		// need_failed_notify stays false until a contributor that asks is added.
		ignores.setUseFailed(false);
		probability.addContributor(ignores);
		assertFalse(probability.need_failed_notify());
		probability.addContributor(asks);
		assertTrue(probability.need_failed_notify());

		// Only the contributor that asked records the failed routers.
		probability.failed_circuit(new Vector(ors.subList(0, 3)));
		assertNotNull(asks.find_entry((ORDescription) ors.get(1)));
		assertNull(ignores.find_entry((ORDescription) ors.get(1)));
	}

	@Test
	public void secondThreadWaitsForTheFirstToEnd() throws Exception
	{
		final Vector ors = Status().getORDirEntries();
		final ORProbability probability = new ORProbability();
		// A Vector is used because its methods are synchronized, so both threads can touch it
		// safely.
		final Vector done = new Vector();

		// The main thread holds begin, so the second thread's begin must block.
		probability.begin_or_probability(3, ors);
		Thread second = new Thread() {
			public void run()
			{
				probability.begin_or_probability(3, ors);
				done.add(this);
				probability.end_or_probability(3, ors);
			}
		};
		second.start();
		// After waiting 300 ms the second thread has still not passed begin, so done is empty.
		second.join(300);
		assertTrue(done.isEmpty());

		probability.end_or_probability(3, ors);
		// Once the main thread ends, the second thread gets past begin and finishes within the
		// 10-second wait.
		second.join(10000);
		assertEquals(1, done.size());
	}
}
