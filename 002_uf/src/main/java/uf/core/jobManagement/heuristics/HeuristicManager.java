/*
 * Runs an optimisation as an Eclipse background job that alternates a numerical and a categorical
 * IterativeHeuristic, either of which may be null. The constructor prepares the initial
 * experiments: randomK random settings, or the wizard's starting point when it has no stored
 * result yet. run() executes those, gives the resulting jobs to both heuristics as private jobs,
 * then repeats rounds: each heuristic is iterated until it reports termination, sharing the
 * other's private jobs and reporting its best result, iteration count and objective values to the
 * HeuristicProgressMonitor. Rounds continue while the best value increases. UI-side calls to the
 * stop, pause and resume methods set flags that checkRunningStatus polls between iterations.
 * Completion or stop is reported to SetupState on the UI thread.
 */
package uf.core.jobManagement.heuristics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;
import uf.core.database.entities.WfToProcess;
import uf.core.jobManagement.PreparedJob;
import uf.core.util.Tools;
import uf.ui.dialogs.heuristicWizard.HeuristicProgressMonitor;
import uf.ui.dialogs.heuristicWizard.HeuristicWizard;
import uf.ui.perspectives.setup.SetupState;

public class HeuristicManager extends Job {

	HeuristicProgressMonitor monitor;
	IterativeHeuristic numericalHeuristic;
	IterativeHeuristic categoricalHeuristic;
	/**
	 * Set when the constructor prepared init jobs that run() must execute before any heuristic
	 * iterates.
	 */
	boolean jobsHaveToBeRunBeforeStart = false;
	ArrayList<PreparedJob> initPreparedJobs = new ArrayList<>();
	/**
	 * Jobs whose results seed the heuristics, either existing jobs at the starting point or the
	 * executed init jobs.
	 */
	HashSet<uf.core.database.entities.Job> initJobs = new HashSet<>();
	String username = null;
	String password = null;
	String jobPostfix = null;
	// set on the UI thread, read by the worker thread
	volatile boolean stop = false;
	volatile boolean pause = false;
	volatile boolean resume = false;
	SetupState setupState = null;

	public HeuristicManager(HeuristicProgressMonitor monitor, HeuristicWizard hw, String username, String password,
			String jobPostfix, IterativeHeuristic numericalHeuristic, IterativeHeuristic categoricalHeuristic, SetupState setupState) {

		super("UF - Heuristic Manager");
		this.setupState = setupState;
		// A value of -1 when random initialisation is off sends the constructor down the
		// starting-point branch.
		int randomK = hw.getDialogSettings().getBoolean("useRandom") ? hw.getDialogSettings().getInt("randomK") : -1;

		AllowedValue objective = hw.selectedObjective;
		HashMap<Param, Double> maxValuesNumerical = hw.maxValuesNumerical;
		HashMap<Param, Double> minValuesNumerical = hw.minValuesNumerical;
		HashMap<Param, ArrayList<AllowedValue>> categoricalParams = hw.categoricalParams;
		int previousJobId = hw.prevJobId;
		HashMap<Param, AllowedValue> startingPoint = hw.startingPoint;

		uf.core.database.entities.Process objProcess = uf.core.database.entities.Process.get(objective.getProcess_id());
		int prevProcId = WfToProcess.SelectByProcessAndWorkflow(objProcess.getId(),
				SetupState.getInstance().getSelectedWorkflow().getId()).getPrevious_process_id();

		// generate jobs for init if needed
		if (randomK > 0) {
			jobsHaveToBeRunBeforeStart = true;
			for (int i = 0; i < randomK; i++) {
				Random r = new Random();
				PreparedJob newJob = new PreparedJob();
				ArrayList<Param> params = uf.core.database.entities.Process.selectParams(objProcess.getId(), new ArrayList<>());
				for (Param param : params) {
					// Non-categorical parameters get a uniform value between the wizard's min and
					// max. With min 2, max 10 and nextDouble 0.3 the value is 4.4; for
					// PARAM_TYPE_NUMERIC it is rounded to 4.0, and the string "4.0" is used to
					// look up the matching allowed value.
					if (param.getType() < Param.PARAM_TYPE_CATEGORICAL) {
						double range = maxValuesNumerical.get(param) - minValuesNumerical.get(param);
						double newVal = minValuesNumerical.get(param) + r.nextDouble() * range;
						if (param.getType() == Param.PARAM_TYPE_NUMERIC) {
							newVal = Math.round(newVal); // round to integer
						}
						newJob.addParamToValue(
								param,
								Param.selectAllowedValueWithValue(param.getId(), param.getProcess_id(),
										String.valueOf(newVal)));
					} else {
						// Picks one of the wizard's allowed values uniformly; an empty list makes
						// nextInt(0) throw IllegalArgumentException.
						int range = categoricalParams.get(param).size();
						newJob.addParamToValue(param, categoricalParams.get(param).get(r.nextInt(range)));
					}
				}
				newJob.setPrevJob(previousJobId);
				newJob.setPrevProcess(prevProcId);
				Common.setHashValue(newJob);
				initPreparedJobs.add(newJob);
			}
		} else {
			// check if starting point has already been computed
			ArrayList<Result> startingResults = uf.core.database.entities.Process.getSpecificResults(
					SetupState.getInstance().getSelectedWorkflow().getId(), startingPoint,
					SetupState.getInstance().getSelectedProcess().getId(), objective.getId());
			// No stored result for the starting point, so it becomes the single init job.
			if (startingResults.size() == 0) {
				jobsHaveToBeRunBeforeStart = true;
				PreparedJob newJob = new PreparedJob();
				ArrayList<Param> params = uf.core.database.entities.Process.selectParams(objProcess.getId(), new ArrayList<Param>());
				for (Param param : params) {
					newJob.addParamToValue(param, startingPoint.get(param));
				}
				newJob.setPrevJob(previousJobId);
				newJob.setPrevProcess(prevProcId);
				Common.setHashValue(newJob);
				initPreparedJobs.add(newJob);
			} else {
				// The starting point was already computed, so its jobs are reused instead of
				// rerunning it.
				for (Result res : startingResults) {
					initJobs.add(res.getJob());
				}
			}
		}

		this.username = username;
		this.password = password;
		this.jobPostfix = jobPostfix;
		this.monitor = monitor;
		this.numericalHeuristic = numericalHeuristic;
		this.categoricalHeuristic = categoricalHeuristic;
	}

	/**
	 * Blocks the worker while paused, polling every 100 ms; an interrupt is printed and the wait
	 * continues. On stop it informs the monitor and SetupState but does not return early itself,
	 * so callers check stop afterwards.
	 */
	private void checkRunningStatus() {
		// take care of pause
		if (pause)
			this.monitor.setOnPause();
		while (pause) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (stop) {
			this.monitor.stopIt();
			notifyFinished();
		}
		if (resume)
			this.monitor.resume();
	}

	/**
	 * Each control method clears the other two flags so only one request is pending; synchronized
	 * keeps the three writes together against the other control calls.
	 */
	public synchronized void stopHeuristic() {
		this.pause = false;
		this.resume = false;
		this.stop = true;
	}

	public synchronized void pauseHeuristic() {
		this.resume = false;
		this.stop = false;
		this.pause = true;
	}

	public synchronized void resumeHeuristic() {
		this.pause = false;
		this.stop = false;
		this.resume = true;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// do inital run if necessary
		if (this.jobsHaveToBeRunBeforeStart) {
			if (numericalHeuristic != null)
				this.monitor.updateStatus(true, "Initialization", null, initPreparedJobs.size());
			if (categoricalHeuristic != null)
				this.monitor.updateStatus(false, "Initialization", null, initPreparedJobs.size());

			if (Tools.isMySQL()) {
				initJobs.addAll(Common.sendJobsToCluster(username, password, "heuristic_init_jobs", null, initPreparedJobs));
			} else {
				initJobs.addAll(Common.sendJobLocally(null, initPreparedJobs));
			}
		}
		// Giving the init jobs to both heuristics makes them visible to fresh-only result lookups.
		if (numericalHeuristic != null) {
			numericalHeuristic.addPrivateJobs(this.initJobs);
		}
		if (categoricalHeuristic != null) {
			categoricalHeuristic.addPrivateJobs(this.initJobs);
		}

		// iterate according to algorithm
		double bestResultBeforeIteration = -Double.MAX_VALUE;
		int iterationsNum = 1;
		int iterationsCat = 1;
		Result currentBestResult = null;
		do {
			// save old best result to stop if needed
			if (currentBestResult != null)
				bestResultBeforeIteration = Double.parseDouble(currentBestResult.getValue());

			// optimize numericals
			if (numericalHeuristic != null) {
				// Passes the categorical heuristic's jobs on so a fresh-only numerical search also
				// sees results found in the categorical phase.
				if (categoricalHeuristic != null)
					numericalHeuristic.addPrivateJobs(categoricalHeuristic.getPrivateJobs());
				while (!numericalHeuristic.heuristicTerminated()) {
					currentBestResult = numericalHeuristic.getCurrentWorkingPoint();
					this.monitor.updateBestSetting(currentBestResult,
							numericalHeuristic.getRoiSize());
					this.monitor.updateStatus(true, "Running", iterationsNum,
							numericalHeuristic.getTotalNumberOfExperiments());
					// Collects every result of the current best job, keyed by objective, for the
					// monitor's objective display.
					HashMap<AllowedValue, Double> objectiveValues = new HashMap<>();
					ArrayList<Result> results = uf.core.database.entities.Job.selectResults(
							currentBestResult.getJob().getId(), currentBestResult.getProcessId(),
							new ArrayList<>());
					for (Result res : results) {
						objectiveValues.put(
								AllowedValue.get(res.getObjective_id(), res.getProcessId()),
								Double.parseDouble(res.getValue()));
					}
					this.monitor.updateObjectives(objectiveValues);

					// Stop returns CANCEL_STATUS without calling notifyFinished again, since
					// checkRunningStatus has already called it.
					checkRunningStatus(); // check if stopped or paused
					if (this.stop)
						return Status.CANCEL_STATUS;

					numericalHeuristic.makeOneIteration();
					iterationsNum++;
				}

				// report the final state of the numerical phase
				currentBestResult = numericalHeuristic.getCurrentWorkingPoint();
				this.monitor.updateBestSetting(currentBestResult,
						numericalHeuristic.getRoiSize());
				this.monitor.updateStatus(true, "Stopped", iterationsNum,
						numericalHeuristic.getTotalNumberOfExperiments());
				HashMap<AllowedValue, Double> objectiveValues = new HashMap<>();
				ArrayList<Result> results = uf.core.database.entities.Job.selectResults(
						currentBestResult.getJob().getId(), currentBestResult.getProcessId(),
						new ArrayList<>());
				for (Result res : results) {
					objectiveValues.put(AllowedValue.get(res.getObjective_id(), res.getProcessId()),
							Double.parseDouble(res.getValue()));
				}
				this.monitor.updateObjectives(objectiveValues);
			}

			// optimize categoricals
			if (categoricalHeuristic != null) {
				// Mirrors the numerical phase: first imports the numerical heuristic's private
				// jobs.
				if (numericalHeuristic != null)
					categoricalHeuristic.addPrivateJobs(numericalHeuristic.getPrivateJobs());
				while (!categoricalHeuristic.heuristicTerminated()) {
					currentBestResult = categoricalHeuristic.getCurrentWorkingPoint();
					this.monitor.updateBestSetting(currentBestResult,
							categoricalHeuristic.getRoiSize());
					this.monitor.updateStatus(false, "Running", iterationsCat,
							categoricalHeuristic.getTotalNumberOfExperiments());
					HashMap<AllowedValue, Double> objectiveValues = new HashMap<>();
					ArrayList<Result> results = uf.core.database.entities.Job.selectResults(
							currentBestResult.getJob().getId(), currentBestResult.getProcessId(),
							new ArrayList<>());
					for (Result res : results) {
						objectiveValues.put(
								AllowedValue.get(res.getObjective_id(), res.getProcessId()),
								Double.parseDouble(res.getValue()));
					}
					this.monitor.updateObjectives(objectiveValues);

					checkRunningStatus(); // check if stopped or paused
					if (this.stop)
						return Status.CANCEL_STATUS;

					categoricalHeuristic.makeOneIteration();
					iterationsCat++;
				}
				currentBestResult = categoricalHeuristic.getCurrentWorkingPoint();
				this.monitor.updateBestSetting(currentBestResult,
						categoricalHeuristic.getRoiSize());
				this.monitor.updateStatus(false, "Stopped", iterationsCat,
						categoricalHeuristic.getTotalNumberOfExperiments());
				HashMap<AllowedValue, Double> objectiveValues = new HashMap<>();
				ArrayList<Result> results = uf.core.database.entities.Job.selectResults(
						currentBestResult.getJob().getId(), currentBestResult.getProcessId(),
						new ArrayList<>());
				for (Result res : results) {
					objectiveValues.put(AllowedValue.get(res.getObjective_id(), res.getProcessId()),
							Double.parseDouble(res.getValue()));
				}
				this.monitor.updateObjectives(objectiveValues);
			}
		} while (currentBestResult != null
				&& Double.parseDouble(currentBestResult.getValue()) > bestResultBeforeIteration);
		this.monitor.setFinished();
		notifyFinished();
		return Status.OK_STATUS;
	}

	/**
	 * Tells the observers of the setup state, on the UI thread, that the run has ended.
	 */
	private void notifyFinished() {
		// asyncExec runs heuristicFinished on the UI thread without blocking this worker.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				setupState.heuristicFinished();
			}
		});
	}
}
