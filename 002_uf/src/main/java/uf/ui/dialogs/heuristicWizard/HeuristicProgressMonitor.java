/*
 * Shows the live progress of a parameter search in a modal SWT dialog: a status panel for a
 * numerical heuristic, a categorical heuristic or both, a table of the current best parameter
 * setting with ROI sizes, a table of objective values, and a JFreeChart line chart of each
 * objective over successive updates. The constructor stores the search setup, and createDialogArea
 * builds the widgets once. After that, the public synchronized update methods post their widget
 * work to the shell's display with asyncExec, so it runs on the UI thread. Objective updates
 * append to a per-objective history, which updateChart redraws whenever the best setting changes.
 * The Play, Pause and Stop buttons forward to the HeuristicManager given to setHm and do nothing
 * until it is set.
 */
package uf.ui.dialogs.heuristicWizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;
import org.jfree.experimental.chart.swt.ChartComposite;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;
import uf.core.jobManagement.heuristics.HeuristicManager;
import uf.core.util.CustomWidgets;
import uf.core.util.Icons;

public class HeuristicProgressMonitor extends Dialog {
	/**
	 * Display.getCurrent() returns null off a UI thread, so the dialog must be constructed on the
	 * display's thread or the colour lookups below fail.
	 */
	Display display = Display.getCurrent();
	/**
	 * Gray marks best-setting rows whose parameter belongs to a process other than the selected
	 * objective's; white marks rows from the objective's own process.
	 */
	Color dark = display.getSystemColor(SWT.COLOR_GRAY);
	Color light = display.getSystemColor(SWT.COLOR_WHITE);

	HashMap<Param, AllowedValue> startingPoint = null;
	HashMap<Param, AllowedValue> currentPoint = null;
	HashMap<Param, ArrayList<AllowedValue>> categoricalParams = null;
	HashMap<Param, Double> minValuesNumerical = null;
	HashMap<Param, Double> maxValuesNumerical = null;
	/**
	 * Latest ROI size per parameter, replaced only when updateBestSetting receives a non-null map;
	 * a missing entry shows as "?" in the table.
	 */
	HashMap<Param, Double> roiSize = new HashMap<Param, Double>();
	/**
	 * Latest objective values, replaced wholesale by updateObjectives with the caller's map.
	 */
	HashMap<AllowedValue, Double> objectiveValues = new HashMap<AllowedValue, Double>();
	AllowedValue selectedObjective = null;
	Text statusTextNum;
	Text currentIterationTextNum;
	Text finishedJobsTextNum;
	Text statusTextCat;
	Text currentIterationTextCat;
	Text finishedJobsTextCat;
	Table currentBestSettingTable = null;
	Table objectiveTable = null;
	Composite statusCompNum = null;
	Composite statusCompCat = null;
	Composite tableComp = null;
	Button playButton = null;
	Button pauseButton = null;
	Button stopButton = null;

	ChartComposite frame = null;
	DefaultStatisticalCategoryDataset dataset = new DefaultStatisticalCategoryDataset();
	JFreeChart chart = null;
	/**
	 * History of every objective value received, one list entry per updateObjectives call; series
	 * order in the chart follows this TreeMap's key order.
	 */
	TreeMap<AllowedValue, ArrayList<Double>> resultList = new TreeMap<AllowedValue, ArrayList<Double>>();

	Boolean hasNumericalHeuristic = false;
	Boolean hasCategoricalHeuristic = false;

	HeuristicManager hm = null;
	Shell parentShell=null;

	
	/**
	 * setBlockOnOpen(true) makes open() return only after the dialog closes, so the thread that
	 * opens it waits there until then.
	 */
	public HeuristicProgressMonitor(Shell parentShell,
			HashMap<Param, AllowedValue> startingPoint,
			HashMap<Param, ArrayList<AllowedValue>> categoricalParams,
			HashMap<Param, Double> minValuesNumerical,
			HashMap<Param, Double> maxValuesNumerical,
			AllowedValue selectedObjective, Boolean hasNumericalHeuristic,
			Boolean hasCategoricalHeuristic) {
		super(parentShell);
		this.parentShell = parentShell;
		// Keeps the parent's style bits and adds a close box, title bar and border.
		setShellStyle(parentShell.getStyle() | SWT.CLOSE | SWT.TITLE
				| SWT.BORDER);
		setBlockOnOpen(true);

		this.startingPoint = startingPoint;
		// The current point starts as the same map as the starting point, until updateBestSetting
		// replaces it with a result's settings.
		currentPoint = startingPoint;
		this.categoricalParams = categoricalParams;
		this.minValuesNumerical = minValuesNumerical;
		this.maxValuesNumerical = maxValuesNumerical;
		this.selectedObjective = selectedObjective;
		this.hasCategoricalHeuristic = hasCategoricalHeuristic;
		this.hasNumericalHeuristic = hasNumericalHeuristic;

	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout;
		GridData gridData;

		// Status composites are created before tableComp, so they sit above the tables, numerical
		// first, then categorical.
		if (hasNumericalHeuristic) {
			// status group - start
			gridLayout = new GridLayout(2, false);
			gridLayout.marginLeft = 25;
			gridLayout.marginRight = 20;
			gridLayout.marginHeight = 15;
			statusCompNum = new Composite(composite, SWT.NONE);
			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 2;
			statusCompNum.setLayout(gridLayout);
			statusCompNum.setLayoutData(gridData);
		}

		if (hasCategoricalHeuristic) {
			// status group - start
			statusCompCat = new Composite(composite, SWT.NONE);
			gridLayout = new GridLayout(2, false);
			gridLayout.marginLeft = 25;
			gridLayout.marginRight = 20;
			gridLayout.marginHeight = 15;

			gridData = new GridData(GridData.FILL_HORIZONTAL);
			gridData.horizontalSpan = 2;
			statusCompCat.setLayout(gridLayout);
			statusCompCat.setLayoutData(gridData);
		}

		// main group - start
		gridLayout = new GridLayout(2, false);
		gridLayout.marginLeft = 25;
		gridLayout.marginRight = 20;
		gridLayout.marginHeight = 15;

		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.widthHint = 1000;

		// Holds both tables in a two-column grid; each table spans both columns, so they stack
		// vertically.
		tableComp = new Composite(composite, SWT.FILL);
		tableComp.setLayoutData(gridData);
		tableComp.setLayout(gridLayout);

		gridData = new GridData();
		gridData.heightHint = 200;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 2;
		// This later assignment wins, so the best-setting table gets a height hint of 180.
		gridData.heightHint = 180;
		Label temp = null;
		if (hasNumericalHeuristic) {
			Group statusGroup = new Group(statusCompNum, SWT.NONE);
			statusGroup.setLayout(new GridLayout(2, false));
			statusGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			statusGroup.setText("Newton Heuristic Status");

			temp = new Label(statusGroup, SWT.NONE);
			temp.setText("Status:");
			temp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			statusTextNum = new Text(statusGroup, SWT.READ_ONLY);
			statusTextNum.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			statusTextNum.setText("Not initialized");

			temp = new Label(statusGroup, SWT.NONE);
			temp.setText("Current Iteration:");
			temp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			currentIterationTextNum = new Text(statusGroup, SWT.READ_ONLY);
			currentIterationTextNum.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			currentIterationTextNum.setText("-");

			temp = new Label(statusGroup, SWT.NONE);
			temp.setText("Overall Jobs:");
			temp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			finishedJobsTextNum = new Text(statusGroup, SWT.READ_ONLY);
			finishedJobsTextNum.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			finishedJobsTextNum.setText("-");
		}

		if (hasCategoricalHeuristic) {
			Group statusGroup = new Group(statusCompCat, SWT.NONE);
			statusGroup.setLayout(new GridLayout(2, false));
			statusGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			statusGroup.setText("Genetic Heuristic Status");

			temp = new Label(statusGroup, SWT.NONE);
			temp.setText("Status:");
			temp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			statusTextCat = new Text(statusGroup, SWT.READ_ONLY);
			statusTextCat.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			statusTextCat.setText("Not initialized");

			temp = new Label(statusGroup, SWT.NONE);
			temp.setText("Current Iteration:");
			temp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			currentIterationTextCat = new Text(statusGroup, SWT.READ_ONLY);
			currentIterationTextCat.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			currentIterationTextCat.setText("-");

			temp = new Label(statusGroup, SWT.NONE);
			temp.setText("Overall Jobs:");
			temp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			finishedJobsTextCat = new Text(statusGroup, SWT.READ_ONLY);
			finishedJobsTextCat.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			finishedJobsTextCat.setText("-");

		}

		String[] column = new String[3];
		column[0] = "Param";
		column[1] = "Current Value";
		column[2] = "ROI-Size";
		currentBestSettingTable = CustomWidgets.createTable(tableComp, column,
				false);
		currentBestSettingTable.setLayoutData(gridData);

		// Needs currentPoint and selectedObjective to be non-null, since the fill reads both for
		// every row.
		fillInBestSettingTable();

		column = new String[2];
		column[0] = "Objective";
		column[1] = "Current Value";

		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.heightHint = 180;
		objectiveTable = CustomWidgets.createTable(tableComp, column, false);
		objectiveTable.setLayoutData(gridData);

		fillInObjectiveTable();

		// The chart starts on the empty dataset; updateChart later swaps in a freshly built chart.
		chart = createCatChart(dataset);

		// Placed in the parent rather than the returned dialog area, so it lays out after the
		// whole dialog area.
		frame = new ChartComposite(parent, SWT.NONE, chart, true);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.heightHint = 300;
		frame.setLayoutData(gridData);

		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The inherited call creates the OK and Cancel buttons; they are relabelled below as Play
		// and Pause, and id 14 becomes Stop.
		super.createButtonsForButtonBar(parent);

		createButton(parent, 14, IDialogConstants.OK_LABEL,
				true);

		playButton = getButton(IDialogConstants.OK_ID);
		pauseButton = getButton(IDialogConstants.CANCEL_ID);
		stopButton = getButton(14);

		playButton.setText("Play");
		playButton.setImage(Icons.SEND_ICON);
		pauseButton.setText("Pause");
		pauseButton.setImage(Icons.PAUSE_ICON);
		stopButton.setText("Stop");
		stopButton.setImage(Icons.STOP_ICON);
		// Play starts disabled; only setOnPause enables it.
		playButton.setEnabled(false);

	}

	/**
	 * Left empty, so any call to the inherited cancel path leaves the dialog open.
	 */
	protected void cancelPressed() {

	}

	/**
	 * Replaces the inherited handling, so no button closes the dialog. Each press disables all
	 * three buttons until setOnPause, resume, stopIt or setFinished sets them again.
	 */
	protected void buttonPressed(int buttonId) {

		// Clicks before setHm has taken effect are ignored.
		if (hm == null)
			return;

		if (buttonId == 14) {
			playButton.setEnabled(false);
			pauseButton.setEnabled(false);
			stopButton.setEnabled(false);
			hm.stopHeuristic();
		}

		if (buttonId == IDialogConstants.CANCEL_ID) {
			playButton.setEnabled(false);
			pauseButton.setEnabled(false);
			stopButton.setEnabled(false);
			hm.pauseHeuristic();
		}
		if (buttonId == IDialogConstants.OK_ID) {
			playButton.setEnabled(false);
			pauseButton.setEnabled(false);
			stopButton.setEnabled(false);
			hm.resumeHeuristic();
		}

	}

	/**
	 * Rebuilds the table from currentPoint, one row per parameter in the HashMap's iteration
	 * order.
	 */
	private void fillInBestSettingTable() {

		currentBestSettingTable.removeAll();

		for (Param param : currentPoint.keySet()) {
			TableItem ti = new TableItem(currentBestSettingTable, SWT.NONE);
			ti.setText(0, param.getParam_name());
			ti.setText(1, currentPoint.get(param).getValue());

			// ROI size is shown only for non-categorical parameters of the objective's own
			// process. Example: a numerical parameter of that process with no ROI entry yet shows
			// "?". Any parameter from another process, and any categorical parameter, shows "-".
			if (param.getType() < Param.PARAM_TYPE_CATEGORICAL) {
				if (param.getProcess_id().equals(selectedObjective.getProcess_id())) {
					if (roiSize.get(param) != null)
						ti.setText(2, String.valueOf(roiSize.get(param)));
					else
						ti.setText(2, "?");
				} else
					ti.setText(2, "-");
			} else
				ti.setText(2, "-");

			if (param.getProcess_id().equals(selectedObjective.getProcess_id()))
				ti.setBackground(light);
			else
				ti.setBackground(dark);
		}

	}

	/**
	 * Builds a vertical line chart with legend and tooltips but no URLs; categories are iteration
	 * numbers and series are objectives.
	 */
	private JFreeChart createCatChart(
			DefaultStatisticalCategoryDataset dataset) {
		String x_axis = null;

		x_axis = "Iteration";

		JFreeChart chart = ChartFactory.createLineChart("", x_axis,
				"objective", dataset, PlotOrientation.VERTICAL, true, true,
				false);
		CategoryPlot plot = (CategoryPlot) chart.getPlot();

		plot.setBackgroundPaint(java.awt.Color.lightGray);
		plot.setDomainGridlinePaint(java.awt.Color.white);
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinePaint(java.awt.Color.white);

		return chart;

	}

	/**
	 * The selected objective is matched by id and labelled as maximized; the other objectives show
	 * their value alone.
	 */
	private void fillInObjectiveTable() {
		objectiveTable.removeAll();
		for (AllowedValue av : objectiveValues.keySet()) {
			final TableItem ti = new TableItem(objectiveTable, SWT.NONE);
			if (selectedObjective.getId().equals(av.getId()))
				ti.setText(0, av.getValue() + " (being maximized)");
			else
				ti.setText(0, av.getValue());
			ti.setText(1, String.valueOf(objectiveValues.get(av)));
		}

	}

	/**
	 * Pending UI work is queued with asyncExec and runs after this method returns. The closure
	 * captures bestResult and roiSizes, so the caller must not change them before it runs.
	 */
	public synchronized void updateBestSetting(final Result bestResult,
			final HashMap<Param, Double> roiSizes) {
		boolean syncError=true;
		// The loop body runs once, because syncError is cleared after asyncExec on success and in
		// the catch on failure.
		while(syncError){
		try {
		// If the dialog is closed or its display is gone, the update is dropped.
		if(getShell()==null || getShell().getDisplay()==null || getShell().getDisplay().isDisposed())
			return;
			getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				boolean syncError=true;
				while(syncError){
				try{
				// A null map keeps the previous ROI sizes instead of clearing them.
				if (roiSizes != null)
					roiSize = roiSizes;
				currentPoint = bestResult.getParamValueSettings();
				fillInBestSettingTable();
				// The chart is redrawn only here, so objective history appended by
				// updateObjectives shows up at the next best-setting update.
				updateChart();
				syncError=false;
				} catch(Exception e){
					// A failure here, e.g. on a dialog closed meanwhile, drops the update.
					e.printStackTrace();syncError=false;
					System.out.println("Syncs");
				}
				}
			}
		});
		syncError=false;
		} catch(Exception e){
			e.printStackTrace();syncError=false;
			System.out.println("Syncs");
		}
		}
	}

	/**
	 * Rebuilds the chart from the full history each time, with a zero standard deviation and a
	 * 1-based column index. Example: {A: [0.5, 0.7]} yields points ("A", "1") = 0.5 and ("A", "2")
	 * = 0.7.
	 */
	private void updateChart() {

		dataset = new DefaultStatisticalCategoryDataset();
		for (AllowedValue av : resultList.keySet()) {
			int i = 1;
			for (Double res : resultList.get(av)) {
				dataset.add(res.doubleValue(), 0.0, av.getValue(), String.valueOf(i));
				i++;
			}
		}

		chart = createCatChart(dataset);

		// Swapping the chart into the existing ChartComposite avoids recreating the SWT widget.
		frame.setChart(chart);
		chart.fireChartChanged();

	}

	/**
	 * The flag picks the numerical or categorical panel, which must have been built by its
	 * has…Heuristic flag. A null argument leaves that field's text unchanged.
	 */
	public synchronized void updateStatus(final Boolean updateNumericalHeuristic,
			final String status, final Integer currentIteration,
			final Integer overallJobs) {
		boolean syncError=true;
		while(syncError){
		try{
		if(getShell()==null ||getShell().getDisplay()==null ||  getShell().getDisplay().isDisposed())
			return;
			getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				boolean syncError=true;
				while(syncError){
				try{
				// Unboxes the Boolean, so a null flag throws inside run and is caught below.
				if (updateNumericalHeuristic) {
					if (status != null)
						statusTextNum.setText(status);

					if (currentIteration != null)
						currentIterationTextNum.setText(String
								.valueOf(currentIteration));

					if (overallJobs != null)
						finishedJobsTextNum.setText(String
								.valueOf(overallJobs));
				} else {
					if (status != null)
						statusTextCat.setText(status);

					if (currentIteration != null)
						currentIterationTextCat.setText(String
								.valueOf(currentIteration));

					if (overallJobs != null)
						finishedJobsTextCat.setText(String
								.valueOf(overallJobs));
				}
				syncError=false;
				} catch(Exception e){
					System.out.println("Syncs");
					e.printStackTrace();
					syncError=false;
				}
				}
			}
		});
		syncError=false;
		} catch (Exception e){
			System.out.println("Syncs");
			e.printStackTrace(); syncError=false;
		}
		}
	}

	/**
	 * Only sets the window title on top of the inherited shell setup.
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Heuristic Progress Monitor");
	}

	/**
	 * Closes the dialog when called; button clicks are routed through buttonPressed instead.
	 */
	public void okPressed() {
		close();
	}

	/**
	 * The caller's map becomes objectiveValues itself, not a copy.
	 */
	public synchronized void updateObjectives(
			final HashMap<AllowedValue, Double> objectiveValuesNew) {
		boolean syncError=true;
		while(syncError){
		try{
		if (getShell() == null || getShell().getDisplay() == null
				|| getShell().getDisplay().isDisposed())
			return;

		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {

				objectiveValues = objectiveValuesNew;

				// Each call appends one value per objective. Example: two calls with {A: 1.0} then
				// {A: 2.0} leave resultList A = [1.0, 2.0]. An objective first seen in a later
				// call starts its list at that point.
				for (AllowedValue obj : objectiveValues.keySet()) {
					if (resultList.get(obj) == null)
						resultList.put(obj, new ArrayList<Double>());
					resultList.get(obj).add(objectiveValues.get(obj));
				}

				// This runnable has no try, so an exception here propagates through the display's
				// event loop.
				fillInObjectiveTable();
			}
		});
		syncError=false;
		} catch(Exception e){
			e.printStackTrace();syncError=false;
			System.out.println("Syncs");
		}
		}

	}

	/**
	 * Returns false without attaching the manager if the shell or display is already gone.
	 * Otherwise hm is assigned on the UI thread, and buttonPressed sees it once the queued
	 * runnable has run.
	 */
	public synchronized boolean setHm(final HeuristicManager hmgr) {
		boolean syncError=true;
		while(syncError){
		try{
		if (getShell() == null || getShell().getDisplay() == null
				|| getShell().getDisplay().isDisposed())
			return false;

		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				hm = hmgr;
			}
		});
		syncError=false;
		} catch(Exception e){
			// A failure to schedule here ends the whole process with exit code 1.
			e.printStackTrace();System.exit(1);
			System.out.println("Syncs");
		}
		}
		return true;
	}

	/**
	 * Status texts saved by setOnPause, which resume puts back in place of "Paused".
	 */
	private String statusSaveNum = null;
	private String statusSaveCat = null;

	/**
	 * Pausing enables Play and Stop and disables Pause. It saves each existing status text before
	 * overwriting it.
	 */
	public synchronized void setOnPause() {
		boolean syncError=true;
		while(syncError){
		try{
		if (getShell() == null || getShell().getDisplay() == null
				|| getShell().getDisplay().isDisposed())
			return;
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				playButton.setEnabled(true);
				pauseButton.setEnabled(false);
				stopButton.setEnabled(true);

				// The null checks skip a panel that createDialogArea did not build.
				if (statusTextNum != null) {
					statusSaveNum = statusTextNum.getText();
					statusTextNum.setText("Paused");
				}

				if (statusTextCat != null) {
					statusSaveCat = statusTextCat.getText();
					statusTextCat.setText("Paused");
				}

			}
		});
		syncError=false;
		} catch (Exception e){
			e.printStackTrace();syncError=false;
			System.out.println("Syncs");
		}
		}
	}

	/**
	 * Enables Pause and Stop, disables Play, and restores the texts saved at the last pause.
	 */
	public synchronized void resume() {
		boolean syncError=true;
		while(syncError){
		try{
		if (getShell() == null || getShell().getDisplay() == null
				|| getShell().getDisplay().isDisposed())
			return;
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				playButton.setEnabled(false);
				pauseButton.setEnabled(true);
				stopButton.setEnabled(true);

				if (statusTextNum != null)
					statusTextNum.setText(statusSaveNum);

				if (statusTextCat != null)
					statusTextCat.setText(statusSaveCat);
			}
		});
		syncError=false;
		} catch (Exception e){
			System.out.println("Syncs");
			e.printStackTrace();
			syncError=false;
		}
		}
	}

	/**
	 * Disables all three buttons and marks every built panel "Stopped".
	 */
	public synchronized void stopIt() {
		boolean syncError=true;
		while(syncError){
		try{
		if (getShell() == null || getShell().getDisplay() == null
				|| getShell().getDisplay().isDisposed())
			return;
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				playButton.setEnabled(false);
				pauseButton.setEnabled(false);
				stopButton.setEnabled(false);

				if (statusTextNum != null)
					statusTextNum.setText("Stopped");

				if (statusTextCat != null)
					statusTextCat.setText("Stopped");
			}
		});
		syncError=false;
		} catch (Exception e){
			System.out.println("Syncs");
			e.printStackTrace();
			syncError=false;
		}
		}
	}

	/**
	 * Same button state as stopIt, but the panels read "Finished".
	 */
	public synchronized void setFinished() {
		boolean syncError=true;
		while(syncError){
		try{
		if (getShell() == null || getShell().getDisplay() == null
				|| getShell().getDisplay().isDisposed())
			return;
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				playButton.setEnabled(false);
				pauseButton.setEnabled(false);
				stopButton.setEnabled(false);

				if (statusTextNum != null)
					statusTextNum.setText("Finished");

				if (statusTextCat != null)
					statusTextCat.setText("Finished");
			};

		});
		syncError=false;
		} catch (Exception e){
			System.out.println("Syncs");
			e.printStackTrace();
			syncError=false;
			}
		}
	}
	
	
}
