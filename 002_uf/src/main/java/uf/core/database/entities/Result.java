/*
 * Represents one row of a per-process result table and caches loaded rows in a static map keyed by
 * process and result id. Prepared statements are kept per process id, so initPreparedStatements or
 * reprepare must run before any select, insert, update or lookup for that process. Reads go
 * through select, which copies one row into a Result. Writes go through save, which picks insert
 * or update and then reloads the row. getParamValueSettings gathers parameter values from the
 * result's job and from every job before it, and caches that map on the instance.
 */
package uf.core.database.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uf.core.database.Database;
import uf.core.database.DatabaseResult;
import uf.core.database.DatabaseStatement;

public final class Result implements Comparable<Result> {

	// Prepared Statements
	private static HashMap<Integer, DatabaseStatement> SelectById = null;
	/**
	 * Each statement map is keyed by process id, because every process has its own table, for
	 * example p7_result for process 7.
	 */
	private static HashMap<Integer, DatabaseStatement> Insert = null;
	private static HashMap<Integer, DatabaseStatement> Update = null;
	private static HashMap<Integer, DatabaseStatement> SelectResultWithJobId = null;	
	
	/**
	 * Filled on the first call to getParamValueSettings and reused after that; never cleared by
	 * refresh or save.
	 */
	HashMap<Param, AllowedValue> paramSetting = null;
	
	// Database Fields
	private Integer process_id = null;
	/**
	 * Null until the row is inserted, and save uses that null to choose between insert and update.
	 */
	private Integer result_id = null;
	private Integer job_id = null;
	private Integer objective_id = null;
	
	private String value = null;
	
	private Boolean isFromFilter = false; // Whether this result is used for the selection of filters or individually (normal selection)
	private HashMap<Integer,Filter> processToFilter = null; // Maps a process ID to a filter that is used to select this result

	/**
	 * Replaces all four maps before preparing any statements, so statements for processes that are
	 * not in procIDs are dropped.
	 */
	public static void initPreparedStatements(ArrayList<Integer> procIDs){
		SelectById = new HashMap<Integer, DatabaseStatement>();
		Insert = new HashMap<Integer, DatabaseStatement>();
		Update = new HashMap<Integer, DatabaseStatement>();
		SelectResultWithJobId = new HashMap<Integer, DatabaseStatement>();
		for(Integer processID : procIDs){
			addProcess(processID);
		}
	}
	
	
	
	
	/**
	 * On a clash, the value put last wins. The current job's values go in first and each earlier
	 * job's values go in after them, so the oldest job in the chain decides any parameter set by
	 * more than one job.
	 */
	public HashMap<Param, AllowedValue> getParamValueSettings(){
		if(paramSetting == null){ // if it has not already been set
			HashMap<Param, AllowedValue> result = new HashMap<Param, AllowedValue>();
			// Get param settings for this job
			ArrayList<JobParamValue> jobParamSetting = (ArrayList<JobParamValue>)Job.selectParamValueIds(job_id, process_id, new ArrayList<JobParamValue>());
			for(JobParamValue paramValue: jobParamSetting){ // Load them up into the map; later settings overwrite earlier ones
				result.put(paramValue.getParam(), paramValue.getValue());
			}

			// Get param settings for all previous jobs
			ArrayList<Job> prevJobs = getPrevJobs(Job.get(job_id, process_id), new ArrayList<Job>());
			// prevJobs is ordered from the nearest predecessor back to the first job.
			for(Job job:prevJobs){
				ArrayList<JobParamValue> jps = (ArrayList<JobParamValue>)Job.selectParamValueIds(job.getId(), job.getProcessId(), new ArrayList<JobParamValue>());
				for(JobParamValue paramValue: jps){ // Load them up into the map; later settings overwrite earlier ones
					result.put(paramValue.getParam(), paramValue.getValue());
				}	
			}
			// The map is kept even when it is empty, so a job that has no parameters is not
			// queried again.
			this.paramSetting = result;
		}
		return this.paramSetting;
	}
	
	/**
	 * Walks the chain by recursion and appends each predecessor to all. The walk stops when
	 * getPrevJob returns -1 or Job.get returns null, because the next call then receives null.
	 */
	private ArrayList<Job> getPrevJobs(Job current, ArrayList<Job> all){
		if(current == null){
			return all;
		}
		Job prev = null;
		if(current.getPrevJob()!=-1){
			prev = Job.get(current.getPrevJob() ,current.getPrevProc());
		}
		if(prev  != null){
			all.add(prev);
		}
		return getPrevJobs(prev, all);
	}
	
	/**
	 * The table name is built by joining strings, so processID picks the table, for example
	 * p12_result. initPreparedStatements must have created the maps first.
	 */
	public static void addProcess(int processID){
		DatabaseStatement stmt = null;
		
		// Select By Id
		stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_result WHERE result_id = ?");
		SelectById.put(processID, stmt);
		
		// Insert
		stmt = Database.prepareStatement("INSERT INTO p" + processID + "_result (job_id, value, objective_id) VALUES (?, ?, ?)");
		Insert.put(processID, stmt);
		
		// Update
		stmt = Database.prepareStatement("UPDATE p" + processID + "_result SET job_id = ?, value = ?, objective_id = ? WHERE result_id = ?");
		Update.put(processID, stmt);
			
		// Select Result Id with the given Job
		stmt = Database.prepareStatement("SELECT * FROM p"+processID+"_result WHERE job_id = ?");
		SelectResultWithJobId.put(processID, stmt);
	}

	/**
	 * Reads every process id from the process table and rebuilds all statement maps from them.
	 */
	public static void reprepare() {
		DatabaseResult rs = Database.query("SELECT process_id FROM process");
		
		ArrayList<Integer> procIDs = new ArrayList<Integer>();
		
		while(rs.next()){
			procIDs.add(rs.getInt(1));
		}
		
		initPreparedStatements(procIDs);
	}
	
	// Database Methods

		private static synchronized Result select(int id, int process_id, Result result) {
			// Statements are shared per process, which is why select, insert, update and
			// selectResultWithJobId are synchronized on the class.
			SelectById.get(process_id).setInt(1, id);
			DatabaseResult rs = SelectById.get(process_id).query();
			// Reads only the first row; result_id is the key, so there is at most one.
			rs.next();
			
			result.result_id = rs.getInt("result_id");
			result.job_id = rs.getInt("job_id");
			result.value = rs.getString("value");
			result.objective_id = rs.getInt("objective_id");
			result.process_id = process_id;
			
			return result;
		}
		
		private static synchronized void insert(Result result) {
			int i = 1;
			Insert.get(result.process_id).setInt(i++, result.job_id);
			Insert.get(result.process_id).setString(i++, result.value);
			Insert.get(result.process_id).setInt(i++, result.objective_id);
			Insert.get(result.process_id).execute();
			
			// The generated key is the new result_id, and the reload through select copies it into
			// the object.
			DatabaseResult keys = Insert.get(result.process_id).getGeneratedKeys();
			keys.next();
			
			select(keys.getInt(1), result.process_id, result);
			// The cache key joins process and result id, for example process 3 and result 42 give
			// "3_42".
			INSTANCES.put(result.process_id + "_" + result.result_id, result);
		}
		
		private static synchronized void update(Result result) {
			int i = 1;
			Update.get(result.process_id).setInt(i++, result.job_id);
			Update.get(result.process_id).setString(i++, result.value);
			Update.get(result.process_id).setInt(i++, result.objective_id);
			Update.get(result.process_id).setInt(i++, result.result_id);
			Update.get(result.process_id).execute();
			
			// Reloads so that the object holds the values as stored in the database.
			select(result.result_id, result.process_id, result);
		}
		
		/**
		 * Plain strong map, so cached results stay until the class is unloaded.
		 */
		private static final Map<String, Result> INSTANCES = new HashMap<String, Result>();
		
		/**
		 * The first call for a key selects the row; later calls return the same shared instance.
		 */
		public static Result get(int result_id, int process_id) {
			if(!INSTANCES.containsKey(process_id + "_" + result_id))
				INSTANCES.put(process_id + "_" + result_id, select(result_id, process_id, new Result()));
			return INSTANCES.get(process_id + "_" + result_id);
		}
		
		public static synchronized Result selectResultWithJobId(int process_id, int job_id, int objective_id){
			int i = 1;
			SelectResultWithJobId.get(process_id).setInt(i++, job_id);
			ArrayList<Result> results = new ArrayList<Result>();
			DatabaseResult rs = SelectResultWithJobId.get(process_id).query();
			Result back = null;
			// Takes the first column of each row as the result id and loads it through get, so the
			// cache is used.
			while(rs.next()){
				results.add(Result.get(rs.getInt(1), process_id));
			}
			// When several results for the job share the objective, the last one in row order is
			// returned; null is returned when none matches.
			for(Result res: results){
				if(res.getObjective_id() == objective_id){
					back = res;
				}
			}
			
			return back;
		}
		
		/**
		 * jobIds is appended after IN exactly as given, so it must already be a bracketed list
		 * such as "(4,5,6)".
		 */
		public static void deleteResultsWithJobId(int process_id, String jobIds){
			Database.prepareStatement("DELETE FROM p"+process_id+"_result WHERE job_id IN "+jobIds).execute();
		}
	
	public void refresh() {
		select(result_id, process_id, this);
	}

	/**
	 * A new Result with no id is inserted and then cached; an existing one is updated in place.
	 */
	public void save() {
		if(this.result_id == null)
			insert(this);
		else update(this);
	}

	// Accessors and Mutators
	
	public void setProcessId(int process_id){
		this.process_id = process_id;
	}
	
	public int getProcessId(){
		return this.process_id;
	}
	
	public int getId() {
		return this.result_id;
	}
	
	public Job getJob() {
		return Job.get(this.job_id, this.process_id);
	}
	
	public void setJob(Job job) {
		this.job_id = job.getId();
	}

	public String getValue() {
		return this.value;
	}
	
	public Integer getObjective_id(){
		return this.objective_id;
	}
	
	public void setObjective_id(Integer objective_id){
		this.objective_id = objective_id;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public void setIsFromFilter(){
		this.isFromFilter = true;
	}

	public Boolean getIsFromFilter(){
		return isFromFilter;
	}
	
	public void setIsIndividual(){
		this.isFromFilter = false;
	}
	
	public Boolean getIsIndividual(){
		return !isFromFilter;
	}
	
	public void setProcessToFilter(HashMap<Integer, Filter> filterIds){
		processToFilter = filterIds;
	}
	
	public HashMap<Integer, Filter> getProcessToFilter(){
		return this.processToFilter;
	}
	
	// Methods of Object Class

	@Override
	public String toString() {
		return Integer.toString(this.job_id);
	}
	/**
	 * Sorts by descending numeric value, with nulls first and ties broken by descending id. For
	 * example, with values "2.5" for this and "4" for arg0, the signum of 4 - 2.5 is 1, so this
	 * sorts after arg0.
	 */
	@Override
	public int compareTo (Result arg0){ // In reverse order of value
		int subComp;
		if(this.getValue() == null){
			if(arg0.getValue() == null){
				return 0;
			}
			else{
				return -1;
			}
		}
		else if(arg0.getValue() == null){
			return 1;
		}
		else{
			subComp = (int) Math.signum(Float.parseFloat(arg0.getValue()) - Float.parseFloat(this.getValue()));
		}
		// Only reached when both values parse to the same float.
		if(subComp == 0){
			subComp = (int) (subComp + Math.signum(arg0.getId() - this.getId()));
		}

		
		return subComp;
	}
	/**
	 * Overloads rather than overrides equals(Object), and compares only result ids.
	 */
	public boolean equals(Result arg0){
		if(!(arg0 instanceof Result)){
			return false;
		}
		return arg0.result_id.equals(this.result_id);
	}
}
