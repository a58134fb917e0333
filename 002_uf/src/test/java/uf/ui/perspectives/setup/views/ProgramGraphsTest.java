package uf.ui.perspectives.setup.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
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
		TestDatabase.connect(dir);
	}

	/** Each test starts the view as the program does, with the graphs open in the database. */
	@AfterEach
	void closeTheGraphs() {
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
		Options.setOption("lastselectedworkflow", second.getId().toString(), true);
		Options.setOption("lastselectedprocess", q.getId().toString(), true);

		Shell shell = new Shell(Display.getDefault());
		ProgramGraphs view = new ProgramGraphs();
		view.createPartControl(shell);
		try {
			assertEquals(second.getId(), SetupState.getInstance().getSelectedWorkflow().getId());
			assertEquals(q.getId(), SetupState.getInstance().getSelectedProcess().getId());
			Tree tree = (Tree) shell.getChildren()[0];
			assertEquals(2, tree.getItemCount(), first + " and " + second + " once each");
			assertEquals("q", tree.getSelection()[tree.getSelectionCount() - 1].getText(), p + " not selected");
		} finally {
			SetupState.getInstance().deleteObserver(view);
			shell.dispose();
		}
	}

	/** Views closed by the user (dispose) are no longer told of the setup's changes. */
	@Test
	void closedViewsHearNoMoreOfTheSetup() throws Exception {
		Workflow wf = workflow("fourth");
		ConnectionValidityTest.place(wf, ConnectionValidityTest.process("t"), -1, -1);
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
		SetupState.getInstance().selectWorkflow(wf, false);
		SetupState.getInstance().processAdded();
	}

	static Workflow workflow(String name) {
		Workflow wf = new Workflow();
		wf.setName(name);
		wf.setOpened(true);
		wf.save();
		return wf;
	}
}
