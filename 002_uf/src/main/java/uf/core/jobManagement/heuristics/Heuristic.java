package uf.core.jobManagement.heuristics;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

import uf.core.database.entities.Job;
import uf.core.jobManagement.PreparedJob;
import uf.core.util.Tools;

/**
 * Produces batches of jobs from parameter settings, taking earlier experiments into account.
 */
public interface Heuristic {

	/**
	 * Interface fields are implicitly public static final, so every implementation shares this one
	 * formatter.
	 */
	static NumberFormat f = Tools.getFormat();

	/**
	 * Creates a set of jobs, considering previously run experiments provided in
	 * the process object
	 * 
	 * @param monitor
	 *            is the progress monitor, informing the user about jobs
	 *            currently creating
	 * @param username
	 *            needed in case of a remote execution
	 * @param password
	 *            needed in case of a remote execution
	 * @param jobPostfix
	 *            JobIDs can appear more than once for a model code; this
	 *            postfix, e.g., _1, _2 appended to the original job id makes a
	 *            unique id
	 */
	public abstract void createJobs(IProgressMonitor monitor, String username,
	    String password, String jobPostfix);

	/**
	 * Get all jobs that are already computed by the Heuristic from the DB and
	 * store it into a collection data structure
	 * 
	 * @return collection of already finished jobs, done by the Heuristic
	 */
	public abstract ArrayList<Job> getFinishedJobs();

	/**
	 * Jobs built by createJobs that have not been sent yet.
	 */
	public abstract ArrayList<PreparedJob> getPreparedJobs();

	public abstract ArrayList<Job> getKNextFinishedJobs(int k);

	void resetIdCounter();
}
