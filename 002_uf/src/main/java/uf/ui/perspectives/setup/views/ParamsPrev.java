package uf.ui.perspectives.setup.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Dependency;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Param;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.heuristics.PrevHeuristic;
import uf.core.util.CustomWidgets;
import uf.core.util.Icons;
import uf.ui.perspectives.setup.SetupState;

/**
 * Part of the setup module. This view displays the parameters of the previous
 * process, if one is selected. Selecting a parameter in the table shows its
 * allowed values and which of them are set in the active filter.
 */
public class ParamsPrev extends ViewPart implements Observer{

	public static final String ID = "UF.setupViews.ParamsPrev";
	
	//main
	private Composite top = null; 
	/**
	 * These widgets are static because the static job-count refresh writes to them.
	 */
	private static Composite allBanner = null;
	private Composite contentBanner = null;
	private static Group bottomBanner = null;
	
	private Table parameterTable = null;
	private Table valueTable = null;
	
	private Label selJobs = null;
	private static Label selJobsNr = null;
	private Label finJobs = null;
	private static Label finJobsNr = null;
	private Label undone = null;
	private static Label undoneNr = null;
	
	private ArrayList<Param> parameters = null;
	
	private Image[] type = {Icons.N_ICON, Icons.R_ICON, Icons.SEMI_ICON};
	
	private HashMap<TableItem, Param> tableItemToParam = null;
	private HashMap<TableItem, AllowedValue> tableItemToValue = null;

	private String[] paramTitles = {"Priority", "Name", "Type", "Depends"};
	String[] valueTitles = {"Priority", "Value"};
	
	private static Workflow selectedWf = null;
	private static uf.core.database.entities.Process selectedProcess = null; 
	private static uf.core.database.entities.Process previousProcess = null; 
	   
	@Override
	public void createPartControl(Composite parent) {
		top = new Composite(parent,SWT.NONE);
		top.setLayout(new FillLayout());
		
		createAllBanner();
		// The observer is registered only after the widgets exist, because update writes to them.
		SetupState.getInstance().addObserver(this);
		// A null argument is not an Integer, so this runs the general path, which does a full load
		// while the cache is empty. The cache is static, so a reopened view empties it first.
		selectedWf = null;
		update(null, null);
	}

	@Override
	public void setFocus() { }

	public void dispose() {
		SetupState.getInstance().deleteObserver(this);
		super.dispose();
	}
	
	/**
	 * Creates the main container holding the content banner and the jobs banner.
	 */
	private void createAllBanner() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		
		allBanner = new Composite(top,SWT.NONE);
		allBanner.setLayout(gridLayout);

		createContentBanner();
		createBottomBanner();
	}
	
	private void createContentBanner() {
		GridData vp = new GridData();
		vp.grabExcessHorizontalSpace = true;
		vp.horizontalAlignment = GridData.FILL;
		vp.verticalAlignment = GridData.FILL;
		vp.grabExcessVerticalSpace = true;
		
		GridData gdp = new GridData();
		gdp.grabExcessVerticalSpace = true;
		gdp.horizontalAlignment = GridData.CENTER;
		gdp.verticalAlignment = GridData.FILL;
		
		GridLayout contentLayout = new GridLayout();
		contentLayout.numColumns = 2;
		
		GridData contentData = new GridData();
		contentData.horizontalAlignment = GridData.FILL;
		contentData.grabExcessVerticalSpace = true;
		contentData.verticalAlignment = GridData.FILL;
		contentData.grabExcessHorizontalSpace = true;
		
		contentBanner = new Composite(allBanner, SWT.NONE);
		contentBanner.setLayoutData(contentData);
		contentBanner.setLayout(contentLayout);
		
		parameterTable = CustomWidgets.createTable(contentBanner, paramTitles, false);
		parameterTable.setHeaderVisible(true);
		parameterTable.setLinesVisible(true);
		
		parameterTable.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// This only records the selection in SetupState. The value table is refilled in
				// update when PREV_PARAM_SELECTED arrives.
				SetupState.getInstance().selectParamInPreviousParam(tableItemToParam.get(parameterTable.getSelection()[0]));
			}
		});

		valueTable = CustomWidgets.createTable(contentBanner, valueTitles, true);
		valueTable.setHeaderVisible(true);
		valueTable.setLayoutData(vp);
		valueTable.setLinesVisible(true);
	}
	
	/**
	 * Creates a bar that shows how many jobs are selected, how many are done and how many
	 * still remain.
	 */
	private void createBottomBanner() {
		GridLayout bottomLayout = new GridLayout();
		bottomLayout = new GridLayout();
		// Ten columns is more than the eight widgets added below, so the jobs bar stays on one
		// row.
		bottomLayout.numColumns = 10;
		
		GridData bottomData = new GridData();
		bottomData = new GridData();
		bottomData.horizontalAlignment = GridData.BEGINNING;
		bottomData.grabExcessHorizontalSpace = false;

		bottomBanner = new Group(allBanner, SWT.NONE);
		bottomBanner.setText("Jobs");
		bottomBanner.setLayoutData(bottomData);
		bottomBanner.setLayout(bottomLayout);
		
		selJobs = new Label(bottomBanner, SWT.NONE);
		selJobs.setText("Selected:");
		selJobsNr = new Label(bottomBanner, SWT.NONE);
		selJobsNr.setText("");
		Label dummyLabel = new Label(bottomBanner, SWT.NONE);
		// An empty label, 30 pixels wide, spaces the label pairs apart.
		dummyLabel.setLayoutData(new GridData(30, 0));
		
		finJobs = new Label(bottomBanner, SWT.NONE);
		finJobs.setText("Finished:");
		finJobsNr = new Label(bottomBanner, SWT.NONE);
		finJobsNr.setText("?");
		Label dummyLabel2 = new Label(bottomBanner, SWT.NONE);
		dummyLabel2.setLayoutData(new GridData(30, 0));
		
		undone = new Label(bottomBanner, SWT.NONE);
		undone.setText("Undone:");
		undoneNr = new Label(bottomBanner, SWT.NONE);
		undoneNr.setText("?");
	}
	
	/**
	 * Loads the parameter table with parameters from the previous process,
	 * if any.
	 */
	private void loadParameters() {
		if(SetupState.getInstance().getPreviousProcess() != null) {
			Filter activeFilter = uf.core.database.entities.Process.SelectFilterInWorkflow(SetupState.getInstance().getPreviousProcess().getId(), SetupState.getInstance().getSelectedWorkflow().getId(), new Filter());

			String filterName = "";

			if(activeFilter != null) {
				filterName = activeFilter.getName();
			}

			// With no active filter the brackets stay empty, giving for example "PrevParams: P
			// []".
			setPartName("PrevParams: " + SetupState.getInstance().getPreviousProcess().getName() + " [" + filterName + "]");
			this.parameters = uf.core.database.entities.Process.selectParams(SetupState.getInstance().getPreviousProcess().getId(), new ArrayList<Param>());

			parameterTable.removeAll();

			// The map is rebuilt on each load, so items dropped by removeAll are not kept as keys.
			this.tableItemToParam = new HashMap<TableItem, Param>();

			for(Param p : parameters) {
				TableItem temp = new TableItem(parameterTable, SWT.NONE);
				temp.setText(0, ""+p.getPriority());
				temp.setText(1, p.getParam_name());
				// The parameter type indexes the icon array, so it must be 0, 1 or 2.
				temp.setImage(2, type[p.getType()]);

				Boolean hasDep = Dependency.hasDependenciesForParam(p.getProcess_id(),p);

				if(hasDep) {
					temp.setImage(3, Icons.DEPENDS_ICON);
				}

				this.tableItemToParam.put(temp, p);

				// Re-selects the row of the parameter stored in SetupState, if any, so the
				// selection survives a reload.
				if (p.equals(SetupState.getInstance().getSelectedParamInPreviousParam())) {
					parameterTable.setSelection(temp);
				}
			}
		} else {
			setPartName("PrevParams: ");
			parameterTable.removeAll();
		}
	}
	
	/**
	 * Changes the Allowed Values table according to the selected parameter.
	 * If the passed parameter is null, the table is cleared.
	 * 
	 * @param param The parameter whose allowed values have to be loaded.
	 */
	private void changeValueTable(Param param) {
		// Without a previous process the table is only cleared. A null parameter below also leaves
		// it empty.
		if(SetupState.getInstance().getPreviousProcess() != null) {
			valueTable.removeAll();
		} else {
			valueTable.removeAll();
			return;
		}
		
		uf.core.database.entities.Process curProc = SetupState.getInstance().getPreviousProcess();
		
		if(param == null || curProc == null ) {
			valueTable.removeAll();
		} else {
			tableItemToValue = new HashMap<TableItem, AllowedValue>();
			
			// The active filter is looked up for the parameter's own process within the selected
			// workflow. Without one, the table stays empty, as in ParamsOwn.
			Filter activeFilter = uf.core.database.entities.Process.SelectFilterInWorkflow(param.getProcess_id(), SetupState.getInstance().getSelectedWorkflow().getId(), new Filter());
			if(activeFilter == null)
				return;
			int activeFilterId = activeFilter.getId();
			FilterValues f = Param.selectFilterValues(param.getId(), curProc.getId(), activeFilterId, new FilterValues());

			ArrayList<AllowedValue> values = Param.selectAllowedValues(param.getId(), curProc.getId(), new ArrayList<AllowedValue>());
			// Values are shown in the natural order of AllowedValue.
			Collections.sort(values);
			
			for(AllowedValue av : values) {
				TableItem temp = new TableItem(valueTable, SWT.NONE);
				temp.setText(0,av.getPriority().toString());
				temp.setText(1,av.getValue());

				// A value is checked when its id is in the active filter's list of allowed-value
				// ids.
				temp.setChecked(f.getAv_id_list().contains(av.getId()));
				
				this.tableItemToValue.put(temp, av);

			}
			
			// the values are shown read-only here
			valueTable.setEnabled(false);
			// The scrollbars are disabled along with the table, so the list cannot be scrolled
			// either.
			valueTable.getVerticalBar().setEnabled(false);
			valueTable.getHorizontalBar().setEnabled(false);
			
			for (int col = 0; col < valueTable.getColumnCount(); col++)
				valueTable.getColumn(col).pack();
		}
	}

	/**
	 * Recreates the jobs of the previous process and updates the job count labels.
	 */
	private static void refreshNrOfJobsLabelsSlow() {
		if(SetupState.getInstance().getPreviousProcess() != null) {
			
			// A new heuristic is built and stored in SetupState. The three labels show its
			// selected, removed and undone texts.
			PrevHeuristic heuristics = new PrevHeuristic();
			heuristics.createJobs(null, "", "", "");
			SetupState.getInstance().setPrevHeuristic(heuristics);
	
			int all = 1;
			uf.core.database.entities.Process curProcess = SetupState.getInstance().getPreviousProcess();
			Workflow curWorkflow = SetupState.getInstance().getSelectedWorkflow();
			boolean showValues = true;
	
			if(curProcess == null || curWorkflow == null) {
				showValues = false;
			}
	
			if(showValues) {
				for(Param param : SetupState.getInstance().getParamsForPreviousProcess()) {
					all *= Param.selectAllowedValues(param.getId(), curProcess.getId(), new ArrayList<AllowedValue>()).size();
				}
			}
	
			selJobsNr.setText(heuristics.selected);
			finJobsNr.setText(heuristics.removed);
			undoneNr.setText(heuristics.undone);		
	
			// Re-layout so the labels are resized to fit their new text.
			bottomBanner.layout();
			allBanner.layout();
		} else { 
			selJobsNr.setText("");
			finJobsNr.setText("");
			undoneNr.setText("");
	
			bottomBanner.layout();
			allBanner.layout();
		}
	}
	
	/**
	 * Maps each parameter of the previous process to its filter values under the active filter of
	 * the previous parameters. The filter and the process are read again for each parameter. Null
	 * when the previous process has no active filter in the workflow, which PrevHeuristic counts
	 * as no jobs.
	 */
	public static HashMap<Param,FilterValues> getFilter() {
		HashMap<Param, FilterValues> temp = new HashMap<Param, FilterValues>();

		for(Param param : SetupState.getInstance().getParamsForPreviousProcess()) {
			Filter curFilter = SetupState.getInstance().getActiveFilterInPrevParam(new Filter());
			if(curFilter == null)
				return null;
			
			uf.core.database.entities.Process activeProcess = SetupState.getInstance().getPreviousProcess();
			FilterValues fValues = FilterValues.SelectByFilterIdAndParamId(activeProcess.getId(), curFilter.getId(), param.getId(), new FilterValues());
			
			temp.put(param, fValues);
		}
		
		return temp;
	}

	@Override
	public void update(Observable o, Object arg) {

		if(arg instanceof Integer) {
			// Saving a filter does not reload this view.
			if((Integer)arg == SetupState.FILTER_SAVE) {
				if (SetupState.getInstance().isParamInPreviousParamChanged())
					SetupState.getInstance().setParamInPreviousParamChanged(false);

				return;
			} else if ((Integer)arg == SetupState.PREV_PARAM_SELECTED) {
				//param selected in table => lade aktive filter und working values für den param
				changeValueTable(SetupState.getInstance().getSelectedParamInPreviousParam());
				loadParameters();
				return;
			} else if ((Integer)arg == SetupState.UPDATE_OWN_HEURISTIC) {
				return;
			}
		}

			// With no selected process the view is emptied. The cache is reset so that the next
			// event with a process does a full reload.
			if(SetupState.getInstance().getSelectedProcess() == null) {
				setPartName("PrevParams: ");
				this.valueTable.removeAll();
				this.parameterTable.removeAll();
				selJobsNr.setText("");
				finJobsNr.setText("");
				undoneNr.setText("");

				bottomBanner.layout();
				allBanner.layout();

				selectedProcess = null;
				selectedWf = null;

				return;
			}

			if(SetupState.getInstance().getPreviousProcess() == null) {
				// Clearing the cached previous process makes the check below take the full-reload
				// branch on this event.
				this.previousProcess = null;
			}

			// The cached workflow, process and previous process are static, so they are shared by
			// every instance of this view. When any of them is null, everything is reloaded and
			// the cache is refilled.
			if(selectedWf == null || selectedProcess == null || previousProcess == null) {

				Workflow newWf = SetupState.getInstance().getSelectedWorkflow();
				uf.core.database.entities.Process newPr = SetupState.getInstance().getSelectedProcess();
				uf.core.database.entities.Process prevPr = SetupState.getInstance().getPreviousProcess();

				changeValueTable(SetupState.getInstance().getSelectedParamInPreviousParam());
				loadParameters();
				// The stored heuristic is dropped before the refresh stores a new one.
				SetupState.getInstance().setPrevHeuristic(null);
				refreshNrOfJobsLabelsSlow();

				selectedProcess = newPr;
				selectedWf = newWf;
				previousProcess = prevPr;

			} else {
				Workflow newWf = SetupState.getInstance().getSelectedWorkflow();
				uf.core.database.entities.Process newPr = SetupState.getInstance().getSelectedProcess();
				uf.core.database.entities.Process prevPr = SetupState.getInstance().getPreviousProcess();

				// If the workflow, process or previous process is now null, nothing is reloaded
				// and the cached values stay as they are.
				if(newWf != null && newPr != null && prevPr != null) {
					// reload only if workflow, process or previous process changed
					if (selectedWf.getId() == newWf.getId() && selectedProcess.getId() == newPr.getId() && previousProcess.getId() == prevPr.getId())
						;//nothing
					else {
						// Something differs by id, so reload the values, the parameters and the
						// job counts. The cached workflow, process and previous process are then
						// updated.
						changeValueTable(SetupState.getInstance().getSelectedParamInPreviousParam());
						loadParameters();
						SetupState.getInstance().setPrevHeuristic(null);
						refreshNrOfJobsLabelsSlow();

						selectedProcess = newPr;
						selectedWf = newWf;
						previousProcess = prevPr;
					}
				}
			}
	}
}
