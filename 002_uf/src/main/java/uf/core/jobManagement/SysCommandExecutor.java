package uf.core.jobManagement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs one command line through the platform's shell (the jar command redirects its output with
 * ">"), passes on what the command prints and waits for its end.
 */
public class SysCommandExecutor {

	/**
	 * @return the exit code of the command
	 */
	public int runCommand(String commandLine) throws IOException, InterruptedException {
		ProcessBuilder builder = System.getProperty("os.name").startsWith("Windows")
				? new ProcessBuilder("cmd", "/c", commandLine) : new ProcessBuilder("sh", "-c", commandLine);
		Process process = builder.redirectErrorStream(true).start();

		// drain the output, so the command can never block on a full pipe
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null)
			System.out.println(line);

		return process.waitFor();
	}
}
