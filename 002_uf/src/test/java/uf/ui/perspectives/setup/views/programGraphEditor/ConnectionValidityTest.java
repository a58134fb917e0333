/*
 * Checks ProgramGraph.checkConnectionValidity on a saved chain of placed processes and supplies
 * helpers that other setup tests reuse. process saves a named process, and place links it to a
 * workflow with previous and next process ids, where -1 stands for no neighbour.
 */
package uf.ui.perspectives.setup.views.programGraphEditor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.setup.SetupState;

public class ConnectionValidityTest {

	@TempDir
	static Path dir;

	public static Process process(String name) {
		Process p = new Process();
		p.setName(name);
		p.setExecutable("/tmp/" + name + ".jar");
		p.setResultPath("/tmp/" + name);
		p.setCategory("examples");
		p.setVersion("0");
		// Saved so that getId returns the database id that place and the option keys need.
		p.save();
		return p;
	}

	public static void place(Workflow wf, Process p, int previous, int next) {
		WfToProcess wtp = new WfToProcess();
		wtp.setWf_id(wf.getId());
		wtp.setProcess_id(p.getId());
		// Coordinates and filter id are fixed; these tests do not check them.
		wtp.setX_coord(0);
		wtp.setY_coord(0);
		wtp.setPrevious_process_id(previous);
		wtp.setNext_process_id(next);
		wtp.setFilter_id(1);
		wtp.save();
	}

	@Test
	void aProcessGetsOneNextOneAndTheChainNoCycle() throws Exception {
		TestDatabase.connect(dir);
		Process a = process("a"), b = process("b"), c = process("c"), d = process("d");
		Workflow wf = new Workflow();
		wf.setName("chain");
		wf.setOpened(true);
		wf.save();
		// a -> b -> c, and d alone
		place(wf, a, -1, b.getId());
		place(wf, b, a.getId(), c.getId());
		place(wf, c, b.getId(), -1);
		place(wf, d, -1, -1);
		// Opened in SetupState so the check sees this workflow's placements.
		SetupState.getInstance().openWorkflow(wf);

		assertFalse(ProgramGraph.checkConnectionValidity(d.getId(), d.getId()), "itself");
		assertFalse(ProgramGraph.checkConnectionValidity(b.getId(), d.getId()), "the source has a next process");
		assertFalse(ProgramGraph.checkConnectionValidity(d.getId(), b.getId()), "the target has a previous process");
		// c to a would close the loop a, b, c, a.
		assertFalse(ProgramGraph.checkConnectionValidity(c.getId(), a.getId()), "a cycle");
		// Valid because c has no next process, d has no previous one, and no loop forms.
		assertTrue(ProgramGraph.checkConnectionValidity(c.getId(), d.getId()));
		assertTrue(ProgramGraph.checkConnectionValidity(d.getId(), a.getId()));
	}
}
