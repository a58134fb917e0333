package uf.core.database.entities.comparators;

import java.util.Comparator;

import uf.core.database.entities.Param;
import uf.ui.perspectives.setup.views.ParamsOwn;

/**
 * Provides a way to compare two parameters by their type
 * 
 */
public class ParamTypeComparator implements Comparator<Param> {

	@Override
	public int compare(Param param1, Param param2) {
		int type1 = param1.getType();
		int type2 = param2.getType();

		// Equal types are always ordered by name ascending, whatever the sorting direction.
		if (type1 == type2) {
			// sort by name if in both groups
			return param1.getParam_name().compareTo(param2.getParam_name());
		}

		// Direction 8 puts lower type numbers first; any other value puts higher ones first.
		if (ParamsOwn.paramSortingDirection == ParamsOwn.PARAM_SORTING_UP)
			return (int) Math.signum(type1 - type2);
		else
			return (int) Math.signum(type2 - type1);
	}

}
