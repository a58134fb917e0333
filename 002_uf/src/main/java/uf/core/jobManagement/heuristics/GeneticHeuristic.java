/*
 * Runs a genetic search over the categorical parameters of the selected process, keeping every
 * other parameter at its best known value. makeOneIteration records the current best result, calls
 * createJobs to breed two children from stored results (or one random job when fewer than two
 * exist), and sends the prepared jobs through Common to the cluster or runs them locally. It then
 * checks whether the best result's id changed and counts the iteration as useless if not.
 * privateJobs collects the jobs this heuristic reuses or sends; when useOnlyFreshResults is set,
 * every best-result lookup is limited to them.
 */
package uf.core.jobManagement.heuristics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Job;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.PreparedJob;
import uf.core.util.Tools;
import uf.ui.dialogs.heuristicWizard.HeuristicProgressMonitor;
import uf.ui.dialogs.heuristicWizard.HeuristicWizard;
import uf.ui.perspectives.setup.SetupState;

public class GeneticHeuristic implements IterativeHeuristic{

	/**
	 * Used only by getPoissonPos; createJobs draws from its own local Random.
	 */
	Random r = new Random();
	HeuristicProgressMonitor monitor;
	String username = null;
	String password = null;
	String jobPostfix = null;
	boolean useOnlyFreshResults = false;
	HashSet<Job> privateJobs = new HashSet<Job>();
	ArrayList<PreparedJob> preparedJobs = new ArrayList<PreparedJob>();
	int totalExperimentCount = 0;
	int previous_job_id = -1;
	int previous_process_id = -1;
	protected HashMap<Param, ArrayList<AllowedValue>> categoricalParams = null;
	AllowedValue objective = null;
	uf.core.database.entities.Process objProc = null;
	Workflow curWorkflow = null;
	Result bestBeforeRun = null;
	
	/**
	 * Mutation probability from the "genP" setting, applied per categorical parameter and per
	 * child; 0.0 disables mutation.
	 */
	double genP = 0.0;
	boolean resultImproved = true;
	
	/**
	 * Incremented whenever an iteration leaves the best result unchanged and never reset here, so
	 * it counts all such iterations, not only consecutive ones.
	 */
	private int uselessIterationsCount = 0;
	private int uselessIterationsMax;
	
	public GeneticHeuristic(HeuristicProgressMonitor monitor, String username, String password, String jobPostfix, HeuristicWizard hw) {
		IDialogSettings heuristicSettings = hw.getDialogSettings();
		
		this.genP = heuristicSettings.getDouble("genP");
		this.objective = hw.selectedObjective;
		this.useOnlyFreshResults = hw.getDialogSettings().getBoolean("onlyFreshResultsCat");
		this.categoricalParams = hw.categoricalParams;
		this.username = username;
		this.password = password;
		this.jobPostfix = jobPostfix;
		this.monitor = monitor;
		this.previous_job_id = hw.prevJobId;
		this.uselessIterationsMax = 
				heuristicSettings.getInt("genUselessMax");
		System.out.println("allowedUseless: "+this.uselessIterationsMax);
		this.objProc = SetupState.getInstance().getSelectedProcess();
		// The previous process comes from the WfToProcess link between the selected process and
		// workflow and is stamped on every prepared job.
		this.previous_process_id = WfToProcess.SelectByProcessAndWorkflow(objProc.getId(), SetupState.getInstance().getSelectedWorkflow().getId()).getPrevious_process_id();
		this.curWorkflow = SetupState.getInstance().getSelectedWorkflow();
	}

	/**
	 * Draws -ln(1-u)/lambda, an exponential variate, rounds it and redraws until it is below max,
	 * so small indices dominate; with lambda 3, u=0.5 gives 0.23, rounding to 0, and u=0.9 gives
	 * 0.77, rounding to 1. max must be at least 1 or the loop never ends.
	 */
	private int getPoissonPos(double lambda, int max){
		int result;
		
		do{
			result = (int) Math.round(Math.log(1.0 - r.nextDouble()) / (-lambda));
		}
		while(result >= max);
		return result;
	}
	
	@Override
	public void createJobs(IProgressMonitor monitor, String username,
			String password, String jobPostfix) {
		Random r = new Random();
		PreparedJob c1, c2;
		// get(0) needs at least one global result for this workflow and previous job; with none
		// the call throws, so a search cannot start from an empty result set.
		HashMap<Param, AllowedValue> bestSetting = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id).get(0).getParamValueSettings();
		
		// collect all params of the process
		ArrayList<Param> params = uf.core.database.entities.Process.selectParams(objProc.getId(), new ArrayList<Param>());
		// collect up to 10 parents with distinct categorical settings from DB
		ArrayList<Result> parentsList = objProc.getResultsDistinctCatSettings(curWorkflow.getId(), 10, objective, previous_job_id); 
		ArrayList<Result> parents = new ArrayList<Result>();
		
		// The loop body runs once (i=1 only), so this branch prepares a single job with random
		// categorical values and best-known values elsewhere.
		if (parentsList.size() < 2) { 
			// create an initialization job
			System.out.println("Creating random initialization jobs");
			for (int i = 1; i < 2; i++) {
				System.out.print("Job"+i+", ");
				PreparedJob newJob = new PreparedJob();
				newJob.setPrevJob(this.previous_job_id);
				newJob.setPrevProcess(this.previous_process_id);
				// put some random settings.
				for (Param p : params) {
					System.out.print(" "+p.getParam_name()+":");
					if (p.getType() == Param.PARAM_TYPE_CATEGORICAL) {
						// Each categorical parameter needs a non-empty allowed-value list in
						// categoricalParams, since nextInt rejects a bound of 0.
						int randomIndex = r.nextInt(this.categoricalParams.get(p).size()); 
						newJob.addParamToValue(p, this.categoricalParams.get(p).get(randomIndex)); 
						System.out.print(this.categoricalParams.get(p).get(randomIndex));
					} else {
						// put the value from the best known, so far.
						newJob.addParamToValue(p, bestSetting.get(p)); 
					}
				}
				System.out.println();
				Common.setHashValue(newJob);
				preparedJobs.add(newJob);
			}
		} else {
			// select 2 random parents, preferring those at the front of the list
			int pos1 = getPoissonPos(3, parentsList.size());
			int pos2 = pos1;
			// Redraws until the second index differs; with only two candidates this waits for both
			// 0 and 1 to be drawn.
			while (pos2 == pos1) {
				// we need 2 different parents
				pos2 = getPoissonPos(3, parentsList.size()); 
			}
			System.out.println("selected parents "+pos1+" and "+pos2);
			// add parents to list
			parents.add(parentsList.get(pos1));
			parents.add(parentsList.get(pos2));
			c1 = new PreparedJob();
			c2 = new PreparedJob();
			c1.setPrevJob(this.previous_job_id);
			c1.setPrevProcess(this.previous_process_id);
			c2.setPrevJob(this.previous_job_id);
			c2.setPrevProcess(this.previous_process_id);
			
			ArrayList<Param> catParams =  new ArrayList<Param>();
			for (Param p : params) {
				if (p.getType() == Param.PARAM_TYPE_CATEGORICAL) {
					catParams.add(p);
				}
			}
			//prepare for cross-over
			int randomSplitIndex = r.nextInt(catParams.size()+1);
			//put single parameters from each parent
			for (int ind = 0; ind < catParams.size(); ind ++) { 
				Param p = catParams.get(ind);
				double proc = 0.0;
				proc = r.nextDouble();
				// Each child rolls for mutation on its own, so one parameter can mutate in c1 and
				// be inherited in c2.
				if (proc < this.genP) { 
					// mutation: set c1 to a random value
					c1.addParamToValue(p, this.categoricalParams.get(p).get(r.nextInt(this.categoricalParams.get(p).size()))); 
				} else { 
					// no mutation: check for random split index
					if (ind < randomSplitIndex) {
						c1.addParamToValue(p, parents.get(0).getParamValueSettings().get(p)); 
					} else {
						c1.addParamToValue(p, parents.get(1).getParamValueSettings().get(p)); 
					}
				}
				proc = r.nextDouble();
				if (proc < this.genP) { 
					// mutation: set c2 to a random value
					c2.addParamToValue(p, this.categoricalParams.get(p).get(r.nextInt(this.categoricalParams.get(p).size()))); 
				} else { 
					// no mutation: check for random split index
					if (ind < randomSplitIndex) {
						c2.addParamToValue(p, parents.get(1).getParamValueSettings().get(p)); 
					} else {
						c2.addParamToValue(p, parents.get(0).getParamValueSettings().get(p)); 
					}
				}
			}
			// put the best known values for the other parameters
			for (Param p : params) {
				if (p.getType() == Param.PARAM_TYPE_CATEGORICAL) {
					continue;
				}
				c1.addParamToValue(p, bestSetting.get(p)); 
				c2.addParamToValue(p, bestSetting.get(p));
			}
			// The hash must be set before removeFinishedJobs compares it with the hash values of
			// finished jobs in the database.
			Common.setHashValue(c1);
			Common.setHashValue(c2);
			this.preparedJobs.add(c1);
			this.preparedJobs.add(c2);
			System.out.println("\nCreating children settings");
			System.out.println("random split index: "+ randomSplitIndex);
			System.out.print("\np1, ");
			for (Param p : params) {
				System.out.print(" "+p.getParam_name()+":"+parents.get(0).getParamValueSettings().get(p));
			}
			System.out.print("\np2, ");
			for (Param p : params) {
				System.out.print(" "+p.getParam_name()+":"+parents.get(1).getParamValueSettings().get(p));
			}
			System.out.print("\nc1, ");
			for (Param p : params) {
				System.out.print(" "+p.getParam_name()+":"+c1.getParamToValue().get(p));
			}
			System.out.print("\nc2, ");
			for (Param p : params) {
				System.out.print(" "+p.getParam_name()+":"+c2.getParamToValue().get(p));
			}
			System.out.println("");
		}
		// Prepared jobs matching a FINISHED job of this process are dropped, and the matching
		// database jobs join privateJobs, so they count as this heuristic's results without
		// rerunning.
		ArrayList<Job> removedJobs = Common.removeFinishedJobs(objProc, this.preparedJobs);
		this.privateJobs.addAll(removedJobs);
		System.out.println("created " + this.preparedJobs.size() + " Experiments");
		

	}

	@Override
	public void makeOneIteration() {
		// collect the current bestRun directly from DB
		if (!this.useOnlyFreshResults) {
			// The reference best is taken before new jobs run so the comparison after sending can
			// detect a change.
			bestBeforeRun = objProc.getGlobalResults(curWorkflow.getId(), 1, this.objective, this.previous_job_id).get(0);
		} else {
			bestBeforeRun = objProc.getGlobalResults(curWorkflow.getId(), 1, this.objective, this.previous_job_id, privateJobs).get(0);
		}
		createJobs(null, username, password, jobPostfix);
		// Counted after createJobs has removed already finished settings, so reused jobs are not
		// added.
		totalExperimentCount += this.preparedJobs.size();
		
		// commit jobs and wait for results
		if (Tools.isMySQL())
			this.privateJobs.addAll(Common.sendJobsToCluster(username, password,
					"by_Genetic", null, this.preparedJobs));
		else 
			this.privateJobs.addAll(Common.sendJobLocally(null, this.preparedJobs));
		
		
		// check if something improved
		Result best;
		if (!this.useOnlyFreshResults) {
			best = objProc.getGlobalResults(curWorkflow.getId(), 1, this.objective, this.previous_job_id).get(0);
		} else {
			best = objProc.getGlobalResults(curWorkflow.getId(), 1, this.objective, this.previous_job_id, privateJobs).get(0);
		}
		this.resultImproved = true;
		// Improvement is judged only by whether the top result is a different Result id, not by
		// comparing objective values.
		if (this.bestBeforeRun.getId() == best.getId()) {
			this.resultImproved = false;
		}
		// evaluate number of useless iterations
		if (!this.resultImproved) {
			uselessIterationsCount++;
		}

	}

	@Override
	public ArrayList<Job> getFinishedJobs() {
		// Always returns null; finished jobs are tracked in privateJobs instead.
		return null;
	}

	@Override
	public ArrayList<PreparedJob> getPreparedJobs() {
		return preparedJobs;
	}

	@Override
	public ArrayList<Job> getKNextFinishedJobs(int k) {
		// Always returns null.
		return null;
	}

	@Override
	public void resetIdCounter() {
		// nothing to do here
	}

	@Override
	public Boolean heuristicTerminated() {
		// The comparison is strict, so with a maximum of 3 the search ends after the fourth
		// useless iteration.
		if (uselessIterationsCount > this.uselessIterationsMax) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Result getCurrentWorkingPoint() {
		Result best;
		// Same lookup as in makeOneIteration, so it reflects the current database state, including
		// jobs finished since the last iteration.
		if (!this.useOnlyFreshResults) {
			best = objProc.getGlobalResults(curWorkflow.getId(), 1, this.objective, this.previous_job_id).get(0);
		} else {
			best = objProc.getGlobalResults(curWorkflow.getId(), 1, this.objective, this.previous_job_id, privateJobs).get(0);
		}
		return best;
	}

	@Override
	public HashMap<Param, Double> getRoiSize() {
		// return always null for now.
		return null;
	}

	@Override
	public int getTotalNumberOfExperiments() {
		return this.totalExperimentCount;
	}

	@Override
	public void addPrivateJobs(HashSet<Job> jobs) {
		// Merged into the set used for fresh-results lookups; being a HashSet, jobs already
		// present are not added twice.
		this.privateJobs.addAll(jobs);		
	}

	@Override
	public HashSet<Job> getPrivateJobs() {
		return this.privateJobs;
		
	}
}
