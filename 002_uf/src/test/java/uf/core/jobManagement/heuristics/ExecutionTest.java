/*
 * Runs ordered tests of the Execution view and the heuristic dialogs on a SQLite copy of the
 * example database, with SimpleProgram renumbered to process 200. The tests send the filter's four
 * jobs, skip finished settings, and shrink Newton's region. They run Newton through a
 * HeuristicManager and monitor while it is stopped, paused, resumed or closed, and check the
 * dialogs, per-x best results, a typed starting point and a blank parameter file. The tests share
 * the database, dir, wf and the notified list, which records SetupState notifications. Later tests
 * depend on earlier ones: test 8 deletes the results of test 1, and test 12 reads the Newton jobs
 * of tests 5 to 9.
 */
package uf.core.jobManagement.heuristics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Job;
import uf.core.database.entities.JobParamValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.ParameterXML;
import uf.core.jobManagement.PreparedJob;
import uf.ui.dialogs.SelectHeuristic;
import uf.ui.dialogs.heuristicWizard.HeuristicProgressMonitor;
import uf.ui.dialogs.heuristicWizard.HeuristicWizard;
import uf.ui.dialogs.heuristicWizard.HeuristicWizardDialog;
import uf.ui.perspectives.setup.SetupState;

/**
 * The Execution view on the program graph of SimpleProgram (x, y; outputValue is highest, 2.8577,
 * at x = 0.7, y = 0.3), stored as process 200: ids above 127 are no longer shared Integers.
 */
@TestMethodOrder(OrderAnnotation.class)
class ExecutionTest {

	/**
	 * Renumbered from 1 in setup, so SimpleProgram's tables are named p200_*.
	 */
	static final int SIMPLE = 200;

	@TempDir
	static Path dir;

	static Workflow wf;

	/** What the setup state tells its observers, among them the Execution view. */
	static ArrayList<Object> notified = new ArrayList<>();

	/**
	 * Here the renumbering comes first, because the statements after it already name the p200_
	 * tables.
	 */
	@BeforeAll
	static void openTheProgramGraphOfSimpleProgram() throws Exception {
		ArrayList<String> statements = Examples.renumber(1, SIMPLE);
		// the filter: x 0.1, 0.5 and y 0.5, 0.9
		statements.add("UPDATE p200_filter_values SET av_id_list = '1;3' WHERE param_id = 1");
		// 2 x values times 2 y values gives the 4 jobs counted in the first test.
		statements.add("UPDATE p200_filter_values SET av_id_list = '8;10' WHERE param_id = 2");
		// an objective that no result has
		statements.add("INSERT INTO p200_allowed_value (av_id, param_id, value, priority) VALUES (12, 3, 'runtime', 1)");
		// Runs the example SQL, points the programs at their jars and result folders, then runs
		// these statements.
		Examples.connect(dir, statements.toArray(new String[0]));
		wf = Examples.open(1);
		// Registered after opening, so notified only records what comes later; the run tests clear
		// it before they start.
		SetupState.getInstance().addObserver((state, arg) -> notified.add(arg));
	}

	@Test
	@Order(1)
	void sendRunsTheJobsOfTheFilterLocallyAndStoresTheirResults() throws Exception {
		// 4 = 2 x values times 2 y values.
		assertEquals("4", Examples.count().undone);

		Examples.send();

		ArrayList<Job> finished = Job.selectJobsWithStatus(SIMPLE, Job.STATUS_FINISHED, new ArrayList<Job>());
		assertEquals(4, finished.size());
		for (Job job : finished) {
			ArrayList<Result> results = Job.selectResults(job.getId(), SIMPLE, new ArrayList<Result>());
			assertEquals(1, results.size());
			assertEquals("outputValue", AllowedValue.get(results.get(0).getObjective_id(), SIMPLE).getValue());
		}
		assertEquals(0.8692, Double.parseDouble(best().getValue()), 0.0001); // x = 0.5, y = 0.5
	}

	@Test
	@Order(2)
	void runningAgainSkipsTheFinishedSettings() throws Exception {
		OwnHeuristic count = Examples.count();
		// All four filter settings are now finished and none are left to run.
		assertEquals("4", count.removed);
		assertEquals("0", count.undone);

		Examples.send();

		// Sending with nothing undone adds no job.
		assertEquals(4, Job.selectJobIds(SIMPLE, new ArrayList<Job>()).size());
	}

	@Test
	@Order(3)
	void aPreparedJobWithTheSettingOfAFinishedJobIsDropped() {
		ArrayList<PreparedJob> prepared = new ArrayList<>();
		// x 0.1 with y 0.5 is a finished filter setting from test 1, while x 0.3 lies outside the
		// filter.
		for (String x : new String[] { "0.1", "0.3" }) {
			PreparedJob job = new PreparedJob();
			job.setPrevJob(-1);
			job.setPrevProcess(-1);
			job.addParamToValue(param("x"), Param.selectAllowedValueWithValue(param("x").getId(), SIMPLE, x));
			job.addParamToValue(param("y"), Param.selectAllowedValueWithValue(param("y").getId(), SIMPLE, "0.5"));
			prepared.add(job);
		}

		// Returns the finished jobs that match a prepared setting and removes those settings from
		// prepared itself.
		ArrayList<Job> finished = Common.removeFinishedJobs(SetupState.getInstance().getSelectedProcess(), prepared);

		assertEquals(1, finished.size());
		assertEquals(1, prepared.size());
		assertEquals("0.3", prepared.get(0).getParamToValue().get(param("x")).getValue());
	}

	@Test
	@Order(4)
	void newtonHalvesItsRegionUntilItIsBelowTheStopRange() {
		HeuristicWizard hw = Examples.wizard("outputValue", true, IterativeHeuristic.NONE);
		// The null monitor is enough here, because only the region size is used.
		NewtonHeuristic newton = new NewtonHeuristic(null, "", "", "", hw);
		// x and y span 0.1 .. 0.9; the region starts at half of that, the stop range is a tenth
		assertEquals(List.of(0.4, 0.4), new ArrayList<>(newton.getRoiSize().values()));

		// Span 0.8, stop range 0.1 x 0.8 = 0.08. After two halvings the size is 0.4, then 0.2,
		// then 0.1, still above 0.08; the third halving gives 0.05, which is below it.
		newton.makeROISmaller(null);
		newton.makeROISmaller(null);
		assertFalse(newton.heuristicTerminated());
		newton.makeROISmaller(null);

		assertEquals(List.of(0.05, 0.05), new ArrayList<>(newton.getRoiSize().values()));
		assertTrue(newton.heuristicTerminated());
	}

	@Test
	@Order(5)
	void aStoppedRunEndsAtItsNextStep() throws Exception {
		notified.clear();
		HeuristicWizard hw = Examples.wizard("outputValue", true, IterativeHeuristic.NONE);
		// Starts at the best outputValue result among jobs without a previous job.
		Examples.startAtBest(hw, -1);
		HeuristicProgressMonitor monitor = Examples.monitor(hw);
		HeuristicManager manager = Examples.start(hw, monitor, new NewtonHeuristic(monitor, "", "", "", hw), null);

		// Pressed right after the start, so the run stops at its next step.
		Examples.press(monitor.getShell(), "Stop");
		// Waits for the manager's result and for the HEURISTIC_FINISHED notification.
		Examples.dispatchUntil(() -> manager.getResult() != null && notified.contains(SetupState.HEURISTIC_FINISHED));

		assertEquals(Status.CANCEL_STATUS, manager.getResult());
		assertEquals("Stopped", Examples.status(monitor));
	}

	@Test
	@Order(6)
	void aRunStoppedAsItsMonitorIsClosedEndsWithoutIt() throws Exception {
		notified.clear();
		HeuristicWizard hw = Examples.wizard("outputValue", true, IterativeHeuristic.NONE);
		Examples.startAtBest(hw, -1);
		HeuristicProgressMonitor monitor = Examples.monitor(hw);
		HeuristicManager manager = Examples.start(hw, monitor, new NewtonHeuristic(monitor, "", "", "", hw), null);

		Examples.press(monitor.getShell(), "Stop");
		// The shell closes right after Stop, and the run must still end cancelled.
		monitor.getShell().close();
		Examples.dispatchUntil(() -> manager.getResult() != null && notified.contains(SetupState.HEURISTIC_FINISHED));

		assertEquals(Status.CANCEL_STATUS, manager.getResult());
	}

	@Test
	@Order(7)
	void newtonFindsTheOptimumAndPausesAndResumesOnTheMonitorsButtons() throws Exception {
		notified.clear();
		int jobsBefore = Job.selectJobIds(SIMPLE, new ArrayList<Job>()).size();
		HeuristicWizard hw = Examples.wizard("outputValue", true, IterativeHeuristic.NONE);
		Examples.startAtBest(hw, -1);
		HeuristicProgressMonitor monitor = Examples.monitor(hw);
		HeuristicManager manager = Examples.start(hw, monitor, new NewtonHeuristic(monitor, "", "", "", hw), null);

		Examples.press(monitor.getShell(), "Pause");
		// The job count is read once the monitor shows Paused, so no step starts after it.
		Examples.dispatchUntil(() -> Examples.status(monitor).equals("Paused"));
		int jobsPaused = Job.selectJobIds(SIMPLE, new ArrayList<Job>()).size();
		Thread.sleep(1000);
		// A second of pause must add no job.
		assertEquals(jobsPaused, Job.selectJobIds(SIMPLE, new ArrayList<Job>()).size());
		// Play resumes, and the run goes on to the optimum.
		Examples.press(monitor.getShell(), "Play");
		Examples.dispatchUntil(() -> manager.getResult() != null && notified.contains(SetupState.HEURISTIC_FINISHED));

		assertEquals(Status.OK_STATUS, manager.getResult());
		assertEquals("Finished", Examples.status(monitor));
		Result best = best();
		assertEquals(2.8577, Double.parseDouble(best.getValue()), 0.001);
		assertEquals(0.7, value(best, "x"), 0.01);
		assertEquals(0.3, value(best, "y"), 0.01);
		assertTrue(Job.selectJobIds(SIMPLE, new ArrayList<Job>()).size() > jobsBefore);
		assertEquals(0, Job.selectJobsWithStatus(SIMPLE, Job.STATUS_FAILED, new ArrayList<Job>()).size());
	}

	@Test
	@Order(8)
	void deletingTheFinishedResultsOfTheFilterRemovesThem() {
		OwnHeuristic count = Examples.count();
		// The ids of the filter's four finished jobs from test 1.
		assertEquals(4, count.getFinishedJobIds().size());

		Job.removeEverythingWithJobId(SIMPLE, count.getFinishedJobIds(), wf.getId());

		for (int id : count.getFinishedJobIds())
			assertEquals(0, Job.selectResults(id, SIMPLE, new ArrayList<Result>()).size());
		// Without results the four settings count as undone again.
		assertEquals("4", Examples.count().undone);
	}

	@Test
	@Order(9)
	void aClosedMonitorDropsItsUpdatesAndTheRunGoesOnToItsEnd() throws Exception {
		notified.clear();
		HeuristicWizard hw = Examples.wizard("outputValue", true, IterativeHeuristic.NONE);
		Examples.startAtBest(hw, -1);
		HeuristicProgressMonitor monitor = Examples.monitor(hw);
		HeuristicManager manager = Examples.start(hw, monitor, new NewtonHeuristic(monitor, "", "", "", hw), null);

		// Closing without Stop lets the run finish normally with OK.
		monitor.getShell().close();
		Examples.dispatchUntil(() -> manager.getResult() != null && notified.contains(SetupState.HEURISTIC_FINISHED));

		assertEquals(Status.OK_STATUS, manager.getResult());
	}

	@Test
	@Order(10)
	void selectHeuristicBuildsNewtonWithTheRangesEntered() {
		SelectHeuristic select = new SelectHeuristic(new Shell(), "Newton");
		select.setBlockOnOpen(false);
		select.open();
		// The dialog's text fields in widget order: initial size first, threshold second.
		List<Text> options = Examples.controls(select.getShell()).stream().filter(c -> c instanceof Text).map(c -> (Text) c).toList();
		options.get(0).setText("0.25"); // ROI initSize
		options.get(1).setText("0.1"); // roiSize Threshold

		select.okPressed();

		// x and y span 0.1 .. 0.9
		assertEquals(List.of(0.2, 0.2), new ArrayList<>(((NewtonHeuristic) select.getHeuristic()).getRoiSize().values()));
	}

	@Test
	@Order(11)
	void theWizardKeepsStopBelowInitAndStartsAtRandomForAnObjectiveWithoutResults() {
		HeuristicWizard hw = new HeuristicWizard();
		HeuristicWizardDialog dialog = new HeuristicWizardDialog(new Shell(), hw);
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Control> controls = Examples.controls(dialog.getShell());

		// The first Scale in the dialog; the selection event makes its listener update the dialog
		// settings.
		Scale initRange = (Scale) controls.stream().filter(c -> c instanceof Scale).findFirst().get();
		initRange.setSelection(50);
		initRange.notifyListeners(SWT.Selection, new Event());
		// Moving the init range this way sets the stop range to 0.05.
		assertEquals(0.05, hw.getDialogSettings().getDouble("stopRangeNewton"));

		// page 2 starts at the best result of outputValue
		Combo objective = (Combo) controls.stream().filter(c -> c instanceof Combo && ((Combo) c).indexOf("runtime") >= 0).findFirst().get();
		objective.select(objective.indexOf("runtime"));
		objective.notifyListeners(SWT.Selection, new Event());
		// runtime has no results, so page 2 switches to a random start and clears the starting
		// point.
		assertTrue(hw.getDialogSettings().getBoolean("useRandom"));
		assertTrue(hw.startingPoint.isEmpty());
		dialog.close();
	}

	@Test
	@Order(12)
	void theBestResultForEachValueOfXIsFoundAlthoughTheProgramsIdIsAbove127() {
		uf.core.database.entities.Process simple = uf.core.database.entities.Process.get(SIMPLE);
		// Process 200, above 127, must still match itself by id in this graph.
		assertTrue(simple.belongsProcessIdToProcessOrPreviousProcess(wf.getId(), SIMPLE));

		TreeMap<AllowedValue, Result> bestPerX = wf.getResultsWithVariingParameter(param("x"), null, true).get(simple).get(outputValue().getId());

		// Newton's jobs are left: the optimum at x = 0.7, y = 0.3
		assertEquals(2.8577, Double.parseDouble(bestPerX.get(value("x", "0.7")).getValue()), 0.001);
	}

	@Test
	@Order(13)
	void theManualStartingPointOfTheObjectivesOwnProgramIsTypedAndRunFirst() throws Exception {
		notified.clear();
		// The highest job id so far; the run's first job is checked at the next id.
		int lastJob = Job.selectJobIds(SIMPLE, new ArrayList<Job>()).stream().mapToInt(Job::getId).max().getAsInt();
		HeuristicWizard hw = Examples.wizard("outputValue", true, IterativeHeuristic.NONE);
		HeuristicWizardDialog dialog = new HeuristicWizardDialog(new Shell(), hw);
		dialog.setBlockOnOpen(false);
		dialog.open();
		// page 2's "choose" opens the starting point dialog, where x and y are typed
		Display display = Display.getCurrent();
		// Queued before the press so it runs during the event loop of the dialog that choose
		// opens. It fills x and y only in the two-field form and confirms each dialog with that
		// title.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (!shell.getText().equals("Specify starting point for heuristic"))
					continue;
				List<Text> fields = Examples.controls(shell).stream().filter(c -> c instanceof Text).map(c -> (Text) c).toList();
				if (fields.size() == 2) {
					// cleared first: a point is refused where the field has one
					for (Text field : fields)
						field.setText("");
					fields.get(0).setText("0.3");
					fields.get(1).setText("0.8");
				}
				Examples.press(shell, "OK");
			}
		});
		Examples.press(dialog.getShell(), "choose");
		// The wizard keeps the typed starting point after the dialog closes.
		dialog.close();

		HeuristicProgressMonitor monitor = Examples.monitor(hw);
		HeuristicManager manager = Examples.start(hw, monitor, new NewtonHeuristic(monitor, "", "", "", hw), null);
		Examples.dispatchUntil(() -> manager.getResult() != null && notified.contains(SetupState.HEURISTIC_FINISHED));

		HashMap<String, String> first = new HashMap<>();
		// The first job of the run: it must use the typed point and not the best result.
		for (JobParamValue value : Job.selectParamValueIds(lastJob + 1, SIMPLE, new ArrayList<JobParamValue>()))
			first.put(value.getParam().getParam_name(), value.getValue().getValue());
		assertEquals(Map.of("x", "0.3", "y", "0.8"), first);
	}

	@Test
	@Order(14)
	void aParamSetToBlankIsWrittenEmptyIntoTheJobsParameterFile() throws Exception {
		// A stored allowed value of y whose value is ParameterXML.BLANK.
		AllowedValue blank = new AllowedValue();
		blank.setParam_id(param("y").getId());
		blank.setProcess_id(SIMPLE);
		blank.setPriority(1);
		blank.setValue(ParameterXML.BLANK);
		blank.save();
		PreparedJob prepared = new PreparedJob();
		prepared.setPrevJob(-1);
		prepared.setPrevProcess(-1);
		prepared.setHashValue("blank");
		prepared.addParamToValue(param("x"), value("x", "0.1"));
		prepared.addParamToValue(param("y"), blank);
		// Stores the job and its param values, giving the job the XML generation needs.
		Job job = Common.createJobInDB(prepared);

		ParameterXML.generateXml(job, dir.resolve("blank_parameters.xml").toString());

		String xml = Files.readString(dir.resolve("blank_parameters.xml"));
		assertTrue(xml.contains("<x>0.1</x>"), xml);
		// The blank value is written as an empty element, not as its stored text.
		assertTrue(xml.contains("<y />"), xml);
		// each of the job's values is its own row
		for (JobParamValue value : job.getParamValues(SIMPLE))
			assertSame(value, JobParamValue.get(value.getId(), SIMPLE));
	}

	static AllowedValue outputValue() {
		Param objective = uf.core.database.entities.Process.selectObjectiveParameter(SIMPLE);
		return Param.selectAllowedValueWithValue(objective.getId(), SIMPLE, "outputValue");
	}

	static AllowedValue value(String param, String value) {
		return Param.selectAllowedValueWithValue(param(param).getId(), SIMPLE, value);
	}

	/**
	 * The top outputValue result across jobs without a previous job, in graph wf.
	 */
	static Result best() {
		Param objective = uf.core.database.entities.Process.selectObjectiveParameter(SIMPLE);
		AllowedValue outputValue = Param.selectAllowedValueWithValue(objective.getId(), SIMPLE, "outputValue");
		return uf.core.database.entities.Process.get(SIMPLE).getGlobalResults(wf.getId(), 1, outputValue, -1).get(0);
	}

	static double value(Result result, String param) {
		return Double.parseDouble(result.getParamValueSettings().get(param(param)).getValue());
	}

	/**
	 * Looks the name up among the selected process's params; an unknown name gives null, and for a
	 * duplicate name the later param wins.
	 */
	static Param param(String name) {
		HashMap<String, Param> byName = new HashMap<>();
		for (Param p : SetupState.getInstance().getParamsForSelectedProcess())
			byName.put(p.getParam_name(), p);
		return byName.get(name);
	}
}
