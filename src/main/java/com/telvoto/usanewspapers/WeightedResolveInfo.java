/*
 * Pairs a ResolveInfo with a float weight so entries can be sorted heaviest first. compareTo,
 * equals and hashCode look only at the weight, so two entries with equal weight but different
 * activities count as equal.
 */
package com.telvoto.usanewspapers;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

public final class WeightedResolveInfo implements Comparable
{
	public float weight;
	final ActivityChooserModel owner;
	public final ResolveInfo resolveInfo;

	public WeightedResolveInfo(final ActivityChooserModel owner, final ResolveInfo resolveInfo)
	{
		this.owner = owner;
		this.resolveInfo = resolveInfo;
	}

	@Override
	public int compareTo(Object obj)
	{
		// Subtracts this entry's bits from the other's, which gives descending order for
		// non-negative weights. For example, 2.0 and 1.0 have bits 0x40000000 and 0x3F800000, so
		// comparing the 2.0 entry to the 1.0 entry gives a negative result and the 2.0 entry sorts
		// first.
		return Float.floatToIntBits(((WeightedResolveInfo) obj).weight)
			- Float.floatToIntBits(this.weight);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (obj == null)
		{
			return false;
		}

		if (getClass() != obj.getClass())
		{
			return false;
		}

		if (Float.floatToIntBits(weight) != Float.floatToIntBits(((WeightedResolveInfo) obj).weight))
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		return 31 + Float.floatToIntBits(weight);
	}

	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("resolveInfo:").append(resolveInfo.toString());
		builder.append("; weight:").append(new BigDecimal(weight));
		builder.append("]");
		return builder.toString();
	}
}
