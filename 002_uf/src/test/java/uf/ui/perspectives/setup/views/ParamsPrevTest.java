/*
 * Tests ParamsPrev, which lists the params of the program placed before the selected program c in
 * a graph, and the count that PrevHeuristic reports. The helpers build programs with one numeric
 * param and link them into an opened graph by writing the next and previous ids on both
 * WfToProcess rows. They also read the param names from the view's first table. The tests rewire
 * c's predecessor and reselect c, add a param after the graph is built, and leave the previous
 * program without a filter. They also save the filter and check SetupState's change flags, and run
 * PrevHeuristic under a time limit.
 */
package uf.ui.perspectives.setup.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.find;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.param;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.heuristics.PrevHeuristic;
import uf.ui.perspectives.setup.SetupState;
import uf.ui.perspectives.setup.views.programGraphEditor.ConnectionValidityTest;

/**
 * The PrevParams view in a shell on a program c, with a param w, and the program before it in the
 * graph.
 */
class ParamsPrevTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void connect() throws Exception {
		TestDatabase.connect(dir);
	}

	static Process program(String name, String param) {
		Process p = ConnectionValidityTest.process(name);
		// A null param gives a program with no params, and so no filter yet.
		if (param != null)
			param(p, param, Param.PARAM_TYPE_NUMERIC, "1", "2").initFilter();
		return p;
	}

	/** The graph with a program before c, or none when previous is null. */
	static Workflow graph(String name, Process previous, Process c, Process... others) {
		Workflow wf = ProgramGraphsTest.workflow(name);
		// previous points forward to c and c points back to previous; -1 is written wherever there
		// is no link.
		if (previous != null)
			ConnectionValidityTest.place(wf, previous, -1, c.getId());
		ConnectionValidityTest.place(wf, c, previous == null ? -1 : previous.getId(), -1);
		for (Process p : others)
			ConnectionValidityTest.place(wf, p, -1, -1);
		SetupState.getInstance().openWorkflow(wf);
		return wf;
	}

	/** Connects previous to next in the graph, as the graph editor saves a connection. */
	static void connect(Workflow wf, Process previous, Process next) {
		// Both sides of the link are written, the source's next id and the target's previous id,
		// matching the fields that graph sets when it places programs.
		WfToProcess source = WfToProcess.SelectByProcessAndWorkflow(previous.getId(), wf.getId());
		source.setNext_process_id(next.getId());
		source.save();
		WfToProcess target = WfToProcess.SelectByProcessAndWorkflow(next.getId(), wf.getId());
		target.setPrevious_process_id(previous.getId());
		target.save();
	}

	static ParamsPrev open(Shell shell) {
		ParamsPrev view = new ParamsPrev();
		view.createPartControl(shell);
		return view;
	}

	static List<String> params(Composite view) {
		List<String> names = new ArrayList<>();
		for (TableItem item : find(view, Table.class).get(0).getItems())
			names.add(item.getText(1));
		return names;
	}

	@Test
	void anotherPreviousProgramAndTheFirstOneAgainShowTheirParams() {
		Process a = program("a", "u"), b = program("b", "v"), c = program("c", "w");
		Workflow wf = graph("switched", a, c, b);
		SetupState.getInstance().selectProcess(c, wf);
		Shell shell = ParameterizationFilterTest.shell();
		ParamsPrev view = open(shell);
		try {
			assertEquals(List.of("u"), params(shell));

			// a is unlinked before b is connected, so c has a single previous program; c is then
			// selected again so the view reads the changed rows.
			WfToProcess fromA = WfToProcess.SelectByProcessAndWorkflow(a.getId(), wf.getId());
			fromA.setNext_process_id(-1);
			fromA.save();
			connect(wf, b, c);
			SetupState.getInstance().selectProcess(c, wf);
			assertEquals(List.of("v"), params(shell));

			WfToProcess fromB = WfToProcess.SelectByProcessAndWorkflow(b.getId(), wf.getId());
			fromB.setNext_process_id(-1);
			fromB.save();
			connect(wf, a, c);
			SetupState.getInstance().selectProcess(c, wf);
			// Switching back checks that the view shows a's params again instead of keeping b's.
			assertEquals(List.of("u"), params(shell));
		} finally {
			SetupState.getInstance().deleteObserver(view);
			shell.dispose();
		}
	}

	@Test
	void aPreviousProgramThatGotItsFirstParamShowsIt() {
		Process a = program("first", null), c = program("c", "w");
		Workflow wf = graph("first", a, c);
		SetupState.getInstance().selectProcess(c, wf);
		// the program before, which has no filter yet, gets its first param
		param(a, "u", Param.PARAM_TYPE_NUMERIC, "1");
		Shell shell = ParameterizationFilterTest.shell();
		ParamsPrev view = new ParamsPrev();
		try {
			view.createPartControl(shell);
			assertEquals(List.of("u"), params(shell));
		} finally {
			SetupState.getInstance().deleteObserver(view);
			shell.dispose();
		}
	}

	@Test
	void aPreviousProgramWithoutAFilterInTheGraphShowsItsParamsAndNoValues() {
		Process a = ConnectionValidityTest.process("unfiltered");
		param(a, "u", Param.PARAM_TYPE_NUMERIC, "1");
		Process c = program("c", "w");
		Workflow wf = graph("unfiltered", a, c);
		SetupState.getInstance().selectProcess(c, wf);
		Shell shell = ParameterizationFilterTest.shell();
		ParamsPrev view = new ParamsPrev();
		try {
			view.createPartControl(shell);
			assertEquals(List.of("u"), params(shell));
			// The second table is the value table; it stays empty because a's param was never
			// given a filter.
			assertEquals(0, find(shell, Table.class).get(1).getItemCount());
		} finally {
			SetupState.getInstance().deleteObserver(view);
			shell.dispose();
		}
	}

	@Test
	void savingTheFilterMarksThePreviousParamAsSavedAndLeavesTheOwnOne() {
		Process a = program("a", "u"), c = program("c", "w");
		Workflow wf = graph("saved", a, c);
		SetupState.getInstance().selectProcess(c, wf);
		Shell shell = ParameterizationFilterTest.shell();
		ParamsPrev view = open(shell);
		try {
			// Only the save runs between selecting c and the two flag checks below.
			SetupState.getInstance().saveFilterInSetup();

			assertFalse(SetupState.getInstance().isParamInPreviousParamChanged());
			assertTrue(SetupState.getInstance().isParamInOwnParamChanged());
		} finally {
			SetupState.getInstance().deleteObserver(view);
			shell.dispose();
		}
	}

	/** A program with its objective alone before c: its one setting, as the Execution view counts it. */
	@Test
	void aPreviousProgramWithoutParamsGivesItsOneSetting() {
		Process a = ConnectionValidityTest.process("objective only");
		// The objective is a's only param, with one value and an initialised filter.
		param(a, Param.OBJECTIVE, Param.PARAM_TYPE_CATEGORICAL, "result").initFilter();
		Process c = program("c", "w");
		Workflow wf = graph("objective only", a, c);
		SetupState.getInstance().selectProcess(c, wf);
		PrevHeuristic prev = new PrevHeuristic();

		// The preemptive timeout runs createJobs on another thread and abandons it after 20
		// seconds, so a call that never returns fails the test instead of hanging it.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> prev.createJobs(null, "", "", ""));
		// undone is compared as a string; "1" is the single setting that a's objective gives.
		assertEquals("1", prev.undone);
	}
}
