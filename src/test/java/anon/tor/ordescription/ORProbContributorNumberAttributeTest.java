/*
 * Checks ORProbContributorNumberAttribute, which changes a router's probability by a numeric
 * attribute times a weight. With the defaults it adds that value divided by the largest one, which
 * a pretraversal pass over the list collects first. Minimum and maximum clamp the values, and the
 * multiply and normalise switches change the operator and whether a pretraversal pass is needed.
 */
package anon.tor.ordescription;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ORProbContributorNumberAttributeTest {

	@Test
	public void weightClampAndOperator() throws Exception
	{
		// The first three Stable entries of the sample status.
		Vector ors = ORProbabilityTest.Status().getORDirEntries("Stable");
		ORDirEntry alpha = (ORDirEntry) ors.get(0);
		ORDirEntry bravo = (ORDirEntry) ors.get(1);
		ORDirEntry echo = (ORDirEntry) ors.get(2);
		ORProbContributorNumberAttribute contributor = new ORProbContributorNumberAttribute("bw");

		// Integer and Long both count as numbers; the String "fast" does not.
		alpha.set_attribute("bw", Integer.valueOf(50));
		bravo.set_attribute("bw", Long.valueOf(100));
		echo.set_attribute("bw", "fast");
		contributor.setAttributeWeight(2);
		// Normalising is on by default, so a pass over the list is needed to find the maximum.
		assertTrue(contributor.need_pretraversal(3, ors));
		for (int i = 0; i < ors.size(); ++i)
			assertFalse(contributor.pretraversal((ORDescription) ors.get(i)));
		// The maximum is bravo's 100, so alpha adds 2 * 50 / 100 to give 1.5; echo, not a number,
		// leaves 0.5 as it was.
		assertEquals(1.5, contributor.adjust_or_probability(alpha, 0.5), 1e-9);
		assertEquals(0.5, contributor.adjust_or_probability(echo, 0.5), 1e-9);

		contributor.setAttributeMaximum(80);
		contributor.setAttributeMinimum(10);
		assertTrue(contributor.need_pretraversal(3, ors));
		assertFalse(contributor.pretraversal(alpha));
		// pretraversal reports true for bravo, whose 100 is above the maximum of 80.
		assertTrue(contributor.pretraversal(bravo));
		// bravo is clamped to 80 and divided by the clamped maximum 80: 0.5 + 2 = 2.5.
		assertEquals(0.5 + 2 * 80.0 / 80, contributor.adjust_or_probability(bravo, 0.5), 1e-9);
		// With a minimum set, echo's non-number counts as 10: 0.5 + 2 * 10 / 80 = 0.75.
		assertEquals(0.5 + 2 * 10.0 / 80, contributor.adjust_or_probability(echo, 0.5), 1e-9);

		contributor.setOperatorMultiply(true);
		contributor.setNormalize(false);
		assertFalse(contributor.need_pretraversal(3, ors));
		// Multiplying without normalising uses the raw value: 0.5 * 2 * 50 = 50.
		assertEquals(0.5 * 2 * 50, contributor.adjust_or_probability(alpha, 0.5), 1e-9);

		// With no attribute key, probabilities pass through unchanged.
		ORProbContributorNumberAttribute none = new ORProbContributorNumberAttribute();
		assertFalse(none.need_pretraversal(3, ors));
		assertEquals(0.5, none.adjust_or_probability(alpha, 0.5), 1e-9);
	}
}
