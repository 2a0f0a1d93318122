package anon.tor.ordescription;

import java.util.Vector;

/**
 * ORProbContributorNumberAttribute uses a given OR attribute
 * to help calculate a cumulative probability for the OR.<br><br>
 * The set of parameters provided combine to adjust
 * the cumulative probability according to the setup and
 * the looked up attribute.  There is an optional normalization
 * of the attribute found in ORDescription OBJECTs.
 */
public class ORProbContributorNumberAttribute extends ORProbContributorBase
{
	/**
	 * A null key turns this contributor into a no-op: it leaves probabilities unchanged and never
	 * asks for a pre-traversal.
	 */
	private String     m_attributeKey         = null;
	private double     m_attributeWeight      = 1.0;
	/**
	 * Only meaningful after a pre-traversal; adjust_or_probability(...) divides by whatever value
	 * was left here last.
	 */
	private double     m_attributeLargest     = 0.0;
	private double     m_attributeMaximum     = Double.MAX_VALUE;
	private double     m_attributeMinimum     = 0.0;
	private boolean    m_normalize            = true;
	private boolean    m_operatorMultiply     = false;

	/**
	 * Construct an ORProbContributorNumberAttribute using a null attribute
	 * key, Double.MAX_VALUE as the maximum, 0.0 as the minimum, normalize by
	 * setting to true, setting the weight to 1.0, and using the add operator.
	 */
	public ORProbContributorNumberAttribute() {
		this(null);
	}

	/**
	 * Construct an ORProbContributorNumberAttribute using Double.MAX_VALUE
	 * as the maximum, 0.0 as the minimum, normalize by setting to true,
	 * setting the weight to 1.0, and using the add operator.
	 * @param key the attribute key to use when looking up this OR's
	 * attribute value.
	 */
	public ORProbContributorNumberAttribute(String key) {
		m_attributeKey      = key;
		m_attributeLargest  = 0.0;
		m_attributeMaximum  = Double.MAX_VALUE;
		m_attributeMinimum  = 0.0;
		m_attributeWeight   = 1.0;
		m_normalize         = true;
		m_operatorMultiply  = false;
	}

	/**
	 * Obtain the attribute key to use when looking up an attribute's value in an OR.
	 * @return the key
	 */
	public String getAttributeKey() {
		return m_attributeKey;
	}

	/**
	 * Set the attribute key to use when looking up an attribute's value in an OR.
	 * @param key the key
	 */
	public void setAttributeKey(String key) {
		m_attributeKey = key;
	}

	public double getAttributeMaximum() {
		return m_attributeMaximum;
	}

	public void setAttributeMaximum(double maximum) {
		m_attributeMaximum = maximum;
	}

	public double getAttributeMinimum() {
		return m_attributeMinimum;
	}

	public void setAttributeMinimum(double minimum) {
		m_attributeMinimum = minimum;
	}

	public double getAttributeWeight() {
		return m_attributeWeight;
	}

	public void setAttributeWeight(double weight) {
		m_attributeWeight = weight;
	}

	/**
	 * Obtain whether the attribute values are normalized before contributing
	 * to the cumulative probability.
	 * @return whether attribute values are normalized before contributing
	 * to the cumulative probability.
	 */
	public boolean getNormalize() {
		return m_normalize;
	}

	/**
	 * Set whether the attribute values are normalized before contributing
	 * to the cumulative probability.
	 * @param normalized whether attribute values are normalized before
	 * contributing to the cumulative probability.
	 */
	public void setNormalize(boolean normalized) {
		m_normalize = normalized;
	}

	public boolean getOperatorMultiply() {
		return m_operatorMultiply;
	}

	public void setOperatorMultiply(boolean multiply) {
		m_operatorMultiply = multiply;
	}

	/**
	 * Indicate whether we need to pre-traverse the OR list to find the
	 * largest attribute value present.
	 * <br><br>
	 * <b>Side effect</b>: set the largest attribute to the minimum value.
	 * <br><br>
	 * {@inheritDoc}
	 */
	public boolean need_pretraversal(int circuit_len, Vector cur_chain) {
		// Resetting here keeps a largest value from an earlier list from carrying into this
		// traversal. The minimum is a floor because get_or_attribute clamps every value to at
		// least that.
		m_attributeLargest = m_attributeMinimum;
		return ((m_attributeKey != null) && (m_normalize));
	}

	/**
	 * If we need a pre-traversal to check the attribute values, check the
	 * largest now so that normalization doesn't result in a value
	 * greater than 1.0.  Subsequent calls to adjust_or_probability(...)
	 * will do the actual normalization adjustment.  Normalization is done
	 * by simply dividing by the largest value, after clamping it to
	 * the configured maximum and minimum.
	 * <br><br>
	 * @param ord {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	public boolean pretraversal(ORDescription ord) {
		boolean retVal = true;
		if ((m_attributeKey != null) && (m_normalize)) {
			retVal = false;
			double attr = get_or_attribute(ord);
			if (m_attributeLargest < attr) {
				m_attributeLargest = attr;
				// True only for the OR that first reaches the clamped maximum, since no later
				// value can exceed it. With the default Double.MAX_VALUE maximum, the whole list
				// is normally walked.
				retVal = (attr >= m_attributeMaximum);
			}
		}
		return retVal;
	}

	/**
	 * {@inheritDoc}
	 */
	public double adjust_or_probability(ORDescription ord, double cumulative_probability)
	{
		double retVal = cumulative_probability;
		if (m_attributeKey != null) {
			double attribute = get_or_attribute(ord) * m_attributeWeight;
			// Skipped when no OR had a positive value, which avoids a division by zero. The weight
			// is applied before dividing: weight 2, value 50 and largest 100 give 1.0.
			if ((m_normalize) && (m_attributeLargest > 0.0)) {
				attribute /= m_attributeLargest;
			}

			// Adding leaves an OR without the attribute at its earlier probability. Multiplying
			// drops that OR to zero unless the minimum is above zero.
			if (m_operatorMultiply) {
				retVal *= attribute;
			} else {
				retVal += attribute;
			}
		}
		return retVal;
	}

	/**
	 * Return the value of the given ORDescription's attribute, setting
	 * the variable to zero if the attribute isn't set.  Attributes that
	 * are not Number OBJECTs are assumed to have a value of 0.  The result
	 * is clamped to the configured maximum and minimum.
	 */
	public double get_or_attribute(ORDescription ord)
	{
		double retVal = 0.0;
		if (m_attributeKey != null) {
			Object o = ord.getAttribute(m_attributeKey);
			// instanceof is already false for null, so a missing attribute and a non-Number value
			// both stay at 0.0.
			if ((o != null) && (o instanceof Number)) {
				retVal = ((Number)o).doubleValue();
			}
			// The clamp also applies to the 0.0 default, so a minimum above zero gives ORs without
			// the attribute that minimum.
			if (retVal > m_attributeMaximum) {
				retVal = m_attributeMaximum;
			}
			if (retVal < m_attributeMinimum) {
				retVal = m_attributeMinimum;
			}
		}
		return retVal;
	}
}
