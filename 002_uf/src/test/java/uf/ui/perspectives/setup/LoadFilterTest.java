/*
 * Tests the setup perspective's filter loading against a database that is opened once per class in
 * a temporary directory. The first test builds a program with two filters and an opened graph that
 * holds the program with its first filter. It then loads the second filter through SetupState and
 * checks both the stored graph row and the observer events in order. The second test opens
 * LoadFilterDialog without blocking, selects the second table row and presses the default button.
 */
package uf.ui.perspectives.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uf.ui.dialogs.ProcessPropertiesTest.click;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.find;
import static uf.ui.perspectives.explore.views.ExploreViewsTest.items;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.Filter;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.ui.dialogs.LoadFilterDialog;
import uf.ui.perspectives.setup.views.programGraphEditor.ConnectionValidityTest;

class LoadFilterTest {

	/**
	 * The field is static because the BeforeAll method runs once for the class and needs the
	 * directory before any test runs.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void connect() throws Exception {
		TestDatabase.connect(dir);
	}

	@Test
	void aChosenFilterBecomesTheProcessFilterInTheWorkflowAndTheViewsHearOfIt() throws Exception {
		Process p = new Process();
		p.setName("simple");
		p.setExecutable("/tmp/simple.jar");
		p.setResultPath("/tmp/simple");
		p.setCategory("examples");
		p.setVersion("0");
		p.save();
		ArrayList<Filter> filters = new ArrayList<>();
		for (String name : new String[] { "all", "saved" }) {
			Filter f = new Filter();
			f.setName(name);
			f.setProcess_id(p.getId());
			f.save();
			filters.add(f);
		}
		Workflow wf = new Workflow();
		wf.setName("graph");
		wf.setOpened(true);
		wf.save();
		WfToProcess wtp = new WfToProcess();
		wtp.setWf_id(wf.getId());
		wtp.setProcess_id(p.getId());
		wtp.setX_coord(0);
		wtp.setY_coord(0);
		// Writing -1 in both link fields leaves the program unconnected in the graph.
		wtp.setPrevious_process_id(-1);
		wtp.setNext_process_id(-1);
		wtp.setFilter_id(filters.get(0).getId());
		wtp.save();
		// SetupState is one shared instance, so the graph must be opened and the program selected
		// before loadFilter runs.
		SetupState state = SetupState.getInstance();
		state.openWorkflow(wf);
		state.selectProcess(p, wf);

		List<Object> events = new ArrayList<>();
		// The observer is added after the selection, so it records only the events that loadFilter
		// sends: FILTER_LOAD, then FILTER_RELOAD.
		state.addObserver((o, arg) -> events.add(arg));
		state.loadFilter(filters.get(1));

		// The filter is read back by program id and graph id, so this checks the stored row and
		// not only the state in memory.
		assertEquals("saved", Process.SelectFilterInWorkflow(p.getId(), wf.getId(), new Filter()).getName());
		assertEquals(List.of(SetupState.FILTER_LOAD, SetupState.FILTER_RELOAD), events);
	}

	/** The program's row in the graph names no filter of the program: its filters are offered. */
	@Test
	void withoutAnActiveFilterTheDialogOffersTheProcessFilters() throws Exception {
		Process p = ConnectionValidityTest.process("other");
		for (String name : new String[] { "all", "saved" }) {
			Filter f = new Filter();
			f.setName(name);
			f.setProcess_id(p.getId());
			f.save();
		}
		Workflow wf = new Workflow();
		wf.setName("other graph");
		wf.setOpened(true);
		wf.save();
		ConnectionValidityTest.place(wf, p, -1, -1);
		WfToProcess wtp = WfToProcess.SelectByProcessAndWorkflow(p.getId(), wf.getId());
		// The row's filter id is overwritten with a fixed number instead of either of the ids
		// saved above.
		wtp.setFilter_id(3);
		wtp.save();

		LoadFilterDialog dialog = new LoadFilterDialog(new Shell(Display.getDefault()), p.getId(), wf.getId());
		// Without blocking, open() returns at once, so the test can drive the dialog's widgets
		// itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Table table = find(dialog.getShell(), Table.class).get(0);
		assertEquals(List.of("all", "saved"), items(table));
		table.setSelection(1);
		click(dialog.getShell().getDefaultButton());
		assertEquals("saved", dialog.getFilter().getName());
	}
}
