/*
 * Builds the Setup perspective's own-params view, parameterization filter and program graph in one
 * shell on a fresh database, then runs the user's jobs through them. Programs are created with the
 * ProcessProperties dialog, one is edited the way the Programs view does it, and both are dropped
 * onto the graph with ProgramGraphTest.drop. The test then checks that the graph holds both nodes
 * and that the filter shows one tab per program, with the selected tab listing its params. All
 * three views are removed from SetupState's observers at the end, so later tests do not reach
 * their disposed widgets.
 */
package uf.ui.perspectives.setup.views.programGraphEditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static uf.ui.dialogs.ProcessPropertiesTest.addParam;
import static uf.ui.dialogs.ProcessPropertiesTest.click;
import static uf.ui.dialogs.ProcessPropertiesTest.open;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.find;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.items;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Workflow;
import uf.ui.dialogs.ProcessProperties;
import uf.ui.perspectives.setup.SetupState;
import uf.ui.perspectives.setup.views.ParameterizationFilter;
import uf.ui.perspectives.setup.views.ParamsOwn;

/**
 * The setup jobs on a clean database, with the views that hear of them: the first program added to
 * a program graph (no own param selected yet) and a program edited before it is in a graph.
 */
class CleanDatabaseTest {

	@TempDir
	static Path dir;

	@Test
	void theFirstProgramOfAGraphAndOneEditedBeforeAreDrawnWithTheirParamsInTheFilter() throws Exception {
		// ProgramGraphTest.drop pumps events through ProgramGraphTest's static display, so it must
		// be set before any drop.
		Display display = ProgramGraphTest.display = Display.getDefault();
		TestDatabase.connect(dir);
		Workflow wf = new Workflow();
		wf.setName("graph");
		wf.setOpened(true);
		wf.save();
		// Opened in SetupState before the views are created, so the graph view starts on this
		// workflow.
		SetupState.getInstance().openWorkflow(wf);
		Shell shell = new Shell(display);
		shell.setSize(900, 400);
		shell.setLayout(new FillLayout());
		ParamsOwn own = new ParamsOwn();
		own.createPartControl(new Composite(shell, SWT.NONE));
		ParameterizationFilter filter = new ParameterizationFilter();
		Composite filterArea = new Composite(shell, SWT.NONE);
		filter.createPartControl(filterArea);
		ProgramGraph graph = new ProgramGraph();
		graph.createPartControl(new Composite(shell, SWT.NONE));
		shell.open();
		try {
			Process a = create(shell, "a");
			Process b = create(shell, "b");
			editAsTheProgramsViewDoes(shell, b, "y");

			// b is dropped last, so it becomes the selected program and its tab is the selected
			// one; its params x and y are listed in order.
			ProgramGraphTest.drop(a, 20, 100);
			ProgramGraphTest.drop(b, 300, 100);

			assertNotNull(ProgramGraph.getWithId(a.getId()));
			assertNotNull(ProgramGraph.getWithId(b.getId()));
			assertEquals(List.of("a", "b"), tabs(filterArea));
			assertEquals(List.of("x", "y"), paramsOfTheSelectedTab(filterArea));
		} finally {
			SetupState.getInstance().deleteObserver(own);
			SetupState.getInstance().deleteObserver(filter);
			SetupState.getInstance().deleteObserver(graph);
			shell.dispose();
		}
	}

	/** New Program with a numeric param x of one value. */
	static Process create(Shell shell, String name) throws Exception {
		// Fills a new-program dialog, presses its default button to save, and reads the program
		// back by name; with duplicate names the first match is returned.
		ProcessProperties pp = open(new ProcessProperties(shell));
		pp.processNameText.setText(name);
		pp.executableText.setText("/tmp/" + name + ".jar");
		pp.result_pathText.setText("/tmp/" + name);
		addParam(pp, "x", Param.PARAM_TYPE_NUMERIC, "1");
		click(pp.getShell().getDefaultButton());
		return Process.selectByName(name, new ArrayList<>()).get(0);
	}

	/** Edit Program in the Programs view: the filter views are asked to save, then the dialog. */
	static void editAsTheProgramsViewDoes(Shell shell, Process p, String newParam) throws Exception {
		// Sets the own-param changed flag and asks SetupState to save the filters before the
		// dialog opens; filterChanged afterwards tells the views of the edit.
		SetupState.getInstance().setFilterInOwnParamChanged(true);
		SetupState.getInstance().saveFilterInSetup();
		ProcessProperties pp = open(new ProcessProperties(shell, p, false));
		// Adds a categorical param with the single value u next to the existing x.
		addParam(pp, newParam, Param.PARAM_TYPE_CATEGORICAL, "u");
		click(pp.getShell().getDefaultButton());
		SetupState.getInstance().filterChanged();
	}

	static List<String> tabs(Composite filterArea) {
		List<String> names = new ArrayList<>();
		// Reads the first CTabFolder found in the filter area; the filter is expected to hold
		// exactly one.
		for (CTabItem item : find(filterArea, CTabFolder.class).get(0).getItems())
			names.add(item.getText());
		return names;
	}

	static List<String> paramsOfTheSelectedTab(Composite filterArea) {
		// The control of the selected tab, whose first table lists that program's params.
		Control tab = find(filterArea, CTabFolder.class).get(0).getSelection().getControl();
		return items(find(tab, Table.class).get(0));
	}
}
