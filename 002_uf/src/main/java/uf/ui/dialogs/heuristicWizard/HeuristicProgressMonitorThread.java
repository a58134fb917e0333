package uf.ui.dialogs.heuristicWizard;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;
import uf.core.jobManagement.heuristics.HeuristicManager;

/**
 * Job that builds and opens a HeuristicProgressMonitor on the job's own thread, using a Display
 * bound to that thread rather than the caller's.
 */
public class HeuristicProgressMonitorThread extends Job {
	HashMap<Param, AllowedValue> startingPoint = new HashMap<Param, AllowedValue>();
	HashMap<Param, ArrayList<AllowedValue>> categoricalParams = new HashMap<Param, ArrayList<AllowedValue>>();

	HashMap<Param, Double> minValuesNumerical = new HashMap<Param, Double>();
	HashMap<Param, Double> maxValuesNumerical = new HashMap<Param, Double>();

	Boolean numHeuristic = false;
	Boolean catHeuristic = false;
	Shell shell = null;

	HeuristicManager hm = null;
	public void setHm(HeuristicManager hm) {
		this.hm = hm;
	}


	AllowedValue selectedObjective = null;
	HeuristicProgressMonitor monitor = null;
	boolean ready = false;

	public HeuristicProgressMonitorThread(Shell parentShell, 
			HashMap<Param, AllowedValue> startingPoint,
			HashMap<Param, ArrayList<AllowedValue>> categoricalParams,
			HashMap<Param, Double> minValuesNumerical,
			HashMap<Param, Double> maxValuesNumerical,
			AllowedValue selectedObjective, 
			Boolean numHeuristic, Boolean catHeuristic, Display display) {
		super("UF - Heuristic Monitor");
		this.startingPoint = startingPoint;
		this.categoricalParams = categoricalParams;
		this.minValuesNumerical = minValuesNumerical;
		this.maxValuesNumerical = maxValuesNumerical;
		this.selectedObjective = selectedObjective;
		this.shell = parentShell;
		this.numHeuristic = numHeuristic; 
		this.catHeuristic = catHeuristic;
	}

	public boolean isReady() {
		return this.ready;
	}
	public HeuristicProgressMonitor getMonitor() {
		return monitor;
	}
	@Override
	protected IStatus run(IProgressMonitor progressMonitor) {
		// A job thread normally has no Display, so one is created here; new Display() binds to the
		// current thread, which is what findDisplay looks up.
		Display display = Display.findDisplay(this.getThread());  
		if (display == null) {  
			display = new Display();  
		}  
		display = Display.findDisplay(this.getThread());  
		// The monitor gets this new top-level shell, not the parentShell passed to the
		// constructor.
		Shell shell = new Shell(display, SWT.SHELL_TRIM);  
		monitor = new HeuristicProgressMonitor(
				shell, startingPoint, categoricalParams, minValuesNumerical,
				maxValuesNumerical, selectedObjective, numHeuristic, catHeuristic);
		// ready turns true only after monitor has been assigned, so callers should check isReady()
		// before using getMonitor().
		this.ready = true;
		monitor.open();
		return Status.OK_STATUS;
	}
}
