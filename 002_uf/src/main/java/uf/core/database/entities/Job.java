/*
 * Job maps rows of the per-process tables named p<id>_job onto Job objects and caches each loaded
 * row, so every lookup of the same job returns one shared instance. addProcess, directly or
 * through initPreparedStatements, must run for a process before any lookup on it, because each
 * statement map is keyed by process id and a missing key gives null. select fills an object from
 * its row; insert and update write the fields and then re-read the row into the same object.
 * Deletion works forward through the workflow: it picks jobs in one process, recursively deletes
 * jobs in each next process whose prev ids point at them, then removes results, param values,
 * files and rows, children first.
 */
package uf.core.database.entities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import uf.core.database.Database;
import uf.core.database.DatabaseResult;
import uf.core.database.DatabaseStatement;
import uf.core.util.Constants;
import uf.core.util.Tools;

public final class Job	
{
	/**
	 * Status strings stored in the status column; the FINISHED value also appears as a literal in
	 * the query prepared in addProcess.
	 */
	public static final String STATUS_ADDED = "ADDED";
	public static final String STATUS_STARTED = "STARTED";
	public static final String STATUS_FINISHED = "FINISHED";
	public static final String STATUS_FAILED = "FAILED";
	
	/**
	 * Each map holds one prepared statement per process id, filled by addProcess; all are null
	 * until initPreparedStatements runs.
	 */
	private static HashMap<Integer, DatabaseStatement> SelectById = null;
	private static HashMap<Integer, DatabaseStatement> Insert = null;
	private static HashMap<Integer, DatabaseStatement>Update = null;
	private static HashMap<Integer, DatabaseStatement> SelectResultIds = null;
	private static HashMap<Integer, DatabaseStatement> SelectAllJobs = null;
	private static HashMap<Integer, DatabaseStatement> SelectJobsWithStatus = null;
	private static HashMap<Integer, DatabaseStatement>SelectParamValues = null;
	private static HashMap<Integer, DatabaseStatement> SelectJobWithHashValue = null;
	private static HashMap<Integer, DatabaseStatement> SelectFinishedJobsWithHashValue = null;
	private static HashMap<Integer, DatabaseStatement> SelectJobsWithStatusAndId = null;
	private static HashMap<Integer, DatabaseStatement> SelectDistinctProcessVersions = null;
	
	
	/**
	 * Not read from a column: select sets it from its process_id argument, and it selects which
	 * statement map entry is used.
	 */
	private Integer process_id;
	private Integer job_id;
	private Integer prev_job_id;
	private Integer prev_process_id;
	private String result_path;
	private String status;
	private String hash_value;
	private Integer clusterID;
	private String process_version;
	
	/**
	 * Loaded lazily by getParamValues and then kept as an unmodifiable list; refresh and save do
	 * not reset it.
	 */
	private List<JobParamValue> paramValues;
	
	
	/**
	 * Replaces every map, so statements prepared by earlier calls are dropped, then prepares the
	 * full set for each listed process.
	 */
	public static void initPreparedStatements(ArrayList<Integer>procIDs)
	{
		SelectById = new HashMap<Integer, DatabaseStatement>();
		Insert = new HashMap<Integer, DatabaseStatement>();
		Update = new HashMap<Integer, DatabaseStatement>();
		SelectResultIds = new HashMap<Integer, DatabaseStatement>();
		SelectAllJobs = new HashMap<Integer, DatabaseStatement>();
		SelectJobsWithStatus= new HashMap<Integer, DatabaseStatement>();
		SelectParamValues = new HashMap<Integer, DatabaseStatement>();
		SelectJobWithHashValue= new HashMap<Integer, DatabaseStatement>();
		SelectFinishedJobsWithHashValue = new HashMap<Integer, DatabaseStatement>();
		SelectJobsWithStatusAndId = new HashMap<Integer, DatabaseStatement>();
		SelectDistinctProcessVersions = new HashMap<Integer, DatabaseStatement>();
		
		for(Integer processID : procIDs)
		{
			addProcess(processID);
		}
	}
	
	/**
	 * The process id becomes part of the table name, e.g. processID 7 gives p7_job, p7_result and
	 * p7_job_param_values; calling it again for the same id replaces that id's statements.
	 */
	public static void addProcess(int processID)
	{
		DatabaseStatement stmt = null;
		stmt = Database.prepareStatement(new StringBuilder("SELECT * FROM p").append(processID).append("_job WHERE job_id = ?").toString());
		SelectById.put(processID, stmt);

		stmt = Database.prepareStatement(new StringBuilder("INSERT INTO p").append(processID).append("_job (prev_process_id, prev_job_id, result_path, status, hash_value, clusterID, process_version) VALUES (?, ?, ?, ?, ?, ?,?)").toString());
		Insert.put(processID, stmt);

		stmt = Database.prepareStatement(new StringBuilder("UPDATE p").append(processID).append("_job SET prev_process_id = ?, prev_job_id = ?, result_path = ?, status = ?, hash_value = ?, clusterID = ?, process_version = ? WHERE job_id = ?").toString());
		Update.put(processID, stmt);

		stmt = Database.prepareStatement(new StringBuilder("SELECT * FROM p").append(processID).append("_result WHERE job_id = ?").toString());
		SelectResultIds.put(processID, stmt);

		stmt = Database.prepareStatement(new StringBuilder("SELECT * FROM p").append(processID).append("_job").toString());
		SelectAllJobs.put(processID, stmt);

		stmt = Database.prepareStatement(new StringBuilder("SELECT * FROM p").append(processID).append("_job_param_values WHERE job_id = ?").toString());
		SelectParamValues.put(processID, stmt);
		
		stmt = Database.prepareStatement(new StringBuilder("SELECT * FROM p").append(processID).append("_job WHERE status = ?").toString());
		SelectJobsWithStatus.put(processID, stmt);
		
		stmt = Database.prepareStatement(new StringBuilder("SELECT * FROM p").append(processID).append("_job WHERE hash_value = ?").toString());
		SelectJobWithHashValue.put(processID, stmt);
		
		stmt = Database.prepareStatement(new StringBuilder("SELECT * FROM p").append(processID).append("_job WHERE hash_value = ? AND status = \"FINISHED\"").toString());
		SelectFinishedJobsWithHashValue.put(processID, stmt);
		
		// Paged lookup: rows with the given status and job_id above the given id, capped at the
		// given row count.
		stmt = Database.prepareStatement(new StringBuilder("SELECT * FROM p").append(processID).append("_job WHERE status = ? AND job_id > ? LIMIT ?").toString());
		SelectJobsWithStatusAndId.put(processID, stmt);
		
		stmt = Database.prepareStatement(new StringBuilder("SELECT DISTINCT process_version FROM p").append(processID).append("_job").toString());
		SelectDistinctProcessVersions.put(processID, stmt);
	}
	
	/**
	 * Writes into the object passed in rather than a new one, so insert, update and refresh keep
	 * every caller's reference valid; process_id comes from the argument, not the row.
	 */
	private static synchronized Job select(int id, int process_id, Job job)
	{
		int i =1;
		SelectById.get(process_id).setInt(i++, id);
		DatabaseResult rs = SelectById.get(process_id).query();
		rs.next();
		job.process_id = process_id;
		job.job_id = rs.getInt("job_id");
		job.prev_process_id = rs.getInt("prev_process_id");
		job.prev_job_id = rs.getInt("prev_job_id");
		job.result_path = rs.getString("result_path");
		job.status = rs.getString("status");
		job.hash_value = rs.getString("hash_value");
		job.clusterID = rs.getInt("clusterID");
		job.process_version = rs.getString("process_version");
		return job;
	}
	
	
	/**
	 * Parameter order must match the column list in the INSERT built by addProcess, and the
	 * Integer fields are unboxed into setInt, so a null one throws NullPointerException. The
	 * generated key is then used to reload the row, which sets job_id, and the job is cached under
	 * the same key format get uses.
	 */
	private static synchronized void insert(Job job)
	{
		int i =1;
		Insert.get(job.process_id).setInt(i++, job.prev_process_id);
		Insert.get(job.process_id).setInt(i++, job.prev_job_id);
		Insert.get(job.process_id).setString(i++, job.result_path);
		Insert.get(job.process_id).setString(i++, job.status);
		Insert.get(job.process_id).setString(i++, job.hash_value);
		Insert.get(job.process_id).setInt(i++, job.clusterID);
		Insert.get(job.process_id).setString(i++, job.process_version);
		
		Insert.get(job.process_id).execute();
		
		DatabaseResult keys = Insert.get(job.process_id).getGeneratedKeys();
		keys.next();
		select(keys.getInt(1), job.process_id, job);
		
		INSTANCES.put(job.process_id+"_"+job.job_id, job);
	}
	
	/**
	 * job_id is bound last because it fills the WHERE placeholder, the eighth parameter; the
	 * re-select afterwards syncs the object with what the database stored.
	 */
	private static synchronized void update(Job job)
	{
		int i =1;
		Update.get(job.process_id).setInt(i++, job.prev_process_id);
		Update.get(job.process_id).setInt(i++, job.prev_job_id);
		Update.get(job.process_id).setString(i++, job.result_path);
		Update.get(job.process_id).setString(i++, job.status);
		Update.get(job.process_id).setString(i++, job.hash_value);
		Update.get(job.process_id).setInt(i++, job.clusterID);
		Update.get(job.process_id).setString(i++, job.process_version);
		Update.get(job.process_id).setInt(i++, job.job_id);
		Update.get(job.process_id).execute();

		select(job.job_id, job.process_id, job);
	}
	
	/**
	 * Appends to the caller's list and returns that same list; column 1 of each row is taken as
	 * the param value id.
	 */
	public static synchronized List<JobParamValue> selectParamValueIds(int job_id, int process_id, List<JobParamValue> paramValues)
	{
		int i=1;
		SelectParamValues.get(process_id).setInt(i++, job_id);
		DatabaseResult rs = SelectParamValues.get(process_id).query();
		while (rs.next())
		{
			paramValues.add(JobParamValue.get(rs.getInt(1), process_id));
		}
		return paramValues;
	}
	
	/**
	 * Each row goes through get, so a job not yet cached costs one more query.
	 */
	public static synchronized ArrayList<Job> selectJobIds(int process_id, ArrayList<Job> job)
	{
		DatabaseResult rs = SelectAllJobs.get(process_id).query();
		while (rs.next())
		{
			job.add(get(rs.getInt(1), process_id));
		}
		return job;
	}
	
	/**
	 * Not synchronized itself, but each get is; jobs come back in ascending id order because the
	 * set is a TreeSet.
	 */
	public static ArrayList<Job> selectJobsWithIds(int process_id, TreeSet<Integer> ids, ArrayList<Job> job)
	{
		for(Integer id : ids)
		{
			job.add(get(id, process_id));
		}
		return job;
	}
	
	public static synchronized ArrayList<Job> selectJobsWithStatus(int process_id, String status, ArrayList<Job> job)
	{
		int i=1;
		SelectJobsWithStatus.get(process_id).setString(i++, status);
		DatabaseResult rs = SelectJobsWithStatus.get(process_id).query();
		while(rs.next())
		{
			job.add(get(rs.getInt(1), process_id));
		}
		
		
		return job;
	}
	
	public static synchronized ArrayList<Job> selectJobsWithStatusUpFromId(int process_id, String status, Integer id, Integer k, ArrayList<Job> job)
	{
		int i=1;
		SelectJobsWithStatusAndId.get(process_id).setString(i++, status);
		SelectJobsWithStatusAndId.get(process_id).setInt(i++, id);
		SelectJobsWithStatusAndId.get(process_id).setInt(i++, k);
		DatabaseResult rs = SelectJobsWithStatusAndId.get(process_id).query();
		while(rs.next())
		{
			job.add(get(rs.getInt(1), process_id));
		}
		
		
		return job;
	}
	
	/**
	 * Returns only the first matching row's job, or null when no row matches.
	 */
	public static synchronized Job selectJobWithHashValue(int process_id, String hash_value)
	{
		int i=1;
		SelectJobWithHashValue.get(process_id).setString(i++, hash_value);
		DatabaseResult rs = SelectJobWithHashValue.get(process_id).query();
		Job back = null;
		if(rs.next())
		{
			back = get(rs.getInt(1), process_id);
		}
		return back;
	}
	
	public static synchronized ArrayList<Job> selectFinishedJobsWithHashValue(int process_id, String hash_value, ArrayList<Job> jobs)
	{
		int i =1;
		SelectFinishedJobsWithHashValue.get(process_id).setString(i++, hash_value);
		DatabaseResult rs = SelectFinishedJobsWithHashValue.get(process_id).query();
		while(rs.next())
		{
			jobs.add(get(rs.getInt(1),process_id));
		}
		return jobs;
	}
	
	/**
	 * Appends one string per distinct process_version value found in the process's job table.
	 */
	public static synchronized ArrayList<String> selectDistinctProcessVersions(int process_id, ArrayList<String> versionNumbers)
	{
		DatabaseResult rs = SelectDistinctProcessVersions.get(process_id).query();
		while(rs.next())
		{
			versionNumbers.add(rs.getString("process_version"));
		}
		return versionNumbers;
	}
	
	/**
	 * Deletes in batches of Constants.K_FOR_DELETE_JOBS rows. The loop ends when a batch reads no
	 * row. Jobs rejected by checkProcessPreceedings advance startJobId too.
	 */
	public static synchronized void removeEverythingWithVersionNumberSmallerOrEqualTo(int process_id, String versionNumber, int workflow_id)
	{
		// The list of earlier processes that each candidate job's chain of previous jobs is
		// matched against.
		ArrayList<Process> prevProcesses = Process.getPrevProcesses(workflow_id, Process.get(process_id), new ArrayList<Process>());
		
		//find all jobs with version number smaller than or equal to versionNumber and add them to the jobsToDelete list
		//first check for all  previous process and see if job is connected to that process
		boolean goOn = true;
		int startJobId = 0;
		ArrayList<Job> jobsToDelete = null;
		while(goOn)
		{
			jobsToDelete = new ArrayList<Job>();
			
			// A new statement per batch with startJobId and the batch size written into the SQL;
			// only the version is bound as a parameter.
			DatabaseStatement versionStmt = Database.prepareStatement(new StringBuilder("SELECT * FROM p").append(process_id).append("_job WHERE process_version <= ? AND job_id > ").append(startJobId).append(" LIMIT ").append(Constants.K_FOR_DELETE_JOBS).toString());
			versionStmt.setString(1, versionNumber);
			DatabaseResult rs = versionStmt.query();
			// Stays false unless this batch returns at least one row, which is what ends the outer
			// loop.
			goOn = false;
			while(rs.next())
			{
				Job newJob = Job.get(rs.getInt(1), process_id);
				// The next batch starts after the last job read.
				startJobId = newJob.getId();
				goOn = true;
				
				if(checkProcessPreceedings(prevProcesses, 0, newJob) == false)
				{
					continue;
				}
				jobsToDelete.add(newJob);
			}
			String jobIds = getIdsAsEmbracedNumbers(jobsToDelete);
			if(jobIds == null)
			{
				// With nothing accepted in this batch the loop still repeats, since goOn is true
				// and startJobId has moved past the rows just read.
				continue;
			}
			
			
			// Dependent jobs in later processes are removed before these jobs, while their
			// prev_job_id values still point at ids that exist.
			ArrayList<Integer> nextProcesses = getNextProcesses(process_id);
			
			for(Integer nextProcess:nextProcesses)
			{
				removeEverythingRecursively(nextProcess, process_id, jobIds);
			}
			// Results and param values go before the job rows that they belong to.
			Result.deleteResultsWithJobId(process_id, jobIds);
			JobParamValue.deleteJobParamValuesWithJobId(process_id, jobIds);
			Job.deleteJobsWithJobId(process_id, jobIds);
			
		}

	}
	
	/**
	 * jobIds must not be empty: with no ids lastIndexOf gives -1 and substring throws. For {3,5}
	 * the tag grows to "(3,5," and is cut to "(3,5)".
	 */
	public static void removeEverythingWithJobId(int process_id, TreeSet<Integer> jobIds, int workflow_id)
	{
		String jobIdsTag = "(";
		for(Integer id : jobIds)
		{
			jobIdsTag = jobIdsTag + id +",";
		}
		jobIdsTag = jobIdsTag.substring(0, jobIdsTag.lastIndexOf(","))+")";
	
		ArrayList<Integer> nextProcesses = getNextProcesses(process_id);
		for(Integer nextProcess : nextProcesses)
		{
			removeEverythingRecursively(nextProcess, process_id, jobIdsTag);
		}
		//delete all results and job param values and afterwards the jobs
		Result.deleteResultsWithJobId(process_id, jobIdsTag);
		JobParamValue.deleteJobParamValuesWithJobId(process_id, jobIdsTag);
		Job.deleteJobsWithJobId(process_id, jobIdsTag);
		
	}
	
	
	/**
	 * Returns true only when the job's chain of previous jobs runs through the processes from pos
	 * to the end, the job's previous process first. An empty list, or pos equal to its size, gives
	 * true. The recursion goes one level per list entry.
	 */
	public static boolean checkProcessPreceedings(ArrayList<Process> prevProcesses, int pos, Job jobToCheck)
	{
		// Base case: every listed process has been matched.
		if(prevProcesses.size() == pos)
		{
			return true;
		}
		// On a match, moves to the job's previous job, loaded through get, and checks it against
		// the next list entry.
		if(prevProcesses.get(pos).getId().equals(jobToCheck.getPrevProc()))
		{
			return checkProcessPreceedings(prevProcesses, pos+1, Job.get(jobToCheck.getPrevJob(), jobToCheck.getPrevProc()));
		}
		return false;
	}
	
	/**
	 * Deletes, in batches, the jobs of curProcess whose previous job lies in prevJobIds, after
	 * first doing the same for their own successors; it returns once a batch finds no rows.
	 */
	private static synchronized void removeEverythingRecursively(int curProcess, int prevProcess, String prevJobIds)
	{
		boolean goOn = true;
		int startJobId = 0;
		ArrayList<Job> jobsToDelete = null;
		
		while(goOn)
		{
			jobsToDelete = new ArrayList<Job>();
			
			// prevJobIds ends with ")", which is what separates the IN list from the AND that
			// follows it.
			DatabaseResult rs = Database.prepareStatement(new StringBuilder("SELECT * FROM p").append(curProcess).append("_job WHERE prev_process_id = ").append(prevProcess).append(" AND prev_job_id IN ").append(prevJobIds).append("AND job_id > ").append(startJobId).append(" LIMIT ").append(Constants.K_FOR_DELETE_JOBS).toString()).query();
			while(rs.next())
			{
				Job newJob = Job.get(rs.getInt(1), curProcess);
				jobsToDelete.add(newJob);
				// The next batch starts after the last job read.
				startJobId =  newJob.getId();
			}
			 String jobIds = getIdsAsEmbracedNumbers(jobsToDelete);
			 if(jobIds == null)
			 {
				 return;
			 }
			ArrayList<Integer> nextProcesses = getNextProcesses(curProcess);
			
			for(Integer nextProcess:nextProcesses)
			{
					// Recursion depth follows the length of the process chain after curProcess.
					removeEverythingRecursively(nextProcess, curProcess, jobIds);
			}
			Result.deleteResultsWithJobId(curProcess, jobIds);
			JobParamValue.deleteJobParamValuesWithJobId(curProcess, jobIds);
			Job.deleteJobsWithJobId(curProcess, jobIds);
			
		}
		
	}

	public static synchronized ArrayList<Integer> getNextProcesses(int curProcess)
	{
		ArrayList<Integer> nextProcesses = new ArrayList<Integer>();
		// A next_process_id of -1 marks a link with no successor, so those rows are left out.
		DatabaseResult rs = Database.prepareStatement(new StringBuilder("SELECT * FROM wf_to_process WHERE process_id = ").append(curProcess).append(" AND next_process_id != -1").toString()).query();
		while(rs.next())
		{
			nextProcesses.add(rs.getInt("next_process_id"));
		}
		return nextProcesses;
	}
	
	/**
	 * Reads the result paths before the rows are deleted, removes the files derived from them, and
	 * then deletes the rows.
	 */
	public static synchronized void deleteJobsWithJobId(int process_id, String jobIds)
	{
		ArrayList<String> resultFiles = new ArrayList<String>();
		DatabaseResult rs = Database.prepareStatement(new StringBuilder("SELECT * FROM p").append(process_id).append("_job WHERE job_id IN ").append(jobIds).toString()).query();
		while(rs.next())
		{
			resultFiles.add(rs.getString("result_path"));
		}
		for(String resultFilePath : resultFiles)
		{

			//delete parameter file, result and log file
			int emptySpacesInProcName = 0;
			String parameterFilePath = "";
			// With no delimiter in the path, start is -1 and the whole path is taken as the file
			// name.
			int start = resultFilePath.lastIndexOf(Tools.OS_DELIMITER);
			parameterFilePath = resultFilePath.substring(start+ 1);
			int end = 0;
			String logFilePath = "";
			try {
				/*
				 * the log and parameter file names share the result file name up to its third underscore
				 * and differ only in their suffix
				 */
				end = Tools.nthIndexOf(parameterFilePath, "_", 3+emptySpacesInProcName);//gives the place where the overall stored file names differ
				
				// The directory part, up to and including the delimiter, is kept; the file name is
				// cut at end and given the log or parameter suffix.
				logFilePath = resultFilePath.substring(0, start+1)+parameterFilePath.substring(0, end)+ "_log.txt";
				parameterFilePath = resultFilePath.substring(0, start+ 1)+parameterFilePath.substring(0, end)+ "_parameters.xml";
			} catch (Exception e) {
				// process name was changed. Resultfiles can therefore not be found anymore
				System.out.println("Process name was changed. Resultfiles can therefore not be found anymore");
				// Only this path's files are skipped; the other paths and the final row delete
				// still go ahead.
				continue;

			}
			File parameterFile = new File(parameterFilePath);
			// Each file is deleted only if it exists; the return value of delete is not checked.
			if(parameterFile.exists())
			{
				parameterFile.delete();
			}
			File resultFile = new File(resultFilePath);
			if(resultFile.exists())
			{
				resultFile.delete();
			}
			File logFile = new File(logFilePath);
			if(logFile.exists())
			{
				logFile.delete();
			}
			
		}
		
		// Rows are deleted whatever happened with their files.
		Database.prepareStatement(new StringBuilder("DELETE FROM p").append(process_id).append("_job WHERE job_id IN ").append(jobIds).toString()).execute();
	}
	
	
	/**
	 * Builds a SQL IN list from the jobs' ids, e.g. ids 4 and 9 give "(4,9," and then "(4,9)"; an
	 * empty list gives null, which callers read as nothing to delete.
	 */
	private static String getIdsAsEmbracedNumbers(ArrayList<Job> jobsToDelete)
	{
		if(jobsToDelete.size() < 1)
		{
			return null;
		}
		String result = "(";
		for(Job job : jobsToDelete)
		{
			result = result + job.getId() + ",";
		}
		result = result.substring(0, result.length()-1);
		result = result+")";
		return result;
	}
	
	/**
	 * Cache keyed by process id and job id joined by an underscore, e.g. process 3, job 12 gives
	 * "3_12"; no method of this class removes entries.
	 */
	private static final Map<String, Job> INSTANCES = new HashMap<String, Job>();
	
	/**
	 * Loads and caches the job on first request; later calls return the same object.
	 */
	public static synchronized Job get(int id, int process_id)
	{
		if (!INSTANCES.containsKey(process_id+"_"+id))
		{
			INSTANCES.put(process_id+"_"+id, select(id, process_id, new Job()));
		}
		
		return INSTANCES.get(process_id+"_"+id);
	}
	
	/**
	 * Reloads the stored row into this object, so the cached instance stays current.
	 */
	public void refresh()
	{
		select(job_id, process_id, this);
	}
	
	/**
	 * A null job_id means the job has no row yet, so it is inserted; otherwise its row is updated.
	 */
	public void save()
	{
		if (job_id == null)
		{
			insert(this);
		}
		else
		{
			update(this);
		}
	}
	
	/**
	 * Appends a Result for each row of the process's result table with this job id; column 1 is
	 * taken as the result id.
	 */
	public static synchronized ArrayList<Result> selectResults(int job_id, int process_id, ArrayList<Result> results)
	{
		int i = 1;
		SelectResultIds.get(process_id).setInt(i++, job_id);
		DatabaseResult rs = SelectResultIds.get(process_id).query();
		while (rs.next())
		{
			results.add(Result.get(rs.getInt(1), process_id));
		}

		return results;
	}
	
	/**
	 * The list is loaded once with the process_id given on the first call; later calls return it
	 * whatever argument they pass.
	 */
	public List<JobParamValue> getParamValues(int process_id)
	{
		if (this.paramValues == null)
		{
			this.paramValues = Collections.unmodifiableList(selectParamValueIds(job_id, process_id, new LinkedList<JobParamValue>()));
		}
		
		return paramValues;
	}
	
	public void setProcessId(int process_id)
	{
		this.process_id = process_id;
	}
	
	public int getProcessId()
	{
		return this.process_id;
	}
	
	public Integer getId()
	{
		return this.job_id;
	}
	
	public Integer getPrevProc()
	{
		return this.prev_process_id;
	}
	
	public void setPrevProc(int prev_process_id)
	{
		this.prev_process_id = prev_process_id;
	}
	
	public Integer getPrevJob()
	{
		return this.prev_job_id;
	}
	
	public void setPrevJob(int prev_job_id)
	{
		this.prev_job_id = prev_job_id;
	}
	
	public String getResultPath()
	{
		return this.result_path;
	}
	
	public void setResultPath(String result_path)
	{
		this.result_path = result_path;
	}
	
	public String getStatus()
	{
		return this.status;
	}
	
	public void setStatus(String status)
	{
		this.status = status;
	}
	
	public String getHashValue()
	{
		return this.hash_value;
	}
	
	public void setHashValue(String hash_value)
	{
		this.hash_value = hash_value;
	}
	
	public Integer getClusterID()
	{
		return this.clusterID;
	}
	
	public void setClusterID(int clusterID)
	{
		this.clusterID = clusterID;
	}
	
	public String getProcessVersion()
	{
		return this.process_version;
	}
	
	public void setProcessVersion(String process_version)
	{
		this.process_version = process_version;
	}
	
	@Override
	public String toString()
	{
		// Lists only the ids, result path and status; hash value, cluster id and version are left
		// out.
		return new StringBuilder("ProcessID: ").append(this.process_id).append(" JobID: ").append(this.job_id).append(" PrevPrID: ").append(this.prev_process_id).append(" PrevJobID: ").append(this.prev_job_id).append(" ResPath: ").append(this.result_path).append(" Status: ").append(this.status).toString();
	}
}
