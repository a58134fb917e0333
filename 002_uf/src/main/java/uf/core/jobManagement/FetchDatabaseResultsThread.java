/*
 * Wraps a plot's result refresh so it runs under a progress monitor whose total is the workload
 * given at construction.
 */
package uf.core.jobManagement;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

import uf.ui.perspectives.explore.views.plot.Plot;

public class FetchDatabaseResultsThread implements IRunnableWithProgress {
	
	private Plot plot = null;
	private int workload = 0;
	
	public FetchDatabaseResultsThread(Plot plot, int workload) {
		this.plot = plot;
		this.workload = workload;
	}
	
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		
		monitor.beginTask("Fetching plot information", workload);
		
		// The plot advances the monitor itself, and done() follows once it returns.
		plot.refreshResults(monitor);

		monitor.done();
	}

}
