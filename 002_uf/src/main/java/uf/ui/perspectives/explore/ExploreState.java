package uf.ui.perspectives.explore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.TreeMap;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Result;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.explore.views.FilterView;

/**
 * Singleton state of the explore perspective: the open workflows, the selected ones, the process
 * and parameter selected in the FilterView, the open results of every open workflow and the
 * result column and data point selected in ResultSelection and Plot. Observers get one of the
 * Integer constants below as argument. openWorkflow also sends the opened Workflow itself.
 */
public class ExploreState extends Observable {

	// Constants to identify
	// which object got changed or notified.
	// Names shared with SetupState keep its numbers, so a SetupState observer may be handed them.
	public static final Integer FILTER_SAVE = 0;
	public static final Integer FILTER_LOAD = 1;
	public static final Integer FILTER_RELOAD = 2;
	public static final Integer PARAM_SELECTED = 6;
	public static final Integer WF_OPENED = 11;
	public static final Integer WF_CLOSED = 12;
	public static final Integer UPDATE_ALL = 14;
	public static final Integer WORKFLOW_SELECTED = 17;
	public static final Integer PROCESS_SELECTED = 18;
	public static final Integer RESULTS_ADDED_NORMALLY = 20;
	public static final Integer RESULTS_ADDED_FROM_FILTER = 21;
	public static final Integer RESULT_REMOVED = 22;
	public static final Integer ALL_RESULTS_REMOVED = 23;
	public static final Integer RESULT_COLUMN_SELECTED = 24;
	public static final Integer DATA_POINT_SELECTED = 25;

	private static ExploreState instance = null;

	private ArrayList<Workflow> openWorkflows = new ArrayList<Workflow>();

	/**
	 * Never empty while a workflow is open. Holds the instances of openWorkflows, so they can be
	 * used as keys of openResults.
	 */
	private ArrayList<Workflow> selectedWorkflows = new ArrayList<Workflow>();

	/**
	 * One (possibly empty) map per open workflow: result --> its parameter setting.
	 * Workflow has no hashCode of its own, so the keys are the instances of openWorkflows.
	 */
	private HashMap<Workflow, TreeMap<Result, HashMap<Param, AllowedValue>>> openResults = new HashMap<Workflow, TreeMap<Result, HashMap<Param, AllowedValue>>>();

	/**
	 * The parameters occurring in the open results of the selected workflows, keyed by
	 * "processId_paramId", because param ids repeat across processes.
	 */
	private HashMap<String, Param> openParams = new HashMap<String, Param>();

	private Process selectedProcess = null;

	private Param selectedParam = null;
	private Param previouslySelectedParam = null;
	private boolean paramChanged = false;

	/**
	 * 1-based position of the result in the open results of the first selected workflow, -1 for
	 * none.
	 */
	private int selectedResultColumn = -1;
	private int selectedDataPoint = -1;
	private int lastSelectedDataPoint = -1;

	private ExploreState() {

	}

	/**
	 * Retrieve this State
	 * 
	 * @return the State
	 */
	public static ExploreState getInstance() {

		// Created on the first call. All callers share this one instance.
		if (ExploreState.instance == null) {

			ExploreState.instance = new ExploreState();

		}

		return instance;
	}

	public ArrayList<Workflow> getOpenWorkflows() {
		return openWorkflows;
	}

	public ArrayList<Workflow> getSelectedWorkflows() {
		return selectedWorkflows;
	}

	/**
	 * Returns the open instance equal to wf (equality is by id), or wf itself when it is not open.
	 */
	private Workflow openInstance(Workflow wf) {
		int index = openWorkflows.indexOf(wf);
		return (index < 0 ? wf : openWorkflows.get(index));
	}

	/**
	 * Opens a Workflow. Opening an open workflow adds it no second time. The workflow itself is
	 * sent first, so observers can load its filter before WF_OPENED.
	 * 
	 * @param wf Workflow to be opened
	 */
	public void openWorkflow(Workflow wf) {
		if (!openWorkflows.contains(wf)) {
			openWorkflows.add(wf);
			openResults.put(wf, new TreeMap<Result, HashMap<Param, AllowedValue>>());
		}
		wf = openInstance(wf);

		wf.setOpened(true);
		wf.save();

		// The first open workflow is selected without a notification of its own.
		if (selectedWorkflows.isEmpty())
			selectedWorkflows.add(wf);

		setChanged();
		notifyObservers(wf);
		setChanged();
		notifyObservers(WF_OPENED);
	}

	/**
	 * Closes the workflow and drops its results. When it was the only selected one, the first
	 * remaining open workflow is selected. A changed selection is sent before WF_CLOSED.
	 * 
	 * @param wf Workflow that gets closed
	 */
	public void removeWorkflow(Workflow wf) {
		wf = openInstance(wf);

		wf.setOpened(false);
		wf.save();
		openWorkflows.remove(wf);
		openResults.remove(wf);

		if (selectedWorkflows.remove(wf)) {
			if (selectedWorkflows.isEmpty() && openWorkflows.size() > 0)
				selectedWorkflows.add(openWorkflows.get(0));
			refreshOpenParams();
			setChanged();
			notifyObservers(WORKFLOW_SELECTED);
		}

		setChanged();
		notifyObservers(WF_CLOSED);
	}

	/**
	 * Selects the given workflows that are open. If none of them is open, the selection stays
	 * unchanged.
	 * 
	 * @param workflows Workflows to select
	 */
	public void selectWorkflows(ArrayList<Workflow> workflows) {
		ArrayList<Workflow> selection = new ArrayList<Workflow>();
		for (Workflow wf : workflows) {
			if (openWorkflows.contains(wf))
				selection.add(openInstance(wf));
		}
		if (selection.isEmpty())
			return;

		selectedWorkflows = selection;
		refreshOpenParams();

		setChanged();
		notifyObservers(WORKFLOW_SELECTED);
	}

	public Process getSelectedProcess() {
		return selectedProcess;
	}

	/**
	 * Sets the selected process without notifying the observers.
	 */
	public void setSelectedProcess(Process process) {
		this.selectedProcess = process;
	}

	/**
	 * Selects a process, null for none (the objective tab).
	 */
	public void selectProcess(Process process) {
		this.selectedProcess = process;
		setChanged();
		notifyObservers(PROCESS_SELECTED);
	}

	public Param getSelectedParam() {
		return selectedParam;
	}

	/**
	 * Selects a parameter of the selected process.
	 * 
	 * @param param Param to select
	 * @param byUser true for a click of the user, false for the automatic selection of the first
	 *            parameter. Both notify the observers, so the values of the parameter are shown.
	 */
	public void selectParam(Param param, boolean byUser) {
		this.selectedParam = param;
		setChanged();
		notifyObservers(PARAM_SELECTED);
	}

	public Param getPreviouslySelectedParam() {
		return previouslySelectedParam;
	}

	public void setPreviouslySelectedParam(Param previouslySelectedParam) {
		this.previouslySelectedParam = previouslySelectedParam;
	}

	public void setParamChanged(boolean paramChanged) {
		this.paramChanged = paramChanged;
	}

	public void filterChanged() {
		setChanged();
		notifyObservers(FILTER_RELOAD);
	}

	public HashMap<Workflow, TreeMap<Result, HashMap<Param, AllowedValue>>> getOpenResults() {
		return openResults;
	}

	/**
	 * @return the open results of the first selected workflow, null while no workflow is selected
	 */
	public TreeMap<Result, HashMap<Param, AllowedValue>> getOpenResultsForSelectedWorkflow() {
		if (selectedWorkflows.isEmpty())
			return null;
		return openResults.get(selectedWorkflows.get(0));
	}

	/**
	 * Adds results with their parameter settings to the open results of an open workflow.
	 * 
	 * @param wf the open workflow of the results
	 * @param results result --> its parameter setting
	 * @param fromFilter true if the results are the best ones of chosen filters
	 */
	public void AddResults(Workflow wf, TreeMap<Result, HashMap<Param, AllowedValue>> results, boolean fromFilter) {
		openResults.get(openInstance(wf)).putAll(results);
		refreshOpenParams();

		setChanged();
		if (fromFilter)
			notifyObservers(RESULTS_ADDED_FROM_FILTER);
		else
			notifyObservers(RESULTS_ADDED_NORMALLY);
	}

	public void removeResult(Workflow wf, Result result) {
		openResults.get(openInstance(wf)).remove(result);
		refreshOpenParams();

		setChanged();
		notifyObservers(RESULT_REMOVED);
	}

	/**
	 * Removes the results of all workflows. Every open workflow keeps an empty map.
	 */
	public void resetResults() {
		for (TreeMap<Result, HashMap<Param, AllowedValue>> results : openResults.values())
			results.clear();
		openParams.clear();

		setChanged();
		notifyObservers(ALL_RESULTS_REMOVED);
	}

	/**
	 * @return the number of open results of all workflows
	 */
	public int getResultSize() {
		int size = 0;
		for (TreeMap<Result, HashMap<Param, AllowedValue>> results : openResults.values())
			size += results.size();
		return size;
	}

	public HashMap<Param, AllowedValue> getParamValuesForResult(Workflow wf, Result result) {
		return openResults.get(openInstance(wf)).get(result);
	}

	private void refreshOpenParams() {
		openParams.clear();
		for (Workflow wf : selectedWorkflows)
			for (HashMap<Param, AllowedValue> setting : openResults.get(wf).values())
				for (Param param : setting.keySet())
					openParams.put(param.getProcess_id() + "_" + param.getId(), param);
	}

	public HashMap<String, Param> getOpenParams() {
		return openParams;
	}

	/**
	 * Returns the process whose results are the outcome of the workflow: the end of its process
	 * chain, the one without a next process.
	 * 
	 * @return the process, null if the workflow has no such process or more than one
	 */
	public Process getObjectiveProcess(Workflow wf) {
		Process objective = null;
		for (WfToProcess wtp : wf.getWfToProcess()) {
			if (wtp.getNext_process_id() == -1) {
				if (objective != null)
					return null;
				objective = Process.get(wtp.getProcess_id());
			}
		}
		return objective;
	}

	/**
	 * A parameter is fixed if exactly one of its values is checked in the FilterView for the first
	 * selected workflow. Parameters of processes outside that workflow are not fixed.
	 */
	public boolean isParamFixed(Param param) {
		Workflow wf = selectedWorkflows.get(0);
		for (Process process : wf.getProcesses()) {
			if (process.getId().intValue() == param.getProcess_id().intValue())
				return FilterView.isFixed(wf, param);
		}
		return false;
	}

	public int getSelectedResultColumn() {
		return selectedResultColumn;
	}

	public void setResultColumnSelected(int column) {
		this.selectedResultColumn = column;
		setChanged();
		notifyObservers(RESULT_COLUMN_SELECTED);
	}

	public void setResultColumnSelectedWithoutNotify(int column) {
		this.selectedResultColumn = column;
	}

	/**
	 * Clears the selected result column without notifying the observers.
	 */
	public void nullResultColumnSelection() {
		this.selectedResultColumn = -1;
	}

	public int getSelectedDataPoint() {
		return selectedDataPoint;
	}

	public int getLastSelectedDataPoint() {
		return lastSelectedDataPoint;
	}

	/**
	 * Selects a data point, -1 for none. The data point selected before becomes the last selected
	 * one.
	 */
	public void setDataPointSelected(int dataPoint) {
		this.lastSelectedDataPoint = this.selectedDataPoint;
		this.selectedDataPoint = dataPoint;
		setChanged();
		notifyObservers(DATA_POINT_SELECTED);
	}

	/**
	 * Clears the selected and the last selected data point without notifying the observers.
	 */
	public void nullSelectedDataPoints() {
		this.selectedDataPoint = -1;
		this.lastSelectedDataPoint = -1;
	}

}
