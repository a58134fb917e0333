package uf.ui.perspectives.explore.views;

import java.util.Comparator;

import uf.core.database.entities.Param;

//Class used to sort params according to their process and, within the same process, by name
public class ParamProcessComparator implements Comparator<Param>{
	@Override
    public int compare(Param o1, Param o2) {
	int process1 = o1.getProcess_id();
	int process2 = o2.getProcess_id();
	if(process1 == process2)
	{
		return o1.getParam_name().compareTo(o2.getParam_name());
	}
	// Reduces the process difference to -1, 0 or 1, so process 3 against 7 gives -1 and lower
	// process ids sort first.
	return (int)Math.signum((double)(process1 - process2));
    }
}
