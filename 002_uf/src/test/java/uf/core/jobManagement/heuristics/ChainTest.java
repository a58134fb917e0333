/*
 * Runs ordered tests against one SQLite copy of the example database, where Z1 (process 2) feeds
 * Z2 (process 203, renumbered from 3). The tests count and send jobs through the setup views, then
 * run the Gibbs and genetic heuristics from a wizard-configured HeuristicManager and progress
 * monitor. They also widen filters, page through the previous program's jobs, and look up and
 * delete jobs by setting, version and graph. The tests share the database, the static dir and wf,
 * and the SetupState singleton. Each test relies on what earlier ones left behind: Z1 jobs
 * finished in test 1 are the inputs for tests 2, 3, 6 and 7, and test 5's wider filters stay in
 * place afterwards.
 */
package uf.core.jobManagement.heuristics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import uf.core.database.Database;
import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Job;
import uf.core.database.entities.JobParamValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Result;
import uf.core.database.entities.Workflow;
import uf.core.util.Constants;
import uf.ui.dialogs.heuristicWizard.HeuristicProgressMonitor;
import uf.ui.dialogs.heuristicWizard.HeuristicWizard;
import uf.ui.perspectives.setup.SetupState;
import uf.ui.perspectives.setup.views.programGraphEditor.ConnectionValidityTest;

/**
 * The program graph Z1_DataGenerator (process 2) followed by Z2_QuaviLin, stored as process 203,
 * whose saTemperature depends on its heuristic being SA unless saTemperature stays at its default
 * 0.1, stored under the value id 200: ids above 127 are no longer shared Integers.
 */
@TestMethodOrder(OrderAnnotation.class)
class ChainTest {

	/**
	 * Process ids. Z2's tables only become p203_* because the setup renumbers process 3.
	 */
	static final int Z1 = 2, Z2 = 203;

	@TempDir
	static Path dir;

	/**
	 * The graph opened in setup. Tests 5 and 6 reopen it, and tests 9 and 11 use it as the graph
	 * that deletion and selection act on.
	 */
	static Workflow wf;

	/**
	 * The statements run in list order after the example SQL, so each one sees the changes of
	 * those before it.
	 */
	@BeforeAll
	static void openTheProgramGraphOfZ1AndZ2() throws Exception {
		// Wrapped in an ArrayList because the renumbering statements are appended to it, and
		// List.of is unmodifiable. The first three statements move param 4's default value to av
		// id 200 and repoint the default and the filter list at the new id.
		ArrayList<String> statements = new ArrayList<>(List.of(
				"UPDATE p3_allowed_value SET av_id = 200 WHERE av_id = 8",
				"UPDATE p3_param SET default_value_id = 200 WHERE param_id = 4",
				"UPDATE p3_filter_values SET av_id_list = '200;9;10' WHERE param_id = 4",
				// the filters: Z1 dbSize 1000 (dimensions 2 and 8, classes 2), Z2 k 1
				"UPDATE p2_filter_values SET av_id_list = '1' WHERE param_id = 1",
				"UPDATE p3_filter_values SET av_id_list = '5' WHERE param_id = 3",
				// and a program graph in which Z2_QuaviLin comes before SimpleProgram
				"INSERT INTO workflow (wf_id, wf_name, opened) VALUES (3, 'Z2_QuaviLin to SimpleProgram', 1)",
				"INSERT INTO wf_to_process (wf_id, process_id, filter_id, previous_process_id, next_process_id, x_coord, y_coord) VALUES (3, 3, 1, -1, 1, 40, 40)",
				"INSERT INTO wf_to_process (wf_id, process_id, filter_id, previous_process_id, next_process_id, x_coord, y_coord) VALUES (3, 1, 1, 3, -1, 240, 40)",
				// outside the filters until the range dependency test: Z1 dbSize 5000, on which dimensions
				// depends with the range 1000 to 100000, and Z2 k 10, on which saTemperature
				// depends with the range 1 to 4
				"INSERT INTO p2_allowed_value (av_id, param_id, value, priority) VALUES (7, 1, '5000', 1)",
				"INSERT INTO p2_dependency (depends_param_id, depends_on_param_id, positive_dependency, min_max_dependency, depends_values) VALUES (2, 1, 1, 1, '1;2')",
				"INSERT INTO p3_allowed_value (av_id, param_id, value, priority) VALUES (16, 3, '10', 1)",
				"INSERT INTO p3_dependency (depends_param_id, depends_on_param_id, positive_dependency, min_max_dependency, depends_values) VALUES (4, 3, 1, 1, '5;7')"));
		// Appended last: the p3_ updates above must run before these ALTERs rename the tables to
		// p203_. The wf_to_process rows just inserted for graph 3 still name process 3, so they
		// get renumbered to 203 here as well.
		statements.addAll(Examples.renumber(3, Z2));
		Examples.connect(dir, statements.toArray(new String[0]));
		// Selecting graph 2 leaves Z1 selected, which the first test checks before counting.
		wf = Examples.open(2);
	}

	@Test
	@Order(1)
	void theSecondProgramRunsOnEveryFinishedJobOfTheFirstWithTheSettingsItsDependencyAllows() throws Exception {
		assertEquals("Z1_DataGenerator", SetupState.getInstance().getSelectedProcess().getName());
		// One dbSize times the two dimensions and one classes value in the filter gives 2 jobs.
		assertEquals("2", Examples.count().undone);
		// Runs the undone jobs through the CommitThread, sized from the undone count.
		Examples.send();
		ArrayList<Job> z1Jobs = Job.selectJobsWithStatus(Z1, Job.STATUS_FINISHED, new ArrayList<Job>());
		assertEquals(2, z1Jobs.size());

		// With Z2 selected, Z1 becomes the previous process. count then also fills a PrevHeuristic
		// whose selected field holds the number of Z1 inputs as a string.
		SetupState.getInstance().selectProcess(Process.get(Z2), wf);
		OwnHeuristic count = Examples.count();
		assertEquals("2", ((PrevHeuristic) SetupState.getInstance().getPrevHeuristic()).selected);
		// initialization none or LOOCV, times heuristic SA with saTemperature 0.1, 0.3, 0.5 or
		// heuristic none with saTemperature at its default 0.1
		assertEquals(8, count.ownParameterizations);
		// 8 own settings times 2 finished Z1 jobs gives 16 jobs.
		assertEquals("16", count.undone);
		Examples.send();

		ArrayList<Job> z2Jobs = Job.selectJobsWithStatus(Z2, Job.STATUS_FINISHED, new ArrayList<Job>());
		assertEquals(16, z2Jobs.size());
		Set<Integer> inputs = new HashSet<>();
		Set<String> spaces = new HashSet<>();
		for (Job job : z2Jobs) {
			inputs.add(job.getPrevJob());
			ArrayList<Result> results = Job.selectResults(job.getId(), Z2, new ArrayList<Result>());
			// Each job gives 5 results; only those whose objective is "space" are collected.
			assertEquals(5, results.size());
			// Parsing and printing each value again makes equal numbers written differently
			// compare as the same string.
			for (Result result : results)
				if (AllowedValue.get(result.getObjective_id(), Z2).getValue().equals("space"))
					spaces.add(Double.toString(Double.parseDouble(result.getValue())));
		}
		// Both Z1 jobs are used as inputs, and no Z2 job names any other previous job.
		assertEquals(Set.of(z1Jobs.get(0).getId(), z1Jobs.get(1).getId()), inputs);
		// space = dimensions / 50 * log10(dbSize)^2, from the data each Z1 job hands on
		assertEquals(Set.of("0.36", "1.44"), spaces);
	}

	@Test
	@Order(2)
	void gibbsSamplingTriesEachCategoricalValueAroundTheBestUntilNothingImproves() throws Exception {
		// Counted first, so the later check covers only the jobs this run adds.
		int jobsBefore = Job.selectJobIds(Z2, new ArrayList<Job>()).size();
		// Objective f1, no Newton, and Gibbs as the categorical heuristic.
		HeuristicWizard hw = Examples.wizard("f1", false, IterativeHeuristic.GIBBS);
		// The chosen Z1 job's setting plus Z2's own starting values, with both categorical params
		// at none.
		Examples.startAt(hw, z1Job("2"), "initialization", "none", "heuristic", "none", "k", "2", "saTemperature", "0.1");
		HeuristicProgressMonitor monitor = Examples.monitor(hw);
		GibbsSamplingHeuristic gibbs = new GibbsSamplingHeuristic(monitor, "", "", "", hw);

		// The null leaves Gibbs as the only heuristic the manager runs.
		HeuristicManager manager = Examples.start(hw, monitor, null, gibbs);
		// Waits for the manager's result and for the monitor to show Finished, since these two are
		// set separately.
		Examples.dispatchUntil(() -> manager.getResult() != null && Examples.status(monitor).equals("Finished"));

		assertEquals(Status.OK_STATUS, manager.getResult());
		// the starting point, then LOOCV and SA each alone, then both
		assertEquals(jobsBefore + 4, Job.selectJobIds(Z2, new ArrayList<Job>()).size());
		// Maps param names to value strings for the checks below.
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
		// Starts at k 4, where the comment below says no other categorical setting can beat the
		// start.
		Examples.startAt(hw, z1Job("2"), "initialization", "none", "heuristic", "none", "k", "4", "saTemperature", "0.1");
		HeuristicProgressMonitor monitor = Examples.monitor(hw);
		GeneticHeuristic genetic = new GeneticHeuristic(monitor, "", "", "", hw);

		// The wizard helper sets genUselessMax to 3, which bounds the rounds without improvement
		// before the run stops.
		HeuristicManager manager = Examples.start(hw, monitor, null, genetic);
		Examples.dispatchUntil(() -> manager.getResult() != null && Examples.status(monitor).equals("Finished"));

		assertEquals(Status.OK_STATUS, manager.getResult());
		// The run must end by its own stopping rule, and no job may fail along the way.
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
		// Graph 3, in which Z2 comes before SimpleProgram (process 1).
		Workflow z2First = Examples.open(3);
		SetupState.getInstance().selectProcess(Process.get(1), z2First);
		assertEquals("Z2_QuaviLin", SetupState.getInstance().getPreviousProcess().getName());

		// Fills SetupState's PrevHeuristic, this time with Z2 as the previous process.
		Examples.count();

		// 8 is the same as Z2's own parameterization count in test 1, so the heuristic-none
		// settings that keep saTemperature at its default id 200 are counted.
		assertEquals("8", ((PrevHeuristic) SetupState.getInstance().getPrevHeuristic()).selected);
	}

	@Test
	@Order(5)
	void aRangeDependencyComparesItsBoundsAsNumbers() {
		// Av 7 is the dbSize 5000 and av 16 is the k 10 inserted in setup; each call replaces the
		// whole id list.
		widenFilter(Z1, 1, 1, 7); // dbSize 1000 and 5000
		widenFilter(Z2, 3, 5, 16); // k 1 and 10
		// Reopened so the views read the widened filters again.
		wf = Examples.open(2);
		SetupState.getInstance().selectProcess(Process.get(Z2), wf);

		OwnHeuristic count = Examples.count();

		// 5000 lies between 1000 and 100000: both dimensions with either dbSize
		assertEquals("4", ((PrevHeuristic) SetupState.getInstance().getPrevHeuristic()).selected);
		// 10 lies above 4: with k 10 saTemperature stays at its default, 2 x 2 more settings
		assertEquals(12, count.ownParameterizations);
	}

	@Test
	@Order(6)
	void theSecondProgramTakesEveryConformingJobOfTheFirstPageByPage() throws Exception {
		// Its hash is copied so that the 1000 inserted rows conform to the filter just as that job
		// does.
		String hash = z1Job("2").getHashValue();
		try (Statement s = Database.getConnection().createStatement()) {
			// a job outside the filter (dbSize 100000), then 1000 within it: more than a page
			s.execute("INSERT INTO p2_job (prev_process_id, prev_job_id, status, hash_value) VALUES (-1, -1, 'FINISHED', '-1_-1_1_2_2_3_3_5')");
			// The recursive CTE yields i = 1..1000, giving one finished row each, all with the
			// same hash.
			s.execute("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 1000) "
					+ "INSERT INTO p2_job (prev_process_id, prev_job_id, status, hash_value) SELECT -1, -1, 'FINISHED', '" + hash + "' FROM n");
		}
		wf = Examples.open(2);
		SetupState.getInstance().selectProcess(Process.get(Z2), wf);
		Examples.count();
		Heuristic prev = SetupState.getInstance().getPrevHeuristic();

		// as the Execution view sends the jobs of the second program
		prev.resetIdCounter();
		// A set, so a job returned on two pages counts once.
		Set<Integer> taken = new HashSet<>();
		// Fetches pages of K_FROM_PREV_PROCESS jobs until one comes back empty; the reset on the
		// line above makes the first page start from the beginning.
		for (ArrayList<Job> page = prev.getKNextFinishedJobs(Constants.K_FROM_PREV_PROCESS); page.size() > 0; page = prev
				.getKNextFinishedJobs(Constants.K_FROM_PREV_PROCESS))
			for (Job job : page)
				taken.add(job.getId());

		// The 2 Z1 jobs from test 1 plus the 1000 inserted, without the job outside the filter.
		assertEquals(1002, taken.size());
	}

	/**
	 * Overwrites the id list of the process's filter 1 for one param and saves it, so the values
	 * passed become the only ones allowed.
	 */
	static void widenFilter(int process, int param, Integer... values) {
		FilterValues filter = FilterValues.SelectByFilterIdAndParamId(process, 1, param, null);
		filter.setAv_id_list(new ArrayList<>(List.of(values)));
		filter.save();
	}

	@Test
	@Order(7)
	void aJobOfZ2IsFoundByItsSettingAndZ1sBeforeIt() {
		Job z2Job = Job.selectJobsWithStatus(Z2, Job.STATUS_FINISHED, new ArrayList<Job>()).get(0);
		// The setting that produced the job's first result.
		HashMap<Param, AllowedValue> setting = Job.selectResults(z2Job.getId(), Z2, new ArrayList<Result>()).get(0).getParamValueSettings();

		// assertSame requires the very Job object selected above, not just an equal one.
		assertSame(z2Job, Process.existsJobWithSetting(wf.getId(), setting, Z2));
	}

	/** SimpleProgram's objective param has the id of Z2's param k, 3. */
	@Test
	@Order(8)
	void theProgramAfterZ2GetsItsBestResultForEachValueOfZ2sK() {
		Job z2Job = Job.selectJobsWithStatus(Z2, Job.STATUS_FINISHED, new ArrayList<Job>()).get(0);
		// The third param in selection order; the next line checks that it is k.
		Param k = Process.selectParams(Z2, new ArrayList<Param>()).get(2);
		assertEquals("k", k.getParam_name());
		Result result = new Result();
		result.setProcessId(1);
		// A new SimpleProgram job after that Z2 job, carrying one result.
		result.setJob(job(1, Z2, z2Job.getId()));
		result.setObjective_id(11);
		result.setValue("0.5");
		result.save();

		// Results of process 1 in graph 3, grouped by the value of Z2's k.
		TreeMap<AllowedValue, Result> bestPerK = Workflow.get(3).getResultsWithVariingParameter(k, null, true).get(Process.get(1)).get(11);

		// Only one result exists, so the map holds exactly its k value, taken from its own
		// setting, mapped to it.
		assertEquals(Map.of(Result.get(result.getId(), 1).getParamValueSettings().get(k), result), bestPerK);
	}

	/** Z2's jobs run in the graph where it comes first have no previous program. */
	@Test
	@Order(9)
	void deletingTheOldVersionsOfZ2PassesOverAFullBatchOfJobsOfAnotherGraph() {
		// K_FOR_DELETE_JOBS Z2 jobs with no previous job, version "0" and distinct hashes 1..n:
		// one full batch.
		Database.prepareStatement("INSERT INTO p" + Z2 + "_job (prev_process_id, prev_job_id, result_path, status, hash_value, clusterID, process_version) "
				+ "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < " + Constants.K_FOR_DELETE_JOBS + ") "
				+ "SELECT -1, -1, '', 'FINISHED', i, -1, '0' FROM n").execute();
		// Adds a Z2 job after a Z1 job, also at version "0".
		job(Z2, Z1, z1Job("2").getId());

		// Removes Z2 jobs at version "0" or lower within graph 2, where Z2 follows Z1.
		Job.removeEverythingWithVersionNumberSmallerOrEqualTo(Z2, "0", wf.getId());

		ArrayList<Job> left = Job.selectJobIds(Z2, new ArrayList<Job>());
		// Only the whole batch without a previous program survives; every Z2 job that followed a
		// Z1 job is gone.
		assertEquals((int) Constants.K_FOR_DELETE_JOBS, left.size());
		for (Job job : left)
			assertEquals(-1, job.getPrevProc());
	}

	@Test
	@Order(10)
	void deletingTheOldVersionsOfTheThirdProgramOfAChainTakesItsJobsOnThatChain() {
		Workflow chain = new Workflow();
		chain.setName("Z1_DataGenerator to Z2_QuaviLin to SimpleProgram");
		chain.setOpened(true);
		chain.save();
		// Each place call gives the previous and the next process; -1 marks the ends of the chain
		// Z1, Z2, SimpleProgram.
		ConnectionValidityTest.place(chain, Process.get(Z1), -1, Z2);
		ConnectionValidityTest.place(chain, Process.get(Z2), Z1, 1);
		ConnectionValidityTest.place(chain, Process.get(1), Z2, -1);
		// A SimpleProgram job after a Z2 job after the Z1 job with dimensions 2.
		job(1, Z2, job(Z2, Z1, z1Job("2").getId()).getId());

		Job.removeEverythingWithVersionNumberSmallerOrEqualTo(1, "0", chain.getId());

		// None remain, including the SimpleProgram job made in test 8.
		assertEquals(0, Job.selectJobIds(1, new ArrayList<Job>()).size());
	}

	/** A finished job of the process after the given job of another. */
	static Job job(int process, int prevProcess, int prevJob) {
		Job job = new Job();
		job.setProcessId(process);
		job.setPrevProc(prevProcess);
		job.setPrevJob(prevJob);
		job.setResultPath("");
		job.setStatus(Job.STATUS_FINISHED);
		// The hash is built from the process and the previous job, so two helper jobs clash only
		// when both match.
		job.setHashValue(process + "_after_" + prevJob);
		job.setClusterID(-1);
		// Version "0" makes these jobs fall under the version-"0" deletions in tests 9 and 10.
		job.setProcessVersion("0");
		job.save();
		return job;
	}

	/** An empty program graph selected after Z2_QuaviLin: no previous program to count. */
	@Test
	@Order(11)
	void aProgramGraphWithoutProgramsHasNoPreviousProgram() {
		// Z2 is selected first, so a previous process (Z1) exists before the switch to the empty
		// graph.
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
		// Scans each finished Z1 job's param values for a dimensions value that matches the given
		// string.
		for (Job job : Job.selectJobsWithStatus(Z1, Job.STATUS_FINISHED, new ArrayList<Job>()))
			for (JobParamValue value : Job.selectParamValueIds(job.getId(), Z1, new ArrayList<JobParamValue>()))
				if (value.getParam().getParam_name().equals("dimensions") && value.getValue().getValue().equals(dimensions))
					return job;
		// Fails the calling test with a message when no job matches.
		throw new AssertionError("no Z1 job with dimensions " + dimensions);
	}

	/**
	 * Keys are param names, so two params sharing a name would leave only the later value.
	 */
	static HashMap<String, String> setting(Result result) {
		HashMap<String, String> setting = new HashMap<>();
		for (Param param : result.getParamValueSettings().keySet())
			setting.put(param.getParam_name(), result.getParamValueSettings().get(param).getValue());
		return setting;
	}
}
