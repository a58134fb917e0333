/*
 * Shows the parameters of the process selected in SetupState in a left table and, for the selected
 * parameter, that parameter's allowed values with check boxes in a right table. The checked values
 * form a filter for each parameter. update, called by the SetupState observable, refreshes the
 * tables and handles filter events by their integer code. Each parameter's checked value ids are
 * kept in two static maps: one holds the values as loaded from the database, the other holds them
 * with the user's unsaved edits. saveFilterLocally compares the two maps to decide whether a save
 * is due, and askForFilterSave asks the user before saveFilterToDB writes them. The static
 * getFilter gives other code the selection for every parameter. The sort column and direction are
 * static ints, so they carry over to the next instance of the view.
 */
package uf.ui.perspectives.setup.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Dependency;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.database.entities.comparators.AllowedValuePrioComparator;
import uf.core.database.entities.comparators.AllowedValueValueComparator;
import uf.core.database.entities.comparators.ParamDependencyComparator;
import uf.core.database.entities.comparators.ParamNameComparator;
import uf.core.database.entities.comparators.ParamPrioComparator;
import uf.core.database.entities.comparators.ParamTypeComparator;
import uf.core.jobManagement.heuristics.OwnHeuristic;
import uf.core.util.CustomWidgets;
import uf.core.util.Icons;
import uf.ui.dialogs.SaveFilter;
import uf.ui.perspectives.setup.SetupState;

/**
 * Eclipse view part that observes the SetupState singleton. It registers itself when its controls
 * are created and unregisters in dispose. Most of its state is static, so the filter maps, the
 * heuristic and the sort settings outlive a closed view.
 */
public class ParamsOwn extends ViewPart implements Observer
{
	/**
	 * ID der View
	 */
	public final static String		ID							= "UF.setupViews.ParamsOwn";

	/**
	 * ParamsOwn values table Sortiere nach Prioritaet (aufsteigend)
	 */
	public static final int			VALUE_SORT_PRIORITY			= 0;

	/**
	 * ParamsOwn values table Sortiere nach Wert (aufsteigend)
	 */
	public static final int			VALUE_SORT_VALUE			= 1;

	/**
	 * ParamsOwn values table Sortiere aufsteigend
	 */
	public static final int			VALUE_SORTING_UP			= 2;

	/**
	 * ParamsOwn values table Sortiere absteigend
	 */
	public static final int			VALUE_SORTING_DOWN			= 3;

	/**
	 * ParamsOwn parameter table Sortiere nach Prioritaet (aufsteigend)
	 */
	public static final int			PARAM_SORT_PRIORITY			= 4;

	/**
	 * ParamsOwn parameter table Sortiere nach Namen (aufsteigend)
	 */
	public static final int			PARAM_SORT_NAME				= 5;

	/**
	 * ParamsOwn parameter table Sortiere nach Parametertyp (aufsteigend)
	 */
	public static final int			PARAM_SORT_TYPE				= 6;

	/**
	 * ParamsOwn Parametertabelle Sortiere nach Dependencies
	 */
	public static final int			PARAM_SORT_DEPENDENCY		= 7;

	/**
	 * ParamsOwn parameter table Sortiere aufsteigend
	 */
	public static final int			PARAM_SORTING_UP			= 8;

	/**
	 * ParamsOwn parameter table Sortiere absteigend
	 */
	public static final int			PARAM_SORTING_DOWN			= 9;

	/**
	 * Dient zur Festlegung der Sortierrichtung der Parameterwerttabelle im ParamsOwn
	 */
	public static int				valueSortingDirection		= VALUE_SORTING_UP;

	/**
	 * Dient zur Festlegung der Sortierspalte der Parameterwerttabelle im ParamsOwn
	 */
	public static int				valueSortingColumn			= VALUE_SORT_VALUE;

	/**
	 * Dient zur Festlegung der Sortierrichtung der Parametertabelle im ParamsOwn
	 */
	public static int				paramSortingDirection		= PARAM_SORTING_UP;

	/**
	 * Dient zur Festlegung der Sortierspalte der Parametertabelle im ParamsOwn
	 */
	public static int				paramSortingColumn			= PARAM_SORT_NAME;

	/**
	 * Oberste Ebene der UI, enthaelt alle anderen Elemente
	 */
	private Composite				top							= null;

	/**
	 * SWT Composite mit Grid Layout
	 */
	private Composite				allBanner					= null;

	/**
	 * SWT Composite
	 */
	private Composite				contentBanner				= null;

	/**
	 * Parametertabelle
	 */
	private Table					parameterTable				= null;

	/**
	 * Parameterwerttabelle
	 */
	private Table					valueTableOwn				= null;

	/**
	 * Parameter des ausgewaehlten Prozesses
	 */
	private static ArrayList<Param>	parameters					= null;

	/**
	 * Oberste Ebene der UI
	 */
	private Composite				parent						= null;

	/**
	 * Icons fuer die Parametertypen
	 */
	private Image					type[]						= { Icons.N_ICON, Icons.R_ICON, Icons.SEMI_ICON };

	/**
	 * Ueberschriften der Parametertabelle
	 */
	private String					paramTitles[]				= { "Priority", "Name", "Type", "Depends" };

	/**
	 * Ueberschriften der Parameterwerttabelle
	 */
	String							valueTitles[]				= { "Use?", "Priority", "Value" };

	/**
	 * Momentan offener Prozess
	 */
	private static Process			activeProcess				= null;

	/**
	 * Momentan offener Workflow
	 */
	Workflow						activeWorkflow				= null;

	/**
	 * Speichert, ob der Filter gespeichert werden muss
	 */
	private boolean					filterMustBeSaved			= false;

	/**
	 * Enthaelt die gespeicherten Filter, für jeden Parameter die zugehörigen Parameterwerte
	 */
	private static HashMap<Param, FilterValues>				paramToFilterValues			= null;
					

	/**
	 * Enthaelt die gespeicherten Filter, für jeden Parameter die zugehörigen Parameterwerte mit lokal (noch nicht gespeicherten) Änderungen 
	 */
	private static HashMap<Param, FilterValues>				paramToFilterValuesLocal			= null;


	/**
	 * Beziehung zwischen TableItem und Param.
	 */
	private HashMap<TableItem, Param>							TableItemToParam			= null;


	/**
	 * Beziehung zwischen TableItem und AlloewedValue
	 */
	private HashMap<TableItem, AllowedValue>					tableItemToValue			= null;

	/**
	 * Merkt sich je Parameter, ob beim Klick auf die Spalte "Use?" alle Haken gesetzt werden
	 */
	private static HashMap<Integer, Boolean>							checkAll = null;
	
	
	/**
	 * Aktuelle Heuristik 
	 */
	private static OwnHeuristic heuristic;

	/**
	 * When true, the next loadParameters fits the parameter table's columns once and then clears
	 * the flag. update sets it back to true whenever the selected process differs from
	 * activeProcess, so the widths are fitted again for each newly shown process.
	 */
	private boolean 				updateParams				= true;
	
	/**
	 * Create contents of the view part
	 * @param parent
	 */
	@Override
	public void createPartControl(Composite parent)
	{
		// The shell of this parent is later used as the owner of the SaveFilter dialog in
		// askForFilterSave.
		this.parent = parent;

		// Keyed by param id. It holds the state that a click on the "Use?" header applies when
		// that param's values are partly checked. update refills it with false for every param of
		// a newly selected process.
		checkAll = new HashMap<Integer, Boolean>();
		// activeProcess is static and outlives a closed view, so it is cleared for update to
		// refill checkAll and reload the filters.
		activeProcess = null;
		// Erzeuge oberstes Item
		top = new Composite(parent, SWT.NONE);
		// A FillLayout makes allBanner, the only child of top, take all of the view's area.
		top.setLayout(new FillLayout());

		// The tables must exist before update runs below, because update calls removeAll on both
		// of them.
		createAllBanner();

		// Registering means SetupState calls update with its event codes; dispose removes the
		// observer, so a closed view's disposed widgets are not touched.
		SetupState.getInstance().addObserver(this);

		// A null argument is not an Integer, so update skips the event dispatch and does a full
		// reload of both tables for the current selection.
		update(null, null);

	}

	@Override
	public void setFocus()
	{
	}

	public void dispose()
	{
		SetupState.getInstance().deleteObserver(this);
		super.dispose();
	}

	/**
	 * Erzeugt den Container fuer die Tabellen
	 */
	private void createAllBanner()
	{
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		// allBanner is a one-column grid whose only cell is contentBanner, which holds the two
		// tables side by side.
		allBanner = new Composite(top, SWT.NONE);
		allBanner.setLayout(gridLayout);

		// Erzeuge Parametertabelle und Parameterwerttabelle
		parameterTableViewer();
	}

	/**
	 * Oeffnet die Parametertabelle und die Parameterwerttabelle
	 */
	private void parameterTableViewer()
	{
		// GridData for parameter values
		GridData gridData2 = new GridData();
		gridData2.grabExcessHorizontalSpace = true;
		gridData2.horizontalAlignment = GridData.FILL;
		gridData2.verticalAlignment = GridData.FILL;
		gridData2.grabExcessVerticalSpace = true;

		// gridData1 is built but not applied to any widget here; the parameter table's layout
		// comes from CustomWidgets.createTable.
		GridData gridData1 = new GridData();
		gridData1.grabExcessVerticalSpace = true;
		gridData1.horizontalAlignment = GridData.CENTER;
		gridData1.verticalAlignment = GridData.FILL;

		// Grid Layout mit zwei Spalten
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;

		// This data lets contentBanner grab all space in allBanner; gridData2 later does the same
		// for the value table inside contentBanner.
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL;
		data.grabExcessVerticalSpace = true;
		data.verticalAlignment = GridData.FILL;
		data.grabExcessHorizontalSpace = true;

		// Erzeuge Container fuer beide Tabellen
		contentBanner = new Composite(allBanner, SWT.NONE);
		contentBanner.setLayoutData(data);
		contentBanner.setLayout(gridLayout2);

		// Erzeuge Parametertabelle

		parameterTable = CustomWidgets.createTable(contentBanner, paramTitles, false);
		parameterTable.setHeaderVisible(true);
		parameterTable.setLinesVisible(true);

		// Auswahl eines Parameters
		parameterTable.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				// Only hands the clicked row's Param, found through TableItemToParam (filled in
				// loadParameters), to SetupState. The tables are not refreshed here; they change
				// only when update is called.
				SetupState.getInstance().selectParamInOwnParam(
						TableItemToParam.get(parameterTable.getSelection()[0]));

			}
		});

		// Each header listener passes its own column index together with the matching PARAM_SORT_*
		// code. This lets sortParam both mark the column and compare the code against the stored
		// paramSortingColumn.
		parameterTable.getColumn(0).addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				sortParam(0, PARAM_SORT_PRIORITY);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		parameterTable.getColumn(1).addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				sortParam(1, PARAM_SORT_NAME);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		parameterTable.getColumn(2).addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				sortParam(2, PARAM_SORT_TYPE);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		parameterTable.getColumn(3).addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				sortParam(3, PARAM_SORT_DEPENDENCY);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		// Column indices follow valueTitles: 0 "Use?" (the check box), 1 Priority, 2 Value.
		// sortValue is wired only to columns 1 and 2.
		valueTableOwn = CustomWidgets.createTable(contentBanner, valueTitles, true);

		valueTableOwn.addSelectionListener(new SelectionListener()
		{

			public void widgetSelected(SelectionEvent e)
			{
				// In SWT, detail SWT.CHECK marks a toggled check box. Only that event changes the
				// filter; merely selecting a row does nothing here.
				if (e.detail == SWT.CHECK)
				{
					elementSelected(true);
				}

			}

			public void widgetDefaultSelected(SelectionEvent e)
			{

			}
		});

		// A click on the "Use?" header flips all check boxes. If all are checked, it clears them
		// and stores true. If none are checked, it checks them all and stores false. With a mix,
		// it applies the stored state and stores its inverse. Example, starting from false: a
		// mixed table is first cleared, then fully checked on the next click. An empty table
		// counts as all checked.
		valueTableOwn.getColumn(0).addSelectionListener(new SelectionListener()
		{

			public void widgetSelected(SelectionEvent e)
			{
				Table valueTable = valueTableOwn;
				if (SetupState.getInstance().getSelectedProcess() == null)
					return;

				Param curParam = SetupState.getInstance().getSelectedParamInOwnParam();
				// The stored state is read only in the mixed case, where it decides the check
				// value for every row.
				Boolean curState = checkAll.get(curParam.getId());
				boolean allSet = true;
				boolean allUnset = true;

				for (TableItem item : valueTable.getItems())
				{
					if (item.getChecked())
					{
						allUnset = false;
					}
					else
					{
						allSet = false;

					}
				}

				for (TableItem item : valueTable.getItems())
				{
					if (allSet)
					{
						item.setChecked(false);
					}
					else if (allUnset)
					{
						item.setChecked(true);
					}
					else
					{
						item.setChecked(curState);
					}
				}

				if (allSet)
				{
					checkAll.put(curParam.getId(), true);
				}
				else if (allUnset)
				{
					checkAll.put(curParam.getId(), false);
				}
				else
				{
					checkAll.put(curParam.getId(), !curState);
				}

				// Writes the new check states into the local filter map and marks the view dirty
				// if they now differ from the loaded filter.
				elementSelected(true);

			}

			public void widgetDefaultSelected(SelectionEvent e)
			{

			}
		});

		valueTableOwn.getColumn(1).addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				sortValue(1, VALUE_SORT_PRIORITY);

			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		valueTableOwn.getColumn(2).addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				sortValue(2, VALUE_SORT_VALUE);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
		// Marks the sort indicators from the static settings, so a reopened view shows the column
		// and direction chosen earlier.
		valueTableOwn.setHeaderVisible(true);

		valueTableOwn.setLayoutData(gridData2);
		valueTableOwn.setLinesVisible(true);

		if (valueSortingColumn == VALUE_SORT_VALUE)
		{
			valueTableOwn.setSortColumn(valueTableOwn.getColumn(2));
		}
		else
		{
			valueTableOwn.setSortColumn(valueTableOwn.getColumn(1));
		}

		if (valueSortingDirection == VALUE_SORTING_UP)
		{
			valueTableOwn.setSortDirection(SWT.UP);
		}
		else
		{
			valueTableOwn.setSortDirection(SWT.DOWN);
		}

		// PARAM_SORT_DEPENDENCY has no branch here, so after creation no sort column is marked for
		// it, although loadParameters still sorts by dependency.
		if (paramSortingColumn == PARAM_SORT_PRIORITY)
		{
			parameterTable.setSortColumn(parameterTable.getColumn(0));
		}
		else if (paramSortingColumn == PARAM_SORT_NAME)
		{
			parameterTable.setSortColumn(parameterTable.getColumn(1));
		}
		else if (paramSortingColumn == PARAM_SORT_TYPE)
		{
			parameterTable.setSortColumn(parameterTable.getColumn(2));
		}

		if (paramSortingDirection == PARAM_SORTING_UP)
		{
			parameterTable.setSortDirection(SWT.UP);
		}
		else
		{
			parameterTable.setSortDirection(SWT.DOWN);
		}

	}

	/**
	 * Sortiert die Parametertabelle nach übergebenen Parametern
	 * @param columnID
	 * @param columnName
	 */
	private void sortParam(int columnID, int columnName)
	{
		// A click on the current sort column flips the direction; a click on another column makes
		// that column current, ascending. Example: sorted by name ascending, a click on Name gives
		// descending, then a click on Type gives type ascending.
		parameterTable.setSortColumn(parameterTable.getColumn(columnID));

		if (paramSortingColumn == columnName)
		{

			if (paramSortingDirection == PARAM_SORTING_DOWN)
			{

				paramSortingDirection = PARAM_SORTING_UP;
				parameterTable.setSortDirection(SWT.UP);

			}
			else
			{
				paramSortingDirection = PARAM_SORTING_DOWN;
				parameterTable.setSortDirection(SWT.DOWN);
			}

		}
		else
		{
			paramSortingColumn = columnName;
			paramSortingDirection = PARAM_SORTING_UP;
			parameterTable.setSortDirection(SWT.UP);
		}

		// PARAM_SORTING_CHANGED makes update rebuild only the parameter table; the value table and
		// the filter maps are left as they are.
		update(null, SetupState.PARAM_SORTING_CHANGED);
	}

	/**
	 * Sortiert die Parameterwerttabelle nach übergebenen Parametern
	 * @param columnID
	 * @param columnName
	 */
	private void sortValue(int columnID, int columnName)
	{

		// Works like sortParam for the value table's Priority and Value columns.
		valueTableOwn.setSortColumn(valueTableOwn.getColumn(columnID));

		if (valueSortingColumn == columnName)
		{

			if (valueSortingDirection == VALUE_SORTING_DOWN)
			{
				valueSortingDirection = VALUE_SORTING_UP;
				valueTableOwn.setSortDirection(SWT.UP);

			}
			else
			{
				valueSortingDirection = VALUE_SORTING_DOWN;
				valueTableOwn.setSortDirection(SWT.DOWN);
			}

		}
		else
		{
			valueSortingColumn = columnName;
			valueSortingDirection = VALUE_SORTING_UP;
			valueTableOwn.setSortDirection(SWT.UP);
		}

		// VALUE_SORTING_CHANGED makes update rebuild only the value table, through
		// changeValueTable.
		update(null, SetupState.VALUE_SORTING_CHANGED);
	}

	/**
	 * Ein Parameter wurde selektiert. Evtl. wurde auch ein Haken gesetzt.
	 */
	private void elementSelected(boolean refreshPlot)
	{
		// Uses the param that SetupState holds as selected, not the row under the mouse. The value
		// table's rows must belong to that param for the checks to be stored under the right key.
		Param param = SetupState.getInstance().getSelectedParamInOwnParam();

		// Must run before the title is built, because it is the step that can set
		// filterMustBeSaved.
		saveFilterLocally(param);

		Filter activeFilter = SetupState.getInstance().getActiveFilterInOwnParam(new Filter());
		String filterName = "";
		if (activeFilter != null)
			filterName = activeFilter.getName();
		// A "*" before the filter name in the view title marks unsaved changes. The same title
		// logic appears in askForFilterSave and loadParameters.
		if (filterMustBeSaved)
			this.setPartName("OwnParams: "
					+ SetupState.getInstance().getSelectedProcess().getName() + " [*"
					+ filterName + "]");
		else
			this.setPartName("OwnParams: "
					+ SetupState.getInstance().getSelectedProcess().getName() + " ["
					+ filterName + "]");

		if(refreshPlot)
		{
			// Any change to the checked values clears the own heuristic held by SetupState and
			// refreshes the job-count labels; both callers in this view pass true.
			SetupState.getInstance().setOwnHeuristic(null);
			ParameterSettingsOverview.refreshNrOfJobsLabels();
		}
	}

	/**
	 * Füllt Parameterwerttabelle neu
	 * @param param
	 */
	private void changeValueTable(Param param)
	{
		// The table is emptied first, so every early return below leaves it empty.
		valueTableOwn.removeAll();

		Process curProc = SetupState.getInstance().getSelectedProcess();

		Workflow wf = SetupState.getInstance().getSelectedWorkflow();
		Workflow pwf = SetupState.getInstance().getPreviouslySelectedWorkflow();

		// The && binds tighter than ||. The maps are rebuilt when the workflow id changed from the
		// previously selected one, when the process or workflow object differs by reference from
		// the ones cached here, or when SetupState flags the filter as changed. Rebuilding
		// discards both the loaded values and any unsaved local edits.
		if (wf != null && pwf != null && wf.getId() != pwf.getId()
				|| activeProcess != curProc || activeWorkflow != wf
				|| SetupState.getInstance().isFilterInOwnParamChanged())
		{

			// Lade Filter neu
			activeWorkflow = SetupState.getInstance().getSelectedWorkflow();
			activeProcess = curProc;
			
			paramToFilterValues = new HashMap<Param, FilterValues>();
			paramToFilterValuesLocal = new HashMap<Param, FilterValues>();

			// Clearing the flag means the maps are rebuilt only once per filter change, not on
			// every refresh.
			SetupState.getInstance().setFilterInOwnParamChanged(false);
		}

		// A param and a process are both needed; without them the table stays empty.
		if (param != null && curProc != null)
		{
			tableItemToValue = new HashMap<TableItem, AllowedValue>();

			// Lade die entsprechenden Filter neu
			if (paramToFilterValues.get(param) == null)
			{

				Filter filter = SetupState.getInstance().getActiveFilterInOwnParam(new Filter());
				// With no active filter, nothing is cached for this param and the table stays
				// empty. saveFilterLocally then returns early because the table has no items.
				if (filter == null)
					return;
				int activeFilterId = filter.getId();
				FilterValues f = Param.selectFilterValues(param.getId(), curProc.getId(),
						activeFilterId, new FilterValues());
				// A filter without values for the param gives it all of them, as Param.initFilter
				// does for a new param.
				if (f == null)
				{
					param.initFilter();
					f = Param.selectFilterValues(param.getId(), curProc.getId(), activeFilterId,
							new FilterValues());
				}

				// Each map gets its own getCopy result. saveFilterLocally edits only the local
				// entry and compares it against the loaded one.
				FilterValues fCopy = new FilterValues();

				fCopy = f.getCopy();

				paramToFilterValues.put(param, fCopy);

				fCopy = f.getCopy();

				paramToFilterValuesLocal.put(param, fCopy);
			}

			// The allowed values are read from the database on every call. They are ordered by
			// priority or by value as valueSortingColumn says.
			ArrayList<AllowedValue> temp = Param.selectAllowedValues(param.getId(), curProc.getId(),
					new ArrayList<AllowedValue>());

			TableItem temp2;

			FilterValues fLocal = paramToFilterValuesLocal.get(param);

			if (valueSortingColumn == VALUE_SORT_PRIORITY)
			{
				Collections.sort(temp, new AllowedValuePrioComparator());
			}
			else
			{
				Collections.sort(temp, new AllowedValueValueComparator());
			}

			for (AllowedValue av : temp)
			{

				temp2 = new TableItem(valueTableOwn, SWT.NONE);
				temp2.setText(1, av.getPriority().toString());
				temp2.setText(2, av.getValue());

				// The check box shows the local, possibly unsaved selection, not the one stored in
				// the database.
				temp2.setChecked(fLocal.getAv_id_list().contains(av.getId()));

				tableItemToValue.put(temp2, av);
			}

			// Letzte Spalte fuellt die restliche Breite der Tabelle
			int size = 0;
			// Packs every column and widens the last one, Value, to fill the table. Example: with
			// a table bounds width of 400, Use? packed to 40 and Priority to 60, the Value column
			// is set to at least 400 − 100 − 4 = 296.
			for (int col = 0; col < valueTableOwn.getColumnCount(); col++)
			{
				valueTableOwn.getColumn(col).pack();
				if (col < valueTableOwn.getColumnCount() - 1)
				{
					size += valueTableOwn.getColumn(col).getWidth();
				}

				else
				{
					if (valueTableOwn.getColumn(col).getWidth() < valueTableOwn.getBounds().width
							- size - 4)
					{
						valueTableOwn.getColumn(col).setWidth(
								valueTableOwn.getBounds().width - size - 4);
					}
				}

			}

		}
		else
		{
			valueTableOwn.removeAll();
		}

	}

	/**
	 * Fragt, ob der Filter gespeichert werden soll
	 * @param processChange 
	 */
	public void askForFilterSave(boolean processChange)
	{
		// With no selected process there is nothing to save, so the dirty flag is simply dropped.
		if (SetupState.getInstance().getSelectedProcess() == null)
		{
			filterMustBeSaved = false;
			return;
		}

		if (filterMustBeSaved)
		{
			// The dialog starts from the active filter; a null name from it means the values
			// overwrite the filter now linked to the process in the workflow.
			SaveFilter messageBox = new SaveFilter(parent.getShell(), SetupState.getInstance()
					.getActiveFilterInOwnParam(new Filter()));

			int response = messageBox.open();
			if (response == Window.OK)
			{
				if (messageBox.getFilterName() == null)
				{

					// The target is activeProcess and activeWorkflow, as cached by
					// changeValueTable, which can differ from SetupState's current selection
					// during a switch.
					saveFilterToDB(activeProcess, activeWorkflow, null);

				}
				else
				{
					saveFilterToDB(activeProcess, activeWorkflow, messageBox.getFilterName());
				}
				filterMustBeSaved = false;
			}
			else
			{
				// Verwirf Änderungen
				if (processChange)
				{
					filterMustBeSaved = false;
					paramToFilterValues = new HashMap<Param, FilterValues>();
					paramToFilterValuesLocal = new HashMap<Param, FilterValues>();
				}
			}

			Filter activeFilter = SetupState.getInstance().getActiveFilterInOwnParam(new Filter());
			String filterName = "";
			if (activeFilter != null)
				filterName = activeFilter.getName();
			if (filterMustBeSaved)
				this.setPartName("OwnParams: "
						+ SetupState.getInstance().getSelectedProcess().getName() + " [*"
						+ filterName + "]");
			else
				this.setPartName("OwnParams: "
						+ SetupState.getInstance().getSelectedProcess().getName() + " ["
						+ filterName + "]");

			// Kopiere die Filter zurueck in die DB-Liste
			for (Param p : paramToFilterValuesLocal.keySet())
			{
				FilterValues fLocal = paramToFilterValuesLocal.get(p);
				paramToFilterValues.remove(p);
				paramToFilterValues.put(p, fLocal.getCopy());
			}
		}

	}

	/**
	 * With a null name, the local lists are written into the filter currently linked to the
	 * process in the workflow, but only for params present in the local map. With a new name, a
	 * filter is created holding every param of the selected process plus the objective param, and
	 * it is linked to the workflow. With an existing name, that filter's lists are overwritten and
	 * it is linked.
	 */
	private void saveFilterToDB(Process process, Workflow wf, String filterName)
	{
		// Kein Name angegeben --> Hole aktuell verwendeten Filter aus der DB und speichere.

		if (filterName == null)
		{

			// The filter now linked to this process in the workflow. Only params present in the
			// local map, meaning those shown since the last reset, are written.
			Filter filter = Process.SelectFilterInWorkflow(process.getId(), wf.getId(),
					new Filter());

			for (Param param : paramToFilterValuesLocal.keySet())
			{
				FilterValues fv = FilterValues.SelectByFilterIdAndParamId(process.getId(),
						filter.getId(), param.getId(), new FilterValues());
				fv.setAv_id_list(paramToFilterValuesLocal.get(param).getAv_id_list());
				fv.save();

			}
		}
		else
		{
			ArrayList<Filter> filterWithName = Filter.selectFilterByName(process.getId(),
					filterName, new ArrayList<Filter>());

			// Cleared before any database writes in this branch.
			filterMustBeSaved = false;

			// No filter of this name exists for the process, so a new one is created and filled.
			if (filterWithName.size() < 1)
			{
				Filter f = new Filter();
				f.setName(filterName);
				f.setProcess_id(process.getId());
				f.save();

				// The filter in use supplies the values for params that have no local entry yet.
				Filter filterInUse = Process.SelectFilterInWorkflow(process.getId(), wf.getId(), new Filter());

				for (Param p : SetupState.getInstance().getParamsForSelectedProcess())
				{
					FilterValues fv = new FilterValues();
					fv.setFilter_id(f.getId());
					fv.setParam_id(p.getId());
					fv.setProcess_id(process.getId());
					// The local values, an emptied selection too, or else those of the filter in use.
					fv.setAv_id_list((paramToFilterValuesLocal.get(p) != null ? paramToFilterValuesLocal.get(p)
							: Param.selectFilterValues(p.getId(), process.getId(), filterInUse.getId(), new FilterValues())).getAv_id_list());
					fv.save();
				}

				// The objective param gets an empty value list in the new filter.
				Param oParam = Process.selectObjectiveParameter(process.getId());
				FilterValues fv = new FilterValues();
				fv.setFilter_id(f.getId());
				fv.setParam_id(oParam.getId());
				fv.setProcess_id(process.getId());
				fv.setAv_id_list(new ArrayList<Integer>());
				fv.save();

				// The flag makes the next changeValueTable drop its cached maps and reload from
				// the filter that is now linked.
				SetupState.getInstance().setFilterInOwnParamChanged(true);
				// Add to workflow
				WfToProcess toUpdate = WfToProcess.SelectByProcessAndWorkflow(process.getId(), wf.getId());
				// Links the new filter to this process in the workflow, so it becomes the active
				// filter there.
				toUpdate.setFilter_id(f.getId());
				toUpdate.save();

				SetupState.getInstance().filterChanged();

			}
			else
			{
				// If several filters share the name, the first one returned is used.
				Filter filterToUse = filterWithName.get(0);
				for (Param param : paramToFilterValuesLocal.keySet())
				{
					FilterValues fv = FilterValues.SelectByFilterIdAndParamId(process.getId(),
							filterToUse.getId(), param.getId(), new FilterValues());
					fv.setAv_id_list(paramToFilterValuesLocal.get(param).getAv_id_list());
					fv.save();
				}

				SetupState.getInstance().setFilterInOwnParamChanged(true);
				WfToProcess toUpdate = WfToProcess.SelectByProcessAndWorkflow(process.getId(), wf.getId());
				toUpdate.setFilter_id(filterToUse.getId());
				toUpdate.save();

				SetupState.getInstance().filterChanged();

				
			}
		}
	}

	/**
	 * Copies the check states of the value table into the param's local entry and sets
	 * filterMustBeSaved when they differ from the loaded entry. It never clears the flag. The
	 * param must already be in both maps, which changeValueTable does when it fills the table.
	 */
	private void saveFilterLocally(Param param)
	{
		{
			// Hole sich die ausgewählten Values...
			if (param == null || valueTableOwn.getItemCount() <= 0)
				return;
			// Ids are collected in table order, so the list order follows the current value sort.
			ArrayList<Integer> checkedIDs = new ArrayList<Integer>();

			for (TableItem ti : valueTableOwn.getItems())
			{
				if (ti.getChecked())
					checkedIDs.add(tableItemToValue.get(ti).getId());
			}

			// fv and fLocal below are the same map entry, so fLocal already holds the new list.
			FilterValues fv = paramToFilterValuesLocal.get(param);
			fv.setAv_id_list(checkedIDs);

			// Prüfe, ob filterMustBeSaved
			FilterValues fLocal = paramToFilterValuesLocal.get(param);
			FilterValues fDB = paramToFilterValues.get(param);

			// A different count alone is enough to flag the filter. Example: local [1,2] against
			// loaded [1] flags at once.
			if (fLocal.getAv_id_list().size() != fDB.getAv_id_list().size())
			{
				filterMustBeSaved = true;

			}
			// Each pair of ids must be found in both lists. Example: local [1,2] against loaded
			// [1,3] have equal sizes, but the pair (1,3) fails because 3 is not local, so the flag
			// is set. Two empty lists never set it.
			for (Integer paramLocal : fLocal.getAv_id_list())
			{
				for (Integer paramDB : fDB.getAv_id_list())
				{
					// Selektierung muss in einem Filter übereinstimmen
					if (!(fLocal.getAv_id_list().contains(paramDB) && fDB.getAv_id_list().contains(paramLocal)))
					{
						filterMustBeSaved = true;
						break;
					}
				}
				if (filterMustBeSaved)
					break;
			}
		}

	}

	/**
	 * Fuelle die Parametertabelle mit Parametern
	 */
	private void loadParameters()
	{
		// Hier nur die Parametertabelle fuellen.
		if (SetupState.getInstance().getSelectedProcess() != null)
		{
			Filter activeFilter = SetupState.getInstance().getActiveFilterInOwnParam(new Filter());
			String filterName = "";
			if (activeFilter != null)
				filterName = activeFilter.getName();
			if (filterMustBeSaved)
				this.setPartName("OwnParams: "
						+ SetupState.getInstance().getSelectedProcess().getName() + " [*"
						+ filterName + "]");
			else
				this.setPartName("OwnParams: "
						+ SetupState.getInstance().getSelectedProcess().getName() + " ["
						+ filterName + "]");

			// The parameter list is reloaded from the database on each call and kept in the static
			// parameters field.
			parameters = Process.selectParams(SetupState.getInstance().getSelectedProcess()
					.getId(), new ArrayList<Param>());

			parameterTable.removeAll();
			TableItemToParam = new HashMap<TableItem, Param>();

			// Only the column chosen in paramSortingColumn picks the comparator.
			if (paramSortingColumn == PARAM_SORT_PRIORITY)
			{
				Collections.sort(parameters, new ParamPrioComparator());
			}
			else if (paramSortingColumn == PARAM_SORT_NAME)
			{
				Collections.sort(parameters, new ParamNameComparator());
			}
			else if (paramSortingColumn == PARAM_SORT_TYPE)
			{
				Collections.sort(parameters, new ParamTypeComparator());
			}
			else if (paramSortingColumn == PARAM_SORT_DEPENDENCY)
			{
				Collections.sort(parameters, new ParamDependencyComparator());
			}

			for (Param p : parameters)
			{
				final TableItem temp = new TableItem(parameterTable, SWT.NONE);
				// p.getType() indexes the type icon array, so only types 0 to 2 can be shown.
				temp.setText(0, p.getPriority() + "");
				temp.setText(1, p.getParam_name());

				// Lade das Icon fuer den Parametertyp
				temp.setImage(2, type[p.getType()]);

				// The Depends column gets an icon only for params that have dependencies in their
				// process.
				Boolean hasDep = Dependency.hasDependenciesForParam(p.getProcess_id(), p);
				if (hasDep)
				{
					temp.setImage(3, Icons.DEPENDS_ICON);
				}

				TableItemToParam.put(temp, p);

				// The table is rebuilt, so the row whose Param equals SetupState's selected param
				// is selected again.
				if (p.equals(SetupState.getInstance().getSelectedParamInOwnParam()))
				{
					parameterTable.setSelection(temp);
				}

			}

			// Namensspalte fuellt die restliche Breite der Tabelle
			int size = 0;
			// The name column takes the width left over after packing the others. Example: with a
			// bounds width of 500 and the other columns packed to 50, 40 and 30, Name becomes at
			// least 500 − 120 − 4 = 376. This fitting runs once per process.
			if (updateParams)

			{
				for (int col = 0; col < parameterTable.getColumnCount(); col++)
				{
					if (col == 1)
						continue;

					parameterTable.getColumn(col).pack();

					size += parameterTable.getColumn(col).getWidth();

				}
				if (parameterTable.getColumn(1).getWidth() < parameterTable.getBounds().width
						- size - 4)
				{
					parameterTable.getColumn(1).setWidth(
							parameterTable.getBounds().width - size - 4);
				}
				updateParams = false;
			}

		}
		else
		{
			// With no process, both the title and the parameter table are cleared; the value table
			// is left as it is.
			this.setPartName("OwnParams: ");
			parameterTable.removeAll();
		}
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// Either selection missing empties both tables and stops, so the code below can rely on
		// both selections being set.
		if (SetupState.getInstance().getSelectedProcess() == null
				|| SetupState.getInstance().getSelectedWorkflow() == null)
		{
			parameterTable.removeAll();
			valueTableOwn.removeAll();

			this.setPartName("OwnParams: ");

			return;
		}

		// activeProcess changes only in changeValueTable, so this test holds until the value table
		// is refreshed for the new process.
		if (activeProcess != SetupState.getInstance().getSelectedProcess())
		{
			checkAll = new HashMap<Integer, Boolean>();
			ArrayList<Param> params = SetupState.getInstance().getParamsForSelectedProcess();
			for (Param p : params)
			{
				checkAll.put(p.getId(), false);
			}
		
			updateParams = true;

		}

		// Non-Integer arguments and codes without a return below fall through to the full reload
		// at the end.
		if (arg instanceof Integer)
		{

			// Stores the current checks locally without asking the user or writing to the
			// database.
			if ((Integer) arg == SetupState.FILTER_SAVE)
			{
				if (SetupState.getInstance().isParamInOwnParamChanged())
				{
					// Sichere in den lokalen Filter
					saveFilterLocally(SetupState.getInstance().getSelectedParamInOwnParam());

				}

				return;
			}
			else if ((Integer) arg == SetupState.FILTER_LOAD)
			{
				// Stores the current checks, then asks whether to save them before the changed
				// filter replaces them.
				if (SetupState.getInstance().isFilterInOwnParamChanged())
				{
					saveFilterLocally(SetupState.getInstance().getSelectedParamInOwnParam());
					askForFilterSave(false);
				}
				return;
			}
			else if ((Integer) arg == SetupState.PROCESS_ADDED)
			{
				// NOP
				return;
			}
			else if ((Integer) arg == SetupState.VALUE_SORTING_CHANGED)
			{
				changeValueTable(SetupState.getInstance().getSelectedParamInOwnParam());
				return;
			}
			else if ((Integer) arg == SetupState.PARAM_SORTING_CHANGED)
			{
				loadParameters();
				return;
			}
			else if ((Integer) arg == SetupState.FILTER_RELOAD)
			{
				// Drops both maps and the dirty flag, then falls through; the full reload refills
				// the maps from the database.
				filterMustBeSaved = false;
				paramToFilterValues = new HashMap<Param, FilterValues>();
				paramToFilterValuesLocal = new HashMap<Param, FilterValues>();

			}
			else if ((Integer) arg == SetupState.PREV_PARAM_SELECTED)
			{
				return;
			}
			else if ((Integer) arg == SetupState.PARAM_SELECTED)
			{
				// Table muss kein zweites Mal aufgerufen werden
				loadParameters();
				changeValueTable(SetupState.getInstance().getSelectedParamInOwnParam());
				return;
			}
			else if ((Integer) arg == SetupState.UPDATE_PREV_HEURISTIC)
			{
				return;
			}
			else if ((Integer) arg == SetupState.UPDATE_OWN_HEURISTIC)
			{
			}
			else if ((Integer) arg == SetupState.WF_CLOSED)
			{
				return;
			}
			else if ((Integer) arg == SetupState.WF_OPENED)
			{
				// Clearing the cached process and workflow makes changeValueTable rebuild the
				// filter maps.
				activeProcess = null;
				activeWorkflow = null;
			}
			else if ((Integer) arg == SetupState.UPDATE_ALL)
			{
				activeProcess = null;
				activeWorkflow = null;
			}
			else if ((Integer) arg == SetupState.REFRESH_OWNPARAMS)
			{
			}
		}

		int processId;
		int workflowId;

		if (activeProcess == null)
		{
			processId = -1;
		}
		else
		{
			processId = activeProcess.getId();
		}

		if (activeWorkflow == null)
		{
			workflowId = -1;
		}
		else
		{
			workflowId = activeWorkflow.getId();
		}

		// Lade die Parameter neu
		loadParameters();

		changeValueTable(SetupState.getInstance().getSelectedParamInOwnParam());

	}

	/**
	 * Immer, wenn du die Filteransicht für das OwnParams-Center brauchst, solltest du es hier holen.
	 * Intern ist ein Hashmap, die immer korrekte Ansicht bereitstellt. Externe Komponenten holen sich hier immer den aktuellen Filter.
	 */
	public static HashMap<Param, FilterValues> getFilter()
	{
		// An empty selection for any param makes the result null.
		return getFilter(false);
	}

	/**
	 * @param allowEmptyNumericalFilter - Erlaubt int/reelle Parameter ohne vorgegebenen Filter.
	 */
	public static HashMap<Param, FilterValues> getFilter(boolean allowEmptyNumericalFilter)
	{
		// For each param of the selected process, the source is chosen in this order: the local
		// map, then the loaded map, then the database through the active filter or the filter
		// linked in the workflow. The static maps are null until changeValueTable first resets
		// them, so that must run before this method.
		HashMap<Param, FilterValues> temp = new HashMap<Param, FilterValues>();
		// Hole nach Prozess aus DB
		for (Param param : SetupState.getInstance().getParamsForSelectedProcess())
		{
			// Wenn im lokalen Filter vorhanden,
			if (paramToFilterValuesLocal.get(param) != null)
			{
				// An empty local selection for any param makes the whole result null.
				if (paramToFilterValuesLocal.get(param).getAv_id_list().size() < 1)
					return null;
				temp.put(param, paramToFilterValuesLocal.get(param));
			}
			else if (paramToFilterValues.get(param) != null)
			{
				if (paramToFilterValues.get(param).getAv_id_list().size() < 1)
					return null;
				temp.put(param, paramToFilterValues.get(param));

			}
			else
			{
				// Hole Filter aus den eingestellten Filtern
				Filter curFilter = SetupState.getInstance().getActiveFilterInOwnParam(new Filter());
				// With no active filter in SetupState, the filter id is read from the
				// process-to-workflow link instead.
				if (curFilter == null)
				{
					Process process = SetupState.getInstance().getSelectedProcess();
					Workflow wf = SetupState.getInstance().getSelectedWorkflow();

					if (process == null || wf == null)
						return null;
					WfToProcess tempWfToProcess = WfToProcess.SelectByProcessAndWorkflow(
							process.getId(), wf.getId());

					if (tempWfToProcess != null)
					{

						Filter tempFilter = Filter.get(tempWfToProcess.getFilter_id(),
								process.getId());
						if (tempFilter == null)
							return null;

						FilterValues values = FilterValues.SelectByFilterIdAndParamId(
								process.getId(), tempFilter.getId(), param.getId(),
								new FilterValues());

						if (values.getAv_id_list().size() < 1)
							return null;

						temp.put(param, values);
					}
					else
					{
						return null;
					}

				}
				else
				{

					FilterValues fValues = FilterValues.SelectByFilterIdAndParamId(
							SetupState.getInstance().getSelectedProcess().getId(),
							curFilter.getId(), param.getId(), new FilterValues());

					if (fValues == null)
						return null;

					// Only here may a selection be empty, and only when allowEmptyNumericalFilter
					// is true and the param is not categorical. Example: with the flag true, a
					// real param with no values is kept with an empty list, while a categorical
					// one still gives null.
					if (fValues.getAv_id_list().size() < 1)
					{
						if(!allowEmptyNumericalFilter || param.getType().intValue() == Param.PARAM_TYPE_CATEGORICAL)
							return null;
						
						// Wenn reell/int, erlaube evtl. eine leere Auswahl
					}

					temp.put(param, fValues);
				}
			}
		}

		
		return temp;
	}
}
