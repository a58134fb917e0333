/*
 * Shows the processes shared by the selected workflows as tabs, and lets the user choose, per
 * workflow, which allowed values of each parameter a process filter keeps. Each process tab holds
 * a parameter table followed by one checkable value table per selected workflow, and a final tab
 * lists objective values. ExploreState drives everything through update: initFilter loads each
 * workflow's filter values into the local and DB maps, populateFolder rebuilds the tabs,
 * populateParam and populateValues fill the tables, and saveFilterLocally writes checkbox edits
 * back. The local and DB maps are compared to mark unsaved filters with "*", and askForFilterSave
 * and saveFilterToDB persist them.
 */
package uf.ui.perspectives.explore.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import uf.core.database.DB;
import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.util.CustomWidgets;
import uf.core.util.Options;
import uf.ui.dialogs.SaveFilter;
import uf.ui.perspectives.explore.ExploreState;

public class FilterView extends ViewPart implements Observer{
	
	/**The ID of the FilterView in Explore
	 * 
	 */
	public static final String ID = "UF.exploreViews.FilterView";
	/**The composite holding the tab folder
	 * 
	 */
	private Composite contentBanner = null;
	/**
	 *The contentTabber holds the tab composites for all processes common to the selected workflows, followed by the objective tab.
	 */
	private ArrayList<Composite> contentTabber = new ArrayList<Composite>();
	
	/**
	 * The tabber contains:
	 * 1) tab of selected process combination workflows.
	 * 2) tab of target function.
	 * 
	 */
	private CTabFolder tabber = null;
	
	/**
	 * maps tab index to workflow
	 * 
	 */
	private HashMap<Integer,Workflow> IndicesToWorkflow = null;
	
	/**
	 * maps tab index to process
	 * 
	 */
	private HashMap<Integer,Process> IndicesToProcess = null;
	
	/** maps process to tab index
	 * Hint: the tab index is equal to the index in populateFolder form the commonProcesses array.
	 * 
	 */
	private HashMap<Process,Integer> ProcessToIndices = null;
	
	/** maps tableitem to it's parameter.
	 * 
	 */
	private HashMap<TableItem,Param> tableItemToParam = null;
	
	/** maps tableitem to it's objective.
	 * 
	 */
	private static HashMap<TableItem,AllowedValue> tableItemToObjective = null;

	/**The parent composite
	 * 
	 */
	private Composite parent = null;
	
	/**the local filter values for a process of a workflow.
	 * structure: workflowId-->processId-->paramId-->filter values.
	 * 
	 */
	private static HashMap<Integer,HashMap<Integer,HashMap<Integer,FilterValues>>> filterValuesLocal = null;
	
	/**the filter values for a process of a workflow as stored in the database.
	 * structure: workflowId-->processId-->paramId-->filter values.
	 * 
	 */
	private static HashMap<Integer,HashMap<Integer,HashMap<Integer,FilterValues>>> filterValuesDB = null;
	
	/**the map from each workflow to the active filter of each process combination
	 * structure: workflowId-->processId-->filter.
	 */
	private static HashMap<Integer,HashMap<Integer,Filter>> wfToProcessToFilter = null;
	
	/**Saves the local information of the pre-selection of all parameters values of one process combination of a workflow. 
	 * structure: processId-->paramId-->state.
	 */
	private static HashMap<Integer,HashMap<Integer,Boolean>> checkAll = null;
	
	/**
	 * maps each value table to its workflow
	 */
	private HashMap<Table,Workflow> tableToWorkflow = null;
	
	/**
	 * Maps each row of every value table in the current tab to its allowed value. It is rebuilt on
	 * each populateValues call and read by saveFilterLocally to turn checked rows into value ids.
	 */
	private HashMap<TableItem,AllowedValue> tableItemToValue = null;
	
	/**The first table of the most recently created tab
	 * 
	 */
	private static Table table = null;
	
	/**
	 *The composite of the most recently created tab.
	 */
	private static Composite contentTab=null;
	
	/** Maps process id and workflow id to a boolean
	 * Hint: If there are unsaved changes in that process combination it is 'true'.
	 */
	private HashMap<Integer,HashMap<Integer,Boolean>> processToFilterMustBeSaved = new HashMap<Integer, HashMap<Integer,Boolean>>();
	
	/**static method to get the Filter settings in the form paramId-->filterValues
	 */
	public static HashMap<Integer, FilterValues> getFilterForProcess(int wf_id,int process_id,Filter filterToUse)
	{
		// initFilter must have run for wf_id, or the outer lookup returns null. With no filter,
		// this returns the local map itself, including the objective parameter. With a filter,
		// values are read per parameter for that filter, skipping the objective param "__OBJECTIVE".
		HashMap<Integer, FilterValues> temp = filterValuesLocal.get(wf_id).get(process_id);
		if(filterToUse == null)
			return temp;
		HashMap<Integer, FilterValues> result = new HashMap<Integer, FilterValues>();
		// Keys come from the local map, so only parameters loaded by initFilter for this process
		// are returned; the values themselves are read from the database for the given filter, not
		// from local edits.
		for(Integer paramId : temp.keySet())
		{	
			if(Param.OBJECTIVE.equals(Param.get(paramId, process_id).getParam_name()))
				continue;
			FilterValues fValues = FilterValues.SelectByFilterIdAndParamId(process_id, filterToUse.getId(), paramId, new FilterValues());
			result.put(paramId, fValues);
		}
		return result;
	}
	
	public static ArrayList<AllowedValue> getSelectedObjectives()
	{
		// Reads the live checkbox state of the objective tab. A process listed by two selected
		// workflows gets rows for each workflow, so a value can appear more than once.
		ArrayList<AllowedValue> objectives = new ArrayList<AllowedValue>();
		// Order follows the HashMap, not the table rows. Empty while there is no objective tab.
		for(TableItem it : tableItemToObjective.keySet())
		{			
			if(it.getChecked())
				objectives.add(tableItemToObjective.get(it));
		}
			
		return objectives;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) 
	{
		// The parent must be stored before createContentBanner, which builds the tab folder inside
		// it.
		this.parent = parent;
		createContentBanner();
		
		ExploreState.getInstance().addObserver(this);
		
		// The static maps are replaced here and must exist before the first update, because
		// initFilter writes into them.
		filterValuesLocal = new HashMap<Integer,HashMap<Integer,HashMap<Integer,FilterValues>>>();
		filterValuesDB = new HashMap<Integer,HashMap<Integer,HashMap<Integer,FilterValues>>>();
		wfToProcessToFilter = new HashMap<Integer,HashMap<Integer,Filter>>();
		checkAll = new HashMap<Integer,HashMap<Integer,Boolean>>();
		
		// Builds the tabs for whatever ExploreState already has selected, before the saved
		// selection is restored below.
		update(null, ExploreState.WORKFLOW_SELECTED);
		boolean first = true;
		
		
		// The last selection is restored from stored option text, with a missing or empty value
		// meaning none; text that is not a number makes Integer.parseInt throw
		// NumberFormatException.
		String lastSelectedWf = Options.getOption("lastselectedworkflow");
		String lastSelectedProcess = Options.getOption("lastselectedprocess");
		
		Workflow wf = null;
		Process pr = null;
		 
		if (lastSelectedWf != null && !lastSelectedWf.equals(""))
			wf = Workflow.get(Integer.parseInt(lastSelectedWf));
		
		if (lastSelectedProcess != null && !lastSelectedProcess.equals(""))
			pr = Process.get(Integer.parseInt(lastSelectedProcess));
		
		
		// Every workflow marked as opened is reopened in ExploreState. The first opened one is
		// selected only when no saved workflow was found.
		for(Workflow curWf : DB.getWorkflows())
		{
			if (!curWf.getOpened())
				continue;
			
			ExploreState.getInstance().openWorkflow(curWf);
			
			if(first && wf == null)
			{
				first = false;
				ArrayList<Workflow> firstWf = new ArrayList<Workflow>();
				firstWf.add(curWf);
				ExploreState.getInstance().selectWorkflows(firstWf);
			}
				
		}
		
		// A saved workflow wins over the first opened one, and its saved process is selected only
		// if that workflow is opened.
		if(wf != null)
		{
			ArrayList<Workflow> firstWf = new ArrayList<Workflow>();
			firstWf.add(wf);
			ExploreState.getInstance().selectWorkflows(firstWf);
			
			if(pr != null)
				if (wf.getOpened())
					ExploreState.getInstance().selectProcess(pr);
			
		}
		
		// UPDATE_ALL re-reads the filters of all open workflows and rebuilds the folder with the
		// final selection.
		update(null, ExploreState.UPDATE_ALL);
		
	}
	
	private void createContentBanner()
	{
		// FillLayout lets the tab folder take the whole view.
		contentBanner = new Composite(parent,SWT.NONE);
		contentBanner.setLayout(new FillLayout());
				
		tabber = new CTabFolder(contentBanner,SWT.HORIZONTAL | SWT.TOP);
		tabber.setUnselectedCloseVisible(false);
		
		tabber.setSimple(false);
		
		tabber.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The selected tab index is mapped back to its process. The objective tab sits one
				// past the last process index and has no entry, so selecting it passes null.
				ExploreState.getInstance().selectProcess(IndicesToProcess.get(new Integer(tabber.getSelectionIndex())));
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				System.out.println("B");
				
			}
		});
		
	}
	
	private void createObjectiveTab()
	{
		// Recreated on each call, so only the rows of the newest objective tab are reported by
		// getSelectedObjectives.
		tableItemToObjective = new HashMap<TableItem,AllowedValue>();
		contentTab=new Composite(tabber,SWT.NONE);
		contentTab.setLayout(new FillLayout());
		String column[]=new String[1];
		column[0]="Objective";
		table=CustomWidgets.createTable(contentTab, column,true);
		
		
		
		table.getColumn(0).addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// Clicking the header checks every row if at least one is unchecked, and otherwise
				// clears them all. For example, with three rows and one unchecked, all three
				// become checked; a second click clears all three.
				boolean existsUnchecked = false;
				for(TableItem ti : tableItemToObjective.keySet())
				{
					existsUnchecked |= !ti.getChecked();
					if(existsUnchecked)
						break;
				}
				
				if(existsUnchecked)
				{
					for (TableItem ti : tableItemToObjective.keySet())
					{
						ti.setChecked(true);
					}
					
				}
				else
				{
					for (TableItem ti : tableItemToObjective.keySet())
					{
						ti.setChecked(false);
					}
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				//ignore
			}
		});
		// Added after all process composites, so its index in contentTabber equals the number of
		// common processes, which populateFolder relies on.
		contentTabber.add(contentTab);
		
		// Rows are built for every process of every selected workflow, not only the common ones;
		// each process's values are sorted and start checked.
		for (Workflow wf : ExploreState.getInstance().getSelectedWorkflows())
		{

			List<Process> processes=wf.getProcesses();
			for (Process process : processes) {
				List<AllowedValue> objectives = Param.selectAllowedValues(Process.selectObjectiveParameter(process.getId()).getId(), process.getId(), new ArrayList<AllowedValue>());
				Collections.sort(objectives);
				for (AllowedValue av : objectives)
				{
					TableItem temp = new TableItem(table, SWT.NONE);
					temp.setText(0, av.getValue());
					temp.setChecked(true);
					tableItemToObjective.put(temp, av);
				}
			}
		}	
	
	}

	
	private void createTableBanner(Process p)
	{
		// Builds a tab whose first table lists parameter names and whose later tables hold one
		// value table per selected workflow, in selection order. populateValues and
		// saveFilterLocally find workflow i's table at child index i+1.
		contentTab=new Composite(tabber,SWT.NONE);
		contentTab.setLayout(new FillLayout());
		String column[]=new String[1];
		column[0]="Param";
		
		table=CustomWidgets.createTable(contentTab, column,false);
		if(p == null)
			return;
		for (Workflow wf : ExploreState.getInstance().getSelectedWorkflows())
		{
			String columnHeader = "";
			
			if(processToFilterMustBeSaved.get(p.getId()) == null || wf == null || p == null)
			{
				if(processToFilterMustBeSaved.get(p.getId()).get(wf.getId()) == null)
				{
					System.out.println("BAAAAAM");
				}
				System.out.println("BAAAAAM");
			}
			
			// The header shows the filter assigned to this process in the workflow, with "*" when
			// it has unsaved changes. This read needs initFilter to have set the flag for this
			// process and workflow.
			if(processToFilterMustBeSaved.get(p.getId()).get(wf.getId()))
			{
				columnHeader = " [*" + Process.SelectFilterInWorkflow(p.getId(), wf.getId(), new Filter()).getName()+"]";
			}
			else
				columnHeader = " [" + Process.SelectFilterInWorkflow(p.getId(), wf.getId(), new Filter()).getName()+"]";
			column[0] = columnHeader;
			Table valueTable=CustomWidgets.createTable(contentTab, column,true);
			valueTable.getColumn(0).setToolTipText(columnHeader);
				
			// Any selection in a value table, including a checkbox change, copies the checks of
			// the current tab into the local filter.
			valueTable.addSelectionListener(new SelectionListener() 
			{

				@Override
				public void widgetSelected(SelectionEvent e) 
				{
					saveFilterLocally();
				}
	
				@Override
				public void widgetDefaultSelected(SelectionEvent e) 
				{
					// ignore				
				}

			});
			
			valueTable.getColumn(0).addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) 
				{
					// The toggle acts on the value table whose header was clicked.
					Process curProc = ExploreState.getInstance().getSelectedProcess();
					Param curParam = ExploreState.getInstance().getSelectedParam();					
					// The state is keyed by the selected process and parameter, which initFilter
					// sets to false for each parameter.
					Boolean curState = checkAll.get(curProc.getId()).get(curParam.getId());
					boolean allSet = true;
					boolean allUnset = true;
					for(TableItem item : valueTable.getItems())
					{
						if(item.getChecked())
							allUnset = false;
						else
							allSet = false;
					}
					
					for(TableItem item : valueTable.getItems())
					{
						if(allSet)
							item.setChecked(false);
						else if(allUnset)
							item.setChecked(true);
						else
							item.setChecked(curState);
					}
					
					if(allSet)
						checkAll.get(curProc.getId()).put(curParam.getId(), true);
					else
						if(allUnset)
							checkAll.get(curProc.getId()).put(curParam.getId(), false);
						else
							checkAll.get(curProc.getId()).put(curParam.getId(), !curState);
					
					saveFilterLocally();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) 
				{
					// ignore
				}
			});
			// Lets saveFilterLocally find the workflow that a value table belongs to.
			tableToWorkflow.put(valueTable,wf);
		}
		
	
		contentTabber.add(contentTab);	
	    
	}
	

	private void populateFolder(ArrayList<Workflow> selectedWorkflows)
	{
		// The common processes are computed on getCopy results of the selected workflows rather
		// than on the selection's own objects.
		ArrayList<Workflow> copySelected = new ArrayList<Workflow>();
		for(Workflow wf : selectedWorkflows)
			copySelected.add(wf.getCopy());
		
		ArrayList<Process> commonProcesses = (ArrayList<Process>) DB.getCommonProcesses(copySelected);
		
		// Old tabs are disposed and all index maps are rebuilt, because tab indices change
		// whenever the selection changes.
		resetTabber();
		IndicesToProcess = new HashMap<Integer,Process>();
		ProcessToIndices = new HashMap<Process,Integer>();
		contentTabber = new ArrayList<Composite>();
		tableToWorkflow = new HashMap<Table,Workflow>();
		// Without common processes there is no objective tab, and the items of the old one are gone.
		tableItemToObjective = new HashMap<TableItem,AllowedValue>();
		
		// With no workflow selected, the folder stays empty.
		if (selectedWorkflows.size() == 0)
			return;
		
		boolean selectNewProcess = true;
		
		// The current process is kept if it is still common to the selection; otherwise the first
		// common process becomes selected below.
		if(commonProcesses.contains(ExploreState.getInstance().getSelectedProcess()))
			selectNewProcess = false;
		
		// fill the tabber with the known processes
		for(int i=0;i<commonProcesses.size();i++)
		{
			// Index i names the same process in both maps and in contentTabber, since each
			// createTableBanner call appends exactly one composite.
			IndicesToProcess.put(i, commonProcesses.get(i));
			ProcessToIndices.put(commonProcesses.get(i), i);
			CTabItem item = new CTabItem(tabber,SWT.NONE);
			item.setShowClose(false);
			item.setText(commonProcesses.get(i).getName());
			createTableBanner(commonProcesses.get(i));
			item.setControl(contentTabber.get(i));
		}
		
		// create objective tab manually
		if(commonProcesses.size()>0)
		{
			CTabItem item = new CTabItem(tabber,SWT.NONE);
			item.setShowClose(false);
			item.setText("Objective");
			createObjectiveTab();
			// The objective composite was appended last, at the index equal to the number of
			// process tabs.
			item.setControl(contentTabber.get(commonProcesses.size()));
		}
		
		if (selectNewProcess && commonProcesses.size() > 0)
			ExploreState.getInstance().setSelectedProcess(commonProcesses.get(0));

		// The tab of the selected process is shown, which is the first one unless it was kept.
		if (tabber.getItemCount() > 0)
			tabber.setSelection(ProcessToIndices.get(ExploreState.getInstance().getSelectedProcess()));
		// The parameter table is filled only for the selected process, whose tab was just
		// selected.
		if(commonProcesses.size()>0)
			populateParam(ExploreState.getInstance().getSelectedProcess());
	}
	
	private void resetTabber()
	{
		// Only the tab items are disposed here; the composites they showed are replaced when
		// contentTabber is rebuilt.
		for (CTabItem i : tabber.getItems())
			i.dispose();		
	}
	
	
	/**
	 * Fills the parameter table of the selected tab with the parameters of the given process.
	 */
	private void populateParam(Process process)
	{
		if(process == null)
			return;
	
		if (tabber.getItemCount() > 0 && ExploreState.getInstance().getSelectedWorkflows().size() != 0)
		{
			// Each table from CustomWidgets.createTable is expected to be the first child of its
			// own composite within the tab, so the parameter table is found through the first such
			// composite.
			assert(((Composite)((Composite)tabber.getItem(tabber.getSelectionIndex()).getControl()).getChildren()[0]).getChildren()[0] instanceof Table);
			
			Table paramTable = (Table)((Composite)((Composite)tabber.getItem(tabber.getSelectionIndex()).getControl()).getChildren()[0]).getChildren()[0];
			paramTable.removeAll();
			// Parameters are listed in their natural sort order.
			ArrayList<Param> paramList = Process.selectParams(process.getId(), new ArrayList<Param>());
			Collections.sort(paramList);	
			
			tableItemToParam = new HashMap<TableItem,Param>();
			for(Param param : paramList)
			{
				
				TableItem temp = new TableItem(paramTable, SWT.NONE);
				temp.setText(0, param.getParam_name());
				tableItemToParam.put(temp, param);
			}
			
			// Clicking a parameter selects it in ExploreState with the flag true; each call to
			// this method adds one more listener to the table.
			paramTable.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) 
				{
					ExploreState.getInstance().selectParam(tableItemToParam.get(paramTable.getSelection()[0]),true);
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) 
				{
					// ignore			
				}
			});
			
			// The first parameter is selected automatically with the flag false, which makes
			// ExploreState report a parameter for the value tables.
			if (paramTable.getItemCount() > 0) 
			{
				paramTable.setSelection(0);
				ExploreState.getInstance().selectParam(tableItemToParam.get(paramTable.getSelection()[0]),false);
				
			}
			
		// Keeps the tab of the given process shown after its table is filled.
		this.tabber.setSelection(ProcessToIndices.get(process));
			
		
		}
	}
	
	
	private void populateValues(Param param)
	{
		// The parameter counts as changed when there was no previous one, or when its process or
		// id differ from the previous one.
		if(ExploreState.getInstance().getPreviouslySelectedParam() == null || 
				!param.getProcess_id().equals(ExploreState.getInstance().getPreviouslySelectedParam().getProcess_id()) || 
				!param.getId().equals(ExploreState.getInstance().getPreviouslySelectedParam().getId()))
			ExploreState.getInstance().setParamChanged(true);
		
		ExploreState.getInstance().setPreviouslySelectedParam(param);
		
		// More than one tab means at least one process tab plus the objective tab. Value tables
		// start at child index 1, since child 0 holds the parameter table.
		if (tabber.getItemCount() > 1 && ExploreState.getInstance().getSelectedWorkflows().size() != 0)
		{
			int count = 1;
			
			tableItemToValue = new HashMap<TableItem,AllowedValue>();
			for(Workflow wf : ExploreState.getInstance().getSelectedWorkflows())
			{
				assert(((Composite)((Composite)tabber.getItem(tabber.getSelectionIndex()).getControl()).getChildren()[count]).getChildren()[0] instanceof Table);				
				Table valueTable = (Table)((Composite)((Composite)tabber.getItem(tabber.getSelectionIndex()).getControl()).getChildren()[count]).getChildren()[0];
				valueTable.removeAll();
				// Every workflow shows the same sorted allowed values; only which of them are
				// checked differs per workflow.
				ArrayList<AllowedValue> valueList = Param.selectAllowedValues(param.getId(), param.getProcess_id(), new ArrayList<AllowedValue>());
				Collections.sort(valueList);
				
				int wf_id = wf.getId();
				int process_id = param.getProcess_id();
				int param_id = param.getId();
				
				// Without filter state for this workflow and process, the method stops, so the
				// tables of later workflows stay as they were.
				if(filterValuesLocal.get(wf_id) == null || filterValuesLocal.get(wf_id).get(process_id) == null)
				{
					return;
				}
				
				FilterValues fv = filterValuesLocal.get(wf_id).get(process_id).get(param_id);
				
				
				for(AllowedValue value : valueList)
				{
					TableItem temp = new TableItem(valueTable, SWT.NONE);
					temp.setText(0, value.getValue());
					
					// A row starts checked only when its value id is in the local filter for this
					// workflow, process and parameter.
					if(fv.getAv_id_list().contains(value.getId()))
						temp.setChecked(true);
					
					tableItemToValue.put(temp, value);
				}
				
				count++;
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {

	}

	@Override
	public void dispose()
	{
		// Deregistering stops ExploreState from notifying this view after its widgets are gone.
		ExploreState.getInstance().deleteObserver(this);
		super.dispose();
	}

	@Override
	public void update(Observable arg0, Object arg1) 
	{

		// received a notification from the workflow now initialize the top level filter
		if (arg1 instanceof Workflow)
		{
			// A workflow sent as the argument only reloads its filter state; the tabs are not
			// rebuilt.
			initFilter((Workflow) arg1);
		}
		else if (arg1 instanceof Integer)
		{
			if ((Integer)arg1 == ExploreState.FILTER_SAVE)
			{
				
			}
			else if ((Integer)arg1 == ExploreState.WORKFLOW_SELECTED)
			{
				// As for UPDATE_ALL, the filters come first, because the tab headers read them.
				for (Workflow wf : ExploreState.getInstance().getSelectedWorkflows())
				{
					initFilter(wf);
				}
				
				populateFolder(ExploreState.getInstance().getSelectedWorkflows());
			}
			else if ((Integer)arg1 == ExploreState.PROCESS_SELECTED)
			{
				// A process change only refills the parameter table of the tab already shown.
				populateParam(ExploreState.getInstance().getSelectedProcess());
			}
			else if ((Integer)arg1 == ExploreState.PARAM_SELECTED)
				populateValues(ExploreState.getInstance().getSelectedParam());
			else if ((Integer)arg1 == ExploreState.FILTER_RELOAD)
			{
				// For each selected workflow, the unsaved marks of its processes are cleared, its
				// filter values reread and the folder rebuilt, after which the previous tab and
				// process are shown again. checkAll is reset and then refilled by initFilter for
				// that workflow's processes only.
				for(Workflow wf : ExploreState.getInstance().getSelectedWorkflows())
				{
					
					int old = tabber.getSelectionIndex();
					Process oldProc = ExploreState.getInstance().getSelectedProcess();
					
					for(Process pr : Workflow.selectWfProcesses(wf.getId(), new ArrayList<Process>()))
					{
						if(this.processToFilterMustBeSaved.get(pr.getId()) != null)
							this.processToFilterMustBeSaved.get(pr.getId()).put(wf.getId(), false);
					}
					
					this.checkAll = new HashMap<Integer,HashMap<Integer,Boolean>>();
					initFilter(wf);
					populateFolder(ExploreState.getInstance().getSelectedWorkflows());
					tabber.setSelection(old);
					populateParam(oldProc);
				}
			}
			else if ((Integer)arg1 == ExploreState.FILTER_LOAD)
			{	
				// Unsaved changes of the selected process are offered for saving first, because
				// initFilter overwrites the local values with the stored ones.
				askForFilterSave();
				for (Workflow wf : ExploreState.getInstance().getSelectedWorkflows())
				{
					initFilter(wf);
				}
			}
			else if ((Integer)arg1 == ExploreState.WF_CLOSED)
				populateFolder(ExploreState.getInstance().getSelectedWorkflows());
			else if ((Integer)arg1 == ExploreState.WF_OPENED)
				populateFolder(ExploreState.getInstance().getSelectedWorkflows());
			else if ((Integer)arg1 == ExploreState.UPDATE_ALL)
			{
				// All open workflows are reread, not just the selected ones, so later selections
				// find their filters ready.
				for(Workflow wf : ExploreState.getInstance().getOpenWorkflows())
					initFilter(wf);
				populateFolder(ExploreState.getInstance().getSelectedWorkflows());
			}
		}
	}
	
	public void askForFilterSave()
	{
		Process pr = ExploreState.getInstance().getSelectedProcess();
		
		// Nothing to save without a selected process or any tabs.
		if(pr == null)
			return;
		
		if(tabber.getItemCount() == 0)
			return;
		
		// This is the same map that saveFilterToDB and the update below change, so it reflects
		// their writes.
		HashMap<Integer,Boolean> wfToSave = processToFilterMustBeSaved.get(pr.getId());
		
		for(Workflow wf : ExploreState.getInstance().getSelectedWorkflows())
		{
			if (wfToSave.get(wf.getId()) != null && wfToSave.get(wf.getId()))
			{				
				// Each selected workflow with unsaved changes to this process gets a notice, then
				// a save dialog preset with its active filter.
				MessageDialog.openInformation(
			            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			            "Unsaved Filtersettings",
			            "The current filter has not been saved yet. Either save it in the next Dialog or changes to this filter will be lost");

				SaveFilter messageBox = new SaveFilter(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),wfToProcessToFilter.get(wf.getId()).get(pr.getId()));
				
				int response = messageBox.open();
				
				// On OK, a null name writes into the currently assigned filter and a given name
				// saves under that name; on cancel the unsaved mark stays.
				if (response == Dialog.OK)
				{
					if (messageBox.getFilterName() == null)
						saveFilterToDB(pr,wf,null);
					else
						saveFilterToDB(pr,wf,messageBox.getFilterName());
				
					processToFilterMustBeSaved.get(pr.getId()).put(wf.getId(), false); 
				}
				Filter filter = wfToProcessToFilter.get(wf.getId()).get(pr.getId());
				// The header is rewritten on child 1, the value table of the first selected
				// workflow, using the mark as it is after the dialog.
				Table valueTable = (Table) ((Composite) ((Composite) tabber.getItem(tabber.getSelectionIndex()).getControl()).getChildren()[1]).getChildren()[0];
				
				if(wfToSave.get(wf.getId()))
				{
					
					String columnHeader = " [*" + Process.SelectFilterInWorkflow(pr.getId(), wf.getId(), new Filter()).getName()+"]";
					valueTable.getColumn(0).setText(columnHeader);
				}
				else
				{
			
					String columnHeader = " [" + Process.SelectFilterInWorkflow(pr.getId(), wf.getId(), new Filter()).getName()+"]";
					valueTable.getColumn(0).setText(columnHeader);
				}
			}
		}
	}
	
	
	private void saveFilterToDB(Process process,Workflow wf,String filterName)
	{
		// With no name, the filter already assigned to the process in this workflow has each
		// parameter's stored value list replaced by the local one.
		if(filterName == null)
		{
			Filter filter = Process.SelectFilterInWorkflow(process.getId(), wf.getId(),new Filter());
			for(Param param : Process.selectParams(process.getId(), new ArrayList<Param>()))
			{
					FilterValues fv = FilterValues.SelectByFilterIdAndParamId(process.getId(), filter.getId(), param.getId(), new FilterValues());
					fv.setAv_id_list(this.filterValuesLocal.get(wf.getId()).get(process.getId()).get(param.getId()).getAv_id_list());
					fv.save();
			}
		}
		else
		{
			ArrayList<Filter> filterWithName = Filter.selectFilterByName(process.getId(), filterName, new ArrayList<Filter>());
			// A new name creates a Filter with one FilterValues row per parameter copied from the
			// local state, plus an empty row for the objective parameter, and then points the
			// workflow's process link at it.
			if (filterWithName.size() < 1)
			{
				
				processToFilterMustBeSaved.get(process.getId()).put(wf.getId(), false);
				
				// filter does not exists, so make a new one
				Filter f = new Filter();
				f.setName(filterName);
				f.setProcess_id(process.getId());
				f.save();
				
				for (Param p : Process.selectParams(process.getId(), new ArrayList<Param>()))
				{
					FilterValues fv = new FilterValues();
					fv.setFilter_id(f.getId());
					fv.setParam_id(p.getId());
					fv.setProcess_id(process.getId());
					fv.setAv_id_list(this.filterValuesLocal.get(wf.getId()).get(process.getId()).get(p.getId()).getAv_id_list());
					fv.save();
				}
				
				Param oParam = Process.selectObjectiveParameter(process.getId());
				FilterValues fv = new FilterValues();
				fv.setFilter_id(f.getId());
				fv.setParam_id(oParam.getId());
				fv.setProcess_id(process.getId());
				fv.setAv_id_list(new ArrayList<Integer>());
				fv.save();
				
				WfToProcess toUpdate = WfToProcess.SelectByProcessAndWorkflow(process.getId(), wf.getId());
				toUpdate.setFilter_id(f.getId());
				toUpdate.save();
				
				ExploreState.getInstance().filterChanged();
			}
			else
			{
				// An existing name reuses the first matching filter of this process, overwrites
				// its values with the local ones and points the workflow's process link at it.
				Filter filterToUse = filterWithName.get(0);
				for(Param param : Process.selectParams(process.getId(), new ArrayList<Param>()))
				{
						FilterValues fv = FilterValues.SelectByFilterIdAndParamId(process.getId(), filterToUse.getId(), param.getId(), new FilterValues());
						fv.setAv_id_list(this.filterValuesLocal.get(wf.getId()).get(process.getId()).get(param.getId()).getAv_id_list());
						fv.save();
				}
				
				WfToProcess toUpdate = WfToProcess.SelectByProcessAndWorkflow(process.getId(), wf.getId());
				toUpdate.setFilter_id(filterToUse.getId());
				toUpdate.save();
						
				// Both named paths end with a filterChanged notification after the link to the
				// filter is saved.
				ExploreState.getInstance().filterChanged();
			}
		}
	}
	
	private void initFilter(Workflow wf)
	{
		// The workflow's entries in the local, DB and filter maps are replaced, dropping any local
		// edits for it.
		this.filterValuesLocal.put(wf.getId(), new HashMap<Integer,HashMap<Integer,FilterValues>>());
		this.filterValuesDB.put(wf.getId(), new HashMap<Integer,HashMap<Integer,FilterValues>>());
		wfToProcessToFilter.put(wf.getId(), new HashMap<Integer,Filter>());
		for (Process p : Workflow.selectWfProcesses(wf.getId(), new ArrayList<Process>()))
		{
			Filter filter = Process.SelectFilterInWorkflow(p.getId(), wf.getId(), new Filter());
			int filter_id = filter.getId();
			
			// Unsaved flags are created as false only when missing, so flags set earlier survive a
			// reload.
			if(processToFilterMustBeSaved.get(p.getId()) == null)
				processToFilterMustBeSaved.put(p.getId(), new HashMap<Integer,Boolean>());
			
			if(processToFilterMustBeSaved.get(p.getId()).get(wf.getId()) == null)
				processToFilterMustBeSaved.get(p.getId()).put(wf.getId(), false);
			
			if(checkAll.get(p.getId()) == null)
				checkAll.put(p.getId(), new HashMap<Integer, Boolean>());
			
			this.filterValuesLocal.get(wf.getId()).put(p.getId(), new HashMap<Integer,FilterValues>());
			this.filterValuesDB.get(wf.getId()).put(p.getId(), new HashMap<Integer,FilterValues>());
			wfToProcessToFilter.get(wf.getId()).put(p.getId(), filter);
			
			for (Param param : Process.selectParamsInclusiveObjectiveParameter(p.getId(), new ArrayList<Param>()))
			{
				// Each parameter's stored values, the objective parameter included, become the
				// local entry, and the DB map holds a getCopy of that entry; saveFilterLocally
				// compares the two to find unsaved edits.
				filterValuesLocal.get(wf.getId()).get(p.getId()).put(param.getId(),Param.selectFilterValues(param.getId(),p.getId(),filter_id, new FilterValues()).getCopy());
				filterValuesDB.get(wf.getId()).get(p.getId()).put(param.getId(),filterValuesLocal.get(wf.getId()).get(p.getId()).get(param.getId()).getCopy());
				// The header toggle state of each parameter starts as false.
				checkAll.get(p.getId()).put(param.getId(), false);
			}
		}
		
	}
	
	public static boolean isFixed(Workflow wf, Param param)
	{
		// initFilter must have run for the workflow. A parameter is fixed when exactly one value
		// is checked locally; zero or several give false.
		HashMap<Integer, FilterValues> fValues = filterValuesLocal.get(wf.getId()).get(param.getProcess_id());
		if(fValues.get(param.getId()).getAv_id_list().size() == 1)
			return true;
		else
			return false;
	}
	
	private void saveFilterLocally()
	{	
		// Nothing is written until a parameter is selected.
		Param param = ExploreState.getInstance().getSelectedParam();
		if (param == null)
			return;
		
		for(int i = 0; i < ExploreState.getInstance().getSelectedWorkflows().size(); i++)
		{
			// Value table i+1 belongs to the i-th selected workflow; the workflow is read from
			// tableToWorkflow rather than from the selection order.
			Table valueTable = (Table) ((Composite) ((Composite) tabber.getItem(tabber.getSelectionIndex()).getControl()).getChildren()[i+1]).getChildren()[0];
			Workflow wf = tableToWorkflow.get(valueTable);
			
			Process p = ExploreState.getInstance().getSelectedProcess();
			
			int p_id = p.getId();
			int wf_id = wf.getId();
			int param_id = param.getId();
			
			Filter filter = Process.SelectFilterInWorkflow(p_id, wf_id, new Filter());
			
			int filterId = filter.getId();
			//checkedIDs
			ArrayList<Integer> checkedIDs = new ArrayList<Integer>();
			// Checked rows are turned into allowed value ids through the rows' mapping.
			for(TableItem ti : valueTable.getItems())
			{
				if(ti.getChecked())
				{
					checkedIDs.add(tableItemToValue.get(ti).getId());
				}
			}
			
			
			
			FilterValues fv = this.filterValuesLocal.get(wf.getId()).get(p.getId()).get(param.getId());
			
			fv.setAv_id_list(checkedIDs);
			
			FilterValues fLocal = this.filterValuesLocal.get(wf_id).get(p_id).get(param_id);
			FilterValues fDB = this.filterValuesDB.get(wf_id).get(p_id).get(param_id);
			
			boolean wrongSize = false;
			
			// A different count of checked ids means the filter has changed.
			if(fLocal.getAv_id_list().size() != fDB.getAv_id_list().size())
			{
				wrongSize = true;
				this.processToFilterMustBeSaved.get(p.getId()).remove(wf_id);
				this.processToFilterMustBeSaved.get(p.getId()).put(wf_id, true);
			}	
			
			// Every pair of ids is tested for being contained in the other list, and the first
			// failed pair marks the filter unsaved. For example, local [3,5] against stored [3,7]:
			// the pair (3,7) fails, because 7 is not in the local list.
			for(Integer paramLocal : fLocal.getAv_id_list())
			{
				for(Integer paramDB : fDB.getAv_id_list())
				{
					if(fLocal.getAv_id_list().contains(paramDB) && fDB.getAv_id_list().contains(paramLocal))
					{
						
					}
					else
					{
						this.processToFilterMustBeSaved.get(p.getId()).remove(wf_id);
						this.processToFilterMustBeSaved.get(p.getId()).put(wf_id, true);
						break;
					}
				}
			}
			
			// check all params.
			
			boolean okay = true;
			// Once marked, every parameter of the process is compared, because a match on this
			// parameter alone would not show edits made to the others.
			if(this.processToFilterMustBeSaved.get(p.getId()).get(wf_id))
			for(Param pa : Process.selectParams(p.getId(), new ArrayList<Param>()))
			{
				fLocal = this.filterValuesLocal.get(wf_id).get(p_id).get(pa.getId());
				fDB = this.filterValuesDB.get(wf_id).get(p_id).get(pa.getId());
				// Lists of different length differ, also when one of them is empty.
				if(fLocal.getAv_id_list().size() != fDB.getAv_id_list().size())
					okay = false;
				for(Integer paramLocal : fLocal.getAv_id_list())
				{
					for(Integer paramDB : fDB.getAv_id_list())
					{
						if(fLocal.getAv_id_list().contains(paramDB) && fDB.getAv_id_list().contains(paramLocal))
						{
							
						}
						else
						{
							this.processToFilterMustBeSaved.get(p.getId()).remove(wf_id);
							this.processToFilterMustBeSaved.get(p.getId()).put(wf_id, true);
							okay = false;
							break;
						}
						if(!okay)
							break;
					}
					if(!okay)
						break;
				}
				if(!okay)
					break;
			}
			
			// The mark is cleared only when this parameter's list had the stored size and no
			// parameter differs, so undoing an edit restores the plain header. For example, stored
			// [3,5], unchecking 5 marks it, and checking 5 again clears it.
			if(okay && !wrongSize)
			{
				this.processToFilterMustBeSaved.get(p.getId()).remove(wf_id);
				this.processToFilterMustBeSaved.get(p.getId()).put(wf_id, false);
			}
			
			// The header shows the assigned filter's name, with "*" while the mark is set.
			if(this.processToFilterMustBeSaved.get(p.getId()).get(wf_id))
			{
				String columnHeader = " [*" + Process.SelectFilterInWorkflow(p.getId(), wf.getId(), new Filter()).getName()+"]";
				valueTable.getColumn(0).setText(columnHeader);
			}
			else
			{
				String columnHeader = " [" + Process.SelectFilterInWorkflow(p.getId(), wf.getId(), new Filter()).getName()+"]";
				valueTable.getColumn(0).setText(columnHeader);
			}
			
		}
		
	}
	
}
