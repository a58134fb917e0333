package uf.ui.perspectives.setup.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.util.Options;
import uf.ui.perspectives.setup.SetupState;

class ProgramGraphsTest {

	@TempDir
	static Path dir;

	@Test
	void theViewSelectsTheGraphAndTheProgramSelectedInTheLastSession() throws Exception {
		TestDatabase.connect(dir);
		Workflow first = workflow("first");
		Workflow second = workflow("second");
		Process p = process(second, "p");
		Process q = process(second, "q");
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

	static Workflow workflow(String name) {
		Workflow wf = new Workflow();
		wf.setName(name);
		wf.setOpened(true);
		wf.save();
		return wf;
	}

	static Process process(Workflow wf, String name) {
		Process p = new Process();
		p.setName(name);
		p.setExecutable("/tmp/" + name + ".jar");
		p.setResultPath("/tmp/" + name);
		p.setCategory("examples");
		p.setVersion("0");
		p.save();
		WfToProcess wtp = new WfToProcess();
		wtp.setWf_id(wf.getId());
		wtp.setProcess_id(p.getId());
		wtp.setX_coord(0);
		wtp.setY_coord(0);
		wtp.setPrevious_process_id(-1);
		wtp.setNext_process_id(-1);
		wtp.setFilter_id(1);
		wtp.save();
		return p;
	}
}
