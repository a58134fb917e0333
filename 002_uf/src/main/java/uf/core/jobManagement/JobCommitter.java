package uf.core.jobManagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Job;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;
import uf.core.database.entities.Workflow;
import uf.core.util.Constants;
import uf.core.util.Options;
import uf.core.util.Tools;

/**
 * Provides a way to commit a job either to the cluster, or runs the job
 * locally.
 * 
 */
public final class JobCommitter {

	/**
	 * Heap in megabytes for the runner JVM. The job's own heap comes from the ramforjob option,
	 * which defaults to 1000.
	 */
	private static String runnerXmx = Constants.RUNNER_XMX;

	/**
	 * Used to remember whether a job is already open or not.
	 */
	private boolean m_jobOpen;

	private JobXml m_jobXML = null;
	private String m_projectName;
	private String m_jobFile;
	private int m_firstID;
	private int m_lastID;

	/**
	 * Marks the task list as not open.
	 * 
	 */
	public void JobComitter() {
		m_jobOpen = false;
	}

	/**
	 * Prepares a list as container for all tasks
	 */
	public void openTaskList(int firstID) {
		// Each list gets a fresh JobXml, so tasks from an earlier list are never carried over.
		m_jobXML = new JobXml();
		m_jobXML.openXMLTaskList();
		// The first and last job ids name the job and its file, e.g. 5-12.
		m_firstID = firstID;
		m_jobOpen = true;
	}

	/**
	 * Adds a new task to the XML document to submit to the cluster
	 * 
	 * @param job
	 *            The job to be run as a task
	 */
	public void addTask(Job job, String runnerJar, Workflow curWorkflow, uf.core.database.entities.Process curProcess) {
		// Tasks added while no list is open are dropped, including the job save and the parameter
		// file.
		if (m_jobOpen) {
			// generate names for parameter and output file
			String taskName = curWorkflow.getId() + "_" + curProcess.getName() + "_" + job.getId();
			// The task name above is workflow id, process name and job id, e.g. 3_svm_17. Spaces
			// in the process name are kept, unlike in commitJob.
			String delimiter = "";

			// if path doesn't end with a / or \, use the correct one for this
			// platform
			if (!curProcess.getResultPath().endsWith(Character.toString(Tools.OS_DELIMITER))) {
				delimiter = Character.toString(Tools.OS_DELIMITER);
			}

			// generate full names for parameter and output file
			String xmlFile = curProcess.getResultPath() + delimiter + taskName + "_parameters.xml";
			String logFile = curProcess.getResultPath() + delimiter + taskName + "_log.txt";
			String resultFile = curProcess.getResultPath() + delimiter + taskName + "_result.csv";

			// Saved before the parameter XML is written, because that file embeds the job's result
			// path.
			job.setResultPath(resultFile);
			job.save();
			ParameterXML.generateXml(job, xmlFile);

			String dbType = "";
			String dbPath = "";
			String dbUser = "";
			String dbPwd = "";
			String Xmx = "1000";

			// Missing options keep the defaults above: empty database settings and 1000 MB for the
			// job.
			if (Options.getOption("dbtype") != null)
				dbType = Options.getOption("dbtype");
			if (Options.getOption("dbpath") != null)
				dbPath = Options.getOption("dbpath");
			if (Options.getOption("databaseusername") != null)
				dbUser = Options.getOption("databaseusername");
			if (Options.getOption("databasepassword") != null)
				dbPwd = Options.getOption("databasepassword");
			if (Options.getOption("ramforjob") != null)
				Xmx = Options.getOption("ramforjob");

			// Type and path are joined with no separator, so dbtype must carry any needed prefix.
			String fullPath = dbType + dbPath;
			String credentials = dbUser + "," + dbPwd;

			// After the quoted database path, the runner arguments form one comma-separated list,
			// so a comma inside any value shifts the fields.
			String runnerCommand = "java -Xmx" + runnerXmx + "m -cp " + runnerJar + " UFRunner " + "\"" + fullPath + "\""
					+ "," + credentials + "," + job.getId() + "," + curProcess.getId() + "," + curProcess.getExecutable()
					+ "," + xmlFile + "," + logFile + "," + Xmx;

			// Task names take the form dbID_<job id>.
			m_jobXML.addTaskToXML("dbID_" + job.getId(), runnerCommand);

			// The last added job id becomes the upper bound of the job's name range.
			m_lastID = job.getId();
		}
	}

	/**
	 * Sends the generated XML to the cluster scheduler
	 * 
	 * @param curWorkflow
	 *            The workflow which is being processed
	 * @param curProcess
	 *            The Process for which jobs are being submitted
	 */
	public Integer sendTaskListAsOneJob(Workflow curWorkflow, uf.core.database.entities.Process curProcess,
			String username, String password, String jobPostfix) {
		String id = "";
		try {
			// create job names
			m_projectName = curWorkflow.getId() + "_" + curProcess.getName();
			// Gives e.g. 3_svm_5-12; the task list writer appends _<postfix> when one is given.
			String jobName = m_projectName + "_" + m_firstID + "-" + m_lastID;
			String addition = jobPostfix.equals("") ? "" : "_" + jobPostfix;
			// Unlike addTask, the delimiter is always inserted here, even when the result path
			// already ends with one.
			m_jobFile = curProcess.getResultPath() + Tools.OS_DELIMITER + m_projectName + "_" + m_firstID + "-"
					+ m_lastID + addition + "_job.xml";

			// create path, if necessary
			File pathFolder = new File(curProcess.getResultPath());
			if (!pathFolder.isDirectory()) {
				// mkdir creates only the last folder and its result is ignored; if a parent is
				// missing, the write below fails.
				pathFolder.mkdir();
			}

			// write job to file
			m_jobXML.writeXMLTaskListToFile(m_projectName, jobName, m_jobFile, jobPostfix);

			// generate call string to submit job
			String template = "";
			String cluster = "";

			if (Options.getOption("template") != null)
				template = Options.getOption("template");

			if (Options.getOption("cluster") != null)
				cluster = Options.getOption("cluster");

			// Each argument is a separate array entry, so values containing spaces are not split.
			String[] command = { "job", "submit", "/jobfile:" + m_jobFile, "/jobtemplate:" + template,
					"/scheduler:" + cluster, "/user:" + username, "/password:" + password };

			// call external application
			String idString = "";

			try {
				BufferedReader in;
				Runtime r = Runtime.getRuntime();
				Process p;
				String inputLine;
				// Only standard output is read, and its lines are joined without separators before
				// the id is parsed.
				p = r.exec(command);
				in = new BufferedReader(new InputStreamReader(p.getInputStream()));
				// collect output (here the job number) from
				// "job submit ..." to parse it afterwards
				while ((inputLine = in.readLine()) != null)
					idString += inputLine;
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// parse string and get id
			id = Tools.getJobIdFromString(idString);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The list is closed whether or not submission succeeded.
		m_jobOpen = false;

		// A non-null id that is not numeric throws NumberFormatException here, outside both try
		// blocks.
		if (id == null)
			return null;
		else
			return Integer.parseInt(id);
	}

	/**
	 * Runs a local executable with a parameter object
	 * 
	 * @param job
	 *            The job whose parameters will be written to a file and run
	 *            locally
	 * @param curWorkflow
	 *            The workflow which is being processed
	 * @param curProcess
	 *            The Process for which jobs are being run
	 */
	public static void commitJob(Job job, Workflow curWorkflow, uf.core.database.entities.Process curProcess) {
		// Spaces in the process name become underscores, e.g. "my proc" gives 3_my_proc_17.
		String taskName = curWorkflow.getId() + "_" + curProcess.getName().replace(" ", "_") + "_" + job.getId();
		String delimiter = "";

		// create path, if necessary
		File pathFolder = new File(curProcess.getResultPath());
		if (!pathFolder.isDirectory()) {
			pathFolder.mkdirs();
		}

		// if path does not end with a OS-specific delimiter
		if (!curProcess.getResultPath().endsWith(Character.toString(Tools.OS_DELIMITER))) {
			delimiter = Character.toString(Tools.OS_DELIMITER);
		}

		// build full names
		String xmlFile = curProcess.getResultPath() + delimiter + taskName + "_parameters.xml";
		String logFile = curProcess.getResultPath() + delimiter + taskName + "_log.txt";
		String resultFile = curProcess.getResultPath() + delimiter + taskName + "_result.csv";

		// Saved before the parameter file is written, because that file reads the result path from
		// the job.
		job.setResultPath(resultFile);
		job.save();

		// write parameter file
		ParameterXML.generateXml(job, xmlFile);

		// run jobs locally
		try {
			// Runs synchronously. Exceptions are only printed; the job status is set inside
			// runJobsLocally.
			runJobsLocally(job, curProcess.getExecutable(), xmlFile, logFile, curProcess);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a local executable with a parameter object
	 * 
	 * @param job
	 *            The job for which parameters will be added to the local
	 *            execution
	 * @param jarFile
	 *            The classifier to be executed
	 * @param xmlFile
	 *            The file to which the parameters will be written
	 * @param logFile
	 *            A file which contains the log of the program
	 * @param curProcess
	 *            The Process for which jobs are being run
	 */
	public static void runJobsLocally(Job job, String jarFile, String xmlFile, String logFile,
			uf.core.database.entities.Process curProcess) {
		SysCommandExecutor sce = new SysCommandExecutor();
		try {
			// Saved before execution, so STARTED is stored while the process runs.
			job.setStatus("STARTED");
			job.save();

			String cmd = null;

			// add commandline options based on filetype (.jar vs. .exe)
			if (jarFile.endsWith(".jar")) {
				// Jar output is redirected to the log file. For extensions other than .jar and
				// .exe, cmd stays null.
				cmd = "java -Xmx800m -jar " + Tools.quotePath(jarFile) + " " + Tools.quotePath(xmlFile) + " > "
						+ Tools.quotePath(logFile);
			}
			if (jarFile.endsWith(".exe")) {
				cmd = jarFile + " \"" + xmlFile + "\"";
			}

			sce.runCommand(cmd);

			String path = job.getResultPath();
			int delimiter = path.lastIndexOf(Tools.OS_DELIMITER);

			path = path.substring(0, delimiter);

			// Any .csv file whose path begins with the expected result path is accepted, and the
			// job's result path is updated to that file.
			for (File f : new File(path).listFiles()) {

				if (f.getAbsolutePath().startsWith(job.getResultPath()) && f.getAbsolutePath().endsWith(".csv")) {

					job.setResultPath(f.getAbsolutePath());

					// check for objectives
					HashMap<String, String> results = ResultsParser.parseResults(job.getResultPath());
					// Each objective name found in the results produces one Result row.
					Param objParam = uf.core.database.entities.Process.selectObjectiveParameter(curProcess.getId());

					for (String objFctName : results.keySet()) {

						// create result
						Result res = new Result();

						res.setJob(job); // set as parent
						res.setProcessId(curProcess.getId());

						// setup objective value
						AllowedValue objValue = Param.selectAllowedValueWithValue(objParam.getId(),
								curProcess.getId(), objFctName);
						// Unknown objective names are stored as new allowed values with priority 1
						// so that results can refer to them.
						int objValueId = -1;

						// objective doesn't exist, create new one
						if (objValue == null) {
							objValue = new AllowedValue();
							objValue.setParam_id(objParam.getId());
							objValue.setPriority(1);
							objValue.setProcess_id(curProcess.getId());
							objValue.setValue(objFctName);
							objValue.save();
							objValueId = objValue.getId();
						} else {
							objValueId = objValue.getId();
						}

						// set id of objective parameter
						res.setObjective_id(objValueId);

						// set result
						res.setValue(results.get(objFctName));

						res.save();
					}

					// Only the first matching file is parsed.
					break;

				}
			}

			// FINISHED is set even when no result file matched.
			job.setStatus("FINISHED");
			job.save();
		} catch (Exception e) {
			// Any exception, such as a null command or a missing folder, marks the job FAILED.
			job.setStatus("FAILED");
			job.save();
			e.printStackTrace();
		}

	}
}
