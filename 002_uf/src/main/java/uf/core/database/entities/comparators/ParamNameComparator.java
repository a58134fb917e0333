/*
 * Orders parameters by name, in the direction held by the shared ParamsOwn.paramSortingDirection.
 */
package uf.core.database.entities.comparators;

import java.util.Comparator;

import uf.core.database.entities.Param;
import uf.ui.perspectives.setup.views.ParamsOwn;

/**
 * Provides a way to compare two parameters by their name
 */
public class ParamNameComparator implements Comparator<Param> {

	@Override
	public int compare(Param param1, Param param2) {

		// Any value other than the up constant sorts names descending.
		if (ParamsOwn.paramSortingDirection == ParamsOwn.PARAM_SORTING_UP)
			return param1.getParam_name().compareTo(param2.getParam_name());
		else
			return param2.getParam_name().compareTo(param1.getParam_name());

	}

}
