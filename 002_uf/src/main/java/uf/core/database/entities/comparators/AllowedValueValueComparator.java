package uf.core.database.entities.comparators;

import java.util.Comparator;

import uf.core.database.entities.AllowedValue;
import uf.core.util.Tools;
import uf.ui.perspectives.setup.views.ParamsOwn;

/**
 * Compares two allowed values based on their values
 * 
 */
public class AllowedValueValueComparator implements Comparator<AllowedValue> {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(AllowedValue av1, AllowedValue av2) {

		// Two numeric values compare by magnitude, so 9 comes before 10 ascending, where string
		// order would put "10" first; otherwise the values compare as text.
		if (Tools.isReal(av1.getValue()) && Tools.isReal(av2.getValue()))
			if (ParamsOwn.valueSortingDirection == ParamsOwn.VALUE_SORTING_UP)
				return (int) Math.signum(Double.parseDouble(av1.getValue()) - Double.parseDouble(av2.getValue()));
			else
				return (int) Math.signum(Double.parseDouble(av2.getValue()) - Double.parseDouble(av1.getValue()));
		else if (ParamsOwn.valueSortingDirection == ParamsOwn.VALUE_SORTING_UP)
			return av1.getValue().compareTo(av2.getValue());
		else
			return av2.getValue().compareTo(av1.getValue());
	}

}
