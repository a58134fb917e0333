/*
 * Checks the ExploreState singleton directly, without widgets, against a temporary database:
 * opening, selecting and removing workflows, and the result maps kept for each workflow. The
 * instance is shared and kept in a static field, so each test removes the workflows and the
 * observer it added.
 */
package uf.ui.perspectives.explore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestDatabase;
import uf.core.database.entities.Workflow;

class ExploreStateTest {

	@TempDir
	static Path dir;

	/**
	 * The one instance, also seen by other test classes that use it.
	 */
	static ExploreState state = ExploreState.getInstance();

	@BeforeAll
	static void connect() throws Exception {
		TestDatabase.connect(dir);
	}

	/**
	 * Saved as closed, so a test can see openWorkflow change the flag.
	 */
	static Workflow workflow(String name) {
		Workflow wf = new Workflow();
		wf.setName(name);
		wf.setOpened(false);
		wf.save();
		return wf;
	}

	@Test
	void openingTwiceOpensOnceAndSendsTheWorkflowBeforeWfOpened() {
		Workflow a = workflow("a");
		List<Object> sent = new ArrayList<>();
		Observer observer = (o, arg) -> sent.add(arg);
		state.addObserver(observer);

		state.openWorkflow(a);
		state.openWorkflow(a);

		assertEquals(List.of(a), state.getOpenWorkflows());
		// Each call notifies twice, first the workflow and then WF_OPENED, even on the second
		// call, while the open list holds a only once.
		assertEquals(List.of(a, ExploreState.WF_OPENED, a, ExploreState.WF_OPENED), sent);
		assertTrue(a.getOpened());
		assertTrue(state.getOpenResults().get(a).isEmpty());
		// The observer is removed and a is closed again, so later tests start without them.
		state.deleteObserver(observer);
		state.removeWorkflow(a);
	}

	@Test
	void whileAWorkflowIsOpenOneIsSelectedAndEachHasItsResults() {
		Workflow a = workflow("a"), b = workflow("b"), closed = workflow("closed");
		state.openWorkflow(a);
		state.openWorkflow(b);
		// The first workflow opened becomes the selection; opening b leaves the selection as it
		// is.
		assertEquals(List.of(a), state.getSelectedWorkflows());

		state.selectWorkflows(new ArrayList<>(List.of(b)));
		// A workflow that is not open is not taken into the selection, which stays at b.
		state.selectWorkflows(new ArrayList<>(List.of(closed)));
		assertEquals(List.of(b), state.getSelectedWorkflows());

		// After a reset, each open workflow still has an entry, holding an empty result list.
		state.resetResults();
		assertTrue(state.getOpenResults().get(b).isEmpty());

		// Removing the selected b falls back to the remaining open a and drops b's result entry.
		state.removeWorkflow(b);
		assertEquals(List.of(a), state.getSelectedWorkflows());
		assertNull(state.getOpenResults().get(b));
		assertTrue(state.getOpenResults().get(a).isEmpty());

		state.removeWorkflow(a);
		assertTrue(state.getSelectedWorkflows().isEmpty());
	}
}
