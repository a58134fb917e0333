import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class UFRunnerTest {

	/**
	 * JobCommitter.addTask writes: UFRunner "&lt;db&gt;",user,password,job,process,executable,xml,log,Xmx.
	 * The shell takes the quotes off and splits at the space in a path.
	 */
	@Test
	void theRunnerTakesItsNineFieldsFromTheTasksCommandLine() {
		String[] shellArguments = { "jdbc:mysql://127.0.0.1/uf,168181270234,129218233,7,2,/data/my", "programs/simple.jar,/r/1_simple_7_parameters.xml,/r/1_simple_7_log.txt,256" };

		assertArrayEquals(new String[] { "jdbc:mysql://127.0.0.1/uf", "168181270234", "129218233", "7", "2", "/data/my programs/simple.jar",
				"/r/1_simple_7_parameters.xml", "/r/1_simple_7_log.txt", "256" }, UFRunner.arguments(shellArguments));
	}
}
