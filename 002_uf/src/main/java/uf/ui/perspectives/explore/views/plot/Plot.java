package uf.ui.perspectives.explore.views.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.jfree.util.ShapeUtilities;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.FetchDatabaseResultsThread;
import uf.core.util.Tools;
import uf.ui.dialogs.PlotOptions;
import uf.ui.perspectives.explore.ExploreState;
import uf.ui.perspectives.explore.views.ParamProcessComparator;
import uf.ui.perspectives.explore.views.ResultSelection;

/**
 * <p>
 * This class represents the plot view, which is responsible for plotting the data of the results. The UI part of this view consists of a line plot inside a ChartComposite.
 * <p>
 * The plot contains following features: 
 * 	<li>Switch the x-axis to other parameters
 * 	<li>Show the plot in a new window
 * 	<li>Show the global optimum in the plot
 * 	<li>Setting options, like highlight color, legend, show gridlines, logarithmic.
 * 	<li>Include the <a href="http://www.jfree.org/jfreechart/">JFreeChart</a> framework for plotting. This provides, among other functionalities, flexible zooming into the plot  
 */
public class Plot extends ViewPart implements Observer {
	
	
	
	/**
	 * Switch for displaying the y-axis on a logarithmic scale instead of linear
	 */
	private boolean logarithmic = false;
	
	/**
	 * Switch for displaying a legend on the plot
	 */
	private boolean showLegend = true;
	
	/**
	 * Switch for displaying the domain grid lines on the plot
	 */
	private boolean showGridLines = true;
	
	/**
	 * Plotted points are highlighted by this color.
	 */
	private static Color highlightColor = Tools.getColor(SWT.COLOR_LIST_SELECTION);
	
	/**
	 * Basic identification of this view
	 */
	public static final String ID = "UF.exploreViews.Plot"; 
	
	/**
	 * Table to select the parameter that will be plotted on the x-axis. The items of the table represent this parameters.   
	 * 
	 */
	private Table XSelection = null;

	
	/**
	 * Button that will trigger the line plotted in a new window.
	 */
	private Button btPlot = null; // plot in new window
	
	/**
	 * Button that will trigger a wizard to customize the plot.
	 */
	private Button CustomizePlot = null; // customize the plot using the plotoptions wizard
	
	/**
	 * Checkbox that switches to the datasets including the global optimum.
	 */
	private Button varyAllParameter = null;
	
	/**
	 * Button that will trigger a category plot (instead of a xyplot). 
	 * It is selected when a categorical parameter was selected as x-axis.
	 */
	private static Button categoryPlot = null;
	
	
	
	/**
	 * Composite for the table and button
	 */
	private Composite controlPanel = null;
	
	/**
	 * ChartComposite frame for the plot
	 */
	private ChartComposite frame = null;
	
	/**
	 * Chart instance
	 */
	private static JFreeChart chart = null;
	
	
	
	
	/**
	 * This map synchronizes between the the table items and the corresponding param
	 */
	private HashMap<TableItem, Param> tableItemToParam = new HashMap<TableItem, Param>();
	
	
	
	/**
	 * Key for the series key of the data point of a result
	 */
	private static final int DATASET_POINT_ID = 1;
	
	/**
	 * Key for the series key of the line of a result over the varied parameter
	 */
	private static final int DATASET_LINE_ID = 2;
	

	
	/**
	 * This map stores the datasets for the plots as Param->Dataset
	 */
	private static HashMap<Param, DefaultXYDataset> paramToXYDataset = new HashMap<Param, DefaultXYDataset>();
	
	/**
	 * This map stores the datasets for the plots as Param->Dataset
	 */
	private static HashMap<Param, DefaultXYDataset> paramToXYDatasetIncludingGlobalOptimum = new HashMap<Param, DefaultXYDataset>();
	
	/**
	 * This map stores the datasets for the plots as Param->Dataset
	 */
	private static HashMap<Param, DefaultStatisticalCategoryDataset> paramToCategoryDataset = new HashMap<Param, DefaultStatisticalCategoryDataset>();
	
	/**
	 * This map stores the datasets for the plots as Param->Dataset
	 */
	private static HashMap<Param, DefaultStatisticalCategoryDataset> paramToCategoryDatasetIncludingGlobalOptimum = new HashMap<Param, DefaultStatisticalCategoryDataset>();
	
	
	
	/**
	 * This is an inverse map for the datasets used for the plotting, needed as reference to the dataset to mark results as selected. 
	 * It synchronizes the Result with its used parameter and the chosen dataset
	 */
	private static HashMap<Result, HashMap<Param, HashMap<Integer, Integer>>> resultToParamToDatasetIDtoSeriesKey
		= new HashMap<Result, HashMap<Param, HashMap<Integer, Integer>>>();
	
	/**
	 * This map contains an inverse mapping from resultToParam. It maps AllowedValue dependent results to Results and the parameter with which they
	 * are changed to the results
	 */
	private static HashMap<Result, HashMap<Param, TreeMap<AllowedValue, Result>>> resultToParamToAVToRes
		= new HashMap<Result, HashMap<Param, TreeMap<AllowedValue, Result>>>();
	
	/**
	 * This map stores the global optimum results per parameter and objective, mapped by the allowed values of the parameter
	 */
	private static HashMap<Param, HashMap<AllowedValue, TreeMap<AllowedValue, Result>>> OptParamToObjIDToAVToRes
		= new HashMap<Param, HashMap<AllowedValue, TreeMap<AllowedValue, Result>>>();
	
	
	/**
	 * Map that synchronizes objective strings and strokes to draw dotted lines for results that have the same objective function
	 */
	private static HashMap<String, Stroke> objectiveStringToPattern = new HashMap<String, Stroke>();
	
	
	/**
	 * If a new Workflow or Parameter should be selected, the cursor in the table should stay at the same parameter. Therefore this value will store the last index that was used.
	 */
	private static int selectionIndex = -1; // start without a selection
	
	
	/**
	 * Factor by which the size of the shape changes when the result is highlighted
	 */
	private static final float shapeHighlightFactor = (float) 1.5; 

	/**
	 * Size of the shapes
	 */
	private static float usedShapeSize = 5;


	
	/**
	 * Listener for the category plot
	 */
	private CategoryMouseListener categoryListener = new CategoryMouseListener();
	
	/**
	 * Listener for the xy plot
	 */
	private XYMouseListener xyListener = new XYMouseListener();

	/**
	 * Controls only the lines of individual results.
	 */
	private Button showIndividualLines;

	/**
	 * Static so getParent() works without an instance. It is null until createPartControl runs.
	 */
	private static Composite parentComp = null;
	
	
	/**
	 * Create the chart which contain data for different categories
	 * 
	 * @param dataset
	 * 		Dataset, containing all needed data.
	 * @return
	 * 		Newly created chart
	 */
	private  JFreeChart createCatChart(DefaultStatisticalCategoryDataset dataset) {
		// The axis label is the selected parameter, or "param" while nothing is selected.
		String x_axis = null;
		if(XSelection.getSelectionCount() >0 ){
            
			x_axis= tableItemToParam.get(XSelection.getSelection()[0]).toString();
            
        }
		 else{
		 x_axis="param";
		 }

		JFreeChart chart = ChartFactory.createLineChart(
				"",
				x_axis,
				"objective",
				dataset,				
				PlotOrientation.VERTICAL, 
				true, 		// show legend
				true, 		// show tooltips
				false);		// show urls
		
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		
		plot.setBackgroundPaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.white);
		
		// The gridline option affects only domain gridlines; range gridlines keep the plot
		// default.
		if(showGridLines) 	plot.setDomainGridlinesVisible(true);
		else				plot.setDomainGridlinesVisible(false);
		
		plot.setRangeGridlinePaint(Color.white);
		
		return chart;
		
	}
	
	/**
	 * Create the chart which contain xy data
	 * 
	 * @param dataset
	 * 		Dataset, containing all needed data.
	 * @return
	 * 		Newly created chart
	 */
	private JFreeChart createXYChart(DefaultXYDataset dataset) {
		
		// Same labelling rule as for the category chart.
		String x_axis = null;
		if(XSelection.getSelectionCount() >0 ){
            
			x_axis= tableItemToParam.get(XSelection.getSelection()[0]).toString();
            
        }
		 else{
		 x_axis="param";
		 }
		JFreeChart chart = ChartFactory.createXYLineChart(
				"",
				x_axis,
				"objective",
				dataset,				
				PlotOrientation.VERTICAL, 
				true, 		// show legend
				true, 		// show tooltips
				false);		// show urls
		
		XYPlot plot = (XYPlot) chart.getPlot();
		
		plot.setBackgroundPaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.white);
		
		if(showGridLines) 	plot.setDomainGridlinesVisible(true);
		else				plot.setDomainGridlinesVisible(false);
		
		plot.setRangeGridlinePaint(Color.white);
		
		return chart;
		
	}


	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		parentComp = parent;
		//set up the grid manager
	    parent.setLayout(new GridLayout(2, false));
	    GridData chartData = new GridData();
	    chartData.heightHint = 300;
		
	    controlPanel = new Composite(parent, SWT.NONE);
	    controlPanel.setLayout(new GridLayout(1, false));
	    
	    
	    
	    Group xSel = new Group(controlPanel, SWT.NONE);
	    xSel.setText("X-axis: ");
	    xSel.setLayout(new GridLayout());
	    xSel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
	    
	    // SWT.SINGLE allows at most one selected parameter, so the code always reads
	    // getSelection()[0].
	    XSelection = new Table(xSel, SWT.BORDER | SWT.SINGLE);
	  

	    
	    // <Filling of the selection table>
	    // Filling of the table
	    
	    for(Param param: ExploreState.getInstance().getOpenParams().values()){
	    	for (Workflow workflow: ExploreState.getInstance().getSelectedWorkflows()) {
				if (!ExploreState.getInstance().isParamFixed(param)) {
					break;
				}
			}
	    	
	    	TableItem temp = new TableItem(XSelection, SWT.NONE);
	    	temp.setText(param.getParam_name());
	    	tableItemToParam.put(temp, param);
	    	
	    }
	    
	    /**
		 * Listener for the selection table
		 * - switch on the state of the categorical plot (if x axis variable is categorical plot has to be a category plot)
		 */
		class XCheckListener implements SelectionListener {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (XSelection.getSelection().length >= 1) {
					// 1. Check whether the variable is categorical or not and switch on the checkbox need to select the plot
					Param param = tableItemToParam.get(XSelection
							.getSelection()[0]);
					// The category checkbox is switched to match the parameter type before
					// replotting.
					boolean isParamCategorical = param.getType().intValue() == Param.PARAM_TYPE_CATEGORICAL;
					categoryPlot.setSelection(isParamCategorical);
					
					
				}
				plot();
				// After replotting, series positions change, so the selected point and result
				// column are reset.
				ExploreState.getInstance().setDataPointSelected(-1);
				ExploreState.getInstance().nullResultColumnSelection();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
				
			}

		}

	    XSelection.addSelectionListener(new XCheckListener());
	// </Filling of the selection table>
	    
	    
	    
	    Group misc = new Group(controlPanel, SWT.NONE);
	    misc.setText("Misc.: ");
	    misc.setLayout(new GridLayout());
	    misc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	    
	    
	    CustomizePlot = new Button(misc, SWT.PUSH);
	    
	    CustomizePlot.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	    CustomizePlot.setText("customize plot");
	    
	    class CustomizePlotButtonHandler implements SelectionListener {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				customizePlot();
				
			}
	    	
	    }
	    CustomizePlot.addSelectionListener(new CustomizePlotButtonHandler());
	   
	    
	    btPlot = new Button(misc, SWT.PUSH);
	    
	    btPlot.setText("plot in new window");
	    
	    btPlot.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	    
	    class NewWindowButtonHandler implements SelectionListener {

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				plotInNewWindow();
				
			}
	    	
	    }
	    btPlot.addSelectionListener(new NewWindowButtonHandler());
	    
	    varyAllParameter = new Button(misc, SWT.CHECK);
	    varyAllParameter.setText("show global optimum");
	    varyAllParameter.setSelection(false);
	    

	    
		selectionListener listen= new selectionListener();

		varyAllParameter.addSelectionListener(listen);
	    
	   
	    
	    
	    
	    categoryPlot = new Button(misc, SWT.CHECK);
	    categoryPlot.setText("category plot");
	    // Starts as a category plot, matching the empty category chart created below.
	    categoryPlot.setSelection(true);
	    
	    categoryPlot.addSelectionListener(listen);
	    
	    
	    showIndividualLines = new Button(misc, SWT.CHECK);
	    showIndividualLines.setText("show lines");
	    showIndividualLines.setSelection(true);
	    
	    showIndividualLines.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				plot();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
	    
	    GridData controlData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
	    controlData.heightHint = 100;
		XSelection.setLayoutData(controlData);

		// An empty chart keeps the frame valid until the first results arrive.
		chart = createCatChart(new DefaultStatisticalCategoryDataset());
		frame = new ChartComposite(parent, SWT.NONE, chart, true);
		frame.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		frame.addSWTListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				// the delete key removes the selected result
				if (e.keyCode == SWT.DEL) {
					if (ExploreState.getInstance().getSelectedResultColumn() == -1) return;
					ArrayList<Workflow> wfs = ExploreState.getInstance().getSelectedWorkflows();
					if (wfs.size() < 1) return;
					Workflow wf = wfs.get(0);
					int colToRemove = ExploreState.getInstance().getSelectedResultColumn();
					// The selected result column is 1-based while kBest is 0-based. Only the first
					// selected workflow loses the result.
					Result resToRemove = ResultSelection.kBest.get(colToRemove - 1);
					if (resToRemove == null) return;
					ExploreState.getInstance().removeResult(wf, resToRemove);
				}
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		
		// Registered last, because update() uses the table, checkboxes and frame created above.
		ExploreState.getInstance().addObserver(this);
	    
	   }
	
	
    class selectionListener implements SelectionListener{

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
				// Both checkboxes replot and clear the selections, since series positions may
				// change.
				plot();
				ExploreState.getInstance().setDataPointSelected(-1);
				ExploreState.getInstance().nullResultColumnSelection();
		}
    	
    }
   
    
    
    /**
     * The dialog starts with the current settings, the values are read back after open() returns,
     * and the chart is redrawn so they take effect.
     */
    private void customizePlot() {
    	PlotOptions po = new PlotOptions(new Shell(), showLegend, showGridLines, logarithmic, highlightColor, usedShapeSize);
    	po.open();
    	
    	// read back the values from the the popup po
    	showLegend = po.isShowLegendRETURN();
    	showGridLines = po.isShowGridLinesRETURN();
    	logarithmic = po.isLogarithmicRETURN();
    	highlightColor = po.getHighlightColorRETURN();
    	usedShapeSize = po.getShapeSizeRETURN();
    	
    	plot();
	}

	private void plotInNewWindow() {

    
    	// Nothing is opened while either dataset map is empty.
    	if (paramToCategoryDataset.size() < 1 || paramToXYDataset.size() < 1) return; // if there is no data to be plotted -> return
    	
    	
    	Display display = PlatformUI.getWorkbench().getDisplay();
    	Shell shell = new Shell (display, SWT.SHELL_TRIM);
    	shell.setLayout(new FillLayout());

    	//set up the chart and frame
    	
    	if(categoryPlot.getSelection()){
	    	
    		// Reuses the dataset of the chart now shown, so the new window matches the view,
    		// including optimum lines.
    		JFreeChart chart2 = createCatChart((DefaultStatisticalCategoryDataset) chart.getCategoryPlot().getDataset());
 	    	
 	    	
 	    	CategoryPlot plot = (CategoryPlot) chart2.getPlot();
 	    	customizeRenderer(plot.getRenderer(), true);
 	    	
 	    	// Title is the workflow names joined by "+", then the x-axis label, for example "A+B:
 	    	// size".
 	    	String title = "";
 	    	boolean first = true;
 	    	for(Workflow wf : ExploreState.getInstance().getSelectedWorkflows()){
 	    		title += first?wf.getName():"+"+wf.getName();
 	    		first = false;
 	    	}
 	    	title += ": " + chart2.getCategoryPlot().getDomainAxis().getLabel();
 	    	shell.setText(title);
 	    	ChartComposite frame = new ChartComposite(shell, SWT.NONE, chart2, true);
 	    	frame.setLayoutData(new GridData(GridData.FILL_BOTH));
 	    	
 	    	if(!showLegend) chart2.removeLegend();
 	    	
 	    	if(logarithmic){
 	    		
 	    		// setAllowNegativesFlag lets negative objective values appear on the log scale.
 	    		LogarithmicAxis axis = new LogarithmicAxis("objective");
 	    		
 	    		axis.setAllowNegativesFlag(true);
 	    		
 				chart2.getCategoryPlot().setRangeAxis(axis);
 	    	}
 	         		
 	    	chart2.fireChartChanged();
    	}
    	else{
    		JFreeChart chart2 = createXYChart((DefaultXYDataset) chart.getXYPlot().getDataset());
	    	
	    	
	    	XYPlot plot = (XYPlot) chart2.getPlot();
	    	customizeRenderer(plot.getRenderer(), false);
	    	
	    	String title = "";
 	    	boolean first = true;
 	    	for(Workflow wf : ExploreState.getInstance().getSelectedWorkflows()){
 	    		title += first?wf.getName():"+"+wf.getName();
 	    		first = false;
 	    	}
 	    	title += ": " + chart2.getXYPlot().getDomainAxis().getLabel();
 	    	shell.setText(title);
	    	ChartComposite frame = new ChartComposite(shell, SWT.NONE, chart2, true);
	    	frame.setLayoutData(new GridData(GridData.FILL_BOTH));
	    	
	    	if(!showLegend) chart2.removeLegend();
	    	
	    	if(logarithmic){
	    		
	    		LogarithmicAxis axis = new LogarithmicAxis("objective");
	    		
	    		axis.setAllowNegativesFlag(true);
	    		
				chart2.getXYPlot().setRangeAxis(axis);
	    	}
	         	
	    	chart2.fireChartChanged();

    	}
		shell.open();
    }

	public void setFocus() {
		// do nothing at the moment

	}

	@Override
	public void dispose() {
		ExploreState.getInstance().deleteObserver(this);
		super.dispose();
	}
	
	
	
	/**
	 * Does nothing without a table selection. A categorical parameter is always shown as a
	 * category plot, because its values cannot serve as x coordinates.
	 */
	private void plot(){
		// check if the table had a selection or not:
        if (XSelection.getSelection().length < 1){
          return; // if selection is empty return
        }

    	Param param = tableItemToParam.get(XSelection.getSelection()[0]);
    	boolean isParamCategorical = param.getType().intValue() == Param.PARAM_TYPE_CATEGORICAL;
        if(categoryPlot.getSelection()){ // check the checkbox whether the plot should be a category plot or a xy plot
        	plotCategory(param);
        } else if(isParamCategorical){
        	// The user asked for an XY plot of a categorical parameter; after the message, the
        	// checkbox is switched back and a category plot is drawn.
        	MessageBox messageBox = new MessageBox(this.getParent().getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Parameter \"" + param.getParam_name() + "\" is categorical. It cannot be plotted in a XYPlot.");
			messageBox.setText("Error");
			messageBox.open();
        	categoryPlot.setSelection(true);
        	plotCategory(param);
        	
        } else{        	
        	plotXY(param);
        }
	}
	
	
	
	/**
	 * Styles every series pair of the current chart. It does nothing while the selected workflow
	 * has no open results. It reads the table selection, so a parameter must be selected.
	 */
	private void customizeRenderer(LegendItemSource origRenderer, boolean isCategorical){
		// don't try to customize the renderer if there are no results plotted at the moment
		if (ExploreState.getInstance().getOpenResultsForSelectedWorkflow() == null || ExploreState.getInstance().getOpenResultsForSelectedWorkflow().isEmpty()) return;
		
		if (isCategorical) { // the x-axis is categorical and therefore a category plot is displayed
			Set<Result> openResults = ExploreState.getInstance().getOpenResultsForSelectedWorkflow().keySet();
			Param param = tableItemToParam.get(XSelection.getSelection()[0]);
			
			// get number of results that should be plotted 
			int resultsCounter = 0;
			for (Result res : openResults) {
				// Counts only results whose process is the parameter's process or a preceding one,
				// which are the same results the datasets plot.
				if (uf.core.database.entities.Process.get(res.getProcessId()).belongsProcessIdToProcessOrPreviousProcess(ExploreState.getInstance().getSelectedWorkflows().get(0).getId(), param.getProcess_id())){
					resultsCounter ++;
				}
			}
			
			LineAndShapeRenderer renderer = (LineAndShapeRenderer) origRenderer;
			// Series come in pairs per plotted result: even index 2k is the line of the k-th
			// result and 2k+1 is its single point, matching the order in which the datasets add
			// the line row before the point row. For the third result, series 4 is the line and
			// series 5 the diamond.
			for(int i = 0; i < resultsCounter * 2; i+=2){
				int resultId = (int) Math.floor(i/2.0);

				Result curResult = ResultSelection.getResult(resultId+1);
				// Results sharing a process and objective id share one stroke, created on first
				// use and kept for later plots.
				String objectiveString = curResult.getProcessId() + "_" + curResult.getObjective_id();
				
				if (objectiveStringToPattern.get(objectiveString) == null) {
					Stroke stroke = generateNewStroke();
					objectiveStringToPattern.put(objectiveString, stroke);
				}
	
				
				// These greys must match the ones markSelectedPoint restores when a highlight is
				// removed: 23 for normal results and 100 for individual results.
				renderer.setSeriesPaint(i, new Color(23, 23, 23));
				 // hide the shapes of the line series
				renderer.setSeriesShapesVisible(i, false);
				renderer.setSeriesVisibleInLegend(i, false);
				
				renderer.setSeriesStroke(i, objectiveStringToPattern.get(objectiveString));
				
				// Only individual results react to the "show lines" checkbox; lines of other
				// results stay as the renderer defaults them.
				if (curResult.getIsIndividual()) {
					if (showIndividualLines.getSelection()) {
						renderer.setSeriesLinesVisible(i, true);
					}
					else {
						renderer.setSeriesLinesVisible(i, false);
					}
						
					renderer.setSeriesOutlinePaint(i, new Color(100, 100, 100));
					renderer.setSeriesPaint(i, new Color(100, 100, 100));
					renderer.setSeriesFillPaint(i, new Color(100, 100, 100));
				}
				
				// configure desired behavior for the shapes
				renderer.setSeriesShapesVisible(i+1, true);
				renderer.setSeriesLinesVisible(i+1, false);
				renderer.setSeriesShape(i+1, ShapeUtilities.createDiamond(usedShapeSize));
				
				
				
			}
		
			renderer.setDrawOutlines(true);
			renderer.setUseFillPaint(true);
			renderer.setBaseFillPaint(Color.white);
			

			
            renderer.setBaseToolTipGenerator(new CategoryToolTipGenerator() {
				
				@Override
				public String generateToolTip(CategoryDataset arg0, int series, int item) {
					 if(arg0 instanceof DefaultStatisticalCategoryDataset){
						
						 // after some transformation the position in the table is given!
						 int column = (int) Math.ceil((series + 1) / 2.0); 
						 							
						 if(column > 0){
							Result res = ResultSelection.getResult(column);
							if(res== null )return "";
							String temp = "";
							int correctedColumn;
							try{
								// A row that is missing, or whose key is not numeric such as an
								// "(Opt)" row, gives no tooltip.
								temp = arg0.getRowKey(column * 2 - 1).toString();
								correctedColumn = 0;
							}catch (Exception e){
								return null;
							}
							try{
								correctedColumn = Integer.parseInt(temp);
							}catch (Exception e){
								System.out.println("understand why and fix it! (Probably opt line)");
								return null;
							}
							
							correctedColumn = Integer.parseInt(temp);
							return Integer.valueOf(correctedColumn) + ". (" + res.getValue() + ")";
						 }
					 }
					 return null;
				}
			});
            
           	
		} else { // x-axis is not categorical, draw a xy plot
			Set<Result> openResults = ExploreState.getInstance().getOpenResultsForSelectedWorkflow().keySet();
			Param param = tableItemToParam.get(XSelection.getSelection()[0]);
			
			// get number of results that should be plotted 
			int resultsCounter = 0;
			for (Result res : openResults) {
				if (uf.core.database.entities.Process.get(res.getProcessId()).belongsProcessIdToProcessOrPreviousProcess(ExploreState.getInstance().getSelectedWorkflows().get(0).getId(), param.getProcess_id())){
					resultsCounter ++;
				}
			}
			
			XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) origRenderer;
			for(int i = 0; i < resultsCounter * 2; i+=2){
				int resultId = (int) Math.floor(i/2.0);

				Result curResult = ResultSelection.getResult(resultId+1);
				String objectiveString = curResult.getProcessId() + "_" + curResult.getObjective_id();
				
				if (objectiveStringToPattern.get(objectiveString) == null) {
					Stroke stroke = generateNewStroke();
					objectiveStringToPattern.put(objectiveString, stroke);
				}
				
				
				renderer.setSeriesPaint(i, new Color(23, 23, 23));
				 // hide the shapes of the line series
				renderer.setSeriesShapesVisible(i, false);
				renderer.setSeriesVisibleInLegend(i, false);
				
				// set transition strokes
				renderer.setSeriesStroke(i, objectiveStringToPattern.get(objectiveString));
				if (curResult.getIsIndividual()) {
					if (showIndividualLines.getSelection()) {
						renderer.setSeriesLinesVisible(i, true);
					}
					else {
						renderer.setSeriesLinesVisible(i, false);
					}
					renderer.setSeriesOutlinePaint(i, new Color(100, 100, 100));
					renderer.setSeriesPaint(i, new Color(100, 100, 100));
					renderer.setSeriesFillPaint(i, new Color(100, 100, 100));
				}
				
				
				// configure desired behavior for the shapes
				renderer.setSeriesShapesVisible(i+1, true);
				renderer.setSeriesLinesVisible(i+1, false);	
				renderer.setSeriesShape(i+1, ShapeUtilities.createDiamond(usedShapeSize));
				
			}
	
			renderer.setDrawOutlines(true);
			renderer.setUseFillPaint(true);
			renderer.setBaseFillPaint(Color.white);
	
			renderer.setBaseToolTipGenerator(new XYToolTipGenerator() {
				
				@Override
				public String generateToolTip(XYDataset arg0, int series, int item) {
					

					 if(arg0 instanceof DefaultXYDataset){
						 	

						 	// after some transformation the position in the table is given!
							 int column = (int) Math.ceil((series + 1) / 2.0); 
							 
							 if(column > 0){
								Result res = ResultSelection.getResult(column);
								if(res== null )return "";
								String temp = arg0.getSeriesKey(column * 2 - 1).toString();
								int correctedColumn = Integer.parseInt(temp);
								return Integer.valueOf(correctedColumn) + ". (" + res.getValue() + ")";
							 }
					 }
					 return "";
				}
			});
		}
	}




	/**
	 * Returns a solid stroke for the first objective and a dashed one for every later objective,
	 * so each process and objective pair keeps its own line pattern.
	 */
	private Stroke generateNewStroke() {
		
		if (objectiveStringToPattern.values().size() == 0) {
			return new BasicStroke();
		}
		float max = 0;
		
		for (Stroke s : objectiveStringToPattern.values()) {
			
			// The cast relies on every stored stroke having been made by this method, where all
			// strokes are BasicStroke.
			if(((BasicStroke) s).getDashArray() != null && max < ((BasicStroke) s).getDashArray()[0]) {
				max =  ((BasicStroke) s).getDashArray()[0];
			}
		}
		if (max == 0) max = 1;
		
		// Each new objective gets a longer dash than every existing one. The first stroke is solid
		// and has no dash array, so max becomes 1 and the pattern is {1.5, 7.5, 1.5}. The next one
		// starts from 1.5 and gives {2.25, 11.25, 2.25}.
		float[] pattern = { max * 1.5f, max * 7.5f, max * 1.5f };
		Stroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10.0f, pattern, 1.0f);
		
		return stroke;
	}


	
	private void plotCategory(Param param){
	    if(varyAllParameter.getSelection())	chart = createCatChart(paramToCategoryDatasetIncludingGlobalOptimum.get(param));
	    else					chart = createCatChart(paramToCategoryDataset.get(param));
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		customizeRenderer(plot.getRenderer(), true);
		if(!showLegend) chart.removeLegend();
		

		if(logarithmic){
			
			// Same log axis as in the new window, so both plots read alike.
			LogarithmicAxis axis = new LogarithmicAxis("objective");
			axis.setAllowNegativesFlag(true);
			chart.getCategoryPlot().setRangeAxis(axis);
		}
		
		 frame.setChart(chart);
		 // Removing both listeners first keeps exactly one registered, whichever plot type was
		 // shown before.
		 frame.removeChartMouseListener(xyListener);
		 frame.removeChartMouseListener(this.categoryListener);
		 frame.addChartMouseListener(categoryListener);
		chart.fireChartChanged();
	}
	
	private void plotXY(Param param){

	    if(varyAllParameter.getSelection())	chart = createXYChart(paramToXYDatasetIncludingGlobalOptimum.get(param));
	    else					chart = createXYChart(paramToXYDataset.get(param));
		
	    XYPlot plot = (XYPlot) chart.getPlot();
	    customizeRenderer(plot.getRenderer(), false);
	    if(!showLegend) chart.removeLegend();
		
	    frame.setChart(chart);
	    
	    if(logarithmic){
			LogarithmicAxis axis = new LogarithmicAxis("objective");
			
			axis.setAllowNegativesFlag(true);
			
			chart.getXYPlot().setRangeAxis(axis);
		}
	    
	    // Same as in plotCategory: exactly one mouse listener, here the XY one.
	    frame.removeChartMouseListener(xyListener);
		frame.removeChartMouseListener(this.categoryListener);
		frame.addChartMouseListener(xyListener);
	    chart.fireChartChanged();

	}

	
    /**
     * Static so other views can call it. It needs createPartControl to have run, since it uses
     * chart and categoryPlot. rowIndex is the 1-based result position used as the point row key.
     * Passing false for fireChartChanged lets several calls share one redraw.
     */
    public static void markSelectedPoint(int rowIndex, boolean highlight, boolean fireChartChanged) {
    	Result curResult = ResultSelection.getResult(rowIndex);
    	if (categoryPlot.getSelection()) {
    		//this is a categorical plot
    		CategoryPlot plot = (CategoryPlot) chart.getPlot();
    		List<String> keys = plot.getDataset().getRowKeys();
    		
	    	int pos = 0; // countervariable to save the postion of the found row
	    	boolean columnFound = false;
	    	for (String key : keys){ //search for the position in the rows of the
	    		                       // rowIndex
	
				try{
					// Non-numeric row keys such as the "(Opt)" rows are skipped before pos is
					// counted, so they never shift the pair positions.
					Integer.parseInt(key);
				}catch(Exception e){
					continue;
				}
	    		if(Integer.parseInt(key) == rowIndex){
	    			// Only numeric keys advance pos, so the point row of the k-th result (0-based)
	    			// sits at pos 2k+1 and ceil((2k+1)/2) = k+1. For rowIndex 3 found at pos 5,
	    			// the point series is 5 and the line series is 4.
	    			rowIndex = (int) Math.ceil(pos/2.0);
	    			columnFound = true;
	    		}
	    		pos++;
	    	}
	    	if (!columnFound) {
	    		// the result should not be highlight, since it is not plotted at the moment
	    		System.out.println("This result is not plotted and can therfore not be highlighted in the plot.");
	    		return;
	    	}
	    	

	    	if(rowIndex < 0) {
	    		//this line is currently not plotted
	    		System.out.println("This result is not in the current plot");
	    		return;
	    	}
	    		
	
				LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
	
				if (highlight) {
					renderer.setSeriesFillPaint(rowIndex * 2 - 1, highlightColor);
					
					renderer.setSeriesOutlinePaint(rowIndex * 2 - 2, highlightColor);
					renderer.setSeriesPaint(rowIndex * 2 - 2, highlightColor);
					renderer.setSeriesFillPaint(rowIndex * 2 - 2, highlightColor);
				
					// The highlighted diamond is 1.5 times the normal size, for example 7.5
					// instead of 5.
					renderer.setSeriesShape(rowIndex * 2 - 1, ShapeUtilities.createDiamond(usedShapeSize * shapeHighlightFactor));
				} else {
					// Un-highlighting restores exactly the styling customizeRenderer applies.
					renderer.setSeriesShape(rowIndex * 2 - 1, ShapeUtilities.createDiamond(usedShapeSize));
					
					renderer.setSeriesFillPaint(rowIndex * 2 - 1, Tools.getColor(SWT.COLOR_WHITE));
					Color color = null;
					if (curResult.getIsIndividual()) {
						color = new Color(100, 100, 100);
					} else {
						color = new Color(23, 23, 23);
					}
					renderer.setSeriesOutlinePaint(rowIndex * 2 - 2, color);
					renderer.setSeriesPaint(rowIndex * 2 - 2, color);
					renderer.setSeriesFillPaint(rowIndex * 2 - 2, color);
				}
    	} else {
    		//this is a xy plot
    		XYPlot plot = (XYPlot) chart.getPlot();
    	
			String key;
			XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
			
			boolean columnFound = false;
	    	for (int i = 0; i < plot.getDataset().getSeriesCount(); i++){ //search for the position in the rows of the
	    		                       								// rowIndex
	
	    		key = (String) plot.getDataset().getSeriesKey(i);
	    		
	    		try{
					Integer.parseInt(key);
				}catch(Exception e){
					continue;
				}
	    		if(Integer.parseInt(key) == rowIndex){
	    			// Here i counts every series, including "(Opt)" ones. The pairing still holds
	    			// because the optimum series are added after all result series.
	    			rowIndex = (int) Math.ceil(i/2.0);
	    			columnFound = true;
	    		}
	    	}
	    	
	    	if (!columnFound) {
	    		// the result should not be highlight, since it is not plotted at the moment
	    		System.out.println("This result is not plotted and can therfore not be highlighted in the plot.");
	    		return;
	    	}
	    	
	    		
	
				
	
				if (highlight) {
					renderer.setSeriesFillPaint(rowIndex * 2 - 1, highlightColor);
					
					renderer.setSeriesOutlinePaint(rowIndex * 2 - 2, highlightColor);
					renderer.setSeriesPaint(rowIndex * 2 - 2, highlightColor);
					renderer.setSeriesFillPaint(rowIndex * 2 - 2, highlightColor);
				
					renderer.setSeriesShape(rowIndex * 2 - 1, ShapeUtilities.createDiamond(usedShapeSize * shapeHighlightFactor));
				} else {
					renderer.setSeriesShape(rowIndex * 2 - 1, ShapeUtilities.createDiamond(usedShapeSize));
					
					renderer.setSeriesFillPaint(rowIndex * 2 - 1, Tools.getColor(SWT.COLOR_WHITE));
					Color color = null;
					if (curResult.getIsIndividual()) {
						color = new Color(100, 100, 100);
					} else {
						color = new Color(23, 23, 23);
					}
					renderer.setSeriesOutlinePaint(rowIndex * 2 - 2, color);
					renderer.setSeriesPaint(rowIndex * 2 - 2, color);
					renderer.setSeriesFillPaint(rowIndex * 2 - 2, color);
				}
    	}
		if(fireChartChanged)
			chart.fireChartChanged();
    }
	
	
	
	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object arg) {
		
		// analyze arg for special actions
		if(!(arg instanceof Integer)){ //if arg is not an integer, plot does not have an action here
			return;
		}

		// <analyze arg for special actions>
		// a result was removed
		else if((Integer) arg == ExploreState.RESULT_REMOVED){
			// Datasets are rebuilt before replotting, and the table index is then remembered for
			// the next rebuild.
			refreshResults(null);					// plot sets up the changes
			plot();
			selectionIndex = XSelection.getSelectionIndex();
			
			
		}
		// all results were removed at once
		else if((Integer) arg == ExploreState.ALL_RESULTS_REMOVED || (Integer) arg == ExploreState.RESULT_REMOVED){
			
			// All results are gone: show an empty chart of the current plot type and empty the
			// parameter table.
			if(categoryPlot.getSelection())	chart = createCatChart(new DefaultStatisticalCategoryDataset());
			else							chart = createXYChart(new DefaultXYDataset());
			plot();
		    frame.setChart(chart);
			chart.fireChartChanged();
			
			selectionIndex = XSelection.getSelectionIndex();
			
			XSelection.removeAll();
		}
		
		// a data point in the parallel coordinate plot (in the Results view) was selected
		else if((Integer) arg == ExploreState.DATA_POINT_SELECTED){
			return; // plot does not have an action here
		}
		
		else if((Integer) arg == ExploreState.RESULT_COLUMN_SELECTED){
			int row = ExploreState.getInstance().getSelectedResultColumn();
			// delete the old highlighting and draw a new one
			if (row < 0) {
				// A negative column means nothing is selected, so only the last highlight is
				// removed.
				int lastSelected = ExploreState.getInstance().getLastSelectedDataPoint();
				if (lastSelected != -1) {
					markSelectedPoint(lastSelected, false, true); // this marks the old results as unselected
				}
				return;
			}
			// marks the selected point and removes the last selected
			int lastSelected = ExploreState.getInstance().getLastSelectedDataPoint();
			// The old point is un-highlighted without a redraw, and the redraw happens once on the
			// new highlight. Skipping the case of the same row avoids undoing the highlight that
			// follows.
			if (lastSelected != -1 && lastSelected != row) {
				markSelectedPoint(lastSelected, false, false); // this marks the old results as unselected
			}
			
			markSelectedPoint(row, true, true);
			
		}
		
		// workflow was selected
		else if((Integer) arg == ExploreState.WORKFLOW_SELECTED){
			// A different workflow has different parameters, so the remembered row is dropped and
			// the table selection is cleared.
			refreshResults(null);					// plot sets up the changes
			plot();
			selectionIndex = -1;
			
			XSelection.setSelection(-1); //set the selection reset as there should be a
						// new selection of a parameter selected
							
			return;
		}
		
		// process was selected
		else if((Integer) arg == ExploreState.PROCESS_SELECTED){
			return; // plot does not have an action here
		}
		// results were filtered or added
		else if((Integer) arg == ExploreState.RESULTS_ADDED_NORMALLY || (Integer) arg == ExploreState.RESULTS_ADDED_FROM_FILTER){	
			
			
			
			int all = 0;
			for (Workflow wf : ExploreState.getInstance().getSelectedWorkflows()){
				
				int paramsNotFixed = 0;
				all += ExploreState.getInstance().getOpenResults().get(wf).size() * paramsNotFixed;	
		
			}
			
			

			final IRunnableWithProgress op = new FetchDatabaseResultsThread(this, all);

			try {
			        // Runs forked and not cancelable, blocking the UI with a progress dialog until
			        // the fetch ends.
			        new ProgressMonitorDialog(
			                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, false, op);
			        // Results from filters are drawn over their filters. That query reads the
			        // objectives checked in the FilterView, so it runs on the UI thread.
			        final int undone = all;
			        if((Integer) arg == ExploreState.RESULTS_ADDED_FROM_FILTER)
			        	new ProgressMonitorDialog(
			        			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(false, false, new IRunnableWithProgress() {
			        				public void run(IProgressMonitor monitor) {
			        					fetchResults(monitor, undone, true);
			        				}
			        			});
			} catch (InvocationTargetException e) {
					e.printStackTrace();
			} catch (InterruptedException e) {
					e.printStackTrace();
			}
			// The index is saved before removeAll discards the selection, and only if a row was
			// selected.
			if(XSelection.getSelectionIndex() != -1) selectionIndex = XSelection.getSelectionIndex();
			XSelection.removeAll();
			tableItemToParam.clear();

			ArrayList<Param> list = new ArrayList<Param>(ExploreState.getInstance().getOpenParams().values());
			Collections.sort(list, new ParamProcessComparator());
		    for(Param param: list){
		    	for (Workflow workflow: ExploreState.getInstance().getSelectedWorkflows()) {
		    		if (!ExploreState.getInstance().isParamFixed(param)) {
		    			break;
		    		}
		    	}
		    	TableItem temp = new TableItem(XSelection, SWT.NONE);
		    	temp.setText(param.getParam_name());
		    	tableItemToParam.put(temp, param);
		    }
		    // Restores the previous row; SWT ignores an index that is out of range. With no stored
		    // index, the first parameter is taken.
		    if(selectionIndex < 0 && XSelection.getItemCount() > 0)	XSelection.select(0);
		    else										XSelection.select(selectionIndex);
		    
		    if (XSelection.getSelection().length >= 1) {
				// 1. Check whether the variable is categorical or not and switch on the checkbox need to select the plot
				Param temp = tableItemToParam.get(XSelection.getSelection()[0]);
				boolean isParamCategorical =temp.getType().intValue() == Param.PARAM_TYPE_CATEGORICAL;
				// The checkbox follows the parameter type, so plot() chooses the matching chart
				// kind.
				categoryPlot.setSelection(isParamCategorical);
				
			}
		    // With no workflow or no open results, an empty chart is shown instead of plotting.
		    if(ExploreState.getInstance().getSelectedWorkflows().size() < 1 || ExploreState.getInstance().getOpenResults().size() < 1){
		    	if(categoryPlot.getSelection())	chart = createCatChart(new DefaultStatisticalCategoryDataset());
				else							chart = createXYChart(new DefaultXYDataset());
		    	 frame.setChart(chart);
		    	chart.fireChartChanged();
		    	return;
		    } else{
		    	plot();
		    	selectionIndex = XSelection.getSelectionIndex();
		    	return;
		    }
		    

		}

		// </analyze arg for special actions>
	}
	
	/**
	 * Empty all datasets and therefore remove the whole plots.
	 */
	public static void clearPlots(){
		// Only parameters present in the category map get empty datasets. Each of the four maps
		// gets a fresh empty dataset for them.
		Set<Param> params = paramToCategoryDataset.keySet();
		
			for(Param param: params){
				paramToXYDatasetIncludingGlobalOptimum.put(param, new DefaultXYDataset());
			    paramToCategoryDataset.put(param, new DefaultStatisticalCategoryDataset());
			    paramToCategoryDatasetIncludingGlobalOptimum.put(param, new DefaultStatisticalCategoryDataset());
			    paramToXYDataset.put(param, new DefaultXYDataset());
			}
	}

	
	
	public void refreshResults(IProgressMonitor monitor) {

		// variable declaration
		paramToCategoryDataset = new HashMap<Param, DefaultStatisticalCategoryDataset>();
		paramToXYDataset = new HashMap<Param, DefaultXYDataset>();
		paramToCategoryDatasetIncludingGlobalOptimum = new HashMap<Param, DefaultStatisticalCategoryDataset>();
		paramToXYDatasetIncludingGlobalOptimum = new HashMap<Param, DefaultXYDataset>();
		
		HashMap<Workflow, TreeMap<Result, HashMap<Param, AllowedValue>>> results = ExploreState.getInstance().getOpenResults();
		int i = 1; // counter for the plots
		TreeMap<AllowedValue, Result> aVtoRes = new TreeMap<AllowedValue, Result>();
		
		
		
		for(Workflow wf: ExploreState.getInstance().getSelectedWorkflows()){

			// With no open parameters, the table and the remembered row are reset.
			if(ExploreState.getInstance().getOpenParams().values().isEmpty()){
				selectionIndex = -1;
				// Also reached from the worker thread of FetchDatabaseResultsThread, so the widgets
				// are used on the UI thread.
				XSelection.getDisplay().syncExec(new Runnable() {
					public void run() {
						XSelection.clearAll();
						plot(); //clear the plot
					}
				});
			}
			
			for(Param param: ExploreState.getInstance().getOpenParams().values()){
			    
			    
			    
				ArrayList<AllowedValue> sorted = new ArrayList<AllowedValue>();
				sorted = Param.selectAllowedValues(param.getId(), param.getProcess_id(), new ArrayList<>());
				Collections.sort(sorted);
				
				float std_dev = 0;

			
				boolean categorical = param.getType().intValue() == Param.PARAM_TYPE_CATEGORICAL;
				
				i = 1;
				DefaultStatisticalCategoryDataset catDataset = new DefaultStatisticalCategoryDataset();
				DefaultStatisticalCategoryDataset catDatasetOpt = new DefaultStatisticalCategoryDataset();
				DefaultXYDataset xyDataset = null;
				DefaultXYDataset xyDatasetOpt = null;
				
				if(!categorical){	
				     xyDataset = new DefaultXYDataset();
				     xyDatasetOpt = new DefaultXYDataset();
				}
					TreeMap<Result, HashMap<Param, AllowedValue>> wfResults = results.get(wf);

					ArrayList<HashMap<String, String>> toRemove = new ArrayList<HashMap<String, String>>();

					for(Result res: wfResults.keySet()){
						// The optimum lines are cached per parameter and per objective, keyed by
						// AllowedValue.get(objective id, process id). This map is never reset, so
						// each optimum is fetched only once across refreshes.
						if(OptParamToObjIDToAVToRes.get(param) == null){
							OptParamToObjIDToAVToRes.put(param, new HashMap<AllowedValue, TreeMap<AllowedValue, Result>>());
						}
						if(OptParamToObjIDToAVToRes.get(param).get(AllowedValue.get(res.getObjective_id(), res.getProcessId())) == null){
							aVtoRes= new TreeMap<AllowedValue, Result>() ;
							TreeMap<uf.core.database.entities.Process, HashMap<Integer, TreeMap<AllowedValue, Result>>> saveWfResults = wf.getResultsWithVariingParameter(param, null, true);
							for(uf.core.database.entities.Process process:saveWfResults.keySet()){
								if(res.getProcessId() == process.getId().intValue()){
									for(Integer objectiveId: saveWfResults.get(process).keySet()){
										if(res.getObjective_id().equals(objectiveId)){
											aVtoRes = saveWfResults.get(process).get(objectiveId);
										}
									}
								}
							}
							
							OptParamToObjIDToAVToRes.get(param).put(AllowedValue.get(res.getObjective_id(), res.getProcessId()), aVtoRes);
						}
						aVtoRes= new TreeMap<AllowedValue, Result>() ;
						
						Boolean belongsProcessIdToProcessOrPreviousProcess = uf.core.database.entities.Process.get(res.getProcessId()).belongsProcessIdToProcessOrPreviousProcess(wf.getId(), param.getProcess_id());
						if(belongsProcessIdToProcessOrPreviousProcess){
						
							// A result already cached for this parameter is reused. Only uncached
							// results are fetched, and only those advance the monitor.
							if(resultToParamToAVToRes.containsKey(res) && resultToParamToAVToRes.get(res).containsKey(param));
							else{
								if(monitor != null)monitor.worked(1);
								TreeMap<uf.core.database.entities.Process, HashMap<Integer, TreeMap<AllowedValue, Result>>> saveWfResults = wf.getResultsWithVariingParameter(param, wfResults.get(res), false);
								for(uf.core.database.entities.Process process:saveWfResults.keySet()){
									if(res.getProcessId() == process.getId().intValue()){
										for(Integer objectiveId: saveWfResults.get(process).keySet()){
											if(res.getObjective_id().equals(objectiveId)){
												aVtoRes = saveWfResults.get(process).get(objectiveId);
											}
										}
									}
								}
								

								if(resultToParamToAVToRes.get(res) == null) resultToParamToAVToRes.put(res, new HashMap<Param, TreeMap<AllowedValue,Result>>());
								// The result's own value is put at its own allowed value, so its
								// line passes through its point.
								aVtoRes.put(res.getParamValueSettings().get(param), res);
								resultToParamToAVToRes.get(res).put(param, aVtoRes);
								

							}


							// From here on, the line for this result and parameter always comes
							// from the cache.
							aVtoRes = resultToParamToAVToRes.get(res).get(param);
							for(AllowedValue AV: sorted){
								if(aVtoRes.containsKey(AV)){
									// Line rows use key i + getResultSize() and point rows use key
									// i. For example, with a result size of 4, the third result
									// gets point row "3" and line row "7". Both keys stay distinct
									// only while getResultSize() is at least the number of results
									// iterated.
									catDataset.add(Float.parseFloat(aVtoRes.get(AV).getValue()), std_dev, Integer.toString(i + ExploreState.getInstance().getResultSize()), AV.getValue());
									catDatasetOpt.add(Float.parseFloat(aVtoRes.get(AV).getValue()), std_dev, Integer.toString(i + ExploreState.getInstance().getResultSize()), AV.getValue());
								} else{
										// Every sorted allowed value is added to every line row,
										// with a 0.0 placeholder where the result has none. This
										// creates the columns in sorted allowed-value order. The
										// placeholders are removed once all rows exist.
										HashMap<String, String> toRemoveNew = new HashMap<String, String>();
										
										toRemoveNew.put(Integer.toString(i + ExploreState.getInstance().getResultSize()), AV.getValue());
										toRemove.add(toRemoveNew);

									catDataset.add(0.0, std_dev, Integer.toString(i + ExploreState.getInstance().getResultSize()), AV.getValue());
									catDatasetOpt.add(0.0, std_dev, Integer.toString(i + ExploreState.getInstance().getResultSize()), AV.getValue());
								}
							}
							
							// A point row exists only when the result has a value set for this
							// parameter. Without one, the line row is not followed by a point row.
							if(wfResults.get(res) != null && wfResults.get(res).get(param) != null){

								catDataset.add(Float.parseFloat(res.getValue()), std_dev, Integer.toString(i), wfResults.get(res).get(param).getValue());
								catDatasetOpt.add(Float.parseFloat(res.getValue()), std_dev, Integer.toString(i), wfResults.get(res).get(param).getValue());

							} 
							
							if(!categorical){
								double[][] values = getValuesFromResult(aVtoRes);
								xyDataset.addSeries(Integer.toString(i + ExploreState.getInstance().getResultSize()), values);
								xyDatasetOpt.addSeries(Integer.toString(i + ExploreState.getInstance().getResultSize()), values);
								
								
								if(wfResults.get(res) != null && wfResults.get(res).get(param) != null){
									double[] x = {Float.parseFloat(wfResults.get(res).get(param).getValue())};
									double[] y = {Float.parseFloat(res.getValue())};
									double[][] data = {x,y};
									
									// add data set which marks the start point for extended plots of this res with the param
									xyDataset.addSeries(Integer.toString(i), data);	
									xyDatasetOpt.addSeries(Integer.toString(i), data);	
								}
							}
							
							// Records which series keys belong to this result and parameter:
							// DATASET_POINT_ID maps to i and DATASET_LINE_ID to i +
							// getResultSize().
							if(resultToParamToDatasetIDtoSeriesKey.get(res) == null) resultToParamToDatasetIDtoSeriesKey.put(res, new HashMap<Param, HashMap<Integer,Integer>>());
							if(resultToParamToDatasetIDtoSeriesKey.get(res).get(param) == null) resultToParamToDatasetIDtoSeriesKey.get(res).put(param, new HashMap<Integer, Integer>());
							resultToParamToDatasetIDtoSeriesKey.get(res).get(param).put(DATASET_POINT_ID, i);
							resultToParamToDatasetIDtoSeriesKey.get(res).get(param).put(DATASET_LINE_ID, i +ExploreState.getInstance().getResultSize());
							
							
							i++;
						} else{
							// The counter advances for skipped results too, so row keys keep
							// matching the position in wfResults rather than the number of plotted
							// results.
							i++;
						}
				   }
					// Placeholders are taken out only after all rows are built, so no zero value
					// is drawn for an allowed value the result lacks.
					for(HashMap<String, String> placeholder: toRemove){
						for(String row: placeholder.keySet()){
							catDataset.remove(row, placeholder.get(row));
							catDatasetOpt.remove(row, placeholder.get(row));
						}
					}
					// For a categorical parameter the XY entry is null, because no XY dataset is
					// built for it.
					paramToCategoryDataset.put(param, catDataset);
					paramToXYDataset.put(param, xyDataset);
					
					
				
					
					
					int opt_displ = 1;
					// An optimum line is drawn only for objectives (process and objective id) that
					// occur among the current results of this workflow. A workflow without results
					// may come before any optimum of the parameter is cached.
					for(AllowedValue o_av : OptParamToObjIDToAVToRes.getOrDefault(param, new HashMap<AllowedValue, TreeMap<AllowedValue, Result>>()).keySet()){
						boolean notPresent = true;
						for(Result res: wfResults.keySet()){
							if(res.getObjective_id().equals(o_av.getId()) && res.getProcessId() == o_av.getProcess_id().intValue()){
								notPresent = false;
								break;
							}
						}
						if(notPresent)
							continue;
						String o_name = o_av.getValue();
						for(AllowedValue AV: sorted){
							if(OptParamToObjIDToAVToRes.get(param).get(o_av).containsKey(AV)){
								try{
								
									// A value that does not parse as a float is printed and
									// skipped; the other optimum points are still added.
									catDatasetOpt.add(Float.parseFloat(OptParamToObjIDToAVToRes.get(param).get(o_av).get(AV).getValue()), std_dev, o_name+"(Opt)", AV.getValue());
								}catch(Exception e){
									e.printStackTrace();
								}
								if(!categorical){
									double[][] values = getValuesFromResult(OptParamToObjIDToAVToRes.get(param).get(o_av));
									// addSeries with an existing key replaces that series, so each
									// objective ends up with one "(Opt)" series holding all of its
									// allowed values.
									xyDatasetOpt.addSeries(o_name+"(Opt)", values);
									
								}
							}
						}

						opt_displ ++;
					}
					paramToCategoryDatasetIncludingGlobalOptimum.put(param, catDatasetOpt);
					paramToXYDatasetIncludingGlobalOptimum.put(param, xyDatasetOpt);
					
				
			}
		}
	}
		
		
	
	public void fetchResults(IProgressMonitor monitor, int undone, boolean isFilterButtonUsed) {

		// variable declaration
		int count = 0;
		// Unlike refreshResults, this drops the per-result cache, so every result is fetched
		// again.
		resultToParamToAVToRes = new HashMap<Result, HashMap<Param,TreeMap<AllowedValue,Result>>>();
		if(isFilterButtonUsed){
			// When the filter button was used, progress starts halfway: undone 10 starts at 5.
			count +=(undone / 2);
		}
		paramToCategoryDataset = new HashMap<Param, DefaultStatisticalCategoryDataset>();
		paramToXYDataset = new HashMap<Param, DefaultXYDataset>();
		HashMap<Workflow, TreeMap<Result, HashMap<Param, AllowedValue>>> results = ExploreState.getInstance().getOpenResults();
		int i = 1; // counter for the plots
		uf.core.database.entities.Process objProc;
		
		if(monitor != null){
			monitor.setTaskName("Fetching plot information");
			monitor.subTask("Results fetched: " + count + "/" + undone); 
		}
		

		for(Workflow wf: ExploreState.getInstance().getSelectedWorkflows()){
			for(Param param: ExploreState.getInstance().getOpenParams().values()){
			    
				boolean categorical = param.getType().intValue() == Param.PARAM_TYPE_CATEGORICAL;
				

				
				i = 1;
				DefaultStatisticalCategoryDataset catDataset = new DefaultStatisticalCategoryDataset();
				DefaultXYDataset xyDataset = null;
				if(!categorical) xyDataset = new DefaultXYDataset();
				
				TreeMap<Result, HashMap<Param, AllowedValue>> wfResults = results.get(wf);


				
				ArrayList<HashMap<String, String>> toRemove = new ArrayList<HashMap<String, String>>();


				for(Result res: wfResults.keySet()){
					
					float std_dev = 0;
					objProc = ExploreState.getInstance().getObjectiveProcess(wf);

					TreeMap<AllowedValue, Result> aVtoRes = new TreeMap<AllowedValue, Result>() ;
					
					Boolean belongsProcessIdToProcessOrPreviousProcess = uf.core.database.entities.Process.get(res.getProcessId()).belongsProcessIdToProcessOrPreviousProcess(wf.getId(), param.getProcess_id());
					
					
					if(belongsProcessIdToProcessOrPreviousProcess){

						
						if(!res.getIsFromFilter()){
							TreeMap<uf.core.database.entities.Process, HashMap<Integer, TreeMap<AllowedValue, Result>>> saveWfResults = wf.getResultsWithVariingParameter(param, wfResults.get(res), isFilterButtonUsed);
							
							
							for(uf.core.database.entities.Process process:saveWfResults.keySet()){
								if(res.getProcessId() == process.getId().intValue()){
									for(Integer objectiveId: saveWfResults.get(process).keySet()){
										if(res.getObjective_id().equals(objectiveId)){
											aVtoRes = saveWfResults.get(process).get(objectiveId);
										}
									}
								}
							}

							if(resultToParamToAVToRes.get(res) == null) resultToParamToAVToRes.put(res, new HashMap<Param, TreeMap<AllowedValue,Result>>());
							
							aVtoRes.put(res.getParamValueSettings().get(param), res);
							resultToParamToAVToRes.get(res).put(param, aVtoRes);
							

						} else
							aVtoRes = this.getResultsForFilterResult(res, param, objProc, wf);
						
						
						ArrayList<AllowedValue> sorted = new ArrayList<AllowedValue>();
						sorted = Param.selectAllowedValues(param.getId(), param.getProcess_id(), new ArrayList<>());
						Collections.sort(sorted);
						
						for(AllowedValue AV: sorted){
							if(aVtoRes.containsKey(AV)){	
								catDataset.add(Float.parseFloat(aVtoRes.get(AV).getValue()), std_dev, Integer.toString(i + ExploreState.getInstance().getResultSize()), AV.getValue());
								
							} else{
									HashMap<String, String> toRemoveNew = new HashMap<String, String>();
									
									toRemoveNew.put(Integer.toString(i + ExploreState.getInstance().getResultSize()), AV.getValue());
									toRemove.add(toRemoveNew);

								catDataset.add(0.0, std_dev, Integer.toString(i + ExploreState.getInstance().getResultSize()), AV.getValue());

							}
						}

						if(wfResults.get(res) != null && wfResults.get(res).get(param) != null){

							catDataset.add(Float.parseFloat(res.getValue()), std_dev, Integer.toString(i), wfResults.get(res).get(param).getValue());

						} 

						
						if(!categorical){
							double[][] values = getValuesFromResult(aVtoRes);
							xyDataset.addSeries(Integer.toString(i + ExploreState.getInstance().getResultSize()), values);
							
							
							if(wfResults.get(res) != null && wfResults.get(res).get(param) != null){
								
								double[] x = {Float.parseFloat(wfResults.get(res).get(param).getValue())};
								double[] y = {Float.parseFloat(res.getValue())};
								double[][] data = {x,y};
								
								// add data set which marks the start point for extended plots of this res with the param
							
								xyDataset.addSeries(Integer.toString(i), data);
								
							}
						}
						if(resultToParamToDatasetIDtoSeriesKey.get(res) == null) resultToParamToDatasetIDtoSeriesKey.put(res, new HashMap<Param, HashMap<Integer,Integer>>());
						if(resultToParamToDatasetIDtoSeriesKey.get(res).get(param) == null) resultToParamToDatasetIDtoSeriesKey.get(res).put(param, new HashMap<Integer, Integer>());
						resultToParamToDatasetIDtoSeriesKey.get(res).get(param).put(DATASET_POINT_ID, i);
						resultToParamToDatasetIDtoSeriesKey.get(res).get(param).put(DATASET_LINE_ID, i +ExploreState.getInstance().getResultSize());
						
						i++;
						// Unlike the check at the top, this requires a non-null monitor whenever
						// any result belongs to the parameter's process.
						monitor.worked(1);
						monitor.subTask("Results fetched: " + count++ + "/" + undone); 
					} else{
						i++;
					}
			}
							for(HashMap<String, String> placeholder: toRemove){
								for(String row: placeholder.keySet()){
									catDataset.remove(row, placeholder.get(row));
								}
							}
					paramToCategoryDataset.put(param, catDataset);
					paramToXYDataset.put(param, xyDataset);
				
			}
		}
	}

	
	private TreeMap<AllowedValue, Result> getResultsForFilterResult(Result origResult, Param curParam, uf.core.database.entities.Process objProc, Workflow curWf){
		TreeMap<AllowedValue, Result> result = new TreeMap<AllowedValue, Result>();
		

		// necessary gathering of information for the result and the filter
		HashMap<Integer, Filter> usedFilters = origResult.getProcessToFilter();

		Filter usedFilter = usedFilters.get(curParam.getProcess_id());
		// The result must carry a filter for the parameter's process; otherwise usedFilter is null
		// and getId throws.
		FilterValues fValues = FilterValues.SelectByFilterIdAndParamId(curParam.getProcess_id(), usedFilter.getId(), curParam.getId(), new FilterValues());
		
		
			
		// get a result for each possible av of the varying param
		for(Integer avId: fValues.getAv_id_list()){
			AllowedValue curAV = AllowedValue.get(avId, curParam.getProcess_id());
			
			ArrayList<Result> temp = objProc.getResultsVariingOverFilter(curWf.getId(), 1, usedFilters, curParam, avId);

			// Takes the first result per allowed value. Allowed values without a result are left
			// out, so the line skips them.
			if(temp.size() > 0)
				result.put(curAV, temp.get(0));
		}
		
		return result;
		
	}
	
	private double[][] getValuesFromResult(TreeMap<AllowedValue,Result> resToAV){
		double[] x = new double[resToAV.keySet().size()];
		double[] y = new double[resToAV.keySet().size()];
		int i = 0;
		
		for(AllowedValue AV: resToAV.keySet()){
			// Allowed values and result values must parse as floats. For this reason XY datasets
			// are built only for non-categorical parameters. Keys come in TreeMap order, so
			// {1→"0.5", 2→"0.3"} gives {{1,2},{0.5,0.3}}.
			x[i] = Float.parseFloat(AV.getValue());
			y[i] = Float.parseFloat(resToAV.get(AV).getValue());
			i++;
		}
		
		double[][] values = new double[][]{x,y};
		

		return values;
	}



	public static org.eclipse.swt.graphics.Color getHighlightColor() {
		// highlightColor is static, so every view instance shares the same color.
		return Tools.convertToSWTColor(highlightColor);
	}
	
	public static Composite getParent(){
		return parentComp;
	}


}
