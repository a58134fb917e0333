/*
 * Runs a heuristic's job creation under a progress monitor. The stored credentials and postfix are
 * passed on only when Tools.isMySQL() holds; otherwise empty strings are passed.
 */
package uf.core.jobManagement;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

import uf.core.jobManagement.heuristics.Heuristic;
import uf.core.jobManagement.heuristics.IterativeHeuristic;
import uf.core.util.Tools;

public class CommitThread implements IRunnableWithProgress {
	
	String       username      = null;
	String       pw            = null;
	String       postfix       = null;
	Heuristic    heur          = null;
	Integer      workload      = null;
	int          numberOfAllowedExperiments = 0;
	
	public CommitThread(String username, String pw, String jobPostfix, int workload, Heuristic heur) {
		this.username = username;
		this.pw = pw;
		this.postfix = jobPostfix;
		this.heur = heur;
		// Fixed cap that iterative heuristics use as their progress total.
		this.numberOfAllowedExperiments = 300;
		
		this.workload = workload;
	}
	
	@Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// An iterative heuristic reports progress against 300 steps, not the workload given to the
		// constructor.
		if (heur instanceof IterativeHeuristic) {
			workload = this.numberOfAllowedExperiments;
		}
		monitor.beginTask("Submitting Jobs", workload);
		if (Tools.isMySQL())
			heur.createJobs(monitor,this.username,this.pw,this.postfix);
		else
			heur.createJobs(monitor,"", "","");
        // Reached only if createJobs returns normally.
        monitor.done();
    }
	
}
