package uf.core.jobManagement.heuristics;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uf.TestDatabase;
import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Job;
import uf.core.database.entities.JobParamValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Result;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.CommitThread;
import uf.ui.dialogs.heuristicWizard.HeuristicProgressMonitor;
import uf.ui.dialogs.heuristicWizard.HeuristicProgressMonitorThread;
import uf.ui.dialogs.heuristicWizard.HeuristicWizard;
import uf.ui.perspectives.setup.SetupState;
import uf.ui.perspectives.setup.views.ParameterSettingsOverview;
import uf.ui.perspectives.setup.views.ParameterizationFilter;

/**
 * The example database (UltimateFrameworkSqliteExamples.sql) in a new SQLite file, its programs
 * pointed at the example jars and at result folders under dir/results (a folder that does not exist
 * yet), connected the way the program starts; and the steps the setup views take on it.
 */
class Examples {

	static void connect(Path dir, String... moreStatements) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("test.db"));
				Statement s = c.createStatement()) {
			for (String sql : Files.readString(Path.of("UltimateFrameworkSqliteExamples.sql")).split(";\\s*\n"))
				if (!sql.isBlank())
					s.execute(sql);
			PreparedStatement point = c.prepareStatement("UPDATE process SET executable = ?, result_path = ? WHERE process_name = ?");
			String[][] programs = { { simpleProgramJar(), "SimpleProgram" },
					{ Path.of("target/UF-Z1_DataGenerator.jar").toAbsolutePath().toString(), "Z1_DataGenerator" },
					{ Path.of("target/UF-Z2_QuaviLin.jar").toAbsolutePath().toString(), "Z2_QuaviLin" } };
			for (String[] program : programs) {
				point.setString(1, program[0]);
				point.setString(2, dir.resolve("results").resolve(program[1]).toString());
				point.setString(3, program[1]);
				point.executeUpdate();
			}
			for (String sql : moreStatements)
				s.execute(sql);
		}
		TestDatabase.connect(dir);
	}

	/** The statements that store the example program with the id process under the id id instead. */
	static ArrayList<String> renumber(int process, int id) {
		ArrayList<String> statements = new ArrayList<>();
		for (String table : new String[] { "param", "filter_values", "filter", "allowed_value", "job_param_values", "job", "result", "dependency" })
			statements.add("ALTER TABLE p" + process + "_" + table + " RENAME TO p" + id + "_" + table);
		statements.add("UPDATE process SET process_id = " + id + " WHERE process_id = " + process);
		for (String column : new String[] { "process_id", "previous_process_id", "next_process_id" })
			statements.add("UPDATE wf_to_process SET " + column + " = " + id + " WHERE " + column + " = " + process);
		return statements;
	}

	/** 005_SimpleProgram's jar, a test dependency of this module. */
	private static String simpleProgramJar() {
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			if (new File(entry).getName().matches("SimpleProgram.*\\.jar"))
				return new File(entry).getAbsolutePath();
		throw new IllegalStateException("SimpleProgram.jar is not on the test class path");
	}

	/**
	 * Selects a program graph as the Program Graphs view does on start, and builds the
	 * Parameterization Filter view, whose filter the heuristics read, and the Execution view.
	 */
	static Workflow open(int workflowId) {
		Workflow wf = Workflow.get(workflowId);
		SetupState.getInstance().selectWorkflow(wf, false);
		SetupState.getInstance().openWorkflow(wf);
		new ParameterizationFilter().createPartControl(new Composite(new Shell(), 0));
		new ParameterSettingsOverview().createPartControl(new Composite(new Shell(), 0));
		return wf;
	}

	/** The Execution view's counts: the job sets it keeps in the setup state. */
	static OwnHeuristic count() {
		ParameterSettingsOverview.refreshNrOfJobsLabels();
		return SetupState.getInstance().getOwnHeuristic();
	}

	/** The Execution view's Execute... on SQLite, confirmed. */
	static void send() throws Exception {
		int workload = Integer.parseInt(SetupState.getInstance().getOwnHeuristic().undone);
		new CommitThread("", "", "", workload * 2, new OwnHeuristic()).run(new NullProgressMonitor());
	}

	/**
	 * The HeuristicWizard as its pages leave it with their defaults for the selected process and
	 * the given objective and heuristics (useCategoricalHeuristic 1 Genetic, 2 Gibbs, -1 none).
	 */
	static HeuristicWizard wizard(String objective, boolean newton, int categorical) {
		HeuristicWizard hw = new HeuristicWizard();
		Process process = SetupState.getInstance().getSelectedProcess();
		Param objectiveParam = Process.selectObjectiveParameter(process.getId());
		hw.selectedObjective = Param.selectAllowedValueWithValue(objectiveParam.getId(), process.getId(), objective);
		hw.getDialogSettings().put("useNumericalHeuristic", newton);
		hw.getDialogSettings().put("useCategoricalHeuristic", categorical);
		hw.getDialogSettings().put("initRangeNewton", 0.5);
		hw.getDialogSettings().put("stopRangeNewton", 0.1);
		hw.getDialogSettings().put("genP", 0.5);
		hw.getDialogSettings().put("genUselessMax", 3);
		hw.getDialogSettings().put("randomK", 10);
		return hw;
	}

	/** Page 2's start method "best": the best result so far under the previous job. */
	static void startAtBest(HeuristicWizard hw, int prevJobId) {
		Result best = Process.get(hw.selectedObjective.getProcess_id())
				.getGlobalResults(SetupState.getInstance().getSelectedWorkflow().getId(), 1, hw.selectedObjective, prevJobId).get(0);
		hw.prevJobId = best.getJob().getPrevJob();
		hw.startingPoint = best.getParamValueSettings();
		hw.getDialogSettings().put("useRandom", false);
	}

	/**
	 * Page 2's start method "manually": the previous job's setting and the given values of the
	 * selected process.
	 */
	static void startAt(HeuristicWizard hw, Job prevJob, String... nameValuePairs) {
		for (JobParamValue value : Job.selectParamValueIds(prevJob.getId(), prevJob.getProcessId(), new ArrayList<JobParamValue>()))
			hw.startingPoint.put(value.getParam(), value.getValue());
		Process process = SetupState.getInstance().getSelectedProcess();
		for (int i = 0; i < nameValuePairs.length; i += 2) {
			for (Param param : Process.selectParams(process.getId(), new ArrayList<Param>())) {
				if (param.getParam_name().equals(nameValuePairs[i])) {
					AllowedValue value = Param.selectAllowedValueWithValue(param.getId(), process.getId(), nameValuePairs[i + 1]);
					hw.startingPoint.put(param, value);
				}
			}
		}
		hw.prevJobId = prevJob.getId();
		hw.getDialogSettings().put("useRandom", false);
	}

	/**
	 * The Find best setting… button after the wizard, first part: the progress monitor opened by
	 * its thread.
	 */
	static HeuristicProgressMonitor monitor(HeuristicWizard hw) throws InterruptedException {
		HeuristicProgressMonitorThread thread = new HeuristicProgressMonitorThread(new Shell(), hw.startingPoint, hw.categoricalParams,
				hw.minValuesNumerical, hw.maxValuesNumerical, hw.selectedObjective, hw.getDialogSettings().getBoolean("useNumericalHeuristic"),
				hw.getDialogSettings().getInt("useCategoricalHeuristic") != -1, Display.getCurrent());
		thread.schedule();
		dispatchUntil(() -> thread.isReady() && thread.getMonitor() != null);
		return thread.getMonitor();
	}

	/** Its last part: the manager of the heuristics handed to the monitor and started. */
	static HeuristicManager start(HeuristicWizard hw, HeuristicProgressMonitor monitor, IterativeHeuristic numerical,
			IterativeHeuristic categorical) {
		HeuristicManager manager = new HeuristicManager(monitor, hw, "", "", "", numerical, categorical, SetupState.getInstance());
		while (!monitor.setHm(manager)) {
		}
		manager.schedule();
		// the monitor takes the manager on the UI thread
		while (Display.getCurrent().readAndDispatch()) {
		}
		return manager;
	}

	/** Presses the shell's button with that label, as a click does. */
	static void press(Shell shell, String label) {
		for (Control button : controls(shell))
			if (button instanceof Button && ((Button) button).getText().equals(label))
				button.notifyListeners(SWT.Selection, new Event());
	}

	/** The status the monitor shows: the first text of its dialog. */
	static String status(HeuristicProgressMonitor monitor) {
		for (Control text : controls(monitor.getShell()))
			if (text instanceof Text)
				return ((Text) text).getText();
		return null;
	}

	static ArrayList<Control> controls(Composite composite) {
		ArrayList<Control> controls = new ArrayList<>();
		for (Control control : composite.getChildren()) {
			controls.add(control);
			if (control instanceof Composite)
				controls.addAll(controls((Composite) control));
		}
		return controls;
	}

	/** Runs the UI thread's events until the condition holds; fails after two minutes. */
	static void dispatchUntil(BooleanSupplier condition) throws InterruptedException {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			if (!display.readAndDispatch())
				Thread.sleep(20);
		}
	}
}
