/*
 * Searches for a better setting of the categorical parameters one parameter at a time, around the
 * current best result of the selected process and workflow. Each makeOneIteration call reads the
 * best result and calls createJobs, which builds one job per allowed value of each parameter whose
 * type is at least Param.PARAM_TYPE_CATEGORICAL, copying every other parameter from that best
 * setting. The jobs go to the cluster or run locally, and the best result is read again. The
 * heuristic counts as terminated once an iteration leaves the same Result row on top. privateJobs
 * gathers jobs run here or handed in by addPrivateJobs, and restricts result lookups when
 * useOnlyFreshResults is set.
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

public class GibbsSamplingHeuristic implements IterativeHeuristic {

	/**
	 * Random source used by getPoissonPos.
	 */
	Random r = new Random();
	HeuristicProgressMonitor monitor;
	String username = null;
	String password = null;
	String jobPostfix = null;
	/**
	 * When true, every best-result lookup passes privateJobs, so only results of jobs known to
	 * this heuristic are considered.
	 */
	boolean useOnlyFreshResults = false;
	HashSet<Job> privateJobs = new HashSet<Job>();
	ArrayList<PreparedJob> preparedJobs = new ArrayList<PreparedJob>();
	int totalExperimentCount = 0;
	/**
	 * Previous job and process ids are copied into every prepared job, linking the new experiments
	 * to their predecessor in the workflow.
	 */
	int previous_job_id = -1;
	int previous_process_id = -1;
	protected HashMap<Param, ArrayList<AllowedValue>> categoricalParams = null;
	AllowedValue objective = null;
	uf.core.database.entities.Process objProc = null;
	Workflow curWorkflow = null;
	Result bestBeforeRun = null;
	double genP = 0;
	/**
	 * Starts true so heuristicTerminated reports false before the first iteration, letting the
	 * caller run at least one.
	 */
	boolean resultImproved = true;

	public GibbsSamplingHeuristic(HeuristicProgressMonitor monitor,
			String username, String password, String jobPostfix, HeuristicWizard hw) {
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
		this.objProc = SetupState.getInstance().getSelectedProcess();
		// The previous process is found through the link between the selected process and the
		// selected workflow.
		this.previous_process_id = WfToProcess.SelectByProcessAndWorkflow(objProc.getId(),
				SetupState.getInstance().getSelectedWorkflow().getId()).getPrevious_process_id();
		this.curWorkflow = SetupState.getInstance().getSelectedWorkflow();
	}

	// draws an exponentially distributed position below max
	private int getPoissonPos(double lamda, int max) {
		int result;
		do {
			// Inverse-CDF sampling of an exponential variable, -ln(1-U)/lamda, rounded to the
			// nearest integer; with lamda 1 and U 0.5 it gives 0.693, which rounds to 1.
			result = (int) Math.round((Math.log(1 - r.nextDouble()) / lamda) * (-1));
		} while (result >= max); // to fix errors because of beeing out of bounds
		return result;
	}

	@Override
	public void createJobs(IProgressMonitor monitor, String username,
			String password, String jobPostfix) {
		Random r = new Random();
		// Limit 1 gives only the best result; an empty list makes get(0) throw
		// IndexOutOfBoundsException, so at least one result must exist.
		HashMap<Param, AllowedValue> bestSetting = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id).get(0).getParamValueSettings();
		ArrayList<Param> params = uf.core.database.entities.Process.selectParams(objProc.getId(), new ArrayList<Param>());
		for (Param param : params) {
			// only useful for categoricals...
			if (param.getType() < Param.PARAM_TYPE_CATEGORICAL)
				continue;

			// Allowed values come from the database, not from categoricalParams. Two categorical
			// parameters with 3 and 4 values yield 7 jobs, and the job using the value already in
			// the best setting repeats that setting.
			ArrayList<AllowedValue> avs = Param.selectAllowedValues(param.getId(), param.getProcess_id(), new ArrayList<>());
			for (AllowedValue av : avs) {
				PreparedJob newJob = new PreparedJob();
				for (Param fixed : params) {
					if (fixed.getId() == param.getId())
						continue;
					// copy setting from current best solution
					newJob.addParamToValue(fixed, bestSetting.get(fixed));
				}
				newJob.addParamToValue(param, av); // and change only one param value
				newJob.setPrevJob(this.previous_job_id);
				newJob.setPrevProcess(this.previous_process_id);
				// Called only after all parameter values are set on the job.
				Common.setHashValue(newJob);
				preparedJobs.add(newJob);
			}
		}
		// The Job list returned for the prepared jobs is recorded as private, so fresh-only
		// lookups include it.
		ArrayList<Job> removedJobs = Common.removeFinishedJobs(objProc, this.preparedJobs);
		privateJobs.addAll(removedJobs);
		System.out.println("created " + preparedJobs.size() + " Experiments");
	}

	@Override
	public void makeOneIteration() {
		if (!useOnlyFreshResults) {
			bestBeforeRun = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id).get(0);
		} else {
			bestBeforeRun = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id, privateJobs).get(0);
		}
		// Passes null as the progress monitor.
		createJobs(null, username, password, jobPostfix);
		totalExperimentCount += preparedJobs.size();
		// MySQL setups submit to the cluster with the stored credentials; any other setup runs the
		// jobs locally.
		if (Tools.isMySQL()) {
			privateJobs.addAll(Common.sendJobsToCluster(username, password, "by_Gibbs_Sampling", null, preparedJobs));
		} else {
			privateJobs.addAll(Common.sendJobLocally(null, preparedJobs));
		}

		Result best;
		if (!useOnlyFreshResults) {
			best = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id).get(0);
		} else {
			best = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id, privateJobs).get(0);
		}
		// Improvement means a different Result row is now best, not a comparison of values.
		resultImproved = true;
		if (bestBeforeRun.getId() == best.getId())
			resultImproved = false;
	}

	@Override
	public ArrayList<Job> getFinishedJobs() {
		return null;
	}

	@Override
	public ArrayList<PreparedJob> getPreparedJobs() {
		return this.preparedJobs;
	}

	@Override
	public ArrayList<Job> getKNextFinishedJobs(int k) {
		return null;
	}

	@Override
	public void resetIdCounter() {
		return;
	}

	@Override
	public Boolean heuristicTerminated() {
		return !this.resultImproved;
	}

	@Override
	public Result getCurrentWorkingPoint() {
		Result best;
		if (!useOnlyFreshResults) best = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id).get(0);
		else best = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id, privateJobs).get(0);
		return best;
	}
	
	/**
	 * Returns null, which HeuristicManager passes on to monitor.updateBestSetting.
	 */
	@Override
	public HashMap<Param, Double> getRoiSize() {
		return null;
	}

	@Override
	public int getTotalNumberOfExperiments() {
		return this.totalExperimentCount;
	}
	
	/**
	 * HeuristicManager uses this to share initial jobs and the other heuristic's jobs with this
	 * one.
	 */
	@Override
	public void addPrivateJobs(HashSet<uf.core.database.entities.Job> jobs) {
		this.privateJobs.addAll(jobs);
	}
	
	@Override
	public HashSet<uf.core.database.entities.Job> getPrivateJobs() {
		return this.privateJobs;
	}
}
