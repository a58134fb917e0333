/*
 * Drives the ProgramGraphs view in a plain SWT shell against a test database. Each test saves
 * workflows and places processes with the ConnectionValidityTest helpers, stores the last
 * session's choices as options, creates the view, then checks what SetupState and the view's tree
 * show. The database is connected once for the class and SetupState is shared, so the @AfterEach
 * hook closes the graphs still open before the next test. Context menus are driven by clickMenu,
 * which sends a MenuDetect event and catches the popup with a display filter.
 */
package uf.ui.perspectives.setup.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.Process;
import uf.core.database.entities.Workflow;
import uf.core.util.Options;
import uf.ui.perspectives.setup.SetupState;
import uf.ui.perspectives.setup.views.programGraphEditor.ConnectionValidityTest;
import uf.ui.perspectives.setup.views.programGraphEditor.ProgramGraph;

class ProgramGraphsTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void connect() throws Exception {
		// One connection in a static temp dir serves all tests, so workflows saved by one test
		// stay in the database for the next.
		TestDatabase.connect(dir);
	}

	/** Each test starts the view as the program does, with the graphs open in the database. */
	@AfterEach
	void closeTheGraphs() {
		// Iterates a copy, since closing a workflow may change the list being walked.
		for (Workflow wf : new ArrayList<>(SetupState.getInstance().getOpenWorkflows()))
			SetupState.getInstance().closeWorkflow(wf);
	}

	@Test
	void theViewSelectsTheGraphAndTheProgramSelectedInTheLastSession() throws Exception {
		Workflow first = workflow("first");
		Workflow second = workflow("second");
		Process p = ConnectionValidityTest.process("p");
		Process q = ConnectionValidityTest.process("q");
		ConnectionValidityTest.place(second, p, -1, -1);
		ConnectionValidityTest.place(second, q, -1, -1);
		// Stored before createPartControl, because the test expects the view to read the last
		// session's choices when its controls are built.
		Options.setOption("lastselectedworkflow", second.getId().toString(), true);
		Options.setOption("lastselectedprocess", q.getId().toString(), true);

		Shell shell = new Shell(Display.getDefault());
		ProgramGraphs view = new ProgramGraphs();
		view.createPartControl(shell);
		try {
			assertEquals(second.getId(), SetupState.getInstance().getSelectedWorkflow().getId());
			assertEquals(q.getId(), SetupState.getInstance().getSelectedProcess().getId());
			// The view is built directly on the shell, so its tree is the shell's first child.
			Tree tree = (Tree) shell.getChildren()[0];
			// Two root items: only first and second are open, because the hook has closed the
			// graphs of earlier tests.
			assertEquals(2, tree.getItemCount(), first + " and " + second + " once each");
			// The last selected item must be q, the stored process, and not p, which was placed
			// first.
			assertEquals("q", tree.getSelection()[tree.getSelectionCount() - 1].getText(), p + " not selected");
		} finally {
			// Detaches the view from the shared SetupState; disposing the shell then removes its
			// widgets.
			SetupState.getInstance().deleteObserver(view);
			shell.dispose();
		}
	}

	/** The last session's program was removed from its graph: the graph's first program instead. */
	@Test
	void theGraphOfTheLastSessionWithoutAProgramSelectsItsFirstProgram() throws Exception {
		Workflow wf = workflow("third");
		Process r = ConnectionValidityTest.process("r");
		ConnectionValidityTest.place(wf, r, -1, -1);
		ConnectionValidityTest.place(wf, ConnectionValidityTest.process("s"), -1, -1);
		Options.setOption("lastselectedworkflow", wf.getId().toString(), true);
		Options.setOption("lastselectedprocess", "", true);

		Shell shell = new Shell(Display.getDefault());
		ProgramGraphs view = new ProgramGraphs();
		view.createPartControl(shell);
		try {
			assertEquals(wf.getId(), SetupState.getInstance().getSelectedWorkflow().getId());
			// r was placed before s, so it is the graph's first program.
			assertEquals(r, SetupState.getInstance().getSelectedProcess());
		} finally {
			view.dispose();
			shell.dispose();
		}
	}

	/** A right click on an item that is not the selected one: the menu acts on the clicked item. */
	@Test
	void theContextMenuRemovesTheClickedProgramAndClosesTheClickedGraph() throws Exception {
		Workflow a = workflow("graph a");
		Workflow b = workflow("graph b");
		Process p = ConnectionValidityTest.process("u");
		Process q = ConnectionValidityTest.process("v");
		ConnectionValidityTest.place(a, p, -1, -1);
		ConnectionValidityTest.place(a, q, -1, -1);
		Options.setOption("lastselectedworkflow", a.getId().toString(), true);
		Options.setOption("lastselectedprocess", p.getId().toString(), true);

		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(300, 300);
		ProgramGraphs view = new ProgramGraphs();
		view.createPartControl(shell);
		shell.open();
		try {
			Tree tree = (Tree) shell.getChildren()[0];
			// Expanding graph a shows its programs; item 1 below is v, the second one placed,
			// while u stays selected from the options.
			tree.getItem(0).setExpanded(true);
			clickMenu(tree, tree.getItem(0).getItem(1), "Remove process");
			assertEquals(List.of(p), a.getProcesses(), "v removed");

			// Item 1 is graph b, created after a; closing it must leave a open.
			clickMenu(tree, tree.getItem(1), "Close Program Graph");
			assertFalse(b.getOpened());
			assertTrue(a.getOpened());
		} finally {
			view.dispose();
			shell.dispose();
		}
	}

	/** Views closed by the user (dispose) are no longer told of the setup's changes. */
	@Test
	void closedViewsHearNoMoreOfTheSetup() throws Exception {
		Workflow wf = workflow("fourth");
		ConnectionValidityTest.place(wf, ConnectionValidityTest.process("t"), -1, -1);
		// Observers counted before any view exists and compared after all three views are
		// disposed.
		int observers = SetupState.getInstance().countObservers();

		Shell shell = new Shell(Display.getDefault());
		ProgramGraphs graphs = new ProgramGraphs();
		graphs.createPartControl(new Composite(shell, SWT.NONE));
		Programs programs = new Programs();
		programs.createPartControl(new Composite(shell, SWT.NONE));
		ProgramGraph graph = new ProgramGraph();
		graph.createPartControl(new Composite(shell, SWT.NONE));
		graphs.dispose();
		programs.dispose();
		graph.dispose();
		shell.dispose();

		assertEquals(observers, SetupState.getInstance().countObservers());
		// Two setup changes fired after every widget is gone; a view still registered would be
		// told of them.
		SetupState.getInstance().selectWorkflow(wf, false);
		SetupState.getInstance().processAdded();
	}

	/**
	 * Saves a named workflow flagged as opened, without going through SetupState.openWorkflow.
	 */
	static Workflow workflow(String name) {
		Workflow wf = new Workflow();
		wf.setName(name);
		wf.setOpened(true);
		wf.save();
		return wf;
	}

	/** A right click on this item, then the menu item of this text. */
	static void clickMenu(Tree tree, TreeItem at, String text) {
		// Right-clicks the item and selects the menu entry with this text; fails if no popup
		// shows.
		Display display = tree.getDisplay();
		List<Menu> shown = new ArrayList<>();
		Listener onShow = e -> shown.add((Menu) e.widget);
		display.addFilter(SWT.Show, onShow);
		Rectangle bounds = at.getBounds();
		// Two pixels inside the item's left edge at half its height, mapped to display coordinates
		// as MenuDetect uses them; bounds with y 20 and height 18 give y 29.
		Point onDisplay = tree.toDisplay(bounds.x + 2, bounds.y + bounds.height / 2);
		Event menuDetect = new Event();
		menuDetect.x = onDisplay.x;
		menuDetect.y = onDisplay.y;
		tree.notifyListeners(SWT.MenuDetect, menuDetect);
		// Pumps the event queue for up to 100 rounds, stopping once the filter has caught a shown
		// menu.
		for (int i = 0; i < 100 && shown.isEmpty(); i++)
			while (display.readAndDispatch()) {
			}
		display.removeFilter(SWT.Show, onShow);
		assertFalse(shown.isEmpty(), "no context menu");
		MenuItem item = null;
		// The last item with matching text wins; with no match item stays null and the test fails
		// at the notify call.
		for (MenuItem mi : shown.get(0).getItems())
			if (mi.getText().equals(text))
				item = mi;
		// The popup is hidden before the selection is sent, so it does not stay open over later
		// steps.
		shown.get(0).setVisible(false);
		item.notifyListeners(SWT.Selection, new Event());
		while (display.readAndDispatch()) {
		}
	}
}
