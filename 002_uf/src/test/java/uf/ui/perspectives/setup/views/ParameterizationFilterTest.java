/*
 * Tests ParameterizationFilter, built next to ParameterSettingsOverview in a plain shell, against
 * the shared SetupState. The static helpers build a program with three params whose filters are
 * initialised. They also place programs into an opened graph and find the param and value tables
 * of the selected tab; ParamsOwnTest and ParamsPrevTest reuse program, graph and shell. Each test
 * removes its views from SetupState's observers and disposes the shell in finally, so later
 * updates don't reach disposed widgets.
 */
package uf.ui.perspectives.setup.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.find;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.items;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.param;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.select;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Workflow;
import uf.core.util.Options;
import uf.ui.perspectives.setup.SetupState;
import uf.ui.perspectives.setup.views.programGraphEditor.ConnectionValidityTest;

/**
 * The Parameterization Filter in a shell, with the Execution view its clicks refresh, on programs
 * whose params start with all their values selected.
 */
class ParameterizationFilterTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void connect() throws Exception {
		TestDatabase.connect(dir);
	}

	/** A program with a categorical param c (a, b), a numeric param x (1, 2) and an objective. */
	static Process program(String name) {
		Process p = ConnectionValidityTest.process(name);
		param(p, "c", Param.PARAM_TYPE_CATEGORICAL, "a", "b").initFilter();
		param(p, "x", Param.PARAM_TYPE_NUMERIC, "1", "2").initFilter();
		// The objective is given no values, unlike c and x.
		param(p, Param.OBJECTIVE, Param.PARAM_TYPE_CATEGORICAL).initFilter();
		return p;
	}

	static Workflow graph(String name, Process... programs) {
		Workflow wf = ProgramGraphsTest.workflow(name);
		// Each program is placed with -1 on both sides, so none is linked to another.
		for (Process p : programs)
			ConnectionValidityTest.place(wf, p, -1, -1);
		// The graph is opened before it is returned, so views that are created afterwards find it
		// in SetupState.
		SetupState.getInstance().openWorkflow(wf);
		return wf;
	}

	static Shell shell() {
		Shell shell = new Shell(Display.getDefault());
		shell.setSize(900, 500);
		// FillLayout divides the fixed-size shell among the composites that each test adds.
		shell.setLayout(new FillLayout());
		return shell;
	}

	/** The param table and the value table of the selected tab. */
	static List<Table> tables(Composite filterArea) {
		// Only the selected tab's control is searched, so tables on other tabs are never returned.
		// Index 0 is the param table and index 1 the value table.
		return find(find(filterArea, CTabFolder.class).get(0).getSelection().getControl(), Table.class);
	}

	static void check(Table values, String value, boolean checked) {
		for (TableItem item : values.getItems())
			if (value == null || item.getText().equals(value))
				item.setChecked(checked);
		// setChecked sends no event, so the view reacts only after this Selection event is fired
		// by hand.
		values.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void aParamLeftWithoutValuesKeepsTheFilterUnsavedWhenAnotherParamIsChangedAndChangedBack() {
		Process p = program("emptied");
		Workflow wf = graph("emptied", p);
		SetupState.getInstance().selectProcess(p, wf);
		Shell shell = shell();
		ParameterSettingsOverview overview = new ParameterSettingsOverview();
		overview.createPartControl(new Composite(shell, SWT.NONE));
		ParameterizationFilter filter = new ParameterizationFilter();
		Composite filterArea = new Composite(shell, SWT.NONE);
		filter.createPartControl(filterArea);
		try {
			Table params = tables(filterArea).get(0);
			Table values = tables(filterArea).get(1);
			select(params, "x");
			check(values, null, false);
			// Once x has lost every value, the column title shows the program's filter emptied_all
			// with an asterisk in front.
			assertEquals(" [*emptied_all]", values.getColumn(0).getText());

			select(params, "c");
			check(values, "a", false);
			// Unchecking a and checking it again leaves c with its starting values, so x alone
			// still differs.
			check(values, "a", true);

			assertEquals(" [*emptied_all]", values.getColumn(0).getText(), "x still has no value");
		} finally {
			SetupState.getInstance().deleteObserver(overview);
			SetupState.getInstance().deleteObserver(filter);
			shell.dispose();
		}
	}

	@Test
	void aRememberedProgramThatIsNotInTheRememberedGraphFillsNoTabOfIt() {
		Process a = program("a");
		Process b = ConnectionValidityTest.process("b");
		param(b, "y", Param.PARAM_TYPE_NUMERIC, "1").initFilter();
		Workflow first = graph("first", a);
		Workflow second = graph("second", b);
		SetupState.getInstance().selectProcess(a, first);
		Shell shell = shell();
		ParameterizationFilter filter = new ParameterizationFilter();
		Composite filterArea = new Composite(shell, SWT.NONE);
		filter.createPartControl(filterArea);
		try {
			// The remembered graph is set to second while the selected program a belongs only to
			// first; update then notifies the observers.
			Options.setOption("lastselectedworkflow", second.getId().toString(), true);
			SetupState.getInstance().update();

			CTabItem[] tabs = find(filterArea, CTabFolder.class).get(0).getItems();
			assertEquals(1, tabs.length);
			assertEquals("b", tabs[0].getText());
			// The param table under b's tab must be empty, which means a's params must not show up
			// there.
			assertEquals(List.of(), items(tables(filterArea).get(0)), "the params of a under b's tab");
		} finally {
			SetupState.getInstance().deleteObserver(filter);
			shell.dispose();
		}
	}
}
