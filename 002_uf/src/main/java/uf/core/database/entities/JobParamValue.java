/*
 * Maps rows of each process's own table p<process_id>_job_param_values, each linking a job, a
 * param and an allowed value, to cached objects. Prepared select, insert and update statements sit
 * in maps keyed by process id, so initPreparedStatements or addProcess must have run for a process
 * before any read or write for it. get loads a row once and keeps it under a process-and-id key.
 * save inserts or updates, then reloads the row into the same object so its fields match what the
 * database stored.
 */
package uf.core.database.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uf.core.database.Database;
import uf.core.database.DatabaseResult;
import uf.core.database.DatabaseStatement;

public final class JobParamValue {
	/**
	 * One statement per process id, because each process has its own table name baked into the
	 * SQL.
	 */
	private static HashMap<Integer, DatabaseStatement> SelectById;
	private static HashMap<Integer, DatabaseStatement> Insert;
	private static HashMap<Integer, DatabaseStatement> Update;

	private Integer process_id = null;
	private Integer pv_id = null;
	private Integer job_id = null;
	private Integer param_id = null;
	private Integer value_id = null;

	/**
	 * Replaces all three maps, so statements of processes missing from procIDs are dropped; the
	 * instance cache is left as it is.
	 */
	public static void initPreparedStatements(ArrayList<Integer> procIDs) {
		// static SQL preparation
		SelectById = new HashMap<Integer, DatabaseStatement>();
		Insert = new HashMap<Integer, DatabaseStatement>();
		Update = new HashMap<Integer, DatabaseStatement>();
		for (int process_id : procIDs) {
			addProcess(process_id);
		}
	}

	public static void addProcess(int process_id) {
		DatabaseStatement stmt = null;

		// build select statement
		stmt = Database.prepareStatement("SELECT * FROM p" + process_id + "_job_param_values WHERE pv_id = ?");
		SelectById.put(process_id, stmt);

		// build insert statement
		stmt = Database.prepareStatement("INSERT INTO p" + process_id + "_job_param_values (job_id, param_id, value_id) VALUES (?, ?, ?)");
		Insert.put(process_id, stmt);

		// build update statement
		stmt = Database.prepareStatement("UPDATE p" + process_id + "_job_param_values SET job_id = ?, param_id = ?, value_id = ? WHERE pv_id = ?");
		Update.put(process_id, stmt);
	}
	
	/**
	 * Reads every process id from the process table and rebuilds the statements for all of them.
	 */
	public static void reprepare(){
		DatabaseResult rs = Database.query("SELECT process_id FROM process");
		ArrayList<Integer> procIDs = new ArrayList<Integer>();
		while(rs.next()) {
			procIDs.add(rs.getInt(1));
		}
		JobParamValue.initPreparedStatements(procIDs);
	}

	/**
	 * SELECT statement for a job_param_values
	 * 
	 * @param id ID of the searched job_param_values
	 * @return Instance of class JobParamValues
	 */
	private synchronized static JobParamValue select(int id, int process_id, JobParamValue jobParamValue) {
		// Fills the object passed in rather than creating one, so insert, update and refresh can
		// reuse it; only the first result row is read, and process_id comes from the argument.
		int i = 1;
		SelectById.get(process_id).setInt(i++, id);
		DatabaseResult rs = SelectById.get(process_id).query();
		rs.next();
		jobParamValue.process_id = process_id;
		jobParamValue.pv_id = rs.getInt("pv_id");
		jobParamValue.job_id = rs.getInt("job_id");
		jobParamValue.param_id = rs.getInt("param_id");
		jobParamValue.value_id = rs.getInt("value_id");
		return jobParamValue;
	}

	private static synchronized void insert(JobParamValue jobParamValue) {
		int i = 1;
		Insert.get(jobParamValue.process_id).setInt(i++, jobParamValue.job_id);
		Insert.get(jobParamValue.process_id).setInt(i++, jobParamValue.param_id);
		Insert.get(jobParamValue.process_id).setInt(i++, jobParamValue.value_id);
		Insert.get(jobParamValue.process_id).execute();
		// The generated pv_id is read back and the row reselected so the object carries its
		// database id; it can only be cached after this, since the key needs pv_id.
		DatabaseResult keys = Insert.get(jobParamValue.process_id).getGeneratedKeys();
		keys.next();
		select(keys.getInt(1), jobParamValue.process_id, jobParamValue);
		INSTANCES.put(jobParamValue.process_id + "_" + jobParamValue.pv_id, jobParamValue);
	}

	private static synchronized void update(JobParamValue jobParamValue) {
		int i = 1;
		Update.get(jobParamValue.process_id).setInt(i++, jobParamValue.job_id);
		Update.get(jobParamValue.process_id).setInt(i++, jobParamValue.param_id);
		Update.get(jobParamValue.process_id).setInt(i++, jobParamValue.value_id);
		// pv_id is bound last to match the WHERE placeholder that follows the three SET columns.
		Update.get(jobParamValue.process_id).setInt(i++, jobParamValue.pv_id);
		Update.get(jobParamValue.process_id).execute();
		select(jobParamValue.pv_id, jobParamValue.process_id, jobParamValue);
	}
	
	/**
	 * Accepts ids such as "(4, 7,9)" or "4,7,9": outer parentheses are stripped, the rest split on
	 * commas and blank parts skipped, giving 4, 7 and 9; a part that is not an integer throws
	 * NumberFormatException.
	 */
	public static void deleteJobParamValuesWithJobId(int process_id, String jobIds){
		String list = jobIds.trim();
		if (list.startsWith("(") && list.endsWith(")")) {
			list = list.substring(1, list.length() - 1);
		}
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (String id : list.split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(Integer.parseInt(id.trim()));
			}
		}
		// An empty list would produce IN (), so no statement is run.
		if (ids.isEmpty()) {
			return;
		}
		// One placeholder per id, e.g. three ids give "?, ?, ?", and the ids are bound rather than
		// pasted into the SQL; a fresh statement is prepared each call because the count varies.
		StringBuilder placeholders = new StringBuilder();
		for (int k = 0; k < ids.size(); k++) {
			placeholders.append(k == 0 ? "?" : ", ?");
		}
		DatabaseStatement statement = Database.prepareStatement("DELETE FROM p" + process_id + "_job_param_values WHERE job_id IN (" + placeholders + ")");
		int i = 1;
		for (int id : ids) {
			statement.setInt(i++, id);
		}
		statement.execute();
	}

	/* instance handling follows here */
	private static final Map<String, JobParamValue> INSTANCES = new HashMap<String, JobParamValue>();

	/**
	 * Get single instance of a job_param_values
	 * 
	 * @param id ID of the searched job_param_values
	 * @return Instance of class JobParamValues
	 */
	public static JobParamValue get(int id, int process_id) {
		// The key joins process and row id, e.g. process 3 and id 17 give "3_17", so equal ids
		// from different process tables stay apart.
		if (!INSTANCES.containsKey(process_id + "_" + id)) {
			INSTANCES.put(process_id + "_" + id, select(id, process_id, new JobParamValue()));
		}
		return INSTANCES.get(process_id + "_" + id);
	}

	/**
	 * Refresh data from database
	 */
	public void refresh() {
		select(this.pv_id, this.process_id, this);
	}

	/**
	 * Insert or update data in database
	 */
	public void save() {
		// A new object has no pv_id until insert fills it from the database, so a second save on
		// the same object becomes an update.
		if (this.pv_id == null) {
			insert(this);
		} else {
			update(this);
		}
	}

	/* Setter and Getter methods */

	public Integer getId() {
		return pv_id;
	}

	public void setProcessId(int process_id) {
		this.process_id = process_id;
	}

	public int getProcessId() {
		return this.process_id;
	}

	public Job getJob() {
		// Related entities are looked up within the same process through their own get methods.
		return Job.get(job_id, process_id);
	}

	public void setJob(int job_id) {
		this.job_id = job_id;
	}

	public Param getParam() {
		return Param.get(param_id, process_id);
	}

	public void setParam(int param_id) {
		this.param_id = param_id;
	}

	public AllowedValue getValue() {
		return AllowedValue.get(value_id, process_id);
	}

	public void setValue(int value_id) {
		this.value_id = value_id;
	}

	@Override
	public String toString() {
		return "PVID: " + this.pv_id + "; PrID: " + this.process_id +  " JobID: " + this.job_id + " ValueID: " + this.value_id + " ParamID: " + this.param_id;
	}
}
