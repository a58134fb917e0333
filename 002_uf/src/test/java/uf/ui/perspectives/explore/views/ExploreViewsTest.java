/*
 * Builds the database once, opens the filter, workflow and result views side by side in one shell,
 * and then drives them through synthesized SWT events and the shared ExploreState singleton. All
 * tests work on the same views, state and data, so most begin with resetResults or a click on a
 * workflow row, and several restore in finally what they changed, such as opened workflows, the
 * selection or observers. Helpers find widgets by type or label in the widget tree. A message box
 * that a click opens is closed by Escape posted from a timer queued just before that click.
 */
package uf.ui.perspectives.explore.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.experimental.chart.swt.ChartComposite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Job;
import uf.core.database.entities.JobParamValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Result;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.FetchDatabaseResultsThread;
import uf.ui.dialogs.GetSpecificFilterResults;
import uf.ui.dialogs.GetSpecificResult;
import uf.ui.perspectives.explore.ExploreState;
import uf.ui.perspectives.explore.views.plot.CategoryMouseListener;
import uf.ui.perspectives.explore.views.plot.Plot;
import uf.ui.perspectives.setup.views.programGraphEditor.ConnectionValidityTest;

/**
 * The explore views in a plain shell on a database with finished jobs of one program with a
 * numeric param x and a categorical param c, in two open workflows. A job's result is 10x, plus
 * 1 for c = b. A third workflow holds a program q with a param y.
 */
public class ExploreViewsTest {

	/**
	 * Static, so the database outlives each single test; all tests share the jobs set up once.
	 */
	@TempDir
	static Path dir;

	static Display display;
	static Shell shell;
	static ExploreState state;
	static Process process, q;
	static Param x, c, y;
	static Filter all, low;
	static Table workflowTable;
	static CTabFolder filterTabs;
	static FilterView filterView;
	static WorkflowSelection workflowSelection;
	static ResultSelection results;
	static Composite filterArea, workflowArea, resultArea;

	@BeforeAll
	static void finishedJobsAndTheViews() throws Exception {
		TestDatabase.connect(dir);
		process = ConnectionValidityTest.process("p");
		x = param(process, "x", Param.PARAM_TYPE_CONTINUOUS, "0.1", "0.5", "0.9");
		c = param(process, "c", Param.PARAM_TYPE_CATEGORICAL, "a", "b");
		// The objective is a categorical param with the single value "score", and every result
		// refers to that value.
		Param objective = param(process, Param.OBJECTIVE, Param.PARAM_TYPE_CATEGORICAL, "score");
		// Filters are initialized for every param, the objective included. all is then p's first
		// filter, the same one that workflow() puts into each node for p.
		x.initFilter();
		c.initFilter();
		objective.initFilter();
		all = Filter.selectFilterByProcessId(process.getId(), new ArrayList<>()).get(0);
		q = ConnectionValidityTest.process("q");
		y = param(q, "y", Param.PARAM_TYPE_CONTINUOUS, "1");
		Param qObjective = param(q, Param.OBJECTIVE, Param.PARAM_TYPE_CATEGORICAL, "score");
		y.initFilter();
		qObjective.initFilter();
		// q's only job: y is 1, with the result 1.
		finishedJob(q, 1, values(qObjective).get(0), values(y).get(0));
		low = new Filter();
		low.setName("p_low");
		low.setProcess_id(process.getId());
		low.save();
		// p_low narrows x to 0.1 and keeps both values of c as well as the objective.
		filterValues(low, x, values(x).get(0));
		filterValues(low, c, values(c).get(0), values(c).get(1));
		filterValues(low, objective, values(objective).get(0));

		// Six jobs, one for each pair. 10x plus 1 for b gives 1.0, 2.0, 5.0, 6.0, 9.0 and 10.0,
		// saved as the text from String.valueOf.
		for (AllowedValue xv : values(x))
			for (AllowedValue cv : values(c))
				finishedJob(process, Double.parseDouble(xv.getValue()) * 10 + (cv.getValue().equals("b") ? 1 : 0),
						values(objective).get(0), xv, cv);
		// A and B run p, and C runs q; they become rows 0, 1 and 2 of the workflow table.
		for (String name : new String[] { "A", "B", "C" })
			workflow(name, name.equals("C") ? q : process);

		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		state = ExploreState.getInstance();
		filterArea = new Composite(shell, SWT.NONE);
		workflowArea = new Composite(shell, SWT.NONE);
		resultArea = new Composite(shell, SWT.NONE);
		openViews();
		shell.open();
	}

	/** The FilterView first: it opens the workflows of the database and keeps the filter state. */
	static void openViews() {
		filterView = new FilterView();
		filterView.createPartControl(filterArea);
		workflowSelection = new WorkflowSelection();
		workflowSelection.createPartControl(workflowArea);
		results = new ResultSelection();
		results.createPartControl(resultArea);
		// find lists widgets depth first with parents before children, so get(0) is the first
		// CTabFolder or Table in the area.
		filterTabs = find(filterArea, CTabFolder.class).get(0);
		workflowTable = find(workflowArea, Table.class).get(0);
	}

	/** An open workflow of the given chain of processes, each with its first filter. */
	static Workflow workflow(String name, Process... processes) {
		Workflow wf = new Workflow();
		wf.setName(name);
		wf.setOpened(true);
		wf.save();
		// Each node names its neighbours by process id, with -1 at either end. For D = p, q: p has
		// previous -1 and next q, and q has previous p and next -1.
		for (int i = 0; i < processes.length; i++) {
			WfToProcess wtp = new WfToProcess();
			wtp.setWf_id(wf.getId());
			wtp.setProcess_id(processes[i].getId());
			wtp.setX_coord(0);
			wtp.setY_coord(0);
			wtp.setPrevious_process_id(i == 0 ? -1 : processes[i - 1].getId());
			wtp.setNext_process_id(i == processes.length - 1 ? -1 : processes[i + 1].getId());
			wtp.setFilter_id(Filter.selectFilterByProcessId(processes[i].getId(), new ArrayList<>()).get(0).getId());
			wtp.save();
		}
		return wf;
	}

	@AfterAll
	static void close() {
		shell.dispose();
	}

	/**
	 * Saves a finished job with no previous job, one JobParamValue for each setting value (its
	 * param taken from the value), and one Result that holds the value as text for the objective
	 * value.
	 */
	static void finishedJob(Process process, double value, AllowedValue objective, AllowedValue... setting) {
		Job job = new Job();
		job.setProcessId(process.getId());
		job.setPrevProc(-1);
		job.setPrevJob(-1);
		job.setResultPath(dir.resolve("result.csv").toString());
		job.setStatus("FINISHED");
		job.setHashValue("");
		job.setClusterID(-1);
		job.setProcessVersion("0");
		job.save();
		for (AllowedValue v : setting) {
			JobParamValue jpv = new JobParamValue();
			jpv.setProcessId(process.getId());
			jpv.setParam(v.getParam_id());
			jpv.setValue(v.getId());
			jpv.setJob(job.getId());
			jpv.save();
		}
		Result res = new Result();
		res.setJob(job);
		res.setProcessId(process.getId());
		res.setObjective_id(objective.getId());
		res.setValue(String.valueOf(value));
		res.save();
	}

	/**
	 * Saves the param and then each value as an AllowedValue of it, all with priority 1.
	 */
	public static Param param(Process process, String name, int type, String... values) {
		Param param = new Param();
		param.setParam_name(name);
		param.setProcess_id(process.getId());
		param.setType(type);
		param.setPriority(1);
		param.setDefaultValueId(-1);
		param.save();
		for (String value : values) {
			AllowedValue av = new AllowedValue();
			av.setParam_id(param.getId());
			av.setProcess_id(process.getId());
			av.setPriority(1);
			av.setValue(value);
			av.save();
		}
		return param;
	}

	public static ArrayList<AllowedValue> values(Param param) {
		return Param.selectAllowedValues(param.getId(), param.getProcess_id(), new ArrayList<>());
	}

	/**
	 * The process id comes from the static process p, so this serves only filters of p's params.
	 */
	static void filterValues(Filter filter, Param param, AllowedValue... values) {
		FilterValues fv = new FilterValues();
		fv.setFilter_id(filter.getId());
		fv.setParam_id(param.getId());
		fv.setProcess_id(process.getId());
		ArrayList<Integer> ids = new ArrayList<>();
		for (AllowedValue av : values)
			ids.add(av.getId());
		fv.setAv_id_list(ids);
		fv.save();
	}

	/**
	 * Includes the control itself and searches depth first.
	 */
	public static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(find(child, type));
		return found;
	}

	static void click(String button) {
		// The first button in the result area with exactly this label; get() throws when there is
		// none.
		find(resultArea, Button.class).stream().filter(b -> b.getText().equals(button)).findFirst().get()
				.notifyListeners(SWT.Selection, new Event());
	}

	static Table bestTable() {
		// The best table is the one whose last column is headed "+". Besides that column it has
		// one leading column and one column per result, so three results give five columns, two
		// give four, and none give two.
		return find(resultArea, Table.class).stream().filter(t -> t.getColumn(t.getColumnCount() - 1).getText().equals("+")).findFirst().get();
	}

	static void clickWorkflow(int row) {
		// Selects the row and then sends a left-button MouseDown, the event these tests use to
		// make the view take the row.
		workflowTable.setSelection(row);
		Event click = new Event();
		click.button = 1;
		workflowTable.notifyListeners(SWT.MouseDown, click);
	}

	public static List<String> items(Table table) {
		List<String> texts = new ArrayList<>();
		for (TableItem item : table.getItems())
			texts.add(item.getText());
		return texts;
	}

	public static void select(Table table, String text) {
		// The last item with this text stays selected, and Selection fires even when no item
		// matched.
		for (TableItem item : table.getItems())
			if (item.getText().equals(text))
				table.setSelection(item);
		table.notifyListeners(SWT.Selection, new Event());
	}

	/** The value table of the n-th selected workflow in the selected tab, as the FilterView finds it. */
	static Table valueTable(int n) {
		// In the tab's control, child 0 comes before the workflows, so the n-th workflow's
		// composite is at n + 1, and its table is that composite's first child.
		return (Table) ((Composite) ((Composite) filterTabs.getSelection().getControl()).getChildren()[n + 1]).getChildren()[0];
	}

	static void check(Table table, boolean checked, String... values) {
		for (TableItem item : table.getItems())
			if (List.of(values).contains(item.getText()))
				item.setChecked(checked);
		// One Selection event after all the changes, with no item set.
		table.notifyListeners(SWT.Selection, new Event());
	}

	/** Closes with Escape the message box that opens next, as a user does. */
	static void closeTheNextMessage() {
		// Queued one second ahead, so the box that the next call opens is up and focused. The same
		// Event object is posted as key down and then as key up.
		display.timerExec(1000, () -> {
			Event escape = new Event();
			escape.type = SWT.KeyDown;
			escape.keyCode = SWT.ESC;
			display.post(escape);
			escape.type = SWT.KeyUp;
			display.post(escape);
		});
	}

	static List<String> openValues() {
		List<String> values = new ArrayList<>();
		// The values of the selected workflow's result keys, in the map's iteration order.
		for (Result res : state.getOpenResultsForSelectedWorkflow().keySet())
			values.add(res.getValue());
		return values;
	}

	@Test
	void theWorkflowsOfTheDatabaseAreOpenAndAClickSelectsOne() {
		// A, B and C are all listed.
		assertEquals(3, workflowTable.getItemCount());
		clickWorkflow(1);

		// Row 1 is B. Its process p gets the first tab, and the objective gets the second.
		assertEquals("B", state.getSelectedWorkflows().get(0).getName());
		assertEquals("p", filterTabs.getItem(0).getText());
		assertEquals("Objective", filterTabs.getItem(1).getText());
	}

	@Test
	void theKBestResultsKeepToTheNarrowedFilter() {
		state.resetResults();
		state.selectParam(x, true);
		// valueTable(0) now lists x's values for the one selected workflow; every value except 0.9
		// stays checked.
		Table valueTable = valueTable(0);
		for (TableItem item : valueTable.getItems())
			item.setChecked(!item.getText().equals("0.9"));
		valueTable.notifyListeners(SWT.Selection, new Event());
		Spinner k = find(resultArea, Spinner.class).get(0);
		// A Verify event with the text "a" must come back with doit false.
		Event letter = new Event();
		letter.text = "a";
		k.notifyListeners(SWT.Verify, letter);
		assertFalse(letter.doit, "k takes digits only");
		k.setSelection(2);

		// With x at 0.1 or 0.5, the results are 1.0, 2.0, 5.0 and 6.0. The two best are 6.0 and
		// 5.0, and the first column after the leading one reads "1. (6.0)".
		click("k best");

		assertEquals(List.of("6.0", "5.0"), openValues());
		assertEquals("1. (6.0)", bestTable().getColumn(1).getText());
	}

	@Test
	void aSelectedResultIsRemovedAndClearRemovesAll() {
		state.resetResults();
		find(resultArea, Spinner.class).get(0).setSelection(3);
		click("k best");
		// A click on the header of result column 2 selects that result.
		bestTable().getColumn(2).notifyListeners(SWT.Selection, new Event());
		assertEquals(2, state.getSelectedResultColumn());

		// Remove drops the selected result, leaving two results and four columns; Clear then
		// leaves only the leading column and the "+" column.
		click("Remove");
		assertEquals(2, openValues().size());
		assertEquals(4, bestTable().getColumnCount());

		click("Clear");
		assertTrue(openValues().isEmpty());
		assertEquals(2, bestTable().getColumnCount());
	}

	@Test
	void theBestResultOfEachChosenFilterComesWithItsFilters() {
		state.resetResults();
		GetSpecificFilterResults dialog = new GetSpecificFilterResults(shell);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Checks every filter whose label starts with "p_".
		for (Button check : find(dialog.getShell(), Button.class))
			if (check.getText().startsWith("p_"))
				check.setSelection(true);
		// okPressed is called directly rather than through the button.
		dialog.okPressed();

		results.populateFilterResults(dialog.getFilterCrossProduct());

		// all keeps every job, and its best is 10.0 (x = 0.9, c = b). p_low keeps only x = 0.1,
		// and its best is 2.0 (c = b).
		assertEquals(List.of("10.0", "2.0"), openValues());
		for (Result res : state.getOpenResultsForSelectedWorkflow().keySet()) {
			assertTrue(res.getIsFromFilter());
			Filter used = res.getProcessToFilter().get(process.getId());
			// Each result records which filter of p it came from.
			assertEquals(res.getValue().equals("2.0") ? low.getId() : all.getId(), used.getId());
		}
	}

	@Test
	void theResultsArePlottedOverANumericOrACategoricalParamAndAClickSelectsTheResult() {
		state.resetResults();
		find(resultArea, Spinner.class).get(0).setSelection(3);
		click("k best");
		// created after the results are added: its update of them needs the workbench
		Composite plotArea = new Composite(shell, SWT.NONE);
		Plot plot = new Plot();
		plot.createPartControl(plotArea);
		try {
			// Builds the plot from the results that are already open.
			plot.refreshResults(null);
			Table xAxis = find(plotArea, Table.class).get(0);
			ChartComposite frame = find(plotArea, ChartComposite.class).get(0);

			// x is continuous and is plotted on an XY plot; c is categorical and gives a category
			// plot.
			select(xAxis, "x");
			assertInstanceOf(XYPlot.class, frame.getChart().getPlot());
			select(xAxis, "c");
			JFreeChart chart = frame.getChart();
			assertInstanceOf(CategoryPlot.class, chart.getPlot());

			// a click on the point of the first result
			CategoryItemEntity point = new CategoryItemEntity(new Rectangle(), "1. (10.0)", null,
					chart.getCategoryPlot().getDataset(), "1", "b");
			java.awt.event.MouseEvent mouse = new java.awt.event.MouseEvent(new java.awt.Canvas(), 0, 0, 0, 0, 0, 1, false);
			// The entity stands for the first result, 10.0: row key "1" and column key "b", which
			// is its value of c. The click selects data point 1 and result column 1, and
			// highlights that column in the best table's first row.
			new CategoryMouseListener().chartMouseClicked(new ChartMouseEvent(chart, mouse, point));
			assertEquals(1, state.getSelectedDataPoint());
			assertEquals(1, state.getSelectedResultColumn());
			assertEquals(Plot.getHighlightColor(), bestTable().getItem(0).getBackground(1));
		} finally {
			// Removed from the state's observers, so state changes in later tests no longer reach
			// this plot.
			state.deleteObserver(plot);
		}
	}

	@Test
	void afterASwitchOfWorkflowsTheXAxisListHoldsTheParamsOfTheSelectedOne() {
		state.resetResults();
		// Results come for A (p) and then for C (q), and C stays selected while the plot is
		// created.
		clickWorkflow(0);
		click("k best");
		clickWorkflow(2);
		click("k best");
		// created after the results are added, as in the plot test
		Composite plotArea = new Composite(shell, SWT.NONE);
		Plot plot = new Plot();
		plot.createPartControl(plotArea);
		// The plot stops observing at once, so the later click on A no longer reaches it. Its
		// x-axis list therefore still holds the param of C, which was selected when the plot was
		// made.
		state.deleteObserver(plot);
		clickWorkflow(0);

		assertEquals(List.of("y"), items(find(plotArea, Table.class).get(0)));
	}

	@Test
	void withoutOpenParamsTheWorkerThreadLeavesTheWidgetsToTheUiThread() throws Exception {
		state.resetResults();
		Plot plot = new Plot();
		plot.createPartControl(new Composite(shell, SWT.NONE));
		// An exception on the worker thread would not fail the test by itself, so it is kept here
		// and asserted afterwards.
		AtomicReference<Throwable> failure = new AtomicReference<>();
		try {
			// as the forked progress dialog of Plot.update runs it
			Thread worker = new Thread(() -> {
				try {
					new FetchDatabaseResultsThread(plot, 0).run(new NullProgressMonitor());
				} catch (Throwable t) {
					failure.set(t);
				}
			});
			worker.start();
			// The UI thread keeps dispatching while the worker runs, sleeping 10 ms when idle. A
			// syncExec from the worker waits until the UI thread runs it, so it can finish instead
			// of hanging.
			while (worker.isAlive())
				if (!display.readAndDispatch())
					Thread.sleep(10);
		} finally {
			state.deleteObserver(plot);
		}
		assertNull(failure.get());
	}

	@Test
	void theUnsavedMarkStaysWhileAnyParamDiffersFromItsFilter() {
		clickWorkflow(0);
		// filterChanged comes first, so the test starts with no unsaved mark.
		state.filterChanged();
		state.selectParam(x, true);
		// All three values of x are unchecked. For c, a is unchecked and checked again, so c
		// matches its filter while x does not.
		check(valueTable(0), false, "0.1", "0.5", "0.9");
		state.selectParam(c, true);
		check(valueTable(0), false, "a");
		check(valueTable(0), true, "a");

		// x has none of its values checked, c has all again
		assertTrue(valueTable(0).getColumn(0).getText().startsWith(" [*"));
		// After filterChanged the mark is gone.
		state.filterChanged();
		assertFalse(valueTable(0).getColumn(0).getText().startsWith(" [*"));
	}

	@Test
	void theHeaderOfAValueTableTogglesThatTable() {
		state.filterChanged();
		// With the first two open workflows selected, the tab shows two value tables for x.
		state.selectWorkflows(new ArrayList<>(state.getOpenWorkflows().subList(0, 2)));
		state.selectParam(x, true);
		try {
			// A click on table 1's header unchecks its first item and leaves table 0 checked.
			valueTable(1).getColumn(0).notifyListeners(SWT.Selection, new Event());

			assertTrue(valueTable(0).getItem(0).getChecked());
			assertFalse(valueTable(1).getItem(0).getChecked());
		} finally {
			// Resets the filter and returns to a single selected workflow for the tests that
			// follow.
			state.filterChanged();
			clickWorkflow(0);
		}
	}

	@Test
	void theKeptProcessOfANewWorkflowSelectionKeepsItsTab() {
		// D runs p and then q.
		Workflow both = workflow("D", process, q);
		state.openWorkflow(both);
		try {
			// Row 2 is C, whose only process, q, becomes the selected one.
			clickWorkflow(2);
			assertEquals(q, state.getSelectedProcess());
			// q stays selected, but it is not the first process of D
			state.selectWorkflows(new ArrayList<>(List.of(both)));

			assertEquals(q, state.getSelectedProcess());
			assertEquals("q", filterTabs.getSelection().getText());
			assertEquals(q.getId(), state.getSelectedParam().getProcess_id());
		} finally {
			state.removeWorkflow(both);
		}
	}

	@Test
	void withoutASelectionRemoveExpandEnterInKAndPlusDoNothing() {
		state.resetResults();
		clickWorkflow(0);
		Spinner k = find(resultArea, Spinner.class).get(0);
		k.setSelection(3);
		click("k best");
		// Selects result column 1; the second k best below clears that selection.
		bestTable().getColumn(1).notifyListeners(SWT.Selection, new Event());
		// a new query clears the selection, but not the buttons
		click("k best");

		// With nothing selected, Remove and Expand leave all three results.
		click("Remove");
		click("Expand");
		assertEquals(3, openValues().size());

		// Works on a copy, so the loop does not walk the list it removes from.
		List<Workflow> open = new ArrayList<>(state.getOpenWorkflows());
		for (Workflow wf : open)
			state.removeWorkflow(wf);
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		try {
			// Enter in k and a click on "+" with no open workflow must pass without an exception.
			k.notifyListeners(SWT.KeyUp, enter);
			Table best = bestTable();
			best.getColumn(best.getColumnCount() - 1).notifyListeners(SWT.Selection, new Event());
		} finally {
			// Opened again in their former order for the tests that follow.
			for (Workflow wf : open)
				state.openWorkflow(wf);
		}
	}

	@Test
	void aWorkflowWithoutResultsBeforeOneWithResultsIsPlotted() {
		state.resetResults();
		clickWorkflow(2);
		// Only C gets results. Then A, which has none, is selected ahead of C.
		click("k best");
		state.selectWorkflows(new ArrayList<>(List.of(state.getOpenWorkflows().get(0), state.getOpenWorkflows().get(2))));
		Composite plotArea = new Composite(shell, SWT.NONE);
		Plot plot = new Plot();
		plot.createPartControl(plotArea);
		state.deleteObserver(plot);

		plot.refreshResults(null);
		// C's param y can still be chosen, and it is plotted on an XY plot.
		select(find(plotArea, Table.class).get(0), "y");
		assertInstanceOf(XYPlot.class, find(plotArea, ChartComposite.class).get(0).getChart().getPlot());
		clickWorkflow(0);
	}

	@Test
	void closedViewsHearNoMoreOfTheStateAndOpenAgainOnTheOpenResults() {
		state.resetResults();
		clickWorkflow(0);
		find(resultArea, Spinner.class).get(0).setSelection(3);
		click("k best");
		Composite plotArea = new Composite(shell, SWT.NONE);
		Plot plot = new Plot();
		plot.createPartControl(plotArea);

		// as the workbench closes them: the part, then its widgets
		for (ViewPart view : new ViewPart[] { filterView, workflowSelection, results, plot })
			view.dispose();
		for (Composite area : new Composite[] { filterArea, workflowArea, resultArea })
			for (Control child : area.getChildren())
				child.dispose();
		plotArea.dispose();
		// New views over the same ExploreState: the three results of k best are still open and
		// appear as the new best table's five columns, in the first result tab.
		openViews();

		CTabFolder resultTabs = find(resultArea, CTabFolder.class).get(0);
		assertEquals(bestTable().getParent().getParent(), resultTabs.getItem(0).getControl());
		assertEquals(5, bestTable().getColumnCount());
		clickWorkflow(1);
		// Selection by click still works, and the list of workflows stays A, B, C.
		assertEquals("B", state.getSelectedWorkflows().get(0).getName());
		assertEquals(List.of("A", "B", "C"), items(workflowTable));
	}

	@Test
	void theFilterDialogOffersTheProcessesOfAllSelectedWorkflows() {
		Workflow both = workflow("F", process, q);
		state.openWorkflow(both);
		// F and A are selected: F brings p and q, and A brings p again.
		state.selectWorkflows(new ArrayList<>(List.of(both, state.getOpenWorkflows().get(0))));
		try {
			GetSpecificFilterResults dialog = new GetSpecificFilterResults(shell);
			dialog.setBlockOnOpen(false);
			dialog.open();
			List<String> groups = new ArrayList<>();
			for (Group group : find(dialog.getShell(), Group.class))
				groups.add(group.getText());
			// One group per process, each process listed once.
			assertEquals(List.of("p: ", "q: "), groups);
			// Checks every filter label that contains an underscore; the dialog then reports two
			// selections.
			for (Button check : find(dialog.getShell(), Button.class))
				check.setSelection(check.getText().contains("_"));
			dialog.okPressed();
			assertEquals(2, dialog.getFilterSelection().size());
		} finally {
			state.removeWorkflow(both);
			clickWorkflow(0);
		}
	}

	@Test
	void workflowsWithoutACommonProcessHaveNoObjectivesToQuery() {
		state.resetResults();
		clickWorkflow(0);
		List<Workflow> open = state.getOpenWorkflows();
		// A runs p and C runs q, so they share no process. k best shows a message, which the timer
		// queued just before closes, and adds no results.
		state.selectWorkflows(new ArrayList<>(List.of(open.get(0), open.get(2))));
		try {
			closeTheNextMessage();
			click("k best");
			assertEquals(0, state.getResultSize());
		} finally {
			clickWorkflow(0);
		}
	}

	@Test
	void aSpecificResultDialogCancelledAfterASettingWithoutResultGivesNoResult() {
		// A program r of its own, with a job for z = 1 only, in a new workflow E that is the only
		// selection.
		Process r = ConnectionValidityTest.process("r");
		Param z = param(r, "z", Param.PARAM_TYPE_CATEGORICAL, "1", "2");
		Param rObjective = param(r, Param.OBJECTIVE, Param.PARAM_TYPE_CATEGORICAL, "score");
		z.initFilter();
		rObjective.initFilter();
		finishedJob(r, 1, values(rObjective).get(0), values(z).get(0));
		Workflow onlyR = workflow("E", r);
		state.openWorkflow(onlyR);
		state.selectWorkflows(new ArrayList<>(List.of(onlyR)));
		try {
			GetSpecificResult dialog = new GetSpecificResult(shell, null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			List<Combo> combos = find(dialog.getShell(), Combo.class);
			// The first entry of the first combo and the second entry of the second combo.
			combos.get(0).select(0);
			combos.get(1).select(1);
			// there is no result for z = 2
			closeTheNextMessage();
			// okPressed shows a message, which Escape closes; close then ends the dialog with no
			// result.
			dialog.okPressed();
			dialog.close();

			assertNull(dialog.getResult());
		} finally {
			state.removeWorkflow(onlyR);
		}
	}
}
