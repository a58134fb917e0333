/*
 * Shows the open results of the first selected workflow in a two-tab folder. One tab is a table
 * with one column per result and one row per free parameter, with row 0 holding the objective. The
 * other lists fixed parameters with their single value. The spinner, the buttons and the DEL key
 * query workflows or open dialogs, then hand the results to the ExploreState singleton instead of
 * editing the tables. The view observes ExploreState: redrawTable rebuilds both tables when
 * results are added or removed or the workflow changes, and markColumn recolours a column when a
 * data point is selected. The static row maps, kBest and the colour map are rebuilt by each redraw
 * and read by getValues, markColumn, getResult and getParamValuesFromTable. createPartControl must
 * run before any handler fires, because it creates the widgets these all use.
 */
package uf.ui.perspectives.explore.views;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Filter;
import uf.core.database.entities.Job;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;
import uf.core.database.entities.Workflow;
import uf.core.util.CustomWidgets;
import uf.core.util.Icons;
import uf.core.util.Tools;
import uf.ui.dialogs.ExpandResult;
import uf.ui.dialogs.GetSpecificFilterResults;
import uf.ui.dialogs.GetSpecificResult;
import uf.ui.dialogs.OpenResultFile;
import uf.ui.perspectives.explore.ExploreState;
import uf.ui.perspectives.explore.views.plot.Plot;

/**
 * Contains the two tabs for the best results and the fixed parameters.
 */

public class ResultSelection extends ViewPart implements Observer 
{
	
	/**
	 * Identifier string of this view part.
	 */
	public static final String ID = "UF.exploreViews.ResultSelection";
	
	/**
	 * Declare Widgets
	 */
	private Composite contentBanner = null;
	private Composite fixedParamsTab = null;
	private Composite kBestTab = null;
	
	private CTabFolder tabber = null;
	
	private Composite parent = null;
	/**
	 * Two columns, parameter name and value, with one row per fixed parameter of the shown
	 * results.
	 */
	private Table fixedTable = null;
	/**
	 * Static so the static markColumn can reach it. Column 0 holds parameter names, columns 1 to n
	 * hold one result each, and the last column is the "+" header.
	 */
	private static Table kBestTable = null;
	/**
	 * Holds the k of the k best query. The range is 1 to Integer.MAX_VALUE, and only digits can be
	 * typed.
	 */
	Spinner kInput = null;
	
	/**
	 * Results in the same order as the result columns of kBestTable, so column n is index n - 1.
	 * It is cleared and refilled on every redraw.
	 */
	public static ArrayList<Result> kBest = new ArrayList<Result>();
	
	/**
	 * Maps each free parameter to its row index in kBestTable. getValues reads the cells through
	 * it.
	 */
	private static HashMap<Param, Integer> paramToTableItem = new HashMap<Param, Integer>();
	/**
	 * Maps each fixed parameter to its row index in fixedTable.
	 */
	private static HashMap<Param, Integer> paramToFixedTableItem = new HashMap<Param, Integer>();
	/**
	 * For each parameter shown, the ids of the AllowedValues that appear across all result
	 * columns, without duplicates.
	 */
	private static HashMap<Param, ArrayList<Integer>> paramToValuesInTable = new HashMap<Param, ArrayList<Integer>>();
	/**
	 * Base background of each kBestTable row, so markColumn can restore a column after
	 * highlighting it.
	 */
	private static HashMap<TableItem, Color> tableItemToColor = new HashMap<TableItem, Color>();
	
	/**
	 * Static so markColumn can switch these buttons; they are enabled only while a data point is
	 * selected.
	 */
	private static Button remove;
	private static Button expand;
	private static Button openResult;
	
	/**
	 * Workflow whose results were last queried through the k best controls. Pressing Enter in the
	 * spinner compares it with the current selection.
	 */
	private Workflow curWfResults = null;
	
	/**
	 * Unregisters from ExploreState before the widgets are disposed, so later notifications no
	 * longer reach this view.
	 */
	public void dispose()
	{
		ExploreState.getInstance().deleteObserver(this);
		super.dispose();
	}

		
	/**
	 * Creates the controls of this view and registers it at the ExploreState.
	 */
	public void createPartControl(Composite parent) 
	{
		// Kept because every dialog and message box of this view is opened on parent.getShell().
		this.parent = parent;
		
		// The widgets must exist before the observer is added and the table redrawn, since both
		// paths read kBestTable and fixedTable.
		createContentBanner();
		
		//observe events from the ExploreState
		ExploreState.getInstance().addObserver(this);
		
		// The results may be open from before, e.g. when the view is opened again.
		redrawTable(false);
	}
	
	/**
	 * Builds a one-column grid composite that fills the parent and places the tab folder in it,
	 * filling both directions.
	 */
	private void createContentBanner()
	{
		contentBanner = new Composite(parent, SWT.NONE);
		GridLayout contentBannerGridLayout = new GridLayout();
		contentBannerGridLayout.numColumns = 1;
		contentBanner.setLayout(contentBannerGridLayout);
		GridData contentBannerGridData = new GridData();
		contentBannerGridData.horizontalAlignment = GridData.FILL;
		contentBannerGridData.grabExcessVerticalSpace = true;
		contentBannerGridData.verticalAlignment = GridData.FILL;
		contentBannerGridData.grabExcessHorizontalSpace = true;
		contentBanner.setLayoutData(contentBannerGridData);
		
		//set the layout
		GridData contentBannerControlsGridData = new GridData();
		contentBannerControlsGridData.grabExcessHorizontalSpace = true;
		contentBannerControlsGridData.horizontalAlignment = GridData.FILL;
		contentBannerControlsGridData.verticalAlignment = GridData.FILL;
		contentBannerControlsGridData.grabExcessVerticalSpace = true;

		tabber = new CTabFolder(contentBanner, SWT.HORIZONTAL | SWT.TOP);
		tabber.setUnselectedCloseVisible(false);
		tabber.setSimple(false);
		tabber.setLayoutData(contentBannerControlsGridData);
		
		populateTabber();
	}
	
	/**
	 * Method to set up the Item Contents of the Tabber
	 */
	private void populateTabber()
	{
		// set up Objective and non-Objective parameter tab
		createTableBanner();
		
		// The results tab is added first, so index 0 at the end of this method selects it.
		CTabItem item = new CTabItem(tabber, SWT.NONE);
		item.setShowClose(false);
		item.setText("Best Settings");
		item.setControl(kBestTab);
		
		item = new CTabItem(tabber, SWT.NONE);
		item.setShowClose(false);
		item.setText("Fixed Params");
		item.setControl(fixedParamsTab);
				
		// Both callbacks are empty, so switching tabs triggers no further action.
		tabber.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e)
			{
			}

		
			public void widgetDefaultSelected(SelectionEvent e) 
			{
			}
		});
		
		tabber.setSelection(0);
	}
	
	/**
	 * Builds both tables, the button row and every handler of the results tab.
	 */
	private void createTableBanner() 
	{
		fixedParamsTab = new Composite(tabber, SWT.NONE);
		fixedParamsTab.setLayout(new GridLayout(1, false));
		// The array is reused for the second table, whose last header becomes "+".
		String[] column = {"Param", "Value"};

		fixedTable = CustomWidgets.createTable( fixedParamsTab, column, false);
		
		kBestTab = new Composite(tabber, SWT.NONE);
		kBestTab.setLayout(new GridLayout(2, false));
		
		column[1] = "+";
		// One weight per header, param column first and "+" column second.
		int[] columnWeights = new int[] { 1, 0 };
		
		kBestTable = CustomWidgets.createTable(kBestTab, column, columnWeights);
		kBestTable.setLinesVisible(false);
		
		// This listener is bound to the "+" column object. Redraws insert result columns at index
		// 1, so this column moves to the end but keeps its listener.
		kBestTable.getColumn(1).addSelectionListener(new SelectionListener()
		{
			
			public void widgetSelected(SelectionEvent e) 
			{
				// Opens GetSpecificResult prefilled with the selected column, or the first result
				// column if one exists; values stay null when there is none.
				if(ExploreState.getInstance().getSelectedWorkflows().size() < 1)
					return;
				
				HashMap<Param, String> values = null;
				int column = ExploreState.getInstance().getSelectedResultColumn();
				if(column != -1)
					values = getValues(column);
				else if(kBest.size() > 0)
					values = getValues(1);//get the first column!
				GetSpecificResult dialog = new GetSpecificResult(parent.getShell(), values, null);
				int result = dialog.open();
				
				// A non-null dialog result is added to the first selected workflow as a normal
				// addition.
				if(dialog.getResult() != null)
				{
					ExploreState.getInstance().AddResults(ExploreState.
							getInstance().getSelectedWorkflows().get(0), dialog.getResult(), false);
				}
				// A dialog return of OK clears the column and data point selection, since the
				// tables are redrawn with new columns.
				if(result == Window.OK)
				{
					ExploreState.getInstance().nullResultColumnSelection();
					ExploreState.getInstance().nullSelectedDataPoints();
				}
			}

		
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				
			}
		});
		// A click below the last row hits no TableItem and clears the result column selection. It
		// only does so when a column is selected, avoiding a needless state change.
		kBestTable.addMouseListener(new MouseListener()
		{
		
			public void mouseUp(MouseEvent e)
			{
			}
		
			public void mouseDown(MouseEvent e)
			{
				Point location = new Point(e.x, e.y);
				TableItem item = kBestTable.getItem(location);
				
				if(item == null)
				{
					// reset result column selection
					int selectedRow = ExploreState.getInstance().getSelectedResultColumn();
					
					if(selectedRow != -1)
					{
						ExploreState.getInstance().setResultColumnSelected(-1);
					}
				}
			}
		
			public void mouseDoubleClick(MouseEvent e) 
			{
			}
		});
		// DEL removes the result of the selected column from the first selected workflow. It does
		// nothing when no column or no workflow is selected.
		kBestTable.addKeyListener(new KeyListener()
		{
		
			public void keyReleased(KeyEvent e)
			{
				if (e.keyCode == SWT.DEL) 
				{
					if(ExploreState.getInstance().getSelectedResultColumn() == -1)
						return;
					
					ArrayList<uf.core.database.entities.Workflow> wfs = ExploreState.getInstance().getSelectedWorkflows();
					if(wfs.size() < 1)
						return;
					
					uf.core.database.entities.Workflow wf = wfs.get(0);
					
					int colToRemove = ExploreState.getInstance().getSelectedResultColumn();
					// Column numbers start at 1 because column 0 holds the parameter names, hence
					// the shift to the kBest index.
					Result resToRemove = kBest.get(colToRemove - 1);

					if(resToRemove == null)
						return;
					ExploreState.getInstance().removeResult(wf, resToRemove);
				}
				
			}
		
			public void keyPressed(KeyEvent e) 
			{
				
			}
		});
		
		// The table sits in its own composite, whose layout redrawTable uses as a
		// TableColumnLayout. That composite is made to span both grid columns of the tab, which
		// assumes its layout data is a GridData.
		GridData kBestTableGridData = ((GridData)kBestTable.getParent().getLayoutData());
		kBestTableGridData.horizontalSpan = 2;
		kBestTable.getParent().setLayoutData(kBestTableGridData);
		
		
		Composite buttons = new Composite(kBestTab, SWT.NONE);
		// Eight columns, one per control: the spinner and seven buttons, all in a single row.
		buttons.setLayout(new GridLayout(8, false));
		
		GridData gd = new GridData();
		gd.widthHint = 20;
		kInput = new Spinner(buttons, SWT.BORDER);
		kInput.setIncrement(1);
		kInput.setSelection(1);
		kInput.setMaximum(Integer.MAX_VALUE);
		kInput.setMinimum(1);
		kInput.setLayoutData(gd);
		// only digits may be entered
		kInput.addListener(SWT.Verify, new Listener()
		{
			public void handleEvent(Event e)
			{
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) 
				{
					if ('0' > chars[i] || chars[i] > '9') 
					{
						e.doit = false;
						return;
					}
				}
				
			}
				
		});
		kInput.addKeyListener(new KeyListener(){
	
			public void keyReleased(KeyEvent e)
			{
				// Enter acts like the k best button, but only when the text is an integer and a
				// workflow is selected.
				if (e.keyCode == SWT.CR && Tools.isInteger(kInput.getText()) && ExploreState.getInstance().getSelectedWorkflows().size() > 0) 
				{
					// When the selected workflow differs from the one last queried, the
					// ExploreState results are reset before the new query. The k best button skips
					// this step.
					if(curWfResults != null && ExploreState.getInstance().getSelectedWorkflows().get(0).getId() 
							!= curWfResults.getId())
					{
						ExploreState.getInstance().resetResults();
					}
					
					curWfResults = ExploreState.getInstance().getSelectedWorkflows().get(0);
					populateKBestTable(Integer.parseInt(kInput.getText()));
					
					// Column and data point selections are cleared because the query rebuilds the
					// result columns.
					ExploreState.getInstance().nullResultColumnSelection();
					ExploreState.getInstance().nullSelectedDataPoints();
					
					// Disabled because no data point is selected after the rebuild.
					openResult.setEnabled(false);
				}
			}
		
			public void keyPressed(KeyEvent e) 
			{
				
			}
			
		});
		
		Button btGetK = new Button(buttons, SWT.PUSH);
		btGetK.setText("k best");
		btGetK.setToolTipText("Get best results according to filter");
		btGetK.setImage(Icons.GETK_ICON);
		btGetK.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		btGetK.addSelectionListener(new SelectionListener()
		{
		
			public void widgetSelected(SelectionEvent e)
			{
				// An empty spinner text, for example after deleting every digit, triggers no
				// query.
				if(((kInput.getText()).equals("")))//do not perform a query if no value is in there
				{
					return;
				}
				if(Tools.isInteger(kInput.getText()))
				{
					ArrayList<uf.core.database.entities.Workflow> wfs;
					wfs = ExploreState.getInstance().getSelectedWorkflows();
					// curWfResults only changes when a workflow is selected. With none selected,
					// populateKBestTable loops zero times and reports that no results exist.
					if(wfs.size()>0)
						curWfResults = ExploreState.getInstance().getSelectedWorkflows().get(0);
					populateKBestTable(Integer.parseInt(kInput.getText()));
					ExploreState.getInstance().nullResultColumnSelection();
					ExploreState.getInstance().nullSelectedDataPoints();

					openResult.setEnabled(false);
				}
			}
		
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				
			}
			
		});
		
		Button add = new Button(buttons, SWT.PUSH);
		add.setText("Add");
		add.setToolTipText("Add new result");
		add.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		add.setImage(Icons.ADD_ICON);
		
		// Works like the "+" header listener. It also prefills from column 1 when the table has
		// more than two columns, meaning at least one result column beside the name and "+"
		// columns.
		add.addSelectionListener(new SelectionListener()
		{
			
			public void widgetSelected(SelectionEvent e) 
			{
				if(ExploreState.getInstance().getSelectedWorkflows().size() < 1)
					return;
				
				HashMap<Param, String> values = null;
				int column = ExploreState.getInstance().getSelectedResultColumn();
				
				if(column != -1)
					values = getValues(column);
				else if(kBest.size() > 0 || kBestTable.getColumnCount() > 2)
					values = getValues(1);//gets the first value column
				
				GetSpecificResult dialog = new GetSpecificResult(parent.getShell(), values, null);
				int result = dialog.open();
				
				if(dialog.getResult() != null)
				{
					ExploreState.getInstance().AddResults(ExploreState.
							getInstance().getSelectedWorkflows().get(0), dialog.getResult(), false);
				}
				if(result == Window.OK)
				{
					ExploreState.getInstance().nullResultColumnSelection();
					ExploreState.getInstance().nullSelectedDataPoints();
				}
				
			}
		
			public void widgetDefaultSelected(SelectionEvent e)
			{
				
			}
		});
		
		remove = new Button(buttons, SWT.PUSH);
		remove.setText("Remove");
		remove.setToolTipText("Remove selected result");
		remove.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		remove.setImage(Icons.DEL_ICON);
		remove.setEnabled(false);
		// Unlike the DEL key, this finds the result through getResult, by walking the open results
		// TreeMap of the first selected workflow.
		remove.addSelectionListener(new SelectionListener()
		{
		
			public void widgetSelected(SelectionEvent e)
			{
				ArrayList<uf.core.database.entities.Workflow> wfs = ExploreState.getInstance().getSelectedWorkflows();
				if(wfs.size() < 1)
					return;
				
				uf.core.database.entities.Workflow wf = wfs.get(0);
				
				int colToRemove = ExploreState.getInstance().getSelectedResultColumn();
				Result resToRemove = getResult(colToRemove);

				if(resToRemove == null)
					return;
				ExploreState.getInstance().removeResult(wf, resToRemove);
			}
		
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		expand = new Button(buttons, SWT.PUSH);
		expand.setText("Expand");
		expand.setToolTipText("Expand selected result");
		expand.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		expand.setImage(Icons.EXPAND_ICON);
		expand.setEnabled(false);
		
		// In practice only one workflow is handled: every branch of the loop body returns, except
		// the continue taken when the workflow has no objective process.
		expand.addSelectionListener(new SelectionListener()
		{
		
			public void widgetSelected(SelectionEvent e) 
			{
				for(Workflow wf : ExploreState.getInstance().getSelectedWorkflows())
				{
					//get result from the selected result column
					int selectedResult = ExploreState.getInstance().getSelectedResultColumn();
					Result toOpen = getResult(selectedResult);
					if(toOpen == null)
						return;
					// The parameter values of the chosen result; every expanded setting starts
					// from them.
					HashMap<Param, AllowedValue> resultValues = ExploreState.getInstance().getParamValuesForResult(wf, toOpen);
					
					System.out.println("Trying to expand " + toOpen.getId() + " of process " + toOpen.getProcessId() + " in wf " + wf.getName());
					//open a popupWindow for expanding the results
					
					ExpandResult dialog = new ExpandResult(parent.getShell(), wf, resultValues, 
														   toOpen.getObjective_id(), toOpen.getProcessId());
					
					int result = dialog.open();
					uf.core.database.entities.Process objProc = null;
					
					if(result == Window.OK)
					{
						Param param = dialog.getParam();
						if(param == null)
							return;
						TreeMap<AllowedValue, Result> resToAV = dialog.getResults();
						if(resToAV == null)
							return;
						// Collects the parameters of all processes in the workflow, merged by
						// Tools.unionArrayLists.
						ArrayList<Param> allParams = new ArrayList<Param>();
						for(uf.core.database.entities.Process pr : wf.getProcesses())
						{
							ArrayList<Param> newParams = uf.core.database.entities.Process.selectParams(pr.getId(), new ArrayList<Param>());
							allParams = Tools.unionArrayLists(allParams, newParams);
						}
						// Only its presence is checked below.
						objProc = ExploreState.getInstance().getObjectiveProcess(wf);
						if(objProc == null)
							continue;
						TreeMap<Result, HashMap<Param, AllowedValue>> resultsToAdd = new TreeMap<Result, HashMap<Param,AllowedValue>>();
						for(Result res : resultsToAdd.keySet())
						{
							res.setIsIndividual();
						}
						// Each allowed value from the dialog yields one setting, equal to the
						// original except for the expanded parameter. With A=1 and B=2, expanding
						// B over 3 and 4 gives A=1,B=3 and A=1,B=4, each keyed by the Result the
						// dialog returned for that value.
						for(AllowedValue av : resToAV.keySet())
						{
							HashMap<Param, AllowedValue> temp = new HashMap<Param, AllowedValue>();
							for(Param curParam : allParams)
							{
								// Matched by both id and process id, since the same parameter id
								// can occur in several processes.
								if(curParam.getId() == param.getId() && curParam.getProcess_id().intValue() == param.getProcess_id().intValue())
									temp.put(param, av);
								else
									temp.put(curParam, resultValues.get(curParam));
							}
							resultsToAdd.put(resToAV.get(av), temp);
						}
						//now iterate over the new results and delete the params without a value
						for(Result res : resultsToAdd.keySet())
						{
							// Removals are collected first, because removing keys while iterating
							// a HashMap key set throws ConcurrentModificationException.
							HashSet<Param> paramsToDelete = new HashSet<Param>();
							
							for(Param p : resultsToAdd.get(res).keySet())
							{
								if(resultsToAdd.get(res).get(p) == null)
								{
									paramsToDelete.add(p);
								}
									
								
							}
							for(Param del : paramsToDelete)
							{
								resultsToAdd.get(res).remove(del);
							}
						}
						// Selections are cleared before the expanded results are added, and the
						// column selection is set to -1 afterwards.
						ExploreState.getInstance().nullResultColumnSelection();
						ExploreState.getInstance().nullSelectedDataPoints();
						ExploreState.getInstance().AddResults(wf, resultsToAdd, false);
						ExploreState.getInstance().setResultColumnSelected(-1);
						return;
					}
					return;
					
				}//iterate over wfs
			}

		
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				
			}
		});
		
		
		
		final Button btClear = new Button(buttons, SWT.PUSH);
		btClear.setText("Clear");
		btClear.setToolTipText("Clear result table");
		btClear.setImage(Icons.EXIT_ICON);
		GridData btClearGridData = new GridData();
		btClearGridData.horizontalSpan = 1;
		btClearGridData.horizontalAlignment = GridData.FILL;
		btClear.setLayoutData(btClearGridData);
		
		// Disables the three selection-bound buttons, clears all plots, then resets the results
		// held in ExploreState.
		btClear.addSelectionListener(new SelectionListener()
		{
		
			public void widgetSelected(SelectionEvent e)
			{
				
				expand.setEnabled(false);
				openResult.setEnabled(false);
				remove.setEnabled(false);
				
				Plot.clearPlots();
				ExploreState.getInstance().resetResults();
			}
		
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		openResult = new Button(buttons, SWT.PUSH);
		openResult.setText("Open result");
		openResult.setToolTipText("Open result file");
		openResult.setImage(Icons.FOLDER_ICON);
		
		openResult.addSelectionListener(new SelectionListener()
		{
		
			public void widgetSelected(SelectionEvent e)
			{
				openResultFile();
			}
		
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				
			}
		});
		openResult.setEnabled(false);
		
		Button btFilter = new Button(buttons, SWT.PUSH);
		btFilter.setText("From filters");
		btFilter.setToolTipText("Add the best result for each filter combination");
		btFilter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Adds the best result of each filter combination chosen in GetSpecificFilterResults. A
		// cancelled dialog changes nothing.
		btFilter.addSelectionListener(new SelectionListener()
		{
		
			public void widgetSelected(SelectionEvent e)
			{
				if(ExploreState.getInstance().getSelectedWorkflows().size() < 1)
					return;
				
				GetSpecificFilterResults dialog = new GetSpecificFilterResults(parent.getShell());
				if(dialog.open() != Window.OK)
					return;
				
				populateFilterResults(dialog.getFilterCrossProduct());
				ExploreState.getInstance().nullResultColumnSelection();
				ExploreState.getInstance().nullSelectedDataPoints();
			}
		
			public void widgetDefaultSelected(SelectionEvent e) 
			{
				
			}
		});
	}
	
	/**
	 * For each free parameter it reads the cell of the given column; for each fixed parameter it
	 * reads column 1 of the fixed table, as fixed values are the same for every result. Only rows
	 * from the last redraw are covered, and column 0 would return names instead of values.
	 */
	private HashMap<Param, String> getValues(int column)
	{
		HashMap<Param, String> result = new HashMap<Param, String>();
		
		for(Param param : paramToTableItem.keySet())
		{
			TableItem ti = kBestTable.getItem(paramToTableItem.get(param));
			String value = ti.getText(column);
			
			result.put(param, value);
		}
		
		for(Param param : paramToFixedTableItem.keySet())
		{
			TableItem ti = fixedTable.getItem(paramToFixedTableItem.get(param));
			String value = ti.getText(1);
			
			result.put(param, value);
		}
		
		return result;
	}
	
	/**
	 * Opens the result file of the selected result with the system's default application.
	 */
	private void openResultFile() 
	{
		//get selected Column from data plot
		int selectedResult = ExploreState.getInstance().getSelectedResultColumn();
		// The data point index uses the same 1-based numbering as the result columns, so getResult
		// resolves both.
		int selectedDataPoint = ExploreState.getInstance().getSelectedDataPoint();
		
		
		//get result from dataPoint
		Result toOpen = getResult(selectedResult);
		Result toOpenFromDataPoint = getResult(selectedDataPoint);
		File pathToFile = null;
		Job jobToOpen = null;
		
		// When both a column and a data point are selected, the column is used.
		if(toOpen == null && toOpenFromDataPoint == null)
		{
			return;
		}else
		{
			OpenResultFile dialog;
			int result;
			if(toOpen != null)
			{
				uf.core.database.entities.Process pr = uf.core.database.entities.Process.get(toOpen.getJob().getProcessId());
				
				// A prevProc of -1 means the job has no preceding process, so its own result file
				// is opened directly. Otherwise OpenResultFile lets the user pick the job of one
				// process.
				if(toOpen.getJob().getPrevProc() == -1)//no experiment
				{
					jobToOpen = toOpen.getJob();
				}else
				{
					dialog = new OpenResultFile(parent.getShell(), pr.getId(), toOpen.getJob().getId());
					result = dialog.open();
					// A return value other than OK means the dialog was closed without the
					// confirming button, so nothing is opened.
					if(result != Window.OK )//window not closed by button
						return;
					jobToOpen = dialog.getJobFromSelectedProcess();
				}
				
				pathToFile = new File(jobToOpen.getResultPath()); 
			}else
			{
				// A result reached only through a data point always goes through the process
				// dialog.
				uf.core.database.entities.Process pr = uf.core.database.entities.Process.get(toOpenFromDataPoint.getJob().getProcessId());
				dialog = new OpenResultFile(parent.getShell(), pr.getId(), toOpenFromDataPoint.getJob().getId());
				result = dialog.open();
				if(result != Window.OK )//window not closed by button
					return;
				jobToOpen = dialog.getJobFromSelectedProcess();
				pathToFile = new File(jobToOpen.getResultPath());
			}
		}
		// pathToFile is set on every branch that reaches this check.
		if(!pathToFile.exists())
		{
			MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Result file does not exists.");
			messageBox.setText("Error");
			messageBox.open();
			return;
		}
		// The quoted path is used only in the Windows command.
		String file = Tools.quotePath(pathToFile.getAbsolutePath());
		String command = "";
		
		if(Tools.isLinux())
		{
			// No shell reads the quotes here, so xdg-open gets the file as a URI (spaces escaped).
			command = "xdg-open " + pathToFile.toPath().toUri();
		}
		else if(Tools.isWindows())
		{
			command = "cmd /C start " + file;
		}
		else
			return;
		
		try 
		{
			Runtime.getRuntime().exec(command);
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * For each selected workflow, fetches results without filters, keeps the first k in Result
	 * order and sends them, with their parameter settings, to ExploreState. A workflow whose
	 * results are null ends the whole method.
	 */
	protected void populateKBestTable(int k)
	{
		int resultsFound = 0;
		for(Workflow wf : ExploreState.getInstance().getSelectedWorkflows())
		{
			// This check sits inside the loop, so it never runs when no workflow is selected.
			if(FilterView.getSelectedObjectives().size() == 0)
			{
				MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION | SWT.OK);
				messageBox.setMessage("No objectives selected. Please Select at least one objective in the FilterView");
				messageBox.setText("No objectives");
				messageBox.open();
				return;
			}
			ArrayList<Result> results = wf.getResults(k, null);

			// Returning here skips the remaining workflows and the "no results" message.
			if(results == null)
				return;
			
			Collections.sort(results);
			
			TreeMap<Result, HashMap<Param, AllowedValue>> openResults = new TreeMap<Result, HashMap<Param, AllowedValue>>();
			
			// Counts every result returned, before the cut to k.
			resultsFound += results.size();
			int countK = 0;
			for(Result res : results)
			{
				// Post-increment: with k = 2, the checks see 0 and 1 and add two results, then see
				// 2 and stop.
				if(countK++ == k)
					break;
				res.setIsIndividual();
				HashMap<Param, AllowedValue> setting = res.getParamValueSettings();
				// A TreeMap keyed by Result, so order follows Result's compareTo and results that
				// compare equal keep one entry.
				openResults.put(res, setting);
			}
			
			//send it to the ExploreState
			ExploreState.getInstance().AddResults(wf, openResults, false);
		}
		
		if(resultsFound == 0)
		{
			MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION | SWT.OK);
			messageBox.setMessage("There are no results for the current filter setting.");
			messageBox.setText("No results");
			messageBox.open();
		}
		
	}

	/**
	 * Adds to every selected workflow the best result of each filter combination. The results
	 * remember their filters, so the plot draws them over these filters.
	 */
	protected void populateFilterResults(ArrayList<HashMap<Integer, Filter>> filterCombinations)
	{
		for(Workflow wf : ExploreState.getInstance().getSelectedWorkflows())
		{
			TreeMap<Result, HashMap<Param, AllowedValue>> filterResults = new TreeMap<Result, HashMap<Param, AllowedValue>>();
			for(HashMap<Integer, Filter> filterToUse : filterCombinations)
			{
				// Asks for one result per filter combination.
				ArrayList<Result> results = wf.getResults(1, filterToUse);
				// A null result ends the whole method, so the results collected for the current
				// workflow are not added either.
				if(results == null)
					return;
				for(Result res : results)
				{
					// Each result remembers its filter combination through setProcessToFilter.
					res.setIsFromFilter();
					res.setProcessToFilter(filterToUse);
					// All combinations share one TreeMap, so results that compare equal keep only
					// the last one put.
					filterResults.put(res, res.getParamValueSettings());
				}
			}
			ExploreState.getInstance().AddResults(wf, filterResults, true);
		}
	}

	public void setFocus() 
	{
		
	}

	/**
	 * Reacts to changes of the ExploreState.
	 */
	public void update(Observable o, Object arg) 
	{
		// A non-Integer arg changes nothing.
		// Adding, removing or a workflow change redraws the tables.
		if(arg instanceof Integer)
		{
			if ((Integer)arg != ExploreState.RESULTS_ADDED_NORMALLY
					&& (Integer)arg != ExploreState.RESULTS_ADDED_FROM_FILTER)
			{
				if ((Integer)arg == ExploreState.RESULT_REMOVED || (Integer)arg == ExploreState.ALL_RESULTS_REMOVED)
					this.redrawTable(false);
				else if ((Integer)arg == ExploreState.RESULT_COLUMN_SELECTED)
				{
					// A result column selection clears the data point selection.
					ExploreState.getInstance().setDataPointSelected(-1);
				}
				else if ((Integer)arg == ExploreState.DATA_POINT_SELECTED)
				{
					markColumn();
				}
				else if ((Integer)arg == ExploreState.WORKFLOW_SELECTED)
				{
					// A workflow change clears the data point and rebuilds the tables for the new
					// first selected workflow.
					ExploreState.getInstance().setDataPointSelected(-1);
					this.redrawTable(false);					
				}
			}		
			else
				this.redrawTable(false);			
		}
	}
	
	/**
	 * Called from update on DATA_POINT_SELECTED. It switches the buttons, highlights the new
	 * column and restores the old one.
	 */
	public static void markColumn()
	{
		int column = ExploreState.getInstance().getSelectedDataPoint();
		int oldColumn = ExploreState.getInstance().getLastSelectedDataPoint();
		
		if(column == -1)
		{
			remove.setEnabled(false);
			expand.setEnabled(false);
			openResult.setEnabled(false);
		}
		else 
		{
			remove.setEnabled(true);
			expand.setEnabled(true);
			openResult.setEnabled(true);
		}
		
		// When the data point is unchanged, the colours stay as they are.
		if (column == oldColumn)
			return;
		
		Display display = Display.getCurrent();
		
		// The index must be below the column count, since a redraw may have removed the column.
		if(column != -1 && column < kBestTable.getColumnCount())
		{
			for(TableItem ti : kBestTable.getItems())
			{
				ti.setBackground(column, Plot.getHighlightColor());
				if(Tools.isWindows())
				{
					ti.setForeground(column, display.getSystemColor(SWT.COLOR_BLACK));
				}else
				{
					ti.setForeground(column, display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
				}
			}
			// Scrolls the table so the highlighted column is visible.
			kBestTable.showColumn(kBestTable.getColumn(column));
		}
		if(oldColumn != -1 && oldColumn < kBestTable.getColumnCount())
		{
			for(TableItem ti : kBestTable.getItems())
			{
				// Restores each row's base colour. A row without an entry gets null, which SWT
				// treats as the default background.
				ti.setBackground(oldColumn, tableItemToColor.get(ti));
				ti.setForeground(oldColumn, display.getSystemColor(SWT.COLOR_LIST_FOREGROUND));
			}
		}
	}
	
	/**
	 * Redraws the table of objective and non-objective parameters.
	 */
	private void redrawTable(boolean reset)
	{
		// Hidden while rows and columns are rebuilt, and shown again at the end.
		kBestTable.setVisible(false);
		// The new result columns get their weights through this layout.
		TableColumnLayout layout = (TableColumnLayout)kBestTable.getParent().getLayout();
		
		kBestTable.removeAll();
		fixedTable.removeAll();
		
		paramToValuesInTable.clear();
		kBest.clear();
		
		paramToTableItem = new HashMap<Param, Integer>();
		paramToFixedTableItem = new HashMap<Param, Integer>();
		tableItemToColor =  new HashMap<TableItem, Color>();
		
		Display display = Display.getCurrent();
		
		Color objectiveColor = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT);
		Color dark = display.getSystemColor(SWT.COLOR_GRAY);
		Color light = display.getSystemColor(SWT.COLOR_WHITE);
		
		int columnCount = kBestTable.getColumnCount();
		// Disposes every column except the first and the last, always at index 1. Columns [Param,
		// 1., 2., 3., +] give n = 5 and three disposals, leaving [Param, +].
		for(int i = 1; i < columnCount - 1; i++)
		{
			kBestTable.getColumns()[1].dispose();
		}
		
		// With reset true the tables are only emptied; every call shown passes false.
		if(!reset)
		{
			HashMap<Workflow, TreeMap<Result, HashMap<Param, AllowedValue>>> openResults = ExploreState.getInstance().getOpenResults();

			// Workflow id to process id to parameter id to row number. Being keyed by ids, the
			// second pass finds each row from its own Param objects.
			HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>> paramIdToRowNo = new HashMap<Integer, HashMap<Integer, HashMap<Integer, Integer>>>();
			
			// objectiveParam is read only inside the branch below.
			Param objectiveParam = isOnlyOneObjectiveInResults(openResults);
			boolean onlyOneObjectiveInResults = false;
			
			int paramCount = 0;
			int fixedCount = 0;
			
			if(onlyOneObjectiveInResults)// it is always false at the moment!!!
			{
				TableItem temp = new TableItem(fixedTable, SWT.NONE);
				temp.setBackground(objectiveColor);
				temp.setText(0, "Objective");
				temp.setText(1, AllowedValue.get(openResults.values().iterator().next().firstEntry().getKey().getObjective_id(), openResults.values().iterator().next().firstEntry().getKey().getProcessId()) + "");
				paramToFixedTableItem.put(objectiveParam, fixedCount);
				fixedCount++;
			}else
			{
				// Row 0 is kept for the objective.
				paramCount = 1;//makes place for objectives!
			}
			int resCount = 0;
			// Process id to parameter id to whether that parameter already has a row, so a
			// parameter shared by many results gets one row.
			HashMap<Integer, HashMap<Integer, Boolean>> paramDone = new HashMap<Integer, HashMap<Integer,Boolean>>();
	         
			// First pass: assigns rows, counts result columns and fills the fixed table, for the
			// first selected workflow only.
			for(Workflow wf : openResults.keySet())
			{
				if(ExploreState.getInstance().getSelectedWorkflows().size() != 0 && wf.getId() 
						== ExploreState.getInstance().getSelectedWorkflows().get(0).getId()) //only draw the selected workflow
				{
					TreeMap<Result, HashMap<Param, AllowedValue>> resultMap = openResults.get(wf);
					
					if(onlyOneObjectiveInResults)
					{
						paramCount = 0;//overwrite
						fixedCount = 1;//modify
					}
					else
					{
						// Counters are set again for each matching workflow; only one workflow can
						// match.
						paramCount = 1;
						fixedCount = 0;
					}
					
					for(Result result : resultMap.keySet())
					{
						resCount++;
						HashMap<Param, AllowedValue> paramMap = resultMap.get(result);
						TreeMap<Param, AllowedValue> tempMap = new TreeMap<Param, AllowedValue>();
						tempMap = sortByProcessId(paramMap);

						//add the objective
						Param objParam = uf.core.database.entities.Process.selectObjectiveParameter(result.getProcessId());
						AllowedValue objValue = AllowedValue.get(result.getObjective_id(), objParam.getProcess_id());
						tempMap.put(objParam, objValue);
						boolean useLightFixed = true;
						int currentProcessIdFixed = -1;
						
						for(Param param : tempMap.keySet())
						{
							if(paramDone.get(param.getProcess_id()) == null)
							{
								paramDone.put(param.getProcess_id(), new HashMap<Integer, Boolean>());
							}
							if(paramDone.get(param.getProcess_id()).get(param.getId()) == null)
							{
								paramDone.get(param.getProcess_id()).put(param.getId(), false);
							}
							if(ExploreState.getInstance().isParamFixed(param))//createFixed table
							{
								
								// Fixed rows switch between light and dark whenever the process id
								// differs from that of the previous fixed parameter.
								if(currentProcessIdFixed == -1)
									currentProcessIdFixed = param.getProcess_id();
									
								if(currentProcessIdFixed != param.getProcess_id())
								{
									currentProcessIdFixed = param.getProcess_id();
									useLightFixed = !useLightFixed;//invert color
								}
								// Only the first result that shows a fixed parameter writes its
								// row, using its own value.
								if(!paramDone.get(param.getProcess_id()).get(param.getId()))
								{
									TableItem temp = new TableItem(fixedTable, SWT.NONE);
									if(useLightFixed)
										temp.setBackground(light);
									else
										temp.setBackground(dark);
									
									temp.setText(0, param.getParam_name());
									temp.setText(1, tempMap.get(param).getValue());
								
									paramToFixedTableItem.put(param, fixedCount);
									fixedCount++;
								}
							}else//--> tree map for paramIdToRow number(kBestTable) mapping
							{
								int param_id = param.getId();
								
								// The continue also skips marking the parameter as done.
								if(param.getParam_name().equals(Param.OBJECTIVE)) //catch the error of double values
									continue;
								
								if(paramIdToRowNo.get(wf.getId()) == null)
								{
									paramIdToRowNo.put(wf.getId(), new HashMap<Integer, HashMap<Integer, Integer>>());
								}
								if(paramIdToRowNo.get(wf.getId()).get(param.getProcess_id()) == null)
								{
									paramIdToRowNo.get(wf.getId()).put(param.getProcess_id(), new HashMap<Integer, Integer>());
								}
								// The first row assigned to a parameter is kept.
								if(paramIdToRowNo.get(wf.getId()).get(param.getProcess_id()).get(param_id) == null)
								{
									paramIdToRowNo.get(wf.getId()).get(param.getProcess_id()).put(param_id, paramCount);
								}
							}
							
							
							// Both maps get the same row, as paramCount advances only after it was
							// stored above. The first free parameter gets row 1, the next row 2.
							if(!paramDone.get(param.getProcess_id()).get(param.getId()) && !ExploreState.getInstance().isParamFixed(param))
							{
								paramToTableItem.put(param, paramCount);
								paramCount++;
							}
							
							paramDone.get(param.getProcess_id()).put(param.getId(), true);
						}
					}
				}
			}
			
			for(int c = 0; c < resCount; c++)
			{
				// Each column is inserted at index 1, so the "+" column stays last. The weight is
				// 5, the minimum width 20, and the column is resizable.
				TableColumn column = new TableColumn(kBestTable, SWT.NONE, 1);
				layout.setColumnData(column, new ColumnWeightData(5, 20, true));
				
				column.addSelectionListener(new SelectionListener()
				{
					// Reads the result number back from header text of the form "n. (value)". For
					// "3. (0.25)" the first '.' is at index 1, so the number is 3; "12. (…)" gives
					// 12.
					public void widgetSelected(SelectionEvent e)
					{
						//e.source gives the TableColumn --> name of the column is searched
						String name = ((TableColumn)e.getSource()).getText();
						int lastIndex = name.indexOf('.');
						int firstIndex = name.indexOf(" ");
						// A header lacking both a '.' and a space yields no number, and the click
						// is ignored.
						if(lastIndex < 0||firstIndex < 0)
							return;
						// "1. (...)"
						int resultNr = Integer.parseInt(name.substring(0, lastIndex));
						int lastSelected = ExploreState.getInstance().getSelectedResultColumn();
						// Clicking the already selected column clears the column and data point
						// selections; any other column selects both.
						if(resultNr == lastSelected)
						{
							ExploreState.getInstance().setResultColumnSelected(-1);
							ExploreState.getInstance().setDataPointSelected(-1);
						}
						else
						{
							ExploreState.getInstance().setResultColumnSelected(resultNr);
							ExploreState.getInstance().setDataPointSelected(resultNr);
						}
						
					}
		
					public void widgetDefaultSelected(SelectionEvent e) 
					{
		
					}
				});
			}
			
			for(int p = 0; p < paramCount; p++)
			{
				// One row for the objective plus one per free parameter.
				new TableItem(kBestTable, SWT.NONE);
			}
			
			// Second pass: fills headers, cells and row colours in the same TreeMap order as the
			// first. colNo is incremented before use, so the first result lands in column 1.
			int colNo = 0;
			boolean useLightFree = true;
			int currentProcessIdFree = -1;
			
			for(Workflow wf : openResults.keySet())
			{
				if(ExploreState.getInstance().getSelectedWorkflows().size() != 0 && wf.getId() 
						== ExploreState.getInstance().getSelectedWorkflows().get(0).getId()) //only draw the selected workflow
				{
					TreeMap<Result, HashMap<Param, AllowedValue>> resultMap = openResults.get(wf);
					
					boolean coloringDone = false;
					for(Result result : resultMap.keySet())
					{
						// kBest is filled in the same TreeMap order as the columns, so result
						// column n is always kBest.get(n - 1). The DEL key handlers rely on
						// this.
						kBest.add(result);
						colNo++;
						// This header format is what the column listener parses.
						kBestTable.getColumn(colNo).setText(colNo + ". (" + result.getValue() + ")");
						HashMap<Param, AllowedValue> paramValueMap = resultMap.get(result);
						for(Param param : paramValueMap.keySet())
						{	
							if(!coloringDone)
							{
								if(currentProcessIdFree == -1)
									currentProcessIdFree = param.getProcess_id();
							
								// The free-row band toggles whenever the process id differs from
								// that of the previous parameter visited.
								if(currentProcessIdFree != param.getProcess_id())
								{
									currentProcessIdFree = param.getProcess_id();
									useLightFree = !useLightFree;//invert color
								}
								
							}
							
							if(paramToValuesInTable.get(param) == null)
								paramToValuesInTable.put(param, new ArrayList<Integer>());
								
							//get the param row
							String paramValue = openResults.get(wf).get(result).get(param).getValue();
							// Maps the shown value string back to its AllowedValue, whose id is
							// recorded for getParamValuesFromTable.
							AllowedValue temp = uf.core.database.entities.Param.selectAllowedValueWithValue(param.getId(), param.getProcess_id(), paramValue);
							
							if(!paramToValuesInTable.get(param).contains(temp.getId()))
								paramToValuesInTable.get(param).add(temp.getId());
								
							if(!ExploreState.getInstance().isParamFixed(param))
							{
								int param_id = param.getId();
								// Row found by ids from the first pass.
								int paramRow = paramIdToRowNo.get(wf.getId()).get(param.getProcess_id()).get(param_id);
								kBestTable.getItem(paramRow).setText(colNo, paramValue);
								String paramName = uf.core.database.entities.Param.get(param_id, param.getProcess_id()).getParam_name();
							
								kBestTable.getItem(paramRow).setText(0, paramName);
							
								if(!coloringDone)
								{
									if(useLightFree)
									{
										kBestTable.getItem(paramRow).setBackground(light);
										// The base colour is recorded so markColumn can restore
										// it.
										tableItemToColor.put(kBestTable.getItem(paramRow), light);
									}
									else
									{
										kBestTable.getItem(paramRow).setBackground(dark);
										tableItemToColor.put(kBestTable.getItem(paramRow), dark);
									}
								}
							}
						}
						
						// onlyOneObjectiveInResults stays false, so row 0 always gets the
						// objective of each result.
						if(!onlyOneObjectiveInResults)
						{
							int paramRow = 0;
							kBestTable.getItem(paramRow).setText(colNo, AllowedValue.get(result.getObjective_id(), result.getProcessId()) + "");
							String paramName = "Objective";
							kBestTable.getItem(paramRow).setText(0, paramName);
							kBestTable.getItem(paramRow).setBackground(objectiveColor);
							tableItemToColor.put(kBestTable.getItem(paramRow), objectiveColor);
						}
					}
				}
			}
			
			// Packs the name column and each result column; the "+" column at index resCount + 1
			// is left as is.
			for(int c = 0; c < resCount + 1; c++)
			{
				kBestTable.getColumns()[c].pack();
			}
		}
		kBestTable.setVisible(true);
	}

	/**
	 * Checks if in all processes from which the results are added, there is a constant objective
	 * @param openResults			HashMap containing for each result its process 
	 * @return						Returns the objectiveParameter if there is only one objective else it returns null
	 */
	private Param isOnlyOneObjectiveInResults(HashMap<Workflow, TreeMap<Result, HashMap<Param, AllowedValue>>> openResults)
	{
		Param objParam = null;//used for temp storage
		int processIdFirst = -1;
		int objectiveIdFirst = -1;
		
		for(Workflow wf : openResults.keySet())
		{
			TreeMap<Result, HashMap<Param, AllowedValue>> openResultsMid = openResults.get(wf);
			for(Result res : openResultsMid.keySet())
			{
				res.getObjective_id();
				if(processIdFirst == -1)
				{
					processIdFirst = res.getProcessId();
					objectiveIdFirst = res.getObjective_id();
					objParam = uf.core.database.entities.Process.selectObjectiveParameter(res.getProcessId());
				}else
				{
					if(processIdFirst != res.getProcessId() || objectiveIdFirst != res.getObjective_id())
					{
						return null;
					}
				}
			}
		}
		
		return objParam;
	}

	
	/**
	 * Copies the map into a TreeMap ordered by ParamProcessComparator. Parameters that comparator
	 * treats as equal collapse into one entry, holding the last value put.
	 */
	private static TreeMap<Param, AllowedValue> sortByProcessId(HashMap<Param, AllowedValue> unsortMap) 
	{
		ArrayList<Param> list = new ArrayList(unsortMap.keySet());
		Collections.sort(list,new ParamProcessComparator());
		TreeMap<Param, AllowedValue> sortedMap = new TreeMap(new ParamProcessComparator());
		Iterator<Param> it = list.iterator();
		while (it.hasNext()) 
		{
			Param entry = it.next();
			sortedMap.put(entry, unsortMap.get(entry));
		}
		return sortedMap;
	}
	
	/**
	 * Returns null for a parameter not shown since the last redraw.
	 */
	public static ArrayList<Integer> getParamValuesFromTable(Param param)
	{
		return paramToValuesInTable.get(param);
	}
	
	/**
	 * The id is a 1-based column number; id 2 returns the second key of the first selected
	 * workflow's open results. This matches kBest because both follow the same TreeMap order. An
	 * id below 1, an id past the last result, or no selected workflow gives null.
	 */
	public static Result getResult(int id)
	{
		if(ExploreState.getInstance().getSelectedWorkflows().size() > 0)
		{
			int i = 0;
			for(Result k : ExploreState.getInstance().getOpenResults().get(ExploreState.getInstance().
					getSelectedWorkflows().get(0)).keySet())
			{
				if(i == (id - 1))//first col is 1 in DataPlot, but 0 in Datastructure
				{
					return k;
				}
				i++;
			}
		}
		return null;
	}
}
