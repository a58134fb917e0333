/*
 * Orders allowed values by priority, in the direction held by the shared
 * ParamsOwn.valueSortingDirection. Equal priorities fall back to value order, which ignores that
 * direction: numeric when both values are real numbers, otherwise as text.
 */
package uf.core.database.entities.comparators;

import java.util.Comparator;

import uf.core.database.entities.AllowedValue;
import uf.core.util.Tools;
import uf.ui.perspectives.setup.views.ParamsOwn;

/**
 * Compares two allowed values based on the priorities
 * 
 */
public class AllowedValuePrioComparator implements Comparator<AllowedValue> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(AllowedValue av1, AllowedValue av2) {
		int prio1 = av1.getPriority();
		int prio2 = av2.getPriority();

		if (prio1 == prio2) {
			// sort by value if in both groups
			if (Tools.isReal(av1.getValue()) && Tools.isReal(av2.getValue()))
				return (int) Math.signum(Double.parseDouble(av1.getValue()) - Double.parseDouble(av2.getValue()));
			else
				return av1.getValue().compareTo(av2.getValue());
		}

		// Only the priority order follows the flag: priorities 1 and 3 give -1 when sorting up and
		// 1 otherwise.
		if (ParamsOwn.valueSortingDirection == ParamsOwn.VALUE_SORTING_UP)
			return (int) Math.signum(prio1 - prio2);
		else
			return (int) Math.signum(prio2 - prio1);
	}

}
