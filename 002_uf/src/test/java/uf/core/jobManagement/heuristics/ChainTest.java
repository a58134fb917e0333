package uf.core.jobManagement.heuristics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Job;
import uf.core.database.entities.JobParamValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Result;
import uf.core.database.entities.Workflow;
import uf.ui.dialogs.heuristicWizard.HeuristicProgressMonitor;
import uf.ui.dialogs.heuristicWizard.HeuristicWizard;
import uf.ui.perspectives.setup.SetupState;

/**
 * The program graph Z1_DataGenerator (process 2) followed by Z2_QuaviLin (process 3), whose
 * saTemperature depends on its heuristic being SA unless saTemperature stays at its default 0.1,
 * stored under the value id 200: ids above 127 are no longer shared Integers.
 */
@TestMethodOrder(OrderAnnotation.class)
class ChainTest {

	static final int Z1 = 2, Z2 = 3;

	@TempDir
	static Path dir;

	static Workflow wf;

	@BeforeAll
	static void openTheProgramGraphOfZ1AndZ2() throws Exception {
		Examples.connect(dir,
				"UPDATE p3_allowed_value SET av_id = 200 WHERE av_id = 8",
				"UPDATE p3_param SET default_value_id = 200 WHERE param_id = 4",
				"UPDATE p3_filter_values SET av_id_list = '200;9;10' WHERE param_id = 4",
				// the filters: Z1 dbSize 1000 (dimensions 2 and 8, classes 2), Z2 k 1
				"UPDATE p2_filter_values SET av_id_list = '1' WHERE param_id = 1",
				"UPDATE p3_filter_values SET av_id_list = '5' WHERE param_id = 3",
				// and a program graph in which Z2_QuaviLin comes before SimpleProgram
				"INSERT INTO workflow (wf_id, wf_name, opened) VALUES (3, 'Z2_QuaviLin to SimpleProgram', 1)",
				"INSERT INTO wf_to_process (wf_id, process_id, filter_id, previous_process_id, next_process_id, x_coord, y_coord) VALUES (3, 3, 1, -1, 1, 40, 40)",
				"INSERT INTO wf_to_process (wf_id, process_id, filter_id, previous_process_id, next_process_id, x_coord, y_coord) VALUES (3, 1, 1, 3, -1, 240, 40)");
		wf = Examples.open(2);
	}

	@Test
	@Order(1)
	void theSecondProgramRunsOnEveryFinishedJobOfTheFirstWithTheSettingsItsDependencyAllows() throws Exception {
		assertEquals("Z1_DataGenerator", SetupState.getInstance().getSelectedProcess().getName());
		assertEquals("2", Examples.count().undone);
		Examples.send();
		ArrayList<Job> z1Jobs = Job.selectJobsWithStatus(Z1, Job.STATUS_FINISHED, new ArrayList<Job>());
		assertEquals(2, z1Jobs.size());

		SetupState.getInstance().selectProcess(Process.get(Z2), wf);
		OwnHeuristic count = Examples.count();
		assertEquals("2", ((PrevHeuristic) SetupState.getInstance().getPrevHeuristic()).selected);
		// initialization none or LOOCV, times heuristic SA with saTemperature 0.1, 0.3, 0.5 or
		// heuristic none with saTemperature at its default 0.1
		assertEquals(8, count.ownParameterizations);
		assertEquals("16", count.undone);
		Examples.send();

		ArrayList<Job> z2Jobs = Job.selectJobsWithStatus(Z2, Job.STATUS_FINISHED, new ArrayList<Job>());
		assertEquals(16, z2Jobs.size());
		Set<Integer> inputs = new HashSet<>();
		Set<String> spaces = new HashSet<>();
		for (Job job : z2Jobs) {
			inputs.add(job.getPrevJob());
			ArrayList<Result> results = Job.selectResults(job.getId(), Z2, new ArrayList<Result>());
			assertEquals(5, results.size());
			for (Result result : results)
				if (AllowedValue.get(result.getObjective_id(), Z2).getValue().equals("space"))
					spaces.add(Double.toString(Double.parseDouble(result.getValue())));
		}
		assertEquals(Set.of(z1Jobs.get(0).getId(), z1Jobs.get(1).getId()), inputs);
		// space = dimensions / 50 * log10(dbSize)^2, from the data each Z1 job hands on
		assertEquals(Set.of("0.36", "1.44"), spaces);
	}

	@Test
	@Order(2)
	void gibbsSamplingTriesEachCategoricalValueAroundTheBestUntilNothingImproves() throws Exception {
		int jobsBefore = Job.selectJobIds(Z2, new ArrayList<Job>()).size();
		HeuristicWizard hw = Examples.wizard("f1", false, IterativeHeuristic.GIBBS);
		Examples.startAt(hw, z1Job("2"), "initialization", "none", "heuristic", "none", "k", "2", "saTemperature", "0.1");
		HeuristicProgressMonitor monitor = Examples.monitor(hw);
		GibbsSamplingHeuristic gibbs = new GibbsSamplingHeuristic(monitor, "", "", "", hw);

		HeuristicManager manager = Examples.start(hw, monitor, null, gibbs);
		Examples.dispatchUntil(() -> manager.getResult() != null && Examples.status(monitor).equals("Finished"));

		assertEquals(Status.OK_STATUS, manager.getResult());
		// the starting point, then LOOCV and SA each alone, then both
		assertEquals(jobsBefore + 4, Job.selectJobIds(Z2, new ArrayList<Job>()).size());
		HashMap<String, String> best = setting(gibbs.getCurrentWorkingPoint());
		assertEquals("LOOCV", best.get("initialization"));
		assertEquals("SA", best.get("heuristic"));
		assertEquals("2", best.get("k"));
	}

	@Test
	@Order(3)
	void theGeneticHeuristicCrossesSettingsUntilItsUselessRoundsAreUsedUp() throws Exception {
		int jobsBefore = Job.selectJobIds(Z2, new ArrayList<Job>()).size();
		HeuristicWizard hw = Examples.wizard("f1", false, IterativeHeuristic.GENETIC);
		Examples.startAt(hw, z1Job("2"), "initialization", "none", "heuristic", "none", "k", "4", "saTemperature", "0.1");
		HeuristicProgressMonitor monitor = Examples.monitor(hw);
		GeneticHeuristic genetic = new GeneticHeuristic(monitor, "", "", "", hw);

		HeuristicManager manager = Examples.start(hw, monitor, null, genetic);
		Examples.dispatchUntil(() -> manager.getResult() != null && Examples.status(monitor).equals("Finished"));

		assertEquals(Status.OK_STATUS, manager.getResult());
		assertTrue(genetic.heuristicTerminated());
		assertTrue(Job.selectJobIds(Z2, new ArrayList<Job>()).size() > jobsBefore);
		assertEquals(0, Job.selectJobsWithStatus(Z2, Job.STATUS_FAILED, new ArrayList<Job>()).size());
		// with k 4 LOOCV and SA cap the precision at 1, so the starting point stays the best
		HashMap<String, String> best = setting(genetic.getCurrentWorkingPoint());
		assertEquals("none", best.get("initialization"));
		assertEquals("none", best.get("heuristic"));
		assertEquals("4", best.get("k"));
	}

	@Test
	@Order(4)
	void theInputSettingsOfAPreviousProgramKeepItsDefaultValueExemptFromItsDependency() {
		Workflow z2First = Examples.open(3);
		SetupState.getInstance().selectProcess(Process.get(1), z2First);
		assertEquals("Z2_QuaviLin", SetupState.getInstance().getPreviousProcess().getName());

		Examples.count();

		assertEquals("8", ((PrevHeuristic) SetupState.getInstance().getPrevHeuristic()).selected);
	}

	/** An empty program graph selected after Z2_QuaviLin: no previous program to count. */
	@Test
	@Order(5)
	void aProgramGraphWithoutProgramsHasNoPreviousProgram() {
		SetupState.getInstance().selectProcess(Process.get(Z2), wf);
		Workflow empty = new Workflow();
		empty.setName("empty");
		empty.setOpened(true);
		empty.save();
		SetupState.getInstance().openWorkflow(empty);

		SetupState.getInstance().selectWorkflow(empty, false);

		assertNull(SetupState.getInstance().getPreviousProcess());
	}

	/** The finished Z1 job with the given dimensions. */
	static Job z1Job(String dimensions) {
		for (Job job : Job.selectJobsWithStatus(Z1, Job.STATUS_FINISHED, new ArrayList<Job>()))
			for (JobParamValue value : Job.selectParamValueIds(job.getId(), Z1, new ArrayList<JobParamValue>()))
				if (value.getParam().getParam_name().equals("dimensions") && value.getValue().getValue().equals(dimensions))
					return job;
		throw new AssertionError("no Z1 job with dimensions " + dimensions);
	}

	static HashMap<String, String> setting(Result result) {
		HashMap<String, String> setting = new HashMap<>();
		for (Param param : result.getParamValueSettings().keySet())
			setting.put(param.getParam_name(), result.getParamValueSettings().get(param).getValue());
		return setting;
	}
}
