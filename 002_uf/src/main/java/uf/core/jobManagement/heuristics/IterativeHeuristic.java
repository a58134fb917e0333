package uf.core.jobManagement.heuristics;

import java.util.HashMap;
import java.util.HashSet;

import uf.core.database.entities.Job;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;

/**
 * an interface for iterative Heuristics that can be run one iteration at a time
 *
 */
public interface IterativeHeuristic extends Heuristic {

	/**
	 * Identifiers for selecting a heuristic; NONE means no heuristic.
	 */
	int NONE = -1;
	int GENETIC = 1;
	int GIBBS = 2;

	/**
	 * The manager keeps calling makeOneIteration() while this is false.
	 */
	public Boolean heuristicTerminated();

	public Result getCurrentWorkingPoint();
	
	public HashMap<Param, Double> getRoiSize();
	
	public int getTotalNumberOfExperiments();
	
	public void makeOneIteration();
	
	/**
	 * Jobs whose results count as this heuristic's own when only fresh results are used.
	 */
	public void addPrivateJobs(HashSet<uf.core.database.entities.Job> jobs);
	
	public HashSet<uf.core.database.entities.Job> getPrivateJobs();

}
