package uf.core.database.entities.comparators;

import java.util.Comparator;

import uf.core.database.entities.Param;
import uf.ui.perspectives.setup.views.ParamsOwn;

/**
 * Provides a way to compare two parameters by their priority
 * 
 */
public class ParamPrioComparator implements Comparator<Param> {

	@Override
	public int compare(Param param1, Param param2) {
		int prio1 = param1.getPriority();
		int prio2 = param2.getPriority();

		// Ties are always broken by name ascending, whatever the sorting direction.
		if (prio1 == prio2) {
			// sort by name if in both groups
			return param1.getParam_name().compareTo(param2.getParam_name());
		}

		// Direction 8 puts lower priorities first; any other value puts higher ones first.
		if (ParamsOwn.paramSortingDirection == ParamsOwn.PARAM_SORTING_UP)
			return (int) Math.signum(prio1 - prio2);
		else
			return (int) Math.signum(prio2 - prio1);
	}

}
