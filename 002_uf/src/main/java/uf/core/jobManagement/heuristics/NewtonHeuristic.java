/*
 * Runs an iterative local search that tunes the parameter settings of the selected process in the
 * selected workflow, aiming to raise a chosen objective value. The constructor reads the wizard's
 * numeric bounds, initial range fraction and stop threshold, then sizes a per-parameter region of
 * interest (ROI). Each makeOneIteration call goes through createJobs: with no results yet it
 * prepares 40 seeded random settings, otherwise two jobs per numeric parameter, one ROI width
 * below and one above the current leading result. Jobs go to the cluster or run locally, then one
 * combined job merges the moves of every job that beat the previous leader. The ROI is halved
 * after an iteration without a new leader and doubled when the same parameter leads twice in a
 * row; once every parameter's range falls below the threshold, heuristicTerminated reports true.
 */
package uf.core.jobManagement.heuristics;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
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
import uf.ui.perspectives.setup.views.ParameterizationFilter;

public class NewtonHeuristic implements IterativeHeuristic {

	
	/**
	 * Collects parameters whose range has shrunk below fixThreshold or whose min and max are
	 * equal; the code here only adds to it.
	 */
	protected Set<Param> fixedParams = new HashSet<Param>();
	/**
	 * ROI size as a fraction of a parameter's span below which that parameter counts as fixed; the
	 * constructor replaces this default with the wizard's "stopRangeNewton" value.
	 */
	protected double fixThreshold = 0.0011;
	
	/**
	 * Per parameter, the values chosen in the parameterization filter; null means the selection
	 * was invalid, and createJobs then does nothing.
	 */
	protected HashMap<Param, FilterValues> paramToFilterValues = null;
	protected Filter curFilter = null;
	
	protected ArrayList<PreparedJob> preparedJobs = null;
	
	protected HashMap<Param, ArrayList<AllowedValue>> categoricalParams = null;
	/**
	 * Every combination of categorical values, each map holding one value per categorical
	 * parameter; an empty set makes createInRoi vary numeric parameters alone.
	 */
	protected HashSet<HashMap<Param, AllowedValue>> categoricalParamSets = new HashSet<HashMap<Param,AllowedValue>>();
	protected uf.core.database.entities.Process curProcess = null;
	protected uf.core.database.entities.Process objProc = null;
	/**
	 * Leading result seen by createJobs at the start of the current iteration; null until some
	 * result exists.
	 */
	protected Result bestBeforeRun = null;
	protected Boolean resultImproved = null;
	protected Workflow curWorkflow = null;
	
	protected ArrayList<PreparedJob> doneJobs = new ArrayList<PreparedJob>();
	protected String selected = "";
	protected String removed = "";
	protected String undone = "";
	/**
	 * Initial ROI half-width as a fraction of each parameter's span, e.g. 0.2 on a range 0..100
	 * gives 20.
	 */
	protected double roiInitValue;
	protected int experimentCount = 0;
	protected int count;
	/**
	 * Number of random settings prepared when no result exists yet.
	 */
	protected int initRandomK = 40;
	protected double roiFactor = 0.1;
	/**
	 * Worked value: 1/((1-0.1)/2) = 1/0.45 ≈ 2.22, so 5 + 2.22 truncates to 7 ROI changes before
	 * maxRoiAdjustmentsMade turns true.
	 */
	protected int roiAdjustmentsLeft = (int) (5 + 1/((1-roiFactor) / 2));
	
	/**
	 * Current ROI half-width per non-categorical parameter; makeROISmaller and makeROILarger
	 * replace the whole map rather than editing it.
	 */
	protected HashMap<Param, Double> roiSize;
	/**
	 * Bounds are keyed by parameter id, not by Param, and are looked up with unboxing, so a
	 * missing id throws.
	 */
	protected HashMap<Integer, Double> minValues = new HashMap<Integer, Double>();
	protected HashMap<Integer, Double> maxValues = new HashMap<Integer, Double>();
	protected Boolean maxRoiAdjustmentsMade = false;
	
	protected Boolean useEnumsAsMinMaxVals = true;
	protected Boolean heuristicTerminated = false;

	protected boolean quadraticModelPhase = false;
	
	protected FileWriter logWriter = null;
	
	protected AllowedValue objective = null;
	
	/**
	 * Passed to every prepared job as its predecessor job and used to scope result queries.
	 */
	protected int previous_job_id = -1;
	protected int previous_process_id = -1;
	
	private Param paramImprovedMost = null;
	protected ArrayList<String> eventLog = new ArrayList<String>();
	
	ArrayList<Param> orderedParameterList = null;
	
	HeuristicProgressMonitor monitor;
	
	String username = null;
	String password = null;
	String jobPostfix = null;
	boolean useOnlyFreshResults = false;
	
	/**
	 * Every job this heuristic submitted or found already finished; with useOnlyFreshResults only
	 * these count when looking up results.
	 */
	protected HashSet<Job> privateJobs = new HashSet<Job>();
	/**
	 * Jobs of the running iteration only; makeOneIteration resets it before createJobs so
	 * createJobsInBetweenBestResults inspects just this round.
	 */
	protected HashSet<Job> currentIterationsJobs = new HashSet<Job>();

	
	
	
	
	/**
	 * Copies wizard settings and the selected process and workflow, then builds the initial ROI;
	 * if either selection is null it returns early and paramToFilterValues stays null, making
	 * createJobs a no-op.
	 */
	public NewtonHeuristic(HeuristicProgressMonitor monitor, String username, String password, String jobPostfix, HeuristicWizard hw) {
		
		IDialogSettings heuristicSettings = hw.getDialogSettings();
		objective = hw.selectedObjective;
		for(Param p : hw.minValuesNumerical.keySet()) {
			// The empty branch skips parameters of other processes, so only the objective's
			// process gets bounds.
			if(!p.getProcess_id().equals(objective.getProcess_id())) {}
			else {
				minValues.put(p.getId(), hw.minValuesNumerical.get(p));
				maxValues.put(p.getId(), hw.maxValuesNumerical.get(p));
			}
		}
		// When true, result queries pass privateJobs so results from jobs this heuristic did not
		// submit are left out.
		useOnlyFreshResults = hw.getDialogSettings().getBoolean("onlyFreshResultsNum");
		
		roiInitValue = heuristicSettings.getDouble("initRangeNewton");
		fixThreshold = heuristicSettings.getDouble("stopRangeNewton");
		
		
		categoricalParams = hw.categoricalParams;
		
		this.username = username;
		this.password = password;
		this.jobPostfix = jobPostfix;
		this.monitor = monitor;
		this.previous_job_id = hw.prevJobId;
		
		this.curProcess = SetupState.getInstance().getSelectedProcess();
		// The objective process and the current process are the same object here; allowed values
		// are always resolved against objProc.
		objProc = curProcess;
		this.curWorkflow = SetupState.getInstance().getSelectedWorkflow();
		if(this.curProcess == null || this.curWorkflow == null) {
			return; }
		previous_process_id = WfToProcess.SelectByProcessAndWorkflow(curProcess.getId(), SetupState.getInstance().getSelectedWorkflow().getId()).getPrevious_process_id();
		
		// Must precede initROI, which iterates this map's keys.
		this.paramToFilterValues = ParameterizationFilter.getFilter(true);

		this.curFilter = SetupState.getInstance().getActiveFilterInOwnParam(new Filter());
		
		// A null filter means some parameter has no selected value; the user is told and the ROI
		// stays unset.
		if(paramToFilterValues == null) {
			notifyUser();
			return;
		}
		
		orderedParameterList = new ArrayList<Param>();
		orderedParameterList.addAll(paramToFilterValues.keySet());
		Collections.sort(orderedParameterList);
		
		// Needs minValues and maxValues filled above for every non-categorical parameter.
		initROI();
	}

	public void run() {}
	
	/**
	 * Drops the heuristic from the setup state, sets the progress counters to "0", "0" and "?" and
	 * shows an error box.
	 */
	private void notifyUser() {
		SetupState.getInstance().setOwnHeuristic(null);
		selected = "0";
		undone = "0";
		removed = "?";
		MessageBox messageBox = new MessageBox(new Shell(), SWT.ICON_ERROR | SWT.OK);
		messageBox.setMessage("You have to select at least one value per parameter!");
		messageBox.setText("Invalid parameter selection!");
		messageBox.open();
	}
	
	@Override
	public void createJobs(IProgressMonitor monitor, String username, String password, String jobPostfix) {
		if(monitor != null){
			monitor.subTask("Fetching Undone Jobs");
		}
		if(this.paramToFilterValues == null || this.curFilter == null) {
			return;
		}
		
		count = 1;
		if(preparedJobs == null) {
			preparedJobs = new ArrayList<PreparedJob>();
		}
		
		ArrayList<Result> results;
		if(!useOnlyFreshResults) {
			// Asks for one result, whose first entry is taken as the current leader.
			results = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id);}
		else {
			results = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id, privateJobs);}
		
		
		if(useEnumsAsMinMaxVals){
			if(minValues == null) {
				// Runs only when minValues is null; the field starts as an empty map that the
				// constructor fills.
				extractMinMax(); 
			}
			if(roiSize == null) {
				initROI();
			}
		}	
		
		/*
		 * In case we have no result available to work with yet, we create some random jobs.
		 */
		if(results.size() == 0) {
			// With no results and jobs already queued, it returns before the counters below are
			// updated, so the same random batch is not prepared twice.
			if(this.preparedJobs.size() != 0) {
				return;
			}
			initRandomly();
		}
		
		else {
			Result res = results.get(0);
			// Remembered so makeOneIteration can tell whether the leader changed after the jobs
			// ran.
			bestBeforeRun = res;

			HashMap<Param, AllowedValue> setting = res.getParamValueSettings();
			
			if(!useEnumsAsMinMaxVals) {
				createInEnums(setting);
			}
			else {
				createInRoi(setting);
			}
		}
		
		// selected is the count before filtering; undone is what remains after illegal and already
		// finished jobs are dropped.
		selected = Integer.toString(preparedJobs.size());
		int removed = removeIllegalJobs();
		// Jobs that already finished are not resent, but are recorded as this iteration's jobs so
		// their results still take part in the comparison.
		ArrayList<Job> removedJobs = Common.removeFinishedJobs(curProcess, preparedJobs);
		privateJobs.addAll(removedJobs);
		currentIterationsJobs.addAll(removedJobs);
		removed += removedJobs.size();
		this.removed = Integer.toString(removed);
		undone = Integer.toString(preparedJobs.size());
		System.out.println("created " + preparedJobs.size() + " Experiments");
	}
	
	/**
	 * For each numeric parameter, makes two jobs that change only that parameter to the current
	 * value minus or plus its ROI, clamped to the bounds, keeping all other values from the
	 * leader. Example: value 90, ROI 20, range 0..100 gives 70 and 100. With three numeric
	 * parameters and two categorical combinations it prepares 12 jobs.
	 */
	private void createInRoi(HashMap<Param, AllowedValue> setting) {
		for(Param param : paramToFilterValues.keySet()) {
			if(param.getType() == Param.PARAM_TYPE_CATEGORICAL){
				continue;
			}
			
			// Every filtered parameter must appear in the leader's setting, otherwise this
			// dereferences null.
			String curOptValue = setting.get(param).getValue();
			
			double lowerValue = Math.max(minValues.get(param.getId()), Double.parseDouble(curOptValue) - roiSize.get(param));
			double higherValue = Math.min(maxValues.get(param.getId()), Double.parseDouble(curOptValue) + roiSize.get(param));
			
			if(param.getType() == Param.PARAM_TYPE_NUMERIC) {
				// Integer-typed parameters are rounded so the value can match an allowed value;
				// e.g. 70.4 becomes 70.
				lowerValue = Math.round(lowerValue);
				higherValue = Math.round(higherValue);
			}
			
			// The lookup must find an allowed value for the formatted number; its id is then used
			// to load the value for this process.
			AllowedValue lowerVal = Param.selectAllowedValueWithValue(param.getId(), this.objProc.getId(), f.format(lowerValue));
			AllowedValue higherVal = Param.selectAllowedValueWithValue(param.getId(), this.objProc.getId(), f.format(higherValue));
			
			
			if(categoricalParamSets.isEmpty()) {	
				
				PreparedJob newJob = new PreparedJob();
				newJob.addParamToValue(param, AllowedValue.get(lowerVal.getId(), this.objProc.getId()));
				
				for(Param paramSame : paramToFilterValues.keySet()) {
					if(paramSame.getId() == param.getId()) {
					}
					else {
						newJob.addParamToValue(paramSame, setting.get(paramSame));
					}
				}
				newJob.setPrevJob(previous_job_id);
				newJob.setPrevProcess(previous_process_id);
				preparedJobs.add(newJob);
				
				
				newJob = new PreparedJob();
				
				for(Param paramSame : paramToFilterValues.keySet()) {
					if(paramSame.getId() == param.getId()) {
					}
					else {
						newJob.addParamToValue(paramSame, setting.get(paramSame));
					}
				}
				newJob.addParamToValue(param, AllowedValue.get(higherVal.getId(), this.objProc.getId()));

				newJob.setPrevJob(previous_job_id);
				newJob.setPrevProcess(previous_process_id);
				preparedJobs.add(newJob);
				
				continue;
				
			}
			
			// One low and one high job per categorical combination, with that combination's values
			// written over the leader's.
			for(HashMap<Param, AllowedValue> catSet : categoricalParamSets) {

				PreparedJob newJob = new PreparedJob();
				newJob.addParamToValue(param, AllowedValue.get(lowerVal.getId(), this.objProc.getId()));
				
				for(Param paramSame : paramToFilterValues.keySet()) {
					if(paramSame.getId() == param.getId()) {
					}
					else {
						newJob.addParamToValue(paramSame, setting.get(paramSame));
					}
				}
				for(Param catParam : catSet.keySet()) {
					newJob.addParamToValue(catParam, catSet.get(catParam));
				}
				
				newJob.setPrevJob(previous_job_id);
				newJob.setPrevProcess(previous_process_id);
				preparedJobs.add(newJob);
				
				
				newJob = new PreparedJob();
				
				for(Param paramSame : paramToFilterValues.keySet()) {
					if(paramSame.getId() == param.getId()) {
					}
					else {
						newJob.addParamToValue(paramSame, setting.get(paramSame));
					}
				}
				for(Param catParam : catSet.keySet()) {
					newJob.addParamToValue(catParam, catSet.get(catParam));
				}
				
				newJob.addParamToValue(param, AllowedValue.get(higherVal.getId(), this.objProc.getId()));

				newJob.setPrevJob(previous_job_id);
				newJob.setPrevProcess(previous_process_id);
				preparedJobs.add(newJob);
			}
		}
		
	}
	
	/**
	 * Alternative to the ROI step: for each numeric parameter it picks the nearest smaller and
	 * nearest larger value among the filtered allowed values. Example: values 1, 2 and 5 with
	 * current 2 give 1 and 5; values equal to the current one are skipped. Jobs are made once per
	 * categorical combination.
	 */
	private void createInEnums(HashMap<Param, AllowedValue> setting) {

		for(Param param : paramToFilterValues.keySet()) {
			
			if(param.getType() == Param.PARAM_TYPE_CATEGORICAL){
				continue;
			}
			Integer nextSmallerValueId = -1;
			Integer nextLargerValueId = -1;
			
			String curOptValue = setting.get(param).getValue();
			String val = null;
			for(Integer valueId : paramToFilterValues.get(param).getAv_id_list()) {
				
				val = AllowedValue.get(valueId, this.objProc.getId()).getValue();
				
				// Compared as floats, so the string values must parse as numbers.
				if(Float.parseFloat(val) < Float.parseFloat(curOptValue)) {
					
					if(nextSmallerValueId == -1) {
						nextSmallerValueId = valueId;}
					else {
						
						if(Float.parseFloat(AllowedValue.get(nextSmallerValueId, this.objProc.getId()).getValue()) < Float.parseFloat(val))
							nextSmallerValueId = valueId;
					}
				}
					
				if(Float.parseFloat(val) > Float.parseFloat(curOptValue)) {
					
					if(nextLargerValueId == -1) {
						nextLargerValueId = valueId;}
					else {
						if(Float.parseFloat(AllowedValue.get(nextLargerValueId, this.objProc.getId()).getValue()) > Float.parseFloat(val))
							nextLargerValueId = valueId;
					}
				}
			}
			
			// No job is made in a direction where the current value is already the extreme one.
			if(nextSmallerValueId != -1){
				
				for(HashMap<Param, AllowedValue> catSet : categoricalParamSets) {
					
					PreparedJob newJob = new PreparedJob();
					newJob.addParamToValue(param, AllowedValue.get(nextSmallerValueId, this.objProc.getId()));
					for(Param paramSame : paramToFilterValues.keySet()) {
						if(paramSame.getId() == param.getId()) {
						}
						else {
							newJob.addParamToValue(paramSame, setting.get(paramSame));
						}
					}
					
					for(Param catParam : catSet.keySet()) {
						newJob.addParamToValue(catParam, catSet.get(catParam));
					}
					
					newJob.setPrevJob(previous_job_id);
					newJob.setPrevProcess(previous_process_id);
					preparedJobs.add(newJob);
				}	
			}
			if(nextLargerValueId != -1){
				
				for(HashMap<Param, AllowedValue> catSet : categoricalParamSets) {
					
					PreparedJob newJob = new PreparedJob();
					for(Param paramSame : paramToFilterValues.keySet()) {
						if(paramSame.getId() == param.getId()) {
						}
						else {
							newJob.addParamToValue(paramSame, setting.get(paramSame));
						}
					}
					for(Param catParam : catSet.keySet()) {
						newJob.addParamToValue(catParam, catSet.get(catParam));
					}
					
					newJob.addParamToValue(param, AllowedValue.get(nextLargerValueId, this.objProc.getId()));
					
					newJob.setPrevJob(-1);
					newJob.setPrevProcess(-1);
					preparedJobs.add(newJob);
				}	
			}
		}
	}
	
	/**
	 * Prepares initRandomK settings drawn uniformly: categorical parameters take a random filtered
	 * value, numeric ones a point in [min, max).
	 */
	protected void initRandomly() {
		if(this.preparedJobs.size() != 0) {
			return;
		}
		Random r = new Random();
		
		// A fixed seed makes the same starting points recur on every run with the same bounds and
		// filter.
		r.setSeed(new Long(123484));
		
		for(int k = 0; k < initRandomK; k++) {
			
			PreparedJob newJob = new PreparedJob();

			ArrayList<Param>orderedParams = new ArrayList<Param>();
			orderedParams.addAll(this.paramToFilterValues.keySet());
			// Sorting fixes the order in which random numbers are drawn, so each parameter gets
			// the same draw despite HashMap ordering.
			Collections.sort(orderedParams);
			
			for(Param param : orderedParams) {

				if(param.getType() == Param.PARAM_TYPE_CATEGORICAL){
					
					ArrayList<Integer> valueIds = paramToFilterValues.get(param).getAv_id_list();
					int pos = r.nextInt(valueIds.size());
					newJob.addParamToValue(param, AllowedValue.get(valueIds.get(pos), this.objProc.getId()));
				}
				
				else {
					
					double min = minValues.get(param.getId());
					double max = maxValues.get(param.getId());
					double span = max - min;
					double pos = r.nextDouble();
					// Example: min 10, max 30, draw 0.25 gives 10 + 20 * 0.25 = 15.
					double initVal = min + span * pos;
					
					if(param.getType() == Param.PARAM_TYPE_NUMERIC) 
						initVal = Math.round(initVal);
					newJob.addParamToValue(param, Param.selectAllowedValueWithValue(param.getId(), objProc.getId(), f.format(initVal)));
				}
			}
			newJob.setPrevJob(previous_job_id);
			newJob.setPrevProcess(previous_process_id);
			preparedJobs.add(newJob);
		}
	}
	
	/**
	 * Changes the roi to a smaller one
	 * @param params the parameters whose roi is halved; all parameters if null
	 */
	protected void makeROISmaller(Set<Param> params) {


		// The fixed-size check below applies to every parameter, even those in the map whose size
		// is not halved.
		if(params == null) {
			params = roiSize.keySet();
		}
		
		HashMap<Param, Double> roiSizeAdjusted = new HashMap<Param, Double>();
		
		boolean allParamsReachedMinimumROISize = true;
		for(Param param : roiSize.keySet()) {
			
			Double curSize = roiSize.get(param);
			Double adjustedSize = curSize * 0.5;
			
			if(params.contains(param)){
				roiSizeAdjusted.put(param, Double.parseDouble(f.format(adjustedSize)));
			}
			
			else{
				roiSizeAdjusted.put(param, curSize);
			}
			
			// Example: span 100 with halved size 0.1 gives 0.001, below the default 0.0011, so the
			// parameter is fixed; a zero span counts as fixed too.
			double paramSpan = maxValues.get(param.getId()) - minValues.get(param.getId());
			if(paramSpan != 0 && !(adjustedSize / paramSpan < fixThreshold)) {
				allParamsReachedMinimumROISize = false;
			}
			else{
				fixedParams.add(Param.get(param.getId(), this.objProc.getId()));
			}
		}
		
		roiSize = roiSizeAdjusted;
		// The counter keeps dropping below zero if called again; the flag just stays true.
		roiAdjustmentsLeft --;
				
		if(roiAdjustmentsLeft == 0){
			maxRoiAdjustmentsMade = true;
		}
		
		if(allParamsReachedMinimumROISize) {
			// This flag is what heuristicTerminated returns, so the search reports it is done.
			quadraticModelPhase = true;
			System.out.println("all parameters are now below roi-threshold");
		}
	}
	
	/**
	 * Makes the roi larger.
	 */
	protected void makeROILarger() {

		HashMap<Param, Double> roiSizeAdjusted = new HashMap<Param, Double>();
		
		for(Param param : roiSize.keySet()) {

			Double curSize = roiSize.get(param);
			roiSizeAdjusted.put(param, curSize * 2);
		}
		roiSize = roiSizeAdjusted;
		roiAdjustmentsLeft --;
		if(roiAdjustmentsLeft == 0){
			maxRoiAdjustmentsMade = true;
		}
	}
	
	/**
	 * Rebuilds roiSize from the bounds, skipping parameters listed in categoricalParams.
	 */
	protected void initROI() {
		
		roiSize = new HashMap<Param, Double>();
		
		for(Param param : paramToFilterValues.keySet()){
			
			if(this.categoricalParams.containsKey(param)){
				continue;
			}
			
			// Example: min 0, max 50 and roiInitValue 0.1 give 5.
			double size = (maxValues.get(param.getId()) - minValues.get(param.getId())) * roiInitValue;
			
			if(size == 0) {
				fixedParams.add(param);
			}
			
			roiSize.put(param, Double.parseDouble(f.format(size)));
		}
	}
	
	/**
	 * Takes bounds from all allowed values of each numeric parameter rather than just the filtered
	 * ones, and rebuilds the categorical maps.
	 */
	protected void extractMinMax() {
		
		minValues = new HashMap<Integer, Double>();
		maxValues = new HashMap<Integer, Double>();
		
		categoricalParams  = new HashMap<Param, ArrayList<AllowedValue>>();
		
		
		for(Param param : paramToFilterValues.keySet()) {
			
			if(param.getType() == Param.PARAM_TYPE_CATEGORICAL) {
				ArrayList<AllowedValue> values = new ArrayList<AllowedValue>();
				for( Integer valueId : paramToFilterValues.get(param).getAv_id_list()) {
					values.add(AllowedValue.get(valueId, this.objProc.getId()));
				}
				categoricalParams.put(param, values);
				continue;
			}
			double minVal = Double.MAX_VALUE;
			double maxVal = -Double.MAX_VALUE;
			
			for(AllowedValue value :Param.selectAllowedValues(param.getId(), this.objProc.getId(), new ArrayList<AllowedValue>())) {
				int valueId = value.getId();
				double curVal =  Double.parseDouble(AllowedValue.get(valueId, this.objProc.getId()).getValue());
				if(curVal < minVal) {
					minVal = curVal;
				}
				if(curVal > maxVal) {
					maxVal = curVal;
				}
			}
			minValues.put(param.getId(), minVal);
			maxValues.put(param.getId(), maxVal);
		}
		
		// Builds the Cartesian product of categorical values one parameter at a time; e.g. A {a1,
		// a2} and B {b1, b2, b3} give 6 maps.
		categoricalParamSets = new HashSet<HashMap<Param,AllowedValue>>();
		for(Param param : categoricalParams.keySet()) {
			
			if(categoricalParamSets.isEmpty()) {
			
				for(AllowedValue av : categoricalParams.get(param)) {
					
					HashMap<Param, AllowedValue> newCombo = new HashMap<Param, AllowedValue>();
					newCombo.put(param, av);
					categoricalParamSets.add(newCombo);
				}
				continue;
			}
			else {
			
				// A new set is built because adding to categoricalParamSets while iterating it
				// would throw.
				HashSet<HashMap<Param, AllowedValue>> categoricalParamSetsTmp = new HashSet<HashMap<Param,AllowedValue>>();
			
				for(AllowedValue av : categoricalParams.get(param)) {
				
					for( HashMap<Param, AllowedValue> catSet : categoricalParamSets) {
					
						HashMap<Param, AllowedValue> newCombo = new HashMap<Param, AllowedValue>();
						for(Param usedParam : catSet.keySet()) {
							newCombo.put(usedParam, catSet.get(usedParam));
						}
						newCombo.put(param, av);
						categoricalParamSetsTmp.add(newCombo);
					}
				}
				categoricalParamSets = categoricalParamSetsTmp;
			}
		}	
	}
	/**
	 * Returns 0, so nothing is dropped here; being protected, subclasses can override it.
	 */
	protected int removeIllegalJobs() {
		return 0;
	}
	
	/**
	 * Stands for one iteration in the process of finding the optimum. Jobs are created, executed and the results are evaluated.
	 */
	@Override
	public void makeOneIteration() {
		
		// At most one flag is set: larger needs a new leader, smaller needs none.
		boolean makeROILarger = false;
		boolean makeROISmaller = false;
		
		// Reset before createJobs, which adds already finished jobs to this set.
		this.currentIterationsJobs = new HashSet<Job>();
		this.createJobs(null, username, password, jobPostfix);	
		// Counts prepared jobs after finished ones were removed.
		experimentCount += preparedJobs.size();
		if(Tools.isMySQL()) {
			this.currentIterationsJobs.addAll(Common.sendJobsToCluster(this.username, this.password, "by_Newton", null, preparedJobs));
		}
		else {
			this.currentIterationsJobs.addAll(Common.sendJobLocally(null, preparedJobs));
		}
		this.privateJobs.addAll(this.currentIterationsJobs);

		resultImproved = false;
		Result best;
		if(!useOnlyFreshResults) {
			// get(0) requires at least one result to exist at this point.
			best = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id).get(0);}
		else {
			best = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id, privateJobs).get(0);}
		
		// A new leader is detected by a changed result id, not by comparing objective values.
		if(bestBeforeRun == null || best.getId() != bestBeforeRun.getId()) {
			resultImproved = true;

			// What parameter improved most?
			if(bestBeforeRun != null) {
				HashMap<Param, AllowedValue> beforeSetting = bestBeforeRun.getParamValueSettings();
				HashMap<Param, AllowedValue> newSetting = best.getParamValueSettings();
				Param paramImprovedNow = null;
				// Credits the first parameter found with a different value, in map iteration
				// order, not the one with the largest change.
				for(Param p : beforeSetting.keySet()) {
					if(!beforeSetting.get(p).getValue().equals(newSetting.get(p).getValue())) {
						paramImprovedNow = p;
						break;
					}
				}

				// A new best with the same setting as the previous one credits no parameter.
				if(paramImprovedNow != null)
					System.out.println(paramImprovedNow.getParam_name() + " improved the most");
				
				if ((paramImprovedMost != null) && (paramImprovedNow != null) && (paramImprovedNow.getId().equals(paramImprovedMost.getId()))) 
					makeROILarger = true; // make the roi larger again, if the same parameter improved in a row again
				
				// Stored so the next iteration can see whether the same parameter leads twice in a
				// row.
				paramImprovedMost = paramImprovedNow;
			}
		}
		
		if(!resultImproved) {
			makeROISmaller = true;
		}
		
		// Runs while bestBeforeRun still holds the previous leader, since createJobs only updates
		// it next iteration.
		createJobsInBetweenBestResults(null, username, password, jobPostfix);
		experimentCount += preparedJobs.size();
		
		if(Tools.isMySQL()) {
			this.privateJobs.addAll(Common.sendJobsToCluster(this.username, this.password, "in_between_bests_Newton", null, preparedJobs));
		}
		else {
			this.privateJobs.addAll(Common.sendJobLocally(null, preparedJobs));
		}
		
		// The ROI changes after both batches are sent, so it only affects the next createJobs.
		if(makeROISmaller) {
			makeROISmaller(null);
			System.out.println("Made ROI smaller");
		}
		if(makeROILarger) {
			makeROILarger();
			System.out.println("Made ROI larger");
		}

		System.out.println("\n");
	}
	
	/**
	 * Builds one job starting from the previous leader: for each job of this iteration whose
	 * objective value is higher, every numeric parameter that differs is copied into the new job;
	 * the rest keep the leader's values. Example: leader x=5, y=3; one better job has x=7, another
	 * y=2, giving x=7, y=2.
	 */
	private void createJobsInBetweenBestResults(IProgressMonitor monitor, String username, String password, String jobPostfix) {
		// Replaces the batch that was just sent, so getPreparedJobs afterwards returns only this
		// job or none.
		preparedJobs = new ArrayList<PreparedJob>();
		PreparedJob newJob = new PreparedJob();
		System.out.println("_______JOBS IN BETWEEN_______");
		
		newJob.setPrevJob(previous_job_id);
		newJob.setPrevProcess(previous_process_id);
		
		// After a first iteration of random jobs there is no previous best to move from.
		if(bestBeforeRun == null)
			return;
		HashMap<Param, AllowedValue> reference = bestBeforeRun.getParamValueSettings();
		
		for(Job job : currentIterationsJobs) {
			
			// Loads each job's result for the objective to get both its value and its setting.
			Result jobResult = Result.selectResultWithJobId(job.getProcessId(), job.getId(), objective.getId());	
			
			HashMap<Param, AllowedValue> jobSetting = jobResult.getParamValueSettings();
			
			for(Param param : reference.keySet()) {
				if(param.getType() == Param.PARAM_TYPE_CATEGORICAL) {
					continue;
				}	
				else if(!(Double.parseDouble(jobResult.getValue()) > Double.parseDouble(bestBeforeRun.getValue()))) {
					continue;
				}
				double referenceValue = Double.parseDouble(reference.get(param).getValue());
				double currentValue = Double.parseDouble(jobSetting.get(param).getValue());
				
				if(referenceValue > currentValue || referenceValue < currentValue) {
					// The allowed value is looked up by the number's plain string form for the
					// parameter's own process.
					newJob.addParamToValue(param, Param.selectAllowedValueWithValue(param.getId(), param.getProcess_id(), String.valueOf(currentValue)));
					
					if(referenceValue > currentValue) 
						System.out.println(param.getParam_name() + " -");
					else 
						System.out.println(param.getParam_name() + " +");
					
					continue;
				}
			}
		}
		
		// Fills every parameter not moved by a better job from the leader, so the job is complete.
		for(Param param : reference.keySet()) {
			if(newJob.getParamToValue().get(param) == null) {
				newJob.addParamToValue(param, reference.get(param));
			}
		}
		preparedJobs.add(newJob);
		// Drops the job if an identical one already finished; the returned jobs are not kept.
		Common.removeFinishedJobs(curProcess, preparedJobs);
		
		System.out.println(preparedJobs.size() + " in between bests");
		System.out.println("____________________________");
	}

	protected void logPreparedJobs(String type){		
	}
	
	
	public Boolean maxRoiAdjustmentsMade() {
		return maxRoiAdjustmentsMade;
	}
	
	@Override
	public ArrayList<PreparedJob> getPreparedJobs() {
		return preparedJobs;
	}

	@Override
	public ArrayList<Job> getFinishedJobs() {
		return new ArrayList<Job>();
	}
	
	public Boolean getResultImproved() {
		return resultImproved;
	}

	@Override
	public Boolean heuristicTerminated() {
		// True once makeROISmaller finds every parameter below the threshold.
		return quadraticModelPhase;
	}
	
	protected Boolean stuckBecauseMinMaxCond = false;
	
	public void setRoiInitValue(double roiInitValue) {
		this.roiInitValue = roiInitValue;
	}
	
	@Override
	public String toString() {
		return "Newton";
	}

	public void setFixThreshold(double fixThreshold) {
		this.fixThreshold = fixThreshold;
	}

	@Override
	public ArrayList<Job> getKNextFinishedJobs(int k) {
		return null;
	}

	@Override
	public void resetIdCounter() {}

	@Override
	public Result getCurrentWorkingPoint() {

		Result best;
		if(!useOnlyFreshResults) {
			best = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id).get(0);}
		else {
			best = objProc.getGlobalResults(curWorkflow.getId(), 1, objective, previous_job_id, privateJobs).get(0);}
		return best;
	}

	@Override
	public HashMap<Param, Double> getRoiSize() {
		return roiSize;
	}

	@Override
	public int getTotalNumberOfExperiments() {
		return experimentCount;
	}

	@Override
	public void addPrivateJobs(HashSet<Job> jobs) {this.privateJobs.addAll(jobs);}

	@Override
	public HashSet<Job> getPrivateJobs() {
		return this.privateJobs;
	}
}
