package uf.ui.perspectives.setup.views.programGraphEditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.zest.core.widgets.GraphNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.setup.SetupState;

/**
 * The job of the graph editor as a user does it: drop two programs from the Programs view, connect
 * them, remove the connection and then one of them, through the view's drop target and context
 * menu.
 */
class ProgramGraphTest {

	@TempDir
	static Path dir;

	static Display display;
	Shell shell;

	@Test
	void dropTwoProgramsConnectThemDisconnectAndRemoveOne() throws Exception {
		display = Display.getDefault();
		TestDatabase.connect(dir);
		Process a = ConnectionValidityTest.process("a");
		Process b = ConnectionValidityTest.process("b (copy)");
		Workflow wf = new Workflow();
		wf.setName("graph");
		wf.setOpened(true);
		wf.save();
		SetupState.getInstance().openWorkflow(wf);

		shell = new Shell(display);
		shell.setSize(600, 400);
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		ProgramGraph view = new ProgramGraph();
		view.createPartControl(shell);
		shell.open();
		try {
			drop(a, 20, 100);
			drop(b, 300, 100);
			WfToProcess aTo = WfToProcess.SelectByProcessAndWorkflow(a.getId(), wf.getId());
			assertEquals(20, aTo.getX_coord());
			assertEquals(100, aTo.getY_coord());
			assertEquals(b, SetupState.getInstance().getSelectedProcess());
			GraphNode aFig = ProgramGraph.getWithId(a.getId());
			assertNotNull(aFig);

			// right click on a, "Connect to" b
			Point onA = new Point(aFig.getLocation().x + 5, aFig.getLocation().y + 5);
			clickMenu(onA, "Connect to", "(" + b.getId() + ") b (copy)");
			assertEquals(b.getId(), WfToProcess.SelectByProcessAndWorkflow(a.getId(), wf.getId()).getNext_process_id());
			assertEquals(a.getId(), WfToProcess.SelectByProcessAndWorkflow(b.getId(), wf.getId()).getPrevious_process_id());
			assertEquals(1, ProgramGraph.pathToInProcess.size());

			// right click on the arrow between them
			Point onPath = null;
			for (int y = 100; onPath == null && y < 160; y++) {
				if (ProgramGraph.graph.getFigureAt(200, y) != null)
					onPath = new Point(200, y);
			}
			clickMenu(onPath, "Remove Connection");
			assertEquals(-1, WfToProcess.SelectByProcessAndWorkflow(a.getId(), wf.getId()).getNext_process_id());
			assertEquals(-1, WfToProcess.SelectByProcessAndWorkflow(b.getId(), wf.getId()).getPrevious_process_id());
			assertEquals(0, ProgramGraph.pathToInProcess.size());

			GraphNode bFig = ProgramGraph.getWithId(b.getId());
			clickMenu(new Point(bFig.getLocation().x + 5, bFig.getLocation().y + 5), "Remove Process");
			assertNull(WfToProcess.SelectByProcessAndWorkflow(b.getId(), wf.getId()));
			assertNull(ProgramGraph.getWithId(b.getId()));
			assertEquals(List.of(a), wf.getProcesses());
		} finally {
			SetupState.getInstance().deleteObserver(view);
			shell.dispose();
		}
	}

	/** Drops the program as the Programs view drags it: its id as text. */
	static void drop(Process p, int x, int y) throws Exception {
		DropTarget target = (DropTarget) ProgramGraph.graph.getData(DND.DROP_TARGET_KEY);
		// DND's event class is not public; SWT builds the same one for a real drop
		java.lang.reflect.Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		dndEvent.setAccessible(true);
		Event event = (Event) dndEvent.newInstance();
		Point onDisplay = ProgramGraph.graph.toDisplay(x, y);
		event.widget = target;
		event.x = onDisplay.x;
		event.y = onDisplay.y;
		event.detail = DND.DROP_COPY;
		event.data = p.getId() + "";
		target.notifyListeners(DND.Drop, event);
		spin();
	}

	/** A right click at this point of the graph, then the menu item of this path. */
	void clickMenu(Point at, String... path) {
		List<Menu> shown = new ArrayList<>();
		org.eclipse.swt.widgets.Listener onShow = e -> shown.add((Menu) e.widget);
		display.addFilter(SWT.Show, onShow);
		// GTK sends the menu request before the mouse press
		Event menuDetect = new Event();
		Point onDisplay = ProgramGraph.graph.toDisplay(at.x, at.y);
		menuDetect.x = onDisplay.x;
		menuDetect.y = onDisplay.y;
		ProgramGraph.graph.notifyListeners(SWT.MenuDetect, menuDetect);
		Event down = new Event();
		down.button = 3;
		down.x = at.x;
		down.y = at.y;
		ProgramGraph.graph.notifyListeners(SWT.MouseDown, down);
		for (int i = 0; i < 100 && shown.isEmpty(); i++)
			spin();
		display.removeFilter(SWT.Show, onShow);
		assertFalse(shown.isEmpty(), "no context menu");
		Menu menu = shown.get(0);
		MenuItem item = null;
		for (String text : path) {
			item = null;
			for (MenuItem mi : menu.getItems())
				if (mi.getText().equals(text))
					item = mi;
			menu = item.getMenu();
		}
		shown.get(0).setVisible(false);
		item.notifyListeners(SWT.Selection, new Event());
		spin();
	}

	static void spin() {
		while (display.readAndDispatch()) {
		}
	}
}
