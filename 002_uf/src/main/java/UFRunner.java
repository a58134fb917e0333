import uf.core.database.Database;
import uf.core.database.entities.Job;
import uf.core.database.entities.Process;
import uf.core.jobManagement.JobCommitter;
import uf.core.util.Options;

/**
 * The runner of one cluster task: JobCommitter.addTask names it on each task's command line as
 * <code>UFRunner "&lt;dbtype+dbpath&gt;",&lt;user&gt;,&lt;password&gt;,&lt;job id&gt;,&lt;process id&gt;,&lt;executable&gt;,&lt;parameters xml&gt;,&lt;log&gt;,&lt;Xmx&gt;</code>
 * (user and password as encrypted in the options). It opens that database, runs the job's
 * executable on its parameters file and stores the results and the job's status the way a local
 * run does.
 */
public class UFRunner {

	public static void main(String[] args) {
		String[] arguments = arguments(args);

		// dbtype is the JDBC prefix up to the second colon ("jdbc:mysql:"), dbpath the rest
		int typeEnd = arguments[0].indexOf(':', "jdbc:".length()) + 1;
		Options.reset();
		Options.setOption("dbtype", arguments[0].substring(0, typeEnd), true);
		Options.setOption("dbpath", arguments[0].substring(typeEnd), true);
		Options.setOption("databaseusername", arguments[1], true);
		Options.setOption("databasepassword", arguments[2], true);
		Database.databaseConnectRoutine();

		Process process = Process.get(Integer.parseInt(arguments[4]));
		Job job = Job.get(Integer.parseInt(arguments[3]), process.getId());
		JobCommitter.runJobsLocally(job, arguments[5], arguments[6], arguments[7], process);
		System.out.println("Job " + job.getId() + " of process " + process.getId() + ": " + job.getStatus());
		System.exit(0);
	}

	/**
	 * The nine comma-separated fields of the command line. The shell has taken the quotes off the
	 * database path and split any path with a space into several arguments, which are joined again.
	 */
	static String[] arguments(String[] args) {
		return String.join(" ", args).split(",", 9);
	}
}
