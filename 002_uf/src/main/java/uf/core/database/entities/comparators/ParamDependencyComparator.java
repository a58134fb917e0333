/*
 * Orders parameters by whether each has dependencies within its own process, in the direction held
 * by ParamsOwn.paramSortingDirection. Ties break by name, always ascending.
 */
package uf.core.database.entities.comparators;

import java.util.Comparator;

import uf.core.database.entities.Dependency;
import uf.core.database.entities.Param;
import uf.ui.perspectives.setup.views.ParamsOwn;

/**
 * Compares parameters based on their dependencies
 * 
 */
public class ParamDependencyComparator implements Comparator<Param> {

	@Override
	public int compare(Param param1, Param param2) {
		

		boolean hasDep1 = Dependency.hasDependenciesForParam(param1.getProcess_id(), param1);
		boolean hasDep2 = Dependency.hasDependenciesForParam(param2.getProcess_id(), param2);

		if (hasDep1 == hasDep2)
			// sort by name if in both groups
			
			return param1.getParam_name().compareTo(param2.getParam_name());
		
		// The booleans compare as the strings "false" and "true", so sorting up puts parameters
		// without dependencies first.
		if (ParamsOwn.paramSortingDirection == ParamsOwn.PARAM_SORTING_UP)
			return String.valueOf(hasDep1).compareTo(String.valueOf(hasDep2));
		else
			return String.valueOf(hasDep2).compareTo(String.valueOf(hasDep1));
	}

}
