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
 * Job that builds and opens a HeuristicProgressMonitor on the display of the caller's UI thread,
 * which dispatches events while it waits for the monitor.
 */
public class HeuristicProgressMonitorThread extends Job {
	HashMap<Param, AllowedValue> startingPoint = new HashMap<Param, AllowedValue>();
	HashMap<Param, ArrayList<AllowedValue>> categoricalParams = new HashMap<Param, ArrayList<AllowedValue>>();

	HashMap<Param, Double> minValuesNumerical = new HashMap<Param, Double>();
	HashMap<Param, Double> maxValuesNumerical = new HashMap<Param, Double>();

	Boolean numHeuristic = false;
	Boolean catHeuristic = false;
	Shell shell = null;
	Display display = null;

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
		this.display = display;
	}

	public boolean isReady() {
		return this.ready;
	}
	public HeuristicProgressMonitor getMonitor() {
		return monitor;
	}
	@Override
	protected IStatus run(IProgressMonitor progressMonitor) {
		// One Display serves the whole program (GTK allows no second one), so the monitor is built
		// on its thread. The monitor gets a new top-level shell, not the parentShell passed to the
		// constructor, and is opened without blocking: the program's event loop runs it.
		display.syncExec(new Runnable() {
			public void run() {
				Shell shell = new Shell(display, SWT.SHELL_TRIM);
				monitor = new HeuristicProgressMonitor(
						shell, startingPoint, categoricalParams, minValuesNumerical,
						maxValuesNumerical, selectedObjective, numHeuristic, catHeuristic);
				monitor.setBlockOnOpen(false);
				monitor.open();
			}
		});
		// ready turns true only after monitor has been opened, so callers should check isReady()
		// before using getMonitor().
		this.ready = true;
		return Status.OK_STATUS;
	}
}
