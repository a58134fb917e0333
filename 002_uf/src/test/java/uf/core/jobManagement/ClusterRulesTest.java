/*
 * Checks how the program reads the output of the cluster's job command found on the PATH. It
 * covers the job id in the submit output, the status from job view, the wait for a job, and a
 * submit with given credentials. Options are reset in each cluster test, so one test's settings
 * don't reach the next.
 */
package uf.core.jobManagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.core.util.Options;
import uf.core.util.Tools;

/** What the UF reads from the cluster's job command (the stand-in of stubs/hpc on the tests' PATH). */
class ClusterRulesTest {

	@TempDir
	Path dir;

	@Test
	void theJobIdIsTheNumberAfterIdInTheSubmitOutput() {
		// The id is the digits after "ID:", without the trailing period. Output without an id, or
		// empty output, gives null.
		assertEquals("42", Tools.getJobIdFromString("Job has been submitted. ID: 42."));
		assertNull(Tools.getJobIdFromString("The job file \"/x/job.xml\" could not be found."));
		assertNull(Tools.getJobIdFromString(""));
	}

	@Test
	void theStateLineOfJobViewIsTheStatusAndOnlyFinishedEndsTheWait() throws Exception {
		Options.reset();
		Options.setOption("cluster", "127.0.0.1", true);
		String jobFile = dir.resolve("failing.xml").toString();
		JobXml xml = new JobXml();
		xml.openXMLTaskList();
		// A task that exits with 3, so the job ends Failed rather than Finished.
		xml.addTaskToXML("failing", "exit 3");
		xml.writeXMLTaskListToFile("UltimateFramework", "failing", jobFile, "");

		Process submit = Runtime.getRuntime().exec(new String[] { "job", "submit", "/jobfile:" + jobFile, "/jobtemplate:Default",
				"/scheduler:127.0.0.1", "/user:u", "/password:p" });
		// Reads the id from the submit output the same way the program does.
		int id = Integer.parseInt(Tools.getJobIdFromString(new String(submit.getInputStream().readAllBytes()).trim()));
		WaitForJobThread wait = new WaitForJobThread(id, 3000);
		// run is called directly on this thread, so the checks below follow once the wait returns.
		wait.run(new NullProgressMonitor());

		// A failed job leaves getFinished false.
		assertFalse(wait.getFinished());
		assertEquals("Failed", Tools.getJobStatusFromCluster(id));
		// job view of a job the scheduler does not know prints no State line
		assertEquals("", Tools.getJobStatusFromCluster(-1));
	}

	@Test
	void aSubmissionWithAGivenAccountWritesItsJobIdToTheOutputFile() throws Exception {
		Options.reset();
		// The path has a space, so the submit must pass the job file as one argument.
		String jobFile = dir.resolve("a job.xml").toString();
		JobXml xml = new JobXml();
		xml.openXMLTaskList();
		xml.addTaskToXML("done", "exit 0");
		xml.writeXMLTaskListToFile("UltimateFramework", "done", jobFile, "");
		String output = dir.resolve("submit").toString();

		// The password's apostrophe and space must reach the command unchanged. waitFor ensures
		// the output file is complete before it is parsed.
		Tools.createJobSubmitWithGivenUserAndPass("u", "it's secret", "127.0.0.1", "Default", jobFile, output).start().waitFor();

		String[] submitted = Tools.parseOutputFromSubmitCommand(output);
		// The parsed output holds success as text at index 0 and the job id at index 1. A
		// non-empty status shows the scheduler knows that id.
		assertEquals("true", submitted[0]);
		assertNotEquals("", Tools.getJobStatusFromCluster(Integer.parseInt(submitted[1])));
	}
}
