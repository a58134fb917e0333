/*
 * Runs a whole cluster round on a new MySQL schema. A process for the SimpleProgram jar, with an
 * objective param and params x and y, is saved and linked to a workflow that is then opened, and
 * two prepared jobs that differ in x are sent. The cluster's tasks run UFRunner from the shared
 * folder, so each Job is read again before its status and results are checked. A second send, with
 * a shared folder lacking the runner's jars, leaves its job unrun.
 */
package uf.core.jobManagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;

import uf.TestMySQL;
import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Job;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Result;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.heuristics.Common;
import uf.core.util.Options;
import uf.ui.perspectives.setup.SetupState;

/**
 * On MySQL the jobs go to the cluster: here the stand-in of stubs/hpc (on the PATH of the tests),
 * whose tasks run UFRunner from the class path the build puts into target/runner (the shared
 * folder).
 */
class ClusterRunTest {

	@TempDir
	Path dir;

	@Test
	@Timeout(value = 180, threadMode = ThreadMode.SEPARATE_THREAD)
	void jobsSentToTheClusterAreRunByTheRunnerAndEndFinishedWithTheirResults() throws Exception {
		// The cluster, template, shared folder, tasks per job and RAM per job all come from these
		// options. The shared folder is target/runner, where the build puts the runner's class
		// path.
		TestMySQL.connect(dir, "uf_test_cluster", "<cluster>127.0.0.1</cluster><template>Default</template><sharedfolder>"
				+ Path.of("target", "runner").toAbsolutePath() + "</sharedfolder><tasksperjob>-1</tasksperjob><ramforjob>256</ramforjob>");

		Process process = new Process();
		process.setName("simple");
		process.setExecutable(simpleProgramJar());
		// Results go into a directory inside this test's temporary folder.
		process.setResultPath(Files.createDirectory(dir.resolve("results")).toString());
		process.setCategory("examples");
		process.setVersion("0");
		process.save();
		// The objective param, categorical; the check at the end finds a value the run added to
		// it.
		Param objective = param(process, Param.OBJECTIVE, Param.PARAM_TYPE_CATEGORICAL);
		Param x = param(process, "x", Param.PARAM_TYPE_CONTINUOUS);
		Param y = param(process, "y", Param.PARAM_TYPE_CONTINUOUS);

		Workflow workflow = new Workflow();
		workflow.setName("cluster");
		workflow.setOpened(false);
		workflow.save();
		// A single link, at coordinates 0,0, puts the process into the workflow.
		WfToProcess link = new WfToProcess();
		link.setWf_id(workflow.getId());
		link.setProcess_id(process.getId());
		link.setFilter_id(-1);
		link.setPrevious_process_id(-1);
		link.setNext_process_id(-1);
		link.setX_coord(0);
		link.setY_coord(0);
		link.save();
		// The workflow is opened in SetupState before the jobs are prepared and sent.
		SetupState.getInstance().openWorkflow(workflow);

		// One y value shared by both jobs, so the two differ only in x.
		AllowedValue y03 = value(process, y, "0.3");
		List<PreparedJob> prepared = new ArrayList<>();
		for (String xValue : new String[] { "0.7", "0.1" }) {
			PreparedJob job = new PreparedJob(x, value(process, x, xValue), -1, -1, null);
			job.addParamToValue(y, y03);
			Common.setHashValue(job);
			prepared.add(job);
		}

		// Returns one Job for each prepared job. The results below come in the same order, x = 0.7
		// then 0.1.
		ArrayList<Job> jobs = Common.sendJobsToCluster("clusteruser", "clusterpassword", "", null, prepared);

		List<String> results = new ArrayList<>();
		for (Job job : jobs) {
			job.refresh();
			assertEquals(Job.STATUS_FINISHED, job.getStatus());
			for (Result result : Job.selectResults(job.getId(), process.getId(), new ArrayList<>()))
				results.add(result.getValue());
		}
		// One result per job, in the order of the x values 0.7 then 0.1.
		assertEquals(List.of("2.8577380332", "0.8164966120"), results);
		// The run added outputValue to the objective param's allowed values.
		assertNotNull(Param.selectAllowedValueWithValue(objective.getId(), process.getId(), "outputValue"));

		// a shared folder without the runner's jars: the task fails, and so does its cluster job,
		// which ends the wait as well
		Options.setOption("sharedfolder", Files.createDirectory(dir.resolve("empty")).toString(), true);
		PreparedJob failing = new PreparedJob(x, value(process, x, "0.5"), -1, -1, null);
		failing.addParamToValue(y, y03);
		Common.setHashValue(failing);
		// The failing send still returns its Job, which get(0) takes.
		Job notRun = Common.sendJobsToCluster("clusteruser", "clusterpassword", "", null, List.of(failing)).get(0);
		notRun.refresh();
		// Its status stays at STATUS_ADDED because the task failed before doing anything.
		assertEquals(Job.STATUS_ADDED, notRun.getStatus());
	}

	/**
	 * Saves a param of the process with priority 1 and default value id -1. The three params above
	 * are made with it.
	 */
	private static Param param(Process process, String name, int type) {
		Param param = new Param();
		param.setParam_name(name);
		param.setProcess_id(process.getId());
		param.setType(type);
		param.setPriority(1);
		param.setDefaultValueId(-1);
		param.save();
		return param;
	}

	/**
	 * Saves one allowed value of the param, with priority 1, and returns it with its new id.
	 */
	private static AllowedValue value(Process process, Param param, String value) {
		AllowedValue av = new AllowedValue();
		av.setParam_id(param.getId());
		av.setProcess_id(process.getId());
		av.setPriority(1);
		av.setValue(value);
		av.save();
		return av;
	}

	/** The jar of 005_SimpleProgram, a test dependency. */
	private static String simpleProgramJar() {
		// Takes the first class path entry whose file name starts with SimpleProgram and ends in
		// .jar, and throws if there is none.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			if (new File(entry).getName().startsWith("SimpleProgram") && entry.endsWith(".jar"))
				return entry;
		throw new IllegalStateException("SimpleProgram.jar is not on the test class path");
	}
}
