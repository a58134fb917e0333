/*
 * SetupState is one shared observable that holds what the setup view shows: the open workflows,
 * the selected workflow and process, the parameters of that process and of its predecessor, and
 * two heuristics. Selection runs from workflow to process, then to the predecessor's parameter and
 * then to the process's own parameter. Each step loads its lists from the database and calls
 * notifyObservers with an Integer code naming what changed. The flags selectWfCall,
 * selectProcessCall and previousNotifiedObservers carry context into these nested calls, so the
 * "previously selected" fields stay right and duplicate notifications are held back. The last
 * selected workflow and process are kept in Options so that update() can restore them.
 */
package uf.ui.perspectives.setup;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Observable;

import uf.core.database.DB;
import uf.core.database.entities.Filter;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.heuristics.Heuristic;
import uf.core.jobManagement.heuristics.OwnHeuristic;
import uf.core.util.Options;

public class SetupState extends Observable {
	
	// Constants to identify
	// which object got changed or notified
	public static final Integer FILTER_SAVE = 0;
	public static final Integer FILTER_LOAD = 1;
	public static final Integer FILTER_RELOAD = 2;
	public static final Integer PROCESS_ADDED = 3;
	public static final Integer VALUE_SORTING_CHANGED = 4;
	public static final Integer PREV_PARAM_SELECTED = 5;
	public static final Integer PARAM_SELECTED = 6;
	public static final Integer UPDATE_PREV_HEURISTIC = 7;
	public static final Integer UPDATE_OWN_HEURISTIC = 8;
	public static final Integer WF_TO_PROCESS_CHANGED = 9;
	public static final Integer PROCESS_REMOVED = 10;
	public static final Integer WF_OPENED = 11;
	public static final Integer WF_CLOSED = 12;
	public static final Integer CATEGORY_EDITED = 13;
	public static final Integer UPDATE_ALL = 14;
	public static final Integer REFRESH_OWNPARAMS = 15;
	public static final Integer PARAM_SORTING_CHANGED = 16;
	public static final Integer WORKFLOW_SELECTED = 17;
	public static final Integer PROCESS_SELECTED = 18;
	public static final Integer HEURISTIC_FINISHED = 19;
	
	
	/**
	 * Created by the first getInstance call; the private constructor stops any other code from
	 * making a second one.
	 */
	private static SetupState instance = null;

	/**
	 * Filled by refreshWorkflows from the database's opened flag and changed by openWorkflow and
	 * closeWorkflow. The getter hands out this same list, so a caller that changes it changes this
	 * state.
	 */
	private ArrayList<Workflow> openWorkflows = new ArrayList<Workflow>();
	
	/**
	 * Contains all processes, which are contained in the currently selected Workflow
	 */
	private ArrayList<Process> openProcesses = new ArrayList<Process>();
	
	/**
	 * Contains all links to the mapping table wftoprocess of the table wftoprocess.
	 * It links all openProcesses to the currently selected workflow.
	 */
	private ArrayList<WfToProcess> openWfToProcess = new ArrayList<WfToProcess>();
	
	/**
	 * The own list is loaded from selectedProcess in selectProcess and refreshOwnParams. The
	 * previous list is reloaded only when a predecessor exists, so otherwise it keeps the last
	 * loaded contents.
	 */
	private ArrayList<Param> openParamsInOwnParam = new ArrayList<Param>();
	private ArrayList<Param> openParamsInPreviousParam = new ArrayList<Param>();

	private Workflow selectedWorkflow = null;
	private Workflow previouslySelectedWorkflow = null;
	
	private Process selectedProcess = null;
	/**
	 * Set only by selectProcessInProcesses and never by the workflow, process or parameter
	 * selection methods.
	 */
	private Process selectedProcessInProcesses = null;
	private Process previousProcess = null;
	
	private Param selectedParamInOwnParam = null;
	private Param selectedParamInPreviousParam = null;

	private Param previouslySelectedParamInOwnParam = null;
	private Param previouslySelectedParamInPreviousParam = null;
	
	private Heuristic prevHeuristic = null;
	private OwnHeuristic ownHeuristic = null;
	
	/**
	 * Both param flags start true and are set true again on each selection; only the public
	 * setters reset them to false.
	 */
	private boolean filterInOwnParamChanged = false;
	private boolean paramInOwnParamChanged = true;
	private boolean paramInPreviousParamChanged = true;

	/**
	 * selectWfCall stops selectProcess from overwriting previouslySelectedWorkflow, which
	 * selectWorkflow has already set. selectProcessCall marks a parameter selection made from
	 * selectProcess. previousNotifiedObservers suppresses the next PREV_PARAM_SELECTED.
	 */
	private boolean selectWfCall = false;
	private boolean selectProcessCall = false;
	private boolean previousNotifiedObservers = false;

	public ArrayList<Workflow> getOpenWorkflows() {
		return openWorkflows;
	}
	
	public void setOpenWorkflows(ArrayList<Workflow> openWorkflows) {
		this.openWorkflows = openWorkflows;
	}

	public Workflow getSelectedWorkflow() {
		return selectedWorkflow;
	}
	

	private SetupState() {
		
	}
		
	/**
	 * Retrieve this State
	 * 
	 * @return the State
	 */
	public static SetupState getInstance() {
		
		if (SetupState.instance == null) {
			
			SetupState.instance = new SetupState();

		}
		
		return instance;
	}
	
	/**
	 * closes the workflow and refreshes the GUI
	 * 
	 * @param wf - Workflow that gets closed
	 */
	public void closeWorkflow(Workflow wf) {
		
		// The closed flag is saved first, then the workflow is removed from the list by equals.
		wf.setOpened(false);
		wf.save();
		openWorkflows.remove(wf);
		
		// The first remaining open workflow is selected even when the closed one was not the
		// selected one. Its WORKFLOW_SELECTED arrives before WF_CLOSED. With none left, both
		// selections are cleared without a separate notification.
		if (openWorkflows.size()>0) {
			selectWorkflow(openWorkflows.get(0), false);
		} else {
			selectedWorkflow = null;
			selectedProcess = null;
		}

		setChanged();
		notifyObservers(WF_CLOSED);
	}
	
	public void refreshWorkflows() {
		
		// Sends no notification; callers such as updateAll notify afterwards.
		openWorkflows.clear();
		
		for (Workflow wf : DB.getWorkflows()) {
			if (wf.getOpened()) 
				openWorkflows.add(wf);
		}
	}
	
	public Workflow getPreviouslySelectedWorkflow() {
		return previouslySelectedWorkflow;
	}

	public void setPreviouslySelectedWorkflow(Workflow previouslySelectedWorkflow) {
		this.previouslySelectedWorkflow = previouslySelectedWorkflow;
	}

	/**
	 * selects a Workflow if it is open only, otherwise it stays unchanged
	 * 
	 * @param wf - Workflow to select
	 * @param readFromLastSession - should the Process last selected within this workflow be selected?
	 */
	public void selectWorkflow(Workflow wf, boolean readFromLastSession) {
		// This runs before the checks, so a null or closed wf still shifts the current selection
		// into previouslySelectedWorkflow and then returns.
		previouslySelectedWorkflow = selectedWorkflow;
		if (wf != null)
			if (wf.getOpened())
				selectedWorkflow = wf;
			else
				return;
		else
			return;
		
		openProcesses = (ArrayList<Process>)wf.getProcesses();
		openWfToProcess  = (ArrayList<WfToProcess>)wf.getWfToProcess();
		
		// Chooses the process to select. With readFromLastSession and a stored "12",
		// Process.get(12) is used; if that returns an object whose id is null, or the option is
		// null or empty, the first process is used instead.
		if (openProcesses.size() > 0) {
			selectWfCall = true;
			if (readFromLastSession){
				String lastOpenedProcess = Options.getOption("lastselectedprocess");
				if (lastOpenedProcess != null) {
					if (!lastOpenedProcess.equals("")) {
						Process lastOpened = Process.get(Integer.parseInt(lastOpenedProcess));
						if (lastOpened.getId() == null) {
							selectProcess(openProcesses.get(0), wf);
						} else {
							selectProcess(lastOpened, wf);
						}
					} else {
						selectProcess(openProcesses.get(0), wf);
					}
				} else {
					selectProcess(openProcesses.get(0), wf);
				}
			} else {
				selectProcess(openProcesses.get(0), wf);
			}
		} else {
			// With no processes, only the process and its predecessor are cleared. Parameter lists
			// and selections keep their old values, and the notification carries no code.
			selectedProcess = null;
			previousProcess = null;
			setChanged();
			notifyObservers();
		}
		// WORKFLOW_SELECTED comes after every notification sent from selectProcess.
		setChanged();
		notifyObservers(WORKFLOW_SELECTED);

	}
	
	
	/**
	 * Opens a Workflow
	 * 
	 * @param wf Workflow to be opened
	 */
	public void openWorkflow(Workflow wf) {
		// The list is appended without a duplicate check. A workflow is auto-selected only when it
		// is now the sole open one and nothing was selected before.
		wf.setOpened(true);
		
		wf.save();
		
		openWorkflows.add(wf);
		
		if (openWorkflows.size() == 1) 
			if (selectedWorkflow == null)
				selectWorkflow(wf, false);

		setChanged();
		notifyObservers(WF_OPENED);
	}
	
	public Process getSelectedProcess() {
		return selectedProcess;
	}
	
	public Process getPreviousProcess() {
		return previousProcess;
	}
	
	
	/**
	 * this method selects a process only if it is contained within the Workflow, 
	 * otherwise it stays unchanged
	 * 	
	 * @param proc Process to be selected
	 * @param workflow Workflow containing the process
	 */
	public void selectProcess(Process proc, Workflow workflow) {
		
		if (proc != null && workflow != null && workflow.getOpened()) {
			if (proc.getId() != null)
				Options.setOption("lastselectedprocess", proc.getId().toString(), true);
			Options.setOption("lastselectedworkflow", workflow.getId().toString(), true);
			if (!selectWfCall) // keep the previous workflow unless called from selectWorkflow
				previouslySelectedWorkflow = selectedWorkflow;
			selectWfCall = false;
			selectedWorkflow = workflow;
			openProcesses = (ArrayList<Process>)workflow.getProcesses();
		} else {
			// Reached when proc or workflow is null, or the workflow is closed. A process outside
			// a given workflow is ignored. Otherwise the stored process is cleared. A closed
			// workflow then returns; a null argument clears selectedProcess and requests both
			// heuristic updates.
			if (proc != null && workflow != null && !workflow.getProcesses().contains(proc)) {
				return;
			}
			Options.setOption("lastselectedprocess", "", true);
			if (workflow != null && !workflow.getOpened())
				return;
			selectedProcess = null;
			setChanged();
			notifyObservers(UPDATE_PREV_HEURISTIC);
			setChanged();
			notifyObservers(UPDATE_OWN_HEURISTIC);
			return;
		}
		
				// From here the arguments are non-null and the workflow is open.
				selectedProcess = proc;
	
				openParamsInOwnParam = Process.selectParams(proc.getId(),new ArrayList<>());
				// The first entry of selectPreviousProcesses for this workflow is the predecessor;
				// the query runs a second time when it is non-empty.
				previousProcess = (proc.selectPreviousProcesses(workflow.getId()).size() > 0 ? proc.selectPreviousProcesses(workflow.getId()).get(0) : null);
				// The workflow's mapping is marked changed before it is read again.
				workflow.setWfToProcessChanged();
				openWfToProcess = (ArrayList<WfToProcess>)workflow.getWfToProcess();
				if (previousProcess != null)
					openParamsInPreviousParam = Process.selectParams(previousProcess.getId(),new ArrayList<>());
				
				/*
				 * Select the first parameter of the previous process, if there is one.
				 * Observers are only notified there when the selected process
				 * has no parameters of its own.
				 */
				if (previousProcess != null && openParamsInPreviousParam.size() > 0) {
					// selectParamInPreviousParam clears selectProcessCall again, which is why it
					// is set once more before the own parameter is selected below.
					selectProcessCall=true;
					previousNotifiedObservers = (openParamsInOwnParam.size() > 0 ? true : false);
					selectParamInPreviousParam(openParamsInPreviousParam.get(0));
				} else {
					selectProcessCall=true;
					previousNotifiedObservers = (openParamsInOwnParam.size() > 0 ? true : false);
					selectParamInPreviousParam(null);
				}

				// Sent before the own parameter changes, so observers here still read the old
				// selectedParamInOwnParam.
				setChanged();
				notifyObservers(PROCESS_SELECTED);

				// Through selectProcessCall the first own parameter yields heuristic updates
				// instead of PARAM_SELECTED. With none, the own selection is cleared and the same
				// two updates are sent directly.
				if (openParamsInOwnParam.size() > 0) {
					selectProcessCall=true;
					selectParamInOwnParam(openParamsInOwnParam.get(0));		
				} else {
					previouslySelectedParamInOwnParam = selectedParamInOwnParam;
					selectedParamInOwnParam = null;
					setChanged();
					notifyObservers(UPDATE_PREV_HEURISTIC);
					setChanged();
					notifyObservers(UPDATE_OWN_HEURISTIC);
				}


	}

	/**
	 * Returns the parameter selected for the selected process
	 * 
	 * @return selected parameter
	 */
	public Param getSelectedParamInOwnParam() {
		return selectedParamInOwnParam;
	}

	public Param getSelectedParamInPreviousParam() {
		return selectedParamInPreviousParam;
	}
	
	/**
	 * previousNotifiedObservers is always reset at the end, so a later direct call from a view
	 * does notify.
	 */
	public void selectParamInPreviousParam(Param param) {
		previouslySelectedParamInPreviousParam = selectedParamInPreviousParam;
		selectedParamInPreviousParam = param; 
		paramInPreviousParamChanged = true;
		selectProcessCall = false;
		if (!previousNotifiedObservers) {
		setChanged();
		notifyObservers(PREV_PARAM_SELECTED);
		}
		previousNotifiedObservers = false;
	}

	public void selectParamInOwnParam(Param param) {
		// A direct selection from a view records the current workflow as previous; a call made
		// from selectProcess does not.
		if (!selectProcessCall)
			previouslySelectedWorkflow = selectedWorkflow;
		// The flag is copied before it is cleared, so it affects only this call.
		boolean tempSelectProcessCall = selectProcessCall;
		previouslySelectedParamInOwnParam = selectedParamInOwnParam;
		
		selectProcessCall = false; 
		selectedParamInOwnParam = param;
		paramInOwnParamChanged = true;
		
		if (tempSelectProcessCall) {
			setChanged();
			notifyObservers(UPDATE_PREV_HEURISTIC);
			setChanged();
			notifyObservers(UPDATE_OWN_HEURISTIC);
		} else {
			setChanged();
			notifyObservers(PARAM_SELECTED);
		}
	}

	public Process getSelectedProcessInProcesses() {
		return selectedProcessInProcesses;
	}

	/**
	 * setChanged alone sends nothing; observers learn of this only from a later notification.
	 */
	public void selectProcessInProcesses(Process selectedProcessInProcesses) {
		this.selectedProcessInProcesses = selectedProcessInProcesses;
		setChanged();
	}
	
	/**
	 * updates the whole GUI in the selected workflow when a process
	 * gets added to the workflow
	 * 
	 * @param wtp WfToProcess object to relate a Process and a Workflow
	 * @param pr process which should be added
	 */
	public void ProcessAddedToWorkflow(WfToProcess wtp, Process pr) {
        // selectedWorkflow must be set. The new process and mapping are appended to the open lists
        // directly.
        openProcesses.add(pr);
        openWfToProcess.add(wtp);
        selectedWorkflow.setChanged();
        selectedWorkflow.setWfToProcessChanged();
        // When Filter.get finds no filter for these arguments, every parameter, objective
        // parameters included, gets initFilter.
        Filter tempFilter = Filter.get(1,pr.getId());
        if (tempFilter == null) {
        	for (Param param : Process.selectParamsInclusiveObjectiveParameter(pr.getId(),new ArrayList<>()))
        		param.initFilter();
        }
        // Selecting the new process sends its own chain of notifications before PROCESS_ADDED.
        selectProcess(pr, selectedWorkflow);
        setChanged();
        notifyObservers(PROCESS_ADDED);
	}	

	public void ProcessToWorkflowDeleted(int wf_id, int process_id) {
        // Clearing both stored ids keeps update() from restoring the removed process.
        Options.setOption("lastselectedprocess","", true);
        Options.setOption("lastselectedworkflow","", true);
        selectedWorkflow.setChanged();
        selectedWorkflow.setWfToProcessChanged();
        WfToProcess.delete(wf_id, process_id);
        Workflow.get(wf_id).setChanged();
        // Reselecting without session data selects the first remaining process, or clears the
        // process when there is none.
        selectWorkflow(Workflow.get(wf_id), false);
        setChanged();
        notifyObservers(PROCESS_REMOVED);
	}

	public Process getProcessWithID(Workflow wf, int id) {
		// Only the selected workflow is searched; Objects.equals also matches when both ids are
		// null. selectedWorkflow must be non-null.
		if (Objects.equals(wf.getId(), selectedWorkflow.getId())) {
			for (Process pr : openProcesses)
				if (pr.getId() == id)
					return pr;
			return null;
		} else {
			return null;
		}
	}

	public WfToProcess getWfToProcess(int process_id) {
		// Returns the first mapping with that process id, or null when there is none.
		for (WfToProcess wftp : openWfToProcess) {
			if (wftp.getProcess_id() == process_id) {
				return wftp;
			} 
		}
		return null;
	}
	
	public ArrayList<WfToProcess> getWfToProcess() {
		return openWfToProcess;
	}
	
	public void wfToProcessReload() {
		// selectedWorkflow must be non-null.
		selectedWorkflow.setWfToProcessChanged();
		openWfToProcess = (ArrayList<WfToProcess>) selectedWorkflow.getWfToProcess();
		setChanged();
		notifyObservers(WF_TO_PROCESS_CHANGED);
	}
	
	
	
	/**
	 * notifies the observers that a process got added
	 */
	public void processAdded() {
        setChanged();
        notifyObservers(PROCESS_ADDED);
	}

	/**
	 * reloads the parameters of the selected process when its program got edited
	 * 
	 * @param pr the edited process
	 */
	public void refreshOwnParams(Process pr) {
		// Edits to other processes are ignored. The own parameter list is reloaded, but the
		// selected parameter stays as it was.
		if (selectedProcess == null || !selectedProcess.getId().equals(pr.getId()))
			return;
		openParamsInOwnParam = Process.selectParams(selectedProcess.getId(), new ArrayList<>());
		setChanged();
		notifyObservers(REFRESH_OWNPARAMS);
	}

	/**
	 * reloads the open workflows and refreshes the whole GUI
	 */
	public void updateAll() {
		// UPDATE_ALL is sent in every branch, also after any notifications from a reselection.
		refreshWorkflows();
		// As in closeWorkflow, a workflow that got closed meanwhile gives way to the first open one.
		if (selectedWorkflow != null && !openWorkflows.contains(selectedWorkflow)) {
			if (openWorkflows.size() > 0) {
				selectWorkflow(openWorkflows.get(0), false);
			} else {
				selectedWorkflow = null;
				selectedProcess = null;
			}
		}
		setChanged();
		notifyObservers(UPDATE_ALL);
	}


	public Param getPreviouslySelectedParamInOwnParam() {
		return previouslySelectedParamInOwnParam;
	}

	public boolean isParamInOwnParamChanged() {
		return paramInOwnParamChanged;
	}

	public void setParamInOwnParamChanged(boolean paramInOwnParamChanged) {
		this.paramInOwnParamChanged = paramInOwnParamChanged;
	}

	public Param getPreviouslySelectedParamInPreviousParam() {
		return previouslySelectedParamInPreviousParam;
	}

	public boolean isParamInPreviousParamChanged() {
		return paramInPreviousParamChanged;
	}

	public void setParamInPreviousParamChanged(boolean paramInPreviousParamChanged) {
		this.paramInPreviousParamChanged = paramInPreviousParamChanged;
	}
	
	public boolean isFilterInOwnParamChanged() {
		return this.filterInOwnParamChanged;		
	}

	public void setFilterInOwnParamChanged(boolean b) {
		this.filterInOwnParamChanged = b;
		
	}

	public void saveFilterInSetup() {
		setChanged();
		notifyObservers(FILTER_SAVE);
	}
	
	public void filterChanged() {
		setChanged();
		notifyObservers(FILTER_RELOAD);
	}

	/**
	 * sets the filter of the selected process in the selected workflow
	 * 
	 * @param filter Filter to use from now on
	 */
	public void loadFilter(Filter filter) {
		// The views offer to save their unsaved changes to the old filter first.
		filterInOwnParamChanged = true;
		setChanged();
		notifyObservers(FILTER_LOAD);
		// FILTER_LOAD is sent before the mapping changes, so observers still see the old filter.
		// The flag is set again afterwards so it is true whatever the observers did with it. The
		// selected process and workflow must be set.
		WfToProcess wtp = WfToProcess.SelectByProcessAndWorkflow(selectedProcess.getId(), selectedWorkflow.getId());
		wtp.setFilter_id(filter.getId());
		wtp.save();
		filterInOwnParamChanged = true;
		filterChanged();
	}
	
	
	public void update() {
		// -1 means no id is stored; null or empty options keep it.
		int wf_id = -1;
		int process_id = -1;
		if (Options.getOption("lastselectedworkflow") != null && !Options.getOption("lastselectedworkflow").equals(""))
			wf_id = Integer.parseInt(Options.getOption("lastselectedworkflow"));
		if (Options.getOption("lastselectedprocess") != null && !Options.getOption("lastselectedprocess").equals(""))
			process_id = Integer.parseInt(Options.getOption("lastselectedprocess"));
		if (wf_id != -1) {
			Workflow wf = Workflow.get(wf_id);
			if (wf != null && wf.getOpened()) {
				// selectWorkflow(wf, true) already restores the stored process; with a stored id,
				// selectProcess then runs a second time and repeats its notifications.
				selectWorkflow(wf, true);
				// select the last opened process;
				if (process_id != -1) {
					Process pr = Process.get(process_id);
					selectProcess(pr, wf);
				}
			}
		}
	}
	
	/**
	 * The previous heuristic is always notified before the own one.
	 */
	public void updateHeuristics() { 
		setChanged();
		notifyObservers(UPDATE_PREV_HEURISTIC);
		setChanged();
		notifyObservers(UPDATE_OWN_HEURISTIC);
	}

	public void updatePrevHeuristics() { 
		setChanged();
		notifyObservers(UPDATE_PREV_HEURISTIC);
	}

	public void updateOwnHeuristics() { 
		setChanged();
		notifyObservers(UPDATE_OWN_HEURISTIC);
	}
	
	public Filter getActiveFilterInOwnParam(Filter filter) {
		// The passed filter is replaced, so the result depends only on the selected process and
		// workflow, which must both be set.
		filter = Process.SelectFilterInWorkflow(selectedProcess.getId(), selectedWorkflow.getId(), new Filter());
		return filter;
	}
	
	public Filter getActiveFilterInPrevParam(Filter filter) {
		// previousProcess must be non-null.
		filter = Process.SelectFilterInWorkflow(previousProcess.getId(), selectedWorkflow.getId(), new Filter());
		return filter;
	}
	
	/**
	 * Returns the same lists, so changes by callers show up in this state.
	 */
	public ArrayList<Param> getParamsForSelectedProcess() {
		return openParamsInOwnParam;
	}
	
	public ArrayList<Param> getParamsForPreviousProcess() {
		return openParamsInPreviousParam;
	}

	/**
	 * Stored for observers to read; setting a heuristic sends no notification.
	 */
	public void setPrevHeuristic(Heuristic prevHeuristic) {
		this.prevHeuristic = prevHeuristic;
	}

	public Heuristic getPrevHeuristic() {
		return prevHeuristic;
	}

	public void setOwnHeuristic(OwnHeuristic ownHeuristic) {
		this.ownHeuristic = ownHeuristic;
	}

	public OwnHeuristic getOwnHeuristic() {
		return ownHeuristic;
	}
	
	/**
	 * Only notifies; the stored heuristics are left unchanged.
	 */
	public void heuristicFinished() {
		setChanged();
		notifyObservers(HEURISTIC_FINISHED);
	}

}
