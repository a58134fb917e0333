/*
 * Shows one tab per process of the selected workflow, each holding a parameter list and a
 * checkable list of that parameter's allowed values, whose checked values make up the process's
 * filter selection. SetupState notifications drive it: workflow and process events rebuild the
 * tabs and the parameter list, and parameter events refill the value list. State is shared through
 * static maps keyed by workflow id, process id and param id: edited selections, the selections as
 * loaded from the database, and the Filter per workflow and process. saveFilterLocally compares
 * the first two to set an unsaved flag, and saveFilterToDB writes the edits back.
 * createPartControl must run first, since it creates these maps.
 */
package uf.ui.perspectives.setup.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.util.CustomWidgets;
import uf.core.util.Options;
import uf.ui.dialogs.LoadFilterDialog;
import uf.ui.dialogs.SaveFilter;
import uf.ui.perspectives.explore.ExploreState;
import uf.ui.perspectives.setup.SetupState;

/**
 * Observes SetupState as a plain java.util.Observer; update is the single entry point for every
 * notification.
 */
public class ParameterizationFilter extends ViewPart implements Observer  {
	public static final String ID = "UF.setupViews.ParameterizationFilter";
	
	/**
	 * Return the local Filter for the current process and current workflow
	 * @return
	 */
	public static HashMap<Param, FilterValues> getFilter(){
		// Passing false means an empty value list for any parameter makes the whole filter
		// invalid.
		return getFilter(false);
	}
	
	/**
	 * Return a hash map (Param,FilterValues) which represents selected values for the Filter of the current process.
	 * The resulting Filter must contain at least one value for every parameter (except for the objective) to be valid.
	 * If this is not the case, the Filter will be non valid, and null will be returned. 
	 * Return the Filter for the current process and current workflow
	 * @param allowEmptyNumericalFilter: Whether to allow empty filters for parameters with numeric type.
	 * @return
	 */
	public static HashMap<Param, FilterValues> getFilter( boolean allowEmptyNumericalFilter ){
		// Both selections come from SetupState. The result is keyed by Param entities rebuilt from
		// the int ids stored in the static maps.
		Workflow wf = SetupState.getInstance().getSelectedWorkflow();
		Process pr = SetupState.getInstance().getSelectedProcess();

		// check if there are filter settings saved
		if( 	filterValuesDB == null 			|| filterValuesLocal == null || 
				filterValuesDB.get(wf.getId()) == null  ||
				filterValuesLocal.get(wf.getId()) == null ){
			return null;
		}

		HashMap<Param,FilterValues> paramToFilterValues = new HashMap<Param,FilterValues>();
		HashMap<Param,FilterValues> paramToFilterValuesLocal  = new HashMap<Param, FilterValues>();


		// Per-process maps of param id to FilterValues, one from the database snapshot and one
		// holding the user's edits.
		HashMap<Integer,FilterValues> paramToFilterValuesInt = filterValuesDB.get(wf.getId()).get(pr.getId());
		HashMap<Integer, FilterValues> paramToFilterValuesLocalInt = filterValuesLocal.get(wf.getId()).get(pr.getId());

		if( paramToFilterValuesLocalInt == null || paramToFilterValuesInt == null){
			return null;
		}

		// Keys are taken from the database map only; the local entry for the same id is copied
		// alongside, so a missing local entry is stored as null.
		for(Integer id : paramToFilterValuesInt.keySet()){
			paramToFilterValues.put(Param.get(id, pr.getId()), paramToFilterValuesInt.get(id));
			paramToFilterValuesLocal.put(Param.get(id, pr.getId()), paramToFilterValuesLocalInt.get(id));
		}

		// Collects the chosen FilterValues per parameter; it is returned only if no parameter
		// fails a check below.
		HashMap<Param,FilterValues> temp = new HashMap<Param,FilterValues>();
		
		
		//we are working with the "local" or DB Filter here together with a number of safety checks
		//if one of the safety checks does not pass, the Filter is not valid and null is returned
		
		for( Param param : SetupState.getInstance().getParamsForSelectedProcess()){
			// The source for each parameter is chosen in this order: local edit, database
			// snapshot, SetupState's active filter, and finally the filter linked through
			// WfToProcess. Every candidate passes the same emptiness test: an empty list is
			// rejected unless allowEmptyNumericalFilter is true and the parameter is not
			// categorical. With allowEmpty true, an empty numeric parameter is accepted while an
			// empty categorical one returns null.
			if(paramToFilterValuesLocal.get(param) != null){   //check if a local Filter exists, in this case we take that
				if( paramToFilterValuesLocal.get(param).getAv_id_list().size() < 1 && 
						( !allowEmptyNumericalFilter || param.getType() == Param.PARAM_TYPE_CATEGORICAL) ){ //exit if parameter has no value and an empty filter is not allowed for it
					return null;
				}	
				temp.put(param, paramToFilterValuesLocal.get(param));
			}
			else{
				if(paramToFilterValues.get(param) != null){  //Else check if there is a db filter, in this case we take that
					if( paramToFilterValues.get(param).getAv_id_list().size() < 1 && 
							( !allowEmptyNumericalFilter || param.getType() == Param.PARAM_TYPE_CATEGORICAL) ){ //exit if parameter has no value and an empty filter is not allowed for it
						return null;
					}
					temp.put(param, paramToFilterValues.get(param));
				}
				else{
					//if no filter value for this parameter exists, add it (find first valid dbfilter, select all valid values for this parameter)
					Filter curFilter = SetupState.getInstance().getActiveFilterInOwnParam( new Filter() );
					
					// Without an active filter in SetupState, the filter id stored in the
					// WfToProcess row for this process and workflow is used instead.
					if(curFilter == null){
						Process process = SetupState.getInstance().getSelectedProcess();
						if(process!=null && wf!=null){
							WfToProcess tempWfToProcess = WfToProcess.SelectByProcessAndWorkflow(process.getId(), wf.getId());
							if(tempWfToProcess == null)
								return null; // no WfToProcess for that
							
							Filter tempFilter = Filter.get(tempWfToProcess.getFilter_id(), process.getId());
							if(tempFilter == null)
								return null; // no filter for that
							// Reads the stored values of the linked filter for this single
							// parameter.
							FilterValues values = FilterValues.SelectByFilterIdAndParamId(process.getId(), tempFilter.getId(), param.getId(), new FilterValues());
							if( values.getAv_id_list().size() < 1 && 
									( !allowEmptyNumericalFilter || param.getType() == Param.PARAM_TYPE_CATEGORICAL) ){ //exit if parameter has no value and an empty filter is not allowed for it
								return null;
							}
							temp.put(param, values);
							
						}
						else{
							return null;
						}

						// Skips the active-filter lookup below, which needs a non-null curFilter.
						continue; 
					}
					
					// Reads this parameter's values from the filter SetupState reports as active.
					FilterValues fValues = FilterValues.SelectByFilterIdAndParamId(SetupState.getInstance().getSelectedProcess().getId(), curFilter.getId(), param.getId(), new FilterValues() );
					if( fValues == null ){
						return null;
					}
					if( fValues.getAv_id_list().size() < 1 && 
							( !allowEmptyNumericalFilter || param.getType() == Param.PARAM_TYPE_CATEGORICAL) ){ //exit if parameter has no value and an empty filter is not allowed for it
						return null;
					}
					temp.put(param, fValues );
				}


			}
		}
		// Holds an entry for each parameter returned by getParamsForSelectedProcess, since every
		// path either stores one or returns null.
		return temp;
	}

	/**
	 * FillLayout container for the tab folder, created once in createContentBanner.
	 */
	private Composite contentBanner = null;
	/**
	 * One composite per tab, in tab order; populateFolder relies on index i here matching tab i.
	 */
	private ArrayList<Composite> contentTabber = new ArrayList<Composite>();
	private CTabFolder tabber = null;
	private HashMap<Integer, Workflow> IndicesToWorkflow = null;
	/**
	 * Tab index to process and back; rebuilt by populateFolder, and read by the tab listener and
	 * populateParam.
	 */
	private HashMap<Integer,Process> IndicesToProcess = null;
	private HashMap<Process,Integer> ProcessToIndices = null;
	/**
	 * Maps each row of the parameter table to its Param, rebuilt on every populateParam call.
	 */
	private HashMap<TableItem,Param> tableItemToParam = null;
	private Composite parent = null;
	/**
	 * Workflow id to process id to param id to the user's current FilterValues. It is static so
	 * the static getters can read it, and it stays null until createPartControl runs.
	 */
	private static HashMap<Integer, HashMap<Integer,HashMap<Integer,FilterValues>>> filterValuesLocal = null;
	/**
	 * Same nesting as filterValuesLocal, but holding the values as loaded. saveFilterLocally
	 * compares against it to decide whether edits are unsaved.
	 */
	private static HashMap<Integer, HashMap<Integer,HashMap<Integer,FilterValues>>> filterValuesDB = null;
	/**
	 * Workflow id to process id to the Filter that initFilter found linked to that process in the
	 * workflow.
	 */
	private static HashMap<Integer, HashMap<Integer,Filter>> wfToProcessToFilter = null;
	/**
	 * Process id to param id to the toggle state used by the header-click handler when the values
	 * are mixed.
	 */
	private static HashMap<Integer,HashMap<Integer,Boolean>> checkAll = null;
	/**
	 * Maps each value table to the workflow it was built for; saveFilterLocally takes the workflow
	 * from here.
	 */
	private HashMap<Table,Workflow> tableToWorkflow = null;
	/**
	 * Maps each value row to its AllowedValue, rebuilt by populateValues for the table currently
	 * shown.
	 */
	private HashMap<TableItem,AllowedValue>tableItemToValue = null;
	/**
	 * Static and overwritten by each createTableBanner call, so after populateFolder they refer to
	 * the last tab built.
	 */
	private static Table table = null;
	private static Composite contentTab = null;
	/**
	 * Process id to workflow id to the unsaved flag. Unlike the static maps, it is keyed by
	 * process first; the flag adds a '*' to the value column header.
	 */
	private HashMap<Integer,HashMap<Integer,Boolean>> processToFilterMustBeSaved = new HashMap<Integer,HashMap<Integer,Boolean>>();

	
	/**
	 * With a null filterToUse, returns the live local map for the process itself. Otherwise it
	 * builds a new map with the stored values of filterToUse for each param id present locally,
	 * leaving out the objective parameter.
	 */
	public static HashMap<Integer, FilterValues > getFilterForProcess(int wf_id, int process_id, Filter filterToUse){
		HashMap<Integer, FilterValues > temp = filterValuesLocal.get(wf_id).get(process_id);
		if(filterToUse == null)
			return temp;
		HashMap<Integer, FilterValues > result = new HashMap<Integer, FilterValues >();

		for(Integer paramId : temp.keySet()){
			if(Param.OBJECTIVE.equals(Param.get(paramId, process_id).getParam_name()))
					continue;
			FilterValues fValues = FilterValues.SelectByFilterIdAndParamId( process_id, filterToUse.getId(), paramId, new FilterValues() );
			result.put(paramId, fValues);
		}
		return result;

	}

	/**
	 * The order matters: the tab folder exists before any notification can arrive, and the maps
	 * are created before the update calls, because initFilter returns early while
	 * filterValuesLocal is null.
	 */
	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		createContentBanner();
		SetupState.getInstance().addObserver(this);
		filterValuesLocal = new HashMap<Integer, HashMap<Integer,HashMap<Integer,FilterValues>>>();
		filterValuesDB = new HashMap<Integer, HashMap<Integer,HashMap<Integer,FilterValues>>>();
		wfToProcessToFilter = new HashMap<Integer, HashMap<Integer,Filter>>();
		checkAll = new HashMap<Integer, HashMap<Integer,Boolean>>();
		update(null, ExploreState.WORKFLOW_SELECTED);
		
		int selectedProcess_id, selectedWorkflow_id;
		// Stored option ids are parsed with Integer.parseInt, which throws NumberFormatException
		// on a non-numeric value.
		String lastSelectedWf = Options.getOption("lastselectedworkflow");
		String lastSelectedProcess = Options.getOption("lastselectedprocess");
		if( lastSelectedWf != null && !lastSelectedWf.equals("") ){
			selectedWorkflow_id = Integer.parseInt(lastSelectedWf);
			Workflow.get(selectedWorkflow_id);
		}
		if( lastSelectedProcess != null && !lastSelectedProcess.equals("") ){
			selectedProcess_id = Integer.parseInt(lastSelectedProcess);
			uf.core.database.entities.Process.get(selectedProcess_id);
		}
		// UPDATE_ALL loads the filters of the selected workflow and builds its tabs.
		update(null, ExploreState.UPDATE_ALL);
	}

	@Override
	public void setFocus() {
		
	}

	/**
	 * Stops SetupState notifying this view once disposed; the static filter maps keep their
	 * contents.
	 */
	public void dispose() {
		SetupState.getInstance().deleteObserver(this);
		super.dispose();
	}
	
	/**
	 * Turns a tab click into a process selection in SetupState. It is skipped while update runs,
	 * which sets muteListener for its whole duration.
	 */
	SelectionListener tabberSelectionListener = new SelectionListener() {
		public void widgetSelected( SelectionEvent e ){
			if(!muteListener)
			SetupState.getInstance().selectProcess(IndicesToProcess.get(new Integer(tabber.getSelectionIndex())), SetupState.getInstance().getSelectedWorkflow() );
		}
		public void widgetDefaultSelected( SelectionEvent e ){
		}
	};

	/**
	 * Right click on the tabs or the values: choose another filter for the selected process, or
	 * create one.
	 */
	MenuDetectListener filterMenuListener = new MenuDetectListener() {
		// Opens a menu with a single Load Filter item, or nothing when no process or workflow is
		// selected. Choosing the item opens LoadFilterDialog for the selected process and
		// workflow, and hands the chosen filter to SetupState only on OK with a non-null result.
		public void menuDetected( MenuDetectEvent e ){
			final Process pr = SetupState.getInstance().getSelectedProcess();
			final Workflow wf = SetupState.getInstance().getSelectedWorkflow();
			if( pr == null || wf == null )
				return;
			Menu popupMenu = new Menu(tabber);
			popupMenu.setLocation(e.x, e.y);
			popupMenu.setVisible(true);
			MenuItem item = new MenuItem(popupMenu, SWT.NONE);
			item.setText("Load Filter");
			item.addSelectionListener( new SelectionListener() {
				public void widgetSelected( SelectionEvent eSel ){
					LoadFilterDialog dialog = new LoadFilterDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), pr.getId(), wf.getId());
					if( dialog.open() == Window.OK && dialog.getFilter() != null )
						SetupState.getInstance().loadFilter(dialog.getFilter());
				}
				public void widgetDefaultSelected( SelectionEvent eSel ){
				}
			});
		}
	};

	/**
	 * Both listeners are attached to the folder itself, so right-clicking a tab offers the filter
	 * menu too.
	 */
	private void createContentBanner() {
		contentBanner = new Composite(parent,SWT.NONE);
		contentBanner.setLayout(new FillLayout());
		tabber = new CTabFolder(contentBanner, SWT.HORIZONTAL | SWT.TOP);
		tabber.setUnselectedCloseVisible(false);
		tabber.setSimple(false);
		tabber.addSelectionListener(tabberSelectionListener);
		tabber.addMenuDetectListener(filterMenuListener);
	}

	/**
	 * The parameter table must be created first and the value table second: populateParam,
	 * populateValues, saveFilterLocally and askForFilterSave reach them as child 0 and child 1 of
	 * the tab composite, then child 0 of that as the Table.
	 */
	private void createTableBanner(Process p){
		contentTab = new Composite(tabber,SWT.NONE);
		contentTab.setLayout(new FillLayout());

		String[] column = new String[1];
		column[0] = "Param";
		table = CustomWidgets.createTable(contentTab,column,false);

		Workflow wf = SetupState.getInstance().getSelectedWorkflow();
		String columnHeader = "";
		
		if(processToFilterMustBeSaved.get(p.getId()) == null || wf==null || p==null){
			
			if(processToFilterMustBeSaved.get(p.getId()).get(wf.getId()) == null){
				System.out.println("BAAAAAM");
			}
			System.out.println("BAAAAAM");
		}
		
		// The header names the filter linked to the process in the workflow, with a '*' when
		// unsaved; a filter named default gives " [*default]" or " [default]".
		if(processToFilterMustBeSaved.get(p.getId()).get(wf.getId())){
			columnHeader = " [*" + uf.core.database.entities.Process.SelectFilterInWorkflow(p.getId(), wf.getId(), new Filter()).getName() + "]";
		} else {
			columnHeader = " [" + uf.core.database.entities.Process.SelectFilterInWorkflow(p.getId(), wf.getId(), new Filter()).getName() + "]";
		}
		column[0] = columnHeader;
		Table table2 = CustomWidgets.createTable(contentTab,column,true);
		table2.getColumn(0).setToolTipText(columnHeader);
		table2.addMenuDetectListener(filterMenuListener);
		// Every click on the value table, checking included, stores the checked ids locally and
		// refreshes the job counts.
		table2.addSelectionListener( new SelectionListener() {
			public void widgetSelected( SelectionEvent e ){

				saveFilterLocally();
				ParameterSettingsOverview.refreshNrOfJobsLabels();
			}
			public void widgetDefaultSelected( SelectionEvent e ){
			}
		});

		// A header click cycles the checks. If all are checked, all are cleared and the flag is
		// stored as true; if none are, all are checked and false is stored. If they are mixed,
		// each row takes the stored state and its negation is stored. For example, mixed rows with
		// a stored false become all cleared, and true is stored.
		table2.getColumn(0).addSelectionListener( new SelectionListener() {
			public void widgetSelected( SelectionEvent e ){
				// The value table of the selected tab, reached through the child layout set by
				// createTableBanner.
				Table valueTable = (Table)((Composite)((Composite)(tabber.getItem(tabber.getSelectionIndex())).getControl()).getChildren()[1]).getChildren()[0];
				Process curProc = SetupState.getInstance().getSelectedProcess();
				Param curParam = SetupState.getInstance().getSelectedParamInOwnParam();
				Boolean curState = checkAll.get(curProc.getId()).get(curParam.getId());
				boolean allSet = true;
				boolean allUnset = true;
				for( TableItem item : valueTable.getItems() ){
					if( item.getChecked()){
						allUnset=false;
					}
					else{
						allSet = false;
					}
				}
				
				for( TableItem item : valueTable.getItems() ){
					if(allSet){
						item.setChecked(false);
					}
					else if(allUnset){
						item.setChecked(true);
					}
					else{
						item.setChecked( curState );
					}
				}
				if(allSet){
					checkAll.get(curProc.getId()).put(curParam.getId(), true);
				}
				else if(allUnset){
					checkAll.get(curProc.getId()).put(curParam.getId(), false);
				}
				else{
					checkAll.get(curProc.getId()).put(curParam.getId(), !curState);
				}
				saveFilterLocally();
				ParameterSettingsOverview.refreshNrOfJobsLabels();
			}

			public void widgetDefaultSelected( SelectionEvent e ){
			}
		});

		// Lets saveFilterLocally find the workflow from the table alone.
		tableToWorkflow.put(table2, wf);

		contentTabber.add(contentTab);


	}

	/**
	 * Rebuilds all tabs for the workflow; a null workflow only clears them.
	 */
	private void populateFolder( Workflow selectedWorkflow ){

		if( selectedWorkflow == null )
		{
			resetTabber();
			return;
		}

		//make sure that workflow is up to date in database
		Workflow copySelected = selectedWorkflow.getCopy();
		ArrayList<Process> commonProcesses = (ArrayList<Process>) copySelected.getProcesses();

		// Old tabs go before the index maps and composite list are replaced, so indices restart at
		// 0.
		resetTabber();

		IndicesToProcess = new HashMap<Integer,Process>();
		ProcessToIndices = new HashMap<Process,Integer>();
		contentTabber = new ArrayList<Composite>();
		tableToWorkflow = new HashMap<Table,Workflow>();

		boolean selectNewProcess = true;
		if( commonProcesses.contains(SetupState.getInstance().getSelectedProcess()) ){
			selectNewProcess = false;
		}

		// Each iteration makes one tab and one composite, so tab i, contentTabber.get(i) and
		// commonProcesses.get(i) describe the same process.
		for(int i=0;i<commonProcesses.size();i++){

			IndicesToProcess.put(i, commonProcesses.get(i));
			ProcessToIndices.put(commonProcesses.get(i), i);

			CTabItem item = new CTabItem(tabber,SWT.NONE);
			item.setShowClose(false);
			item.setText(commonProcesses.get(i).getName());
			createTableBanner(commonProcesses.get(i));
			item.setControl(contentTabber.get(i));

		}

		if( selectNewProcess == true && commonProcesses.size() > 0 ){
		}
		// Tab 0 is selected first; populateParam then switches to the selected process's tab when
		// it has one.
		tabber.setSelection(0);
		if( SetupState.getInstance().getSelectedProcess() != null ){		
		}
		populateParam(SetupState.getInstance().getSelectedProcess());

	}

	/**
	 * Disposes only the tab items, leaving the tabber ready for new ones.
	 */
	private void resetTabber(){
		for(CTabItem i : tabber.getItems()){
			i.dispose();
		}

	}

	/**
	 * Selects the process's tab, fills its parameter table sorted by Param's natural order, and
	 * reports the first row to SetupState as the selected parameter.
	 */
	private void populateParam( Process process ){


		if( process == null )
		{
			return;
		}

		if( tabber.getItemCount() == 0 )
			return;


		// A process that has no tab here (one outside the shown workflow) has no parameters to show.
		if( ProcessToIndices.get(process) == null )
			return;
		// ProcessToIndices was checked just above, so the index here is a valid tab.
		tabber.setSelection(ProcessToIndices.get(process));
		assert ((Composite)((Composite)(tabber.getItem(tabber.getSelectionIndex())).getControl()).getChildren()[0]).getChildren()[0] instanceof Table;

		// Child 0 of the tab composite holds the parameter table, as laid out by
		// createTableBanner.
		final Table paramTable = ((Table)(((Composite)((Composite)(tabber.getItem(tabber.getSelectionIndex())).getControl()).getChildren()[0]).getChildren()[0]));

		paramTable.removeAll();

		ArrayList<Param> paramList = uf.core.database.entities.Process.selectParams(process.getId(), new ArrayList<Param>());

		Collections.sort(paramList);

		// Replaced on each call, so only rows of the current parameter table resolve to a Param.
		tableItemToParam = new HashMap<TableItem,Param>();

		for(Param param : paramList){
			TableItem temp = new TableItem(paramTable,SWT.NONE);
			temp.setText(0,param.getParam_name());
			tableItemToParam.put(temp,param);
		}

		paramTable.addSelectionListener( new SelectionListener() {
			public void widgetSelected( SelectionEvent e ){
				SetupState.getInstance().selectParamInOwnParam( tableItemToParam.get(paramTable.getSelection()[0]) );
			}
			public void widgetDefaultSelected( SelectionEvent e ){
			}
		});

		// Selecting the first row by default gives the value table a parameter to show.
		if( paramTable.getItemCount() > 0 ){
			paramTable.setSelection(0);
			SetupState.getInstance().selectParamInOwnParam( tableItemToParam.get(paramTable.getSelection()[0]) );

		}

	}

	/**
	 * Fills the value table of the selected process's tab with the parameter's allowed values,
	 * sorted, checking those whose id is in the local FilterValues. For ids 3, 5 and 7 with a
	 * local list of [5], only the row for 5 is checked.
	 */
	private void populateValues( Param param ){

		if( param == null )
		{
			return;
		}

		if( tabber.getItemCount() == 0 )     //hackfix: not sure what's happening here
			return;

		int count;

		if(ProcessToIndices.get(SetupState.getInstance().getSelectedProcess()) != null){
			// Brings the selected process's tab to the front so the value table below belongs to
			// it.
			tabber.setSelection(ProcessToIndices.get(SetupState.getInstance().getSelectedProcess()));
		}

		tableItemToValue = new HashMap<TableItem,AllowedValue>();

		Workflow wf = SetupState.getInstance().getSelectedWorkflow();

		count=1;
		assert ((Composite)((Composite)(tabber.getItem(tabber.getSelectionIndex())).getControl()).getChildren()[count]).getChildren()[0] instanceof Table;
		Table valueTable = (Table)(((Composite)((Composite)(tabber.getItem(tabber.getSelectionIndex())).getControl()).getChildren()[count]).getChildren()[0]);
		// The table is cleared before the local-map check, so it stays empty when no filter is
		// loaded for the workflow or process.
		valueTable.removeAll();
		ArrayList<AllowedValue> valueList = Param.selectAllowedValues(param.getId(), param.getProcess_id(), new ArrayList<AllowedValue>());

		Collections.sort(valueList);

		int wf_id = wf.getId();
		int process_id = param.getProcess_id();
		int param_id = param.getId();

		if( filterValuesLocal.get(wf_id)==null || filterValuesLocal.get(wf_id).get(process_id)==null )
			return;

		FilterValues fv = (filterValuesLocal.get(wf_id)).get(process_id).get(param_id);

		for(AllowedValue value : valueList){
			TableItem temp = new TableItem(valueTable,SWT.NONE);
			temp.setText(0,value.getValue());
			if(fv.getAv_id_list().contains(value.getId())){
				temp.setChecked(true);
			}
			tableItemToValue.put(temp, value);

		}

		count++;

	}

	/**
	 * Set by update for its whole run; the tab selection listener ignores events while it is true.
	 */
	boolean muteListener = false;

	/**
	 * A Workflow argument only loads filters, while Integer arguments are event codes from
	 * SetupState or ExploreState, each handled in its own branch below.
	 */
	@Override
	public void update(Observable arg0, Object arg1) {
		muteListener = true;
		if( arg1 instanceof Workflow ){
			initFilter( (Workflow) arg1 );

		}
		else if( arg1 instanceof Integer ){
			// Here a rebuild happens only when no workflow is selected or it has no processes.
			if( ((Integer)arg1) == SetupState.WORKFLOW_SELECTED ){

				// initFilter and populateFolder take a missing workflow (none selected yet) too
				if(SetupState.getInstance().getSelectedWorkflow() == null || SetupState.getInstance().getSelectedWorkflow().getProcesses().size() == 0){
					initFilter( SetupState.getInstance().getSelectedWorkflow() );
					populateFolder( SetupState.getInstance().getSelectedWorkflow() );

				}
			}
			else if( ((Integer)arg1) == SetupState.PROCESS_SELECTED ){

				//only reset the tabs if workflow changed
				if( SetupState.getInstance().getPreviouslySelectedWorkflow() !=
						SetupState.getInstance().getSelectedWorkflow() ){


					// Workflows are compared by reference, so the tabs are rebuilt only when a
					// different object is selected.
					initFilter( SetupState.getInstance().getSelectedWorkflow() );
					populateFolder( SetupState.getInstance().getSelectedWorkflow() );

				}

				// Runs for every process selection, bringing that process's tab to the front and
				// listing its parameters.
				populateParam(SetupState.getInstance().getSelectedProcess());

			}
			else if( ((Integer)arg1) == SetupState.PARAM_SELECTED ){
				// Refills the value list for the newly selected parameter.
				populateValues( SetupState.getInstance().getSelectedParamInOwnParam() );
			}
			else if( ((Integer)arg1) == SetupState.FILTER_SAVE ){

				// Shows SaveFilter for the loaded filter. OK with no name overwrites that filter;
				// OK with a name saves under that name. The unsaved flag is cleared after either.
				Process pr = SetupState.getInstance().getSelectedProcess();
				Workflow wf = SetupState.getInstance().getSelectedWorkflow();

				// The dialog is shown only when a process is selected and a loaded filter exists for
				// it in this workflow.
				if(wf != null && pr != null && wfToProcessToFilter.get( wf.getId() )!=null)
				if(wfToProcessToFilter.get( wf.getId() ).get( pr.getId() )!=null){
					SaveFilter messageBox = new SaveFilter(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),  wfToProcessToFilter.get(wf.getId()).get(pr.getId()));
					int response = messageBox.open();

					if( response == Window.OK ){
						if(messageBox.getFilterName() == null){
							saveFilterToDB(pr, wf, null);
						}
						else{
							saveFilterToDB(pr, wf, messageBox.getFilterName() );
						}
						processToFilterMustBeSaved.get(pr.getId()).put(wf.getId(), false);
					}
				}																 

			}
			else if( ((Integer)arg1) == SetupState.FILTER_LOAD ){
				// Unsaved selections are offered for saving before another filter is loaded.
				askForFilterSave();
			}
			else if( ((Integer)arg1) == SetupState.FILTER_RELOAD ){

				// Drops the local and database entries of every process that has a recorded
				// filter, in every workflow, so initFilter reloads them from the database. The
				// value list and the unsaved flag and header are then recomputed.
				if(SetupState.getInstance().getSelectedWorkflow() != null && SetupState.getInstance().getSelectedProcess() != null){

					Filter filter = uf.core.database.entities.Process.SelectFilterInWorkflow(SetupState.getInstance().getSelectedProcess().getId(), SetupState.getInstance().getSelectedWorkflow().getId(), new Filter());  

					for(Integer wfID : wfToProcessToFilter.keySet() ){
						for(Integer pID: wfToProcessToFilter.get(wfID).keySet()){
							filterValuesLocal.get(wfID).remove(pID);
							filterValuesDB.get(wfID).remove(pID);
						}
					}

					initFilter(SetupState.getInstance().getSelectedWorkflow());
					populateValues(SetupState.getInstance().getSelectedParamInOwnParam());
					saveFilterLocally();
				}
			}
			else if( ((Integer)arg1) == SetupState.PROCESS_ADDED ){
				// A newly added process has no local entries yet, so initFilter loads it before
				// the tabs are rebuilt.
				initFilter( SetupState.getInstance().getSelectedWorkflow() );
				populateFolder( SetupState.getInstance().getSelectedWorkflow() );
			}
			else if( ((Integer)arg1) == ExploreState.UPDATE_ALL ){
				initFilter( SetupState.getInstance().getSelectedWorkflow() );
				populateFolder( SetupState.getInstance().getSelectedWorkflow() );
			}
		}
		muteListener = false;
	}

	/**
	 * With a null name, the values of the filter linked in the workflow are overwritten. A new
	 * name creates a Filter with one row per parameter plus an empty one for the objective, then
	 * relinks WfToProcess. An existing name overwrites its first match and relinks to it. Each
	 * path ends by notifying both states.
	 */
	private void saveFilterToDB( Process process , Workflow wf, String localfilterName ){

		//Save changes to DB
		if(localfilterName == null){
			Filter filter = uf.core.database.entities.Process.SelectFilterInWorkflow(process.getId(), wf.getId(), new Filter());  
			// Each parameter's stored row gets the id list currently held in filterValuesLocal.
			for(Param param : uf.core.database.entities.Process.selectParams(process.getId(), new ArrayList<Param>())){
				FilterValues fv = FilterValues.SelectByFilterIdAndParamId( process.getId(), filter.getId(), param.getId(), new FilterValues() );
				fv.setAv_id_list( filterValuesLocal.get(wf.getId()).get(process.getId()).get(param.getId()).getAv_id_list() );
				fv.save();
			}


			ExploreState.getInstance().filterChanged();
			SetupState.getInstance().filterChanged();
		}
		else{
			// create a new filter with that name, or update the existing one, and set it in the mapping table
			ArrayList<Filter> filterWithName = Filter.selectFilterByName(process.getId(), localfilterName, new ArrayList<Filter>());
			// No filter has this name for the process yet, so a new one is created.
			if( filterWithName.size() < 1 ){
				
				processToFilterMustBeSaved.get(process.getId()).put(wf.getId(), false);
				
				Filter f = new Filter();
				f.setName(localfilterName);
				f.setProcess_id(process.getId());
				// Saved first so getId returns the id that the FilterValues rows and the
				// WfToProcess link refer to.
				f.save();

				for(Param p : uf.core.database.entities.Process.selectParams(process.getId(), new ArrayList<Param>())){
					FilterValues fv = new FilterValues();
					fv.setFilter_id( f.getId() );
					fv.setParam_id( p.getId() );
					fv.setProcess_id( process.getId());
					fv.setAv_id_list( filterValuesLocal.get(wf.getId()).get(process.getId()).get(p.getId()).getAv_id_list() );
					fv.save();
				}
				
				// add an empty selection for the objective parameter
				Param oParam = uf.core.database.entities.Process.selectObjectiveParameter(process.getId());
				FilterValues fv = new FilterValues();
				fv.setFilter_id( f.getId() );
				fv.setParam_id( oParam.getId() );
				fv.setProcess_id( process.getId());
				fv.setAv_id_list( new ArrayList<Integer> () );
				fv.save();
				
				
				// update filter id in mapping table
				WfToProcess toUpdate = WfToProcess.SelectByProcessAndWorkflow(process.getId(), wf.getId());
				
				toUpdate.setFilter_id( f.getId() );
				toUpdate.save();
				
				
				ExploreState.getInstance().filterChanged();
				SetupState.getInstance().filterChanged();
			}

			else{
				// The first filter found with the name is reused and overwritten.
				Filter filterToUse = filterWithName.get(0);

				for(Param param : uf.core.database.entities.Process.selectParams(process.getId(), new ArrayList<Param>())){
					FilterValues fv = FilterValues.SelectByFilterIdAndParamId( process.getId(), filterToUse.getId(), param.getId(), new FilterValues() );
					fv.setAv_id_list( filterValuesLocal.get(wf.getId()).get(process.getId()).get(param.getId()).getAv_id_list() );
					fv.save();
				}

				// update filter id in mapping table
				WfToProcess toUpdate = WfToProcess.SelectByProcessAndWorkflow(process.getId(), wf.getId());
				
				toUpdate.setFilter_id( filterToUse.getId() );
				toUpdate.save();
				
				ExploreState.getInstance().filterChanged();
				SetupState.getInstance().filterChanged();
			}
		}
	}

	/**
	 * Loads filters only for processes of the workflow that have no local entry yet, so edits
	 * already made elsewhere are kept. With processes 10 and 11 in workflow 4 and only 10 loaded,
	 * just 11 is read.
	 */
	private void initFilter(Workflow wf){
		if( filterValuesLocal == null || wf == null ){   //check if Local Filter variable was already initialized.
			return;
		}
		
		ArrayList<Process> notInitializedYet = new ArrayList<Process>();
		if(filterValuesLocal.get(wf.getId())!=null){
			for(Process p : Workflow.selectWfProcesses(wf.getId(), new ArrayList<Process>() )){
				if( filterValuesLocal.get(wf.getId()).get(p.getId()) == null ){
					notInitializedYet.add(p);
				}
			}
			if(notInitializedYet.size() == 0)
				return;
		}
		else{
			notInitializedYet = (ArrayList<Process>) Workflow.selectWfProcesses(wf.getId(), new ArrayList<Process>() );
		}
		
		// Creates the per-workflow level of the three maps on first use.
		if( filterValuesLocal.get(wf.getId()) == null ){
			filterValuesLocal.put(wf.getId(),new HashMap<Integer, HashMap<Integer, FilterValues>>() );
		}
		if( filterValuesDB.get(wf.getId()) == null ){
			filterValuesDB.put(wf.getId(),new HashMap<Integer, HashMap<Integer, FilterValues>>() );
		}
		if( wfToProcessToFilter.get(wf.getId()) == null ){
			wfToProcessToFilter.put(wf.getId(), new HashMap<Integer, Filter>() );
		}

		int filter_id;
		// For each process, the filter linked in the workflow supplies the values, the unsaved
		// flag defaults to false, and every parameter, objective included, gets a local entry, a
		// database entry and a header-toggle state of false.
		for(Process p : notInitializedYet ){
			Filter filter = uf.core.database.entities.Process.SelectFilterInWorkflow(p.getId(), wf.getId(), new Filter());
			filter_id = filter.getId();
			
			if( processToFilterMustBeSaved.get(p.getId()) == null ){
				processToFilterMustBeSaved.put(p.getId(), new HashMap<Integer,Boolean>() );
			}
			if( processToFilterMustBeSaved.get(p.getId()).get(wf.getId()) == null){
				processToFilterMustBeSaved.get(p.getId()).put(wf.getId(), false);
			}
			if( checkAll.get(p.getId()) == null ){
				checkAll.put(p.getId(), new HashMap<Integer,Boolean>() );
			}
			filterValuesLocal.get(wf.getId()).put(p.getId(),new HashMap<Integer, FilterValues>() );
			filterValuesDB.get(wf.getId()).put(p.getId(),new HashMap<Integer, FilterValues>() );
			wfToProcessToFilter.get(wf.getId()).put(p.getId(), filter );

			for( Param param : uf.core.database.entities.Process.selectParamsInclusiveObjectiveParameter(p.getId(), new ArrayList<Param>()) ){
				// A filter without values for the param gives it all of them, as Param.initFilter does for a new param.
				if( Param.selectFilterValues(param.getId(), p.getId(), filter_id, new FilterValues()) == null )
					param.initFilter();
				filterValuesLocal.get(wf.getId()).get(p.getId()).put(param.getId(),
						Param.selectFilterValues(param.getId(), p.getId(),filter_id,new FilterValues()).getCopy());
				filterValuesDB.get(wf.getId()).get(p.getId()).put(param.getId(),
						filterValuesLocal.get(wf.getId()).get(p.getId()).get(param.getId()).getCopy());
				checkAll.get(p.getId()).put(param.getId(), Boolean.FALSE);

			}
		}
	}
	/**
	 * When the selected process's filter in the selected workflow is flagged unsaved, an
	 * information box is shown, then SaveFilter, saving as in the FILTER_SAVE branch on OK.
	 * Afterwards the header is redrawn from the flag, so a cancel keeps the '*'.
	 */
	public void askForFilterSave(){
		Process pr = SetupState.getInstance().getSelectedProcess();
		if( pr == null ){
			return;
		}
		if( tabber.getItemCount() == 0 )     //hackfix: not sure what's happening here
			return;
		
		HashMap<Integer,Boolean> wfToSave = processToFilterMustBeSaved.get(pr.getId()); 
		Workflow wf = SetupState.getInstance().getSelectedWorkflow();
		
		// No flag recorded for this workflow means its filter was never loaded here.
		if(wfToSave.get(wf.getId())==null)
			return;
		
		if(wfToSave.get(wf.getId())){
			
			MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),  
					  "Unsaved Filtersettings",  
					  "The current filter has not been saved yet. Either save it in the next Dialog or changes to this filter will be lost");  
			
			SaveFilter messageBox = new SaveFilter(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),  wfToProcessToFilter.get(wf.getId()).get(pr.getId()));
			int response = messageBox.open();
			
			if( response == Window.OK ){
				if(messageBox.getFilterName() == null){
					saveFilterToDB(pr, wf, null);
				}
				else{
					saveFilterToDB(pr, wf, messageBox.getFilterName() );
				}
				processToFilterMustBeSaved.get(pr.getId()).put(wf.getId(),false);
			}
			
			Filter filter = wfToProcessToFilter.get(wf.getId()).get(pr.getId());
			// Child 1 of the tab composite holds the value table.
			Table valueTable = (Table)(((Composite)((Composite)(tabber.getItem(tabber.getSelectionIndex())).getControl()).getChildren()[1]).getChildren()[0]);
			
			if( wfToSave.get(wf.getId()) ){
				String columnHeader = " [*" + uf.core.database.entities.Process.SelectFilterInWorkflow(pr.getId(), wf.getId(), new Filter()).getName() + "]";
				valueTable.getColumn(0).setText(columnHeader);
			} else {
				String columnHeader = " [" + uf.core.database.entities.Process.SelectFilterInWorkflow(pr.getId(), wf.getId(), new Filter()).getName() + "]";
				valueTable.getColumn(0).setText(columnHeader);
			}
		}
		
	}
	
	/**
	 * True only when exactly one value is selected locally: [7] gives true, while [] and [7, 9]
	 * give false.
	 */
	public static boolean isFixed( Workflow wf, Param param )
	{
		HashMap<Integer,FilterValues> fValues = filterValuesLocal.get(wf.getId()).get(param.getProcess_id());
		
		if( fValues.get(param.getId()).getAv_id_list().size() == 1 )	
			return true;
		return false;
	}

	/**
	 * Stores the checked ids of the value table as the local selection of the selected parameter,
	 * recomputes the unsaved flag against the database copy, and redraws the value column header.
	 */
	private void saveFilterLocally(){

		Param param = SetupState.getInstance().getSelectedParamInOwnParam();

		if( param == null )
		{
			return;
		}

		if( tabber.getItemCount() == 0 )     //hackfix: not sure what's happening here
			return;

		// The value table of the selected tab; its workflow comes from tableToWorkflow.
		Table valueTable = (Table)(((Composite)((Composite)(tabber.getItem(tabber.getSelectionIndex())).getControl()).getChildren()[1]).getChildren()[0]);

		Workflow wf = tableToWorkflow.get(valueTable);
		Process p = SetupState.getInstance().getSelectedProcess();

		int p_id = p.getId();
		int wf_id = wf.getId();
		int param_id = param.getId();;

		ArrayList<Integer> checkedIDs = new ArrayList<Integer>();
		for(TableItem ti : valueTable.getItems()){
			if(ti.getChecked()){
				checkedIDs.add(tableItemToValue.get(ti).getId());
			}
		}
		// The local entry is updated in place, so getFilter and isFixed see the edit at once.
		FilterValues fv = filterValuesLocal.get(wf.getId()).get(p.getId()).get(param.getId());
		fv.setAv_id_list(checkedIDs);

		FilterValues fLocal,fDB;
		fLocal = filterValuesLocal.get(wf_id).get(p_id).get(param_id);
		fDB = filterValuesDB.get(wf_id).get(p_id).get(param_id);

		boolean wrongSize = false;

		// A different count alone is enough to mark the filter unsaved.
		if( fLocal.getAv_id_list().size() != fDB.getAv_id_list().size() ){
			wrongSize = true;
			processToFilterMustBeSaved.get(p.getId()).remove(wf_id);
			processToFilterMustBeSaved.get(p.getId()).put(wf_id, true);
		}

		// Marks unsaved when either list holds an id the other lacks. With local [1, 2] and
		// database [2, 3], the pair 1 and 2 fails because the database list has no 1.
		for( Integer paramLocal : fLocal.getAv_id_list() ){
			for( Integer paramDB : fDB.getAv_id_list() ){
				if( fLocal.getAv_id_list().contains(paramDB) &&
						fDB.getAv_id_list().contains(paramLocal) ){
					continue;
				}
				else{
					processToFilterMustBeSaved.get(p.getId()).remove(wf_id);
					processToFilterMustBeSaved.get(p.getId()).put(wf_id, true);
					break;
				}

			}
		}

		// Stays true only if every parameter of the process matches its database copy in size and
		// members.
		boolean okay = true;


		// The full scan runs only when the flag is set. An edit that restores this parameter can
		// therefore clear a flag set earlier, for example unchecking then rechecking a value, but
		// only if all other parameters match too.
		if( processToFilterMustBeSaved.get(p.getId()).get(wf_id) ){
			for(Param pa : uf.core.database.entities.Process.selectParams(p.getId(), new ArrayList<Param>())){

				fLocal = filterValuesLocal.get(wf_id).get(p_id).get(pa.getId());
				fDB = filterValuesDB.get(wf_id).get(p_id).get(pa.getId());
				// The loops below compare nothing for an emptied list, so the sizes are compared too.
				if( fLocal.getAv_id_list().size() != fDB.getAv_id_list().size() )
					okay = false;

				for( Integer paramLocal : fLocal.getAv_id_list() ){
					for( Integer paramDB : fDB.getAv_id_list() ){
						if( !fLocal.getAv_id_list().contains(paramDB) ||
								!fDB.getAv_id_list().contains(paramLocal) ){
							processToFilterMustBeSaved.get(p.getId()).remove(wf_id);
							processToFilterMustBeSaved.get(p.getId()).put(wf_id, true);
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
		}

		// The flag is cleared only when no parameter showed a differing size or id.
		if( okay && !wrongSize ) {
			processToFilterMustBeSaved.get(p.getId()).remove(wf_id);
			processToFilterMustBeSaved.get(p.getId()).put(wf_id, false);
		}
		
		// Same header format as in createTableBanner.
		if(processToFilterMustBeSaved.get(p.getId()).get(wf_id)){
			String columnHeader = " [*" + uf.core.database.entities.Process.SelectFilterInWorkflow(p.getId(), wf.getId(), new Filter()).getName() + "]";
			valueTable.getColumn(0).setText(columnHeader);
		} else {
			String columnHeader = " [" + uf.core.database.entities.Process.SelectFilterInWorkflow(p.getId(), wf.getId(), new Filter()).getName() + "]";
			valueTable.getColumn(0).setText(columnHeader);
		}
		

	}

}
