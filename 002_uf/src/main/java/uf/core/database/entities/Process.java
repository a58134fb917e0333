/*
 * Stores and loads workflow processes from the process table, keeping one shared Process object
 * per id in INSTANCES. Saving a new process creates its own family of tables named p<id>_…, with
 * indexes, and registers per-process statements in the other entity classes. SelectParamIds must
 * be filled by initPreparedStatements before any parameter lookup. The result queries first
 * collect the chain of preceding processes with getPrevProcesses. They then build SQL text that
 * joins this process's result and job tables with the predecessors' job tables through
 * prev_job_id, and narrow it with EXISTS checks on job parameter values. Rows are ordered by
 * numeric value and turned into Result objects through Result.get.
 */
package uf.core.database.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import uf.core.database.Database;
import uf.core.database.DatabaseResult;
import uf.core.database.DatabaseStatement;
import uf.core.database.entities.comparators.ParamNameComparator;
import uf.core.util.Tools;
import uf.ui.perspectives.explore.views.FilterView;

/**
 * Ordered case-insensitively by name through compareTo; the query methods take the process id from
 * the process_id field.
 */
public final class Process implements Comparable<Process> {

	/**
	 * Each shared statement is prepared once when the class loads and reused; a call sets its
	 * positional parameters and then runs it.
	 */
	private static DatabaseStatement SelectById = Database
			.prepareStatement("SELECT * FROM process WHERE process_id = ?");

	private static DatabaseStatement Insert = Database
			.prepareStatement("INSERT INTO process (process_name, executable, result_path, version, category) VALUES (?, ?, ?, ?, ?)");

	private static DatabaseStatement Update = Database
			.prepareStatement("UPDATE process SET process_name = ?, executable = ?, result_path = ?, version = ?, category = ? WHERE process_id = ?");

	private static DatabaseStatement SelectCategories = Database
			.prepareStatement("SELECT DISTINCT category FROM process");

	private static DatabaseStatement SelectProcessesByCategory = Database
			.prepareStatement("SELECT * FROM process WHERE category = ?");

	/**
	 * Parameters are the process id first and the workflow id second; the result column is the
	 * single previous_process_id, where -1 marks no predecessor.
	 */
	private static DatabaseStatement SelectPreviousProcess = Database
			.prepareStatement("SELECT previous_process_id FROM wf_to_process WHERE process_id = ? and wf_id = ?");

	/**
	 * Maps a process id to a statement that selects every row of that process's p<id>_param table.
	 * It stays null until initPreparedStatements runs, so any lookup before then throws a
	 * NullPointerException; an id with no entry makes get return null and the following query()
	 * call fail the same way.
	 */
	private static HashMap<Integer, DatabaseStatement> SelectParamIds = null;

	/**
	 * Parameters are the workflow id first and the process id second, matching the order
	 * SelectFilterInWorkflow sets them.
	 */
	private static DatabaseStatement SelectFilterInWorkflow = Database
			.prepareStatement("SELECT * FROM wf_to_process as wtp where wtp.wf_id = ? and wtp.process_id = ?");
	
	private static DatabaseStatement SelectByName = Database
			.prepareStatement("SELECT * FROM process WHERE process_name = ?");



	/**
	 * Replaces the whole SelectParamIds map, so ids registered earlier through addProcess are
	 * dropped unless they are in procIDs. For example, ids [3, 7] yield statements for p3_param
	 * and p7_param.
	 */
	public static void initPreparedStatements(ArrayList<Integer> procIDs) {
		SelectParamIds = new HashMap<Integer, DatabaseStatement>();
		DatabaseStatement stmt = null;
		for (Integer id : procIDs) {
			stmt = Database.prepareStatement(new StringBuilder()
					.append("SELECT * FROM p").append(id.toString())
					.append("_param").toString());
			SelectParamIds.put(id, stmt);
		}
	}

	/**
	 * Re-creates SelectById, Insert, Update, SelectCategories and SelectPreviousProcess from the
	 * current Database connection; the other statements and the SelectParamIds entries keep the
	 * objects they already hold.
	 */
	public static void reprepare() {
		SelectById = Database
				.prepareStatement("SELECT * FROM process WHERE process_id = ?");
		Insert = Database
				.prepareStatement("INSERT INTO process (process_name, executable, result_path, version, category) VALUES (?, ?, ?, ?, ?)");
		Update = Database
				.prepareStatement("UPDATE process SET process_name = ?, executable = ?, result_path = ?, version = ?, category = ? WHERE process_id = ?");
		SelectCategories = Database
				.prepareStatement("SELECT DISTINCT category FROM process");
		SelectPreviousProcess = Database
				.prepareStatement("SELECT previous_process_id FROM wf_to_process WHERE process_id = ? and wf_id = ?");
	}

	/**
	 * Adds the p<id>_param statement for one process to the existing map; SelectParamIds must
	 * already be non-null, so initPreparedStatements has to run first.
	 */
	private static void addProcess(Integer processId) {
		DatabaseStatement stmt = null;
		stmt = Database.prepareStatement(new StringBuilder().append("SELECT * FROM p")
				.append(processId).append("_param").toString());
		SelectParamIds.put(processId, stmt);
	}

	/**
	 * Null until the row exists; save uses the null to choose between insert and update.
	 */
	private Integer process_id = null;
	private String process_name = null;
	private String executable = null;
	private String result_path = null;
	private String version = null;
	private String category = null;

	/**
	 * Copies the matching row into the given object and returns that same object. When no row
	 * matches, the fields keep their previous values, so a fresh Process stays blank with a null
	 * id. Synchronized because SelectById carries its parameter between setInt and query.
	 */
	private static synchronized Process select(int proc_id, Process process) {
		SelectById.setInt(1, proc_id);
		DatabaseResult rs = SelectById.query();
		if (rs.next()) {
			process.process_id = rs.getInt("process_id");
			process.process_name = rs.getString("process_name");
			process.executable = rs.getString("executable");
			process.result_path = rs.getString("result_path");
			process.version = rs.getString("version");
			process.category = rs.getString("category");
		}
		return process;
	}

	/**
	 * Creating a process takes four steps in a fixed order. First the row is inserted. Then the
	 * generated key is read and the row is reloaded so process_id is set. Only then can the
	 * p<id>_… tables and indexes be named and created. Last, each entity class registers its
	 * per-process statements against those tables. The process is cached in INSTANCES before the
	 * tables are built.
	 */
	private static void insert(Process process) {
		int i = 1;
		Insert.setString(i++, process.process_name);
		Insert.setString(i++, process.executable);
		Insert.setString(i++, process.result_path);
		Insert.setString(i++, process.version);
		Insert.setString(i++, process.category);
		Insert.execute();

		// The generated key row holds the new process_id; for key 12 the tables below become
		// p12_param, p12_filter and so on.
		DatabaseResult keys = Insert.getGeneratedKeys();
		keys.next();
		select(keys.getInt(1), process);
		INSTANCES.put(process.process_id, process);

		// One row per parameter of the process; type and priority are integers, and
		// default_value_id refers to an allowed value.
		Database.prepareStatement(new StringBuilder().append(
				"CREATE TABLE p").append(process.process_id).append(
				"_param (param_id INTEGER PRIMARY KEY ").append(
				Database.autoIncrement).append(
				", param_name TEXT, type INTEGER, priority INTEGER, default_value_id INTEGER)")
				.toString()).execute();

		// Links a filter and a parameter to the selected allowed values, stored as text in
		// av_id_list.
		Database.prepareStatement(new StringBuilder().append(
				"CREATE TABLE p").append(process.process_id).append(
				"_filter_values (filter_values_id INTEGER PRIMARY KEY ")
				.append(Database.autoIncrement).append(
						", filter_id integer, param_id integer, av_id_list text)")
				.toString()).execute();

		Database.prepareStatement(new StringBuilder().append(
				"CREATE TABLE p").append(process.process_id).append(
				"_filter (filter_id INTEGER PRIMARY KEY ").append(
				Database.autoIncrement).append(", filter_name TEXT)")
				.toString()).execute();

		// Allowed values of each parameter; for the objective parameter these rows are the
		// objectives, whose av_id becomes objective_id in the result table.
		Database.prepareStatement(new StringBuilder().append(
				"CREATE TABLE p").append(process.process_id).append(
				"_allowed_value (av_id INTEGER PRIMARY KEY ").append(
				Database.autoIncrement).append(
				", param_id integer, value text, priority integer)")
				.toString()).execute();

		// One row per job and parameter, naming the chosen allowed value; the EXISTS checks in the
		// result queries read this table.
		Database.prepareStatement(new StringBuilder().append(
				"CREATE TABLE p").append(process.process_id).append(
				"_job_param_values (pv_id INTEGER PRIMARY KEY ").append(
				Database.autoIncrement).append(
				", param_id integer,job_id integer, value_id integer)")
				.toString()).execute();

		// prev_job_id links a job to the job of the preceding process in a workflow, which is how
		// the result queries join a chain of processes.
		Database.prepareStatement(new StringBuilder().append(
				"CREATE TABLE p").append(process.process_id).append(
				"_job (job_id INTEGER PRIMARY KEY ").append(Database.autoIncrement)
				.append(
						", prev_process_id integer, prev_job_id integer, result_path text, status text, hash_value text, clusterID integer, process_version text)")
				.toString()).execute();

		Database.prepareStatement(new StringBuilder().append(
				"CREATE TABLE p").append(process.process_id).append(
				"_result (result_id INTEGER PRIMARY KEY ").append(
				Database.autoIncrement).append(
				", job_id integer, value text, objective_id integer)")
				.toString()).execute();

		Database.prepareStatement(new StringBuilder().append(
				"CREATE TABLE p").append(process.process_id).append(
				"_dependency (depends_id INTEGER PRIMARY KEY ").append(
				Database.autoIncrement)
				.append(", depends_param_id INTEGER, depends_on_param_id INTEGER, positive_dependency BOOL, min_max_dependency BOOL, depends_values TEXT)")
				.toString()).execute();

		// Serves the EXISTS subqueries below, which look up job_param_values by param_id and
		// job_id together.
		Database.prepareStatement(new StringBuilder().append(
				"CREATE INDEX p").append(process.process_id).append(
				"_param_job_id ON p").append(process.process_id).append(
				"_job_param_values (param_id, job_id)").toString()).execute();

		// Serves the join from each result row to its job.
		Database.prepareStatement(new StringBuilder().append(
				"CREATE INDEX p").append(process.process_id).append(
				"_result_job_id ON p").append(process.process_id).append(
				"_result (job_id)").toString()).execute();

		// MySQL cannot index TEXT columns without a prefix length, so status is indexed on its
		// first 10 characters and hash_value on its first 512; other databases index the whole
		// columns.
		if (Tools.isMySQL()) {
			Database.prepareStatement(new StringBuilder().append(
					"CREATE INDEX p").append(process.process_id).append(
					"_job_status ON p").append(process.process_id).append(
					"_job (status(10))").toString()).execute();
			Database.prepareStatement(new StringBuilder().append(
					"CREATE INDEX p").append(process.process_id).append(
					"_hash_value_status on p").append(process.process_id).append(
					"_job (hash_value(512), status(10))").toString()).execute();
		} else {
			Database.prepareStatement(new StringBuilder().append(
					"CREATE INDEX p").append(process.process_id).append(
					"_job_status ON p").append(process.process_id).append(
					"_job (status)").toString()).execute();
			Database.prepareStatement(new StringBuilder().append(
					"CREATE INDEX p").append(process.process_id).append(
					"_hash_value_status on p").append(process.process_id).append(
					"_job (hash_value, status)").toString()).execute();
		}
		// Order matters only in that the tables must exist first; Process.addProcess adds this id
		// to SelectParamIds so selectParams works for the new process.
		Param.addProcess(process.process_id);
		Filter.addProcess(process.process_id);
		FilterValues.addProcess(process.process_id);
		AllowedValue.addProcess(process.process_id);
		JobParamValue.addProcess(process.process_id);
		Job.addProcess(process.process_id);
		Result.addProcess(process.process_id);
		Process.addProcess(process.process_id);
		Dependency.addProcess(process.process_id);
	}

	/**
	 * Writes all five columns by id and then reloads the row, so the object reflects what the
	 * database stored.
	 */
	private static void update(Process process) {
		int i = 1;
		Update.setString(i++, process.process_name);
		Update.setString(i++, process.executable);
		Update.setString(i++, process.result_path);
		Update.setString(i++, process.version);
		Update.setString(i++, process.category);
		Update.setInt(i++, process.process_id);
		Update.execute();
		select(process.process_id, process);
	}

	/**
	 * Shared cache keyed by process id; get fills it lazily and insert adds newly saved processes,
	 * so every caller sees the same object for an id.
	 */
	private static final Map<Integer, Process> INSTANCES = new HashMap<Integer, Process>();

	/**
	 * Walks the workflow backwards from current, using WfToProcess to find each predecessor, and
	 * appends it to all, nearest first. current itself is not added, and the walk stops when
	 * previous_process_id is -1. For a chain 1 → 3 → 5, calling it with process 5 returns [3, 1].
	 * The list passed in is filled and returned.
	 */
	public static ArrayList<Process> getPrevProcesses(int wf_id,
			Process current, ArrayList<Process> all) {
		if (current == null)
			return all;
		WfToProcess wfToProcess = WfToProcess.SelectByProcessAndWorkflow(
				current.getId(), wf_id);
		Process prev = null;
		if (wfToProcess.getPrevious_process_id() != -1) {
			prev = Process.get(wfToProcess.getPrevious_process_id());
		}
		if (prev != null)
			all.add(prev);
		return getPrevProcesses(wf_id, prev, all);
	}

	/**
	 * Returns up to k results of this process for the objectives selected in FilterView. Each job
	 * in the chain must carry one of the filtered values for every non-objective parameter. The
	 * method returns an empty list when no selected objective belongs to this process, and null
	 * after showing an error dialog when a parameter has no selected value.
	 */
	public ArrayList<Result> getResults(int wf_id, int k,
			HashMap<Integer, Filter> filterToUse) {
		ArrayList<Process> prevProcesses = Process.getPrevProcesses(wf_id, this,
				new ArrayList<Process>());
		// A null filterToUse lets FilterView pick the filter for every process; otherwise the
		// map's entry for this process id is passed, and it may itself be null.
		HashMap<Integer, FilterValues> fvForObjective = null;
		if (filterToUse != null)
			fvForObjective = FilterView.getFilterForProcess(wf_id, process_id,
					filterToUse.get(process_id));
		else
			fvForObjective = FilterView.getFilterForProcess(wf_id, process_id,
					null);
		ArrayList<Result> results = new ArrayList<Result>();
		// For process 4 this gives "SELECT p4r.result_id AS res_id, p4r.value AS res_value FROM
		// p4_result AS p4r, p4_job".
		String sqlSelectResults = new StringBuilder().append("SELECT p").append(process_id).append("r.result_id AS res_id, p").append(process_id).append("r.value AS res_value FROM p").append(process_id).append("_result AS p").append(process_id).append("r, p").append(process_id).append("_job").toString();
		// Each predecessor's job table joins the FROM list here; the prev_job_id conditions added
		// further down tie it to the right job.
		for (Process i : prevProcesses) {
			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(", p").append(id).append("_job").toString();
		}
		sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" WHERE p").append(process_id).append("r.job_id = p").append(process_id).append("_job.job_id ").toString();
		// get n objectives
		ArrayList<AllowedValue> objectives = FilterView
				.getSelectedObjectives();
		ArrayList<AllowedValue> objectivesFiltered = new ArrayList<AllowedValue>();
		for (AllowedValue av : objectives)
			if (av.getProcess_id().equals(this.process_id))
				objectivesFiltered.add(av);
		// Returning here avoids building an empty IN () list.
		if (objectivesFiltered.size() == 0)
			return new ArrayList<Result>();
		// The first flag puts commas only between ids; objectives 8 and 9 give "AND
		// p4r.objective_id IN (8,9) ".
		sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" AND  p").append(process_id).append("r.objective_id IN (").toString();

		boolean first = true;
		for(AllowedValue av : objectivesFiltered) {
			if (!first) {
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(",").toString();
			}
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(av.getId()).toString();
			first = false;
		}
		sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(") ").toString();
		// The objective parameter is skipped because objectives are restricted above. Every other
		// parameter adds a clause such as "AND EXISTS (SELECT 1 FROM p4_job_param_values as
		// job_val WHERE job_val.job_id = p4r.job_id AND job_val.param_id = 2 AND job_val.value_id
		// IN (5,6))".
		for(Integer param_id : fvForObjective.keySet())
		{
			if(Param.get(param_id, this.process_id).getParam_name().equals(Param.OBJECTIVE))
				continue;
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append("AND EXISTS (SELECT 1 FROM p").append(process_id).append("_job_param_values as job_val ").append("WHERE ").append("job_val.job_id = p").append(process_id).append("r.job_id AND ").toString();
			FilterValues fv = fvForObjective.get(param_id);

			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append("job_val.param_id = ").append(param_id).append(" AND job_val.value_id IN (").toString();
			first = true;
			// An empty selection cannot form an IN list, so the half-built query is discarded and
			// null is returned; callers must tell null apart from an empty list.
			if (fv.getAv_id_list().size() < 1) {
				MessageBox messageBox = new MessageBox(new Shell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox
						.setMessage("You have to select at least one value per parameter!");
				messageBox.setText("Invalid number of selected values");
				messageBox.open();
				return null;
			}
			for (int filter_param: fv.getAv_id_list()) {
				if (!first) {
					sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(",").toString();
				}
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(filter_param).toString();
				first = false;
			}
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append("))").toString();

		}
		// prevId trails one step behind the walk, so each predecessor's job is matched to the
		// prev_job_id of the process after it. For the chain 1 → 3 → 4 this yields "p3_job.job_id
		// = p4_job.prev_job_id" and then "p1_job.job_id = p3_job.prev_job_id".
		int prevId = this.process_id;
		for (Process i : prevProcesses) {
			HashMap<Integer, FilterValues> processParams = null;
			if (filterToUse != null)
				processParams = FilterView.getFilterForProcess(wf_id,
						i.getId(), filterToUse.get(i.getId()));
			else
				processParams = FilterView.getFilterForProcess(wf_id,
						i.getId(), null);
			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" AND p").append(id).append("_job.job_id = p").append(prevId).append("_job.prev_job_id ").toString();

			for(Integer param_id : processParams.keySet())
			{
				if(Param.get(param_id, id).getParam_name().equals(Param.OBJECTIVE))
					continue;
				FilterValues fv = processParams.get(param_id);
				if (fv.getAv_id_list().size() < 1) {
					MessageBox messageBox = new MessageBox(new Shell(),
							SWT.ICON_ERROR | SWT.OK);
					messageBox
							.setMessage("You have to select at least one value per parameter!");
					messageBox.setText("Invalid number of selected values");
					messageBox.open();
					return null;
				}
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" AND EXISTS (SELECT 1 FROM p").append(id).append("_job_param_values as job_val ").append("WHERE ").append("job_val.job_id = p").append(id).append("_job.job_id AND ").toString();
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append("job_val.param_id = ").append(param_id).append(" AND job_val.value_id IN (").toString();
				first = true;
				for(int filter_param : fv.getAv_id_list()) {
				    if (!first) {
				    	sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(",").toString();
				    }
				    sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(filter_param).toString();
				    first = false;
				}
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append("))").toString();
			}
			prevId = i.getId();
		}
		// GROUP BY res_id collapses duplicate rows from the joins. The cast makes text values sort
		// numerically, so "10" ranks above "9". LIMIT k keeps the k highest.
		sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" GROUP BY res_id").toString();
		sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" ORDER BY cast(res_value as decimal(15,5)) DESC LIMIT ").append(k).toString();

		DatabaseResult rs = Database.query(sqlSelectResults);
		while (rs.next()) {
			results.add(Result.get(rs.getInt("res_id"), this.process_id));

		}
		// The SQL order only chooses the top k; the returned order is the one Result's compareTo
		// defines.
		Collections.sort(results);

		return results;
	}

	/**
	 * Maps each non-objective parameter of curProcessId to the value ids a job may have. The
	 * parameter that matches fixedParam by both id and process id gets only fixedValueId; the
	 * others take the list stored for filter. Both ids are compared because each process numbers
	 * its parameters in its own table, so the same param id can occur in two processes. filter and
	 * fixedParam must be non-null.
	 */
	private HashMap<Integer, ArrayList<Integer>> getAllowedValuesFromFilter(
			Integer curProcessId, Filter filter, Param fixedParam,
			Integer fixedValueId) {
		HashMap<Integer, ArrayList<Integer>> result = new HashMap<Integer, ArrayList<Integer>>();
		List<Param> params = Process.selectParams(curProcessId,
				new ArrayList<Param>());
		for (Param param : params) {
			ArrayList<Integer> temp = new ArrayList<Integer>();
			if (param.getId().equals(fixedParam.getId())
					&& param.getProcess_id().equals(fixedParam.getProcess_id())) {
				temp.add(fixedValueId);
			} else {
				FilterValues fValues = FilterValues
						.SelectByFilterIdAndParamId(curProcessId,
								filter.getId(), param.getId(),
								new FilterValues());
				temp = fValues.getAv_id_list();
			}
			result.put(param.getId(), temp);
		}
		return result;
	}

	/**
	 * Same query shape as getResults, but the value lists come from getAllowedValuesFromFilter, so
	 * fixedParam is pinned to fixedValueId in whichever process of the chain it belongs to.
	 * filterToUse must hold a filter for this process and for each predecessor.
	 */
	public ArrayList<Result> getResultsVariingOverFilter(int wf_id, int k,
			HashMap<Integer, Filter> filterToUse, Param fixedParam,
			Integer fixedValueId) {
		ArrayList<Process> prevProcesses = Process.getPrevProcesses(wf_id, this,
				new ArrayList<Process>());
		HashMap<Integer, ArrayList<Integer>> fvForObjective = null;
		fvForObjective = getAllowedValuesFromFilter(this.process_id, filterToUse.get(this.process_id), fixedParam, fixedValueId);

		ArrayList<Result> results = new ArrayList<Result>();
		String sqlSelectResults = new StringBuilder().append("SELECT p").append(
				process_id).append(
				"r.result_id AS res_id, p").append(process_id).append(
				"r.value AS res_value FROM p").append(process_id).append(
				"_result AS p").append(process_id).append("r, p").append(
				process_id).append("_job").toString();
		for (Process i : prevProcesses) {
			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(", p").append(id).append("_job").toString();
		}
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" WHERE p").append(process_id).append(
						"r.job_id = p").append(process_id).append(
						"_job.job_id ").toString();
		// get n objectives
		ArrayList<AllowedValue> objectives = FilterView
				.getSelectedObjectives();
		ArrayList<AllowedValue> objectivesFiltered = new ArrayList<AllowedValue>();
		for (AllowedValue av : objectives)
			if (av.getProcess_id().equals(this.process_id))
				objectivesFiltered.add(av);
		if (objectivesFiltered.size() == 0)
			return new ArrayList<Result>();
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" AND  p").append(process_id).append(
						"r.objective_id IN (").toString();

		boolean first = true;
		for (AllowedValue av : objectivesFiltered) {
			if (!first) {
				sqlSelectResults = new StringBuilder().append(
						sqlSelectResults).append(",").toString();
			}
			sqlSelectResults = new StringBuilder().append(
					sqlSelectResults).append(av.getId()).toString();
			first = false;
		}
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(") ").toString();
		// No objective check is needed here because selectParams already leaves out the
		// __OBJECTIVE parameter.
		for (Integer param_id : fvForObjective.keySet()) {
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append("AND EXISTS (SELECT 1 FROM p").append(
							process_id).append("_job_param_values as job_val ")
					.append("WHERE ").append("job_val.job_id = p").append(
							process_id).append("r.job_id AND ")
					.toString();
			ArrayList<Integer> fv = fvForObjective
					.get(param_id);
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(
							"job_val.param_id = ").append(param_id).append(
							" AND job_val.value_id IN (")
					.toString();
			first = true;
			// The same empty-selection rule as in getResults applies: show the dialog and return
			// null.
			if (fv.size() < 1) {
				MessageBox messageBox = new MessageBox(new Shell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox
						.setMessage("You have to select at least one value per parameter!");
				messageBox.setText("Invalid number of selected values");
				messageBox.open();
				return null;
			}
			for (int filter_param : fv) {

				if (!first) {
					sqlSelectResults = new StringBuilder().append(
							sqlSelectResults).append(",").toString();
				}
				sqlSelectResults = new StringBuilder().append(
						sqlSelectResults).append(filter_param)
						.toString();
				first = false;
			}
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(
						"))").toString();

		}

		// Links the chain exactly as getResults does, but each predecessor's value lists come from
		// its own filter in filterToUse, with fixedParam pinned again.
		int prevId = this.process_id;
		for (Process i : prevProcesses) {
			HashMap<Integer, ArrayList<Integer>> processParams = null;
			processParams = getAllowedValuesFromFilter(i.getId(), filterToUse.get(i.getId()), fixedParam, fixedValueId);

			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(" AND p").append(id).append("_job.job_id = p")
					.append(prevId).append("_job.prev_job_id ").toString();

			for (Integer param_id : processParams.keySet()) {

				sqlSelectResults = new StringBuilder().append(sqlSelectResults)
						.append(" AND EXISTS (SELECT 1 FROM p").append(id)
						.append("_job_param_values as job_val ").append(
								"WHERE ").append("job_val.job_id = p").append(
								id).append("_job.job_id AND ").toString();
				ArrayList<Integer> fv = processParams
						.get(param_id);
				sqlSelectResults = new StringBuilder().append(sqlSelectResults)
						.append(
								"job_val.param_id = ").append(param_id).append(
								" AND job_val.value_id IN (")
						.toString();
				first = true;
				if (fv.size() < 1) {
					MessageBox messageBox = new MessageBox(new Shell(),
							SWT.ICON_ERROR | SWT.OK);
					messageBox
							.setMessage("You have to select at least one value per parameter!");
					messageBox.setText("Invalid number of selected values");
					messageBox.open();
					return null;
				}
				for (int filter_param : fv) {
					if (!first) {
						sqlSelectResults = new StringBuilder().append(
								sqlSelectResults).append(",").toString();
					}
					sqlSelectResults = new StringBuilder().append(
							sqlSelectResults).append(filter_param)
							.toString();
					first = false;
				}
				sqlSelectResults = new StringBuilder().append(sqlSelectResults)
						.append(
							"))").toString();
			}
			prevId = i.getId();
		}
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" GROUP BY res_id").toString();
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" ORDER BY cast(res_value as decimal(15,5)) DESC LIMIT ")
				.append(k).toString();
		DatabaseResult rs = Database.query(sqlSelectResults);
		while (rs.next()) {
			results.add(Result.get(rs.getInt("res_id"),
					this.process_id));

		}
		Collections.sort(results);

		return results;
	}
	/**
	 * Ranks results of a single objective among jobs whose prev_job_id equals previous_job_id,
	 * with no parameter filtering and no chain walk. The p<id>r and p<id>_job aliases built from
	 * objective.getProcess_id() only name tables in the FROM list when that id equals this
	 * process's id.
	 */
	public ArrayList<Result> getGlobalResults(int wf_id, int k, AllowedValue objective, int previous_job_id) {
		ArrayList<Result> results = new ArrayList<Result>();
		String sqlSelectResults = new StringBuilder().append("SELECT p").append(
				process_id).append(
				"r.result_id AS res_id, p").append(process_id).append(
				"r.value AS res_value FROM p").append(process_id).append(
				"_result AS p").append(process_id).append("r, p").append(
				process_id).append("_job").toString();

		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" WHERE p").append(process_id).append(
						"r.job_id = p").append(process_id).append(
						"_job.job_id ").toString();
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" AND p").append(objective.getProcess_id()).append(
						"r.objective_id = ").append(objective.getId())
				.toString();

		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" AND p").append(objective.getProcess_id()).append(
						"_job.prev_job_id = ").append(previous_job_id).toString();

		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" GROUP BY res_id").toString();
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" ORDER BY cast(res_value as decimal(15,5)) DESC LIMIT ")
				.append(k).toString();
		
		DatabaseResult rs = Database.query(sqlSelectResults);

		while (rs.next()) {
			results.add(Result.get(rs.getInt("res_id"),
					this.process_id));

		}
		Collections.sort(results);
		return results;
	}
	
	/**
	 * Same as the four-argument overload, but only results of the jobs in privateJobs qualify.
	 */
	public ArrayList<Result> getGlobalResults(int wf_id, int k, AllowedValue objective, int previous_job_id, HashSet<Job> privateJobs) {
		// Each id is written with a leading comma, and replaceFirst then removes the first one.
		// Jobs 10 and 11 give " (,10,11", then " (10,11", then " (10,11) ". An empty set leaves "
		// () ".
		String jobListString =" (";
		for(Job job : privateJobs) {
			jobListString =  new StringBuilder().append(jobListString).append(",").append(job.getId()).toString();
		}
		jobListString = new StringBuilder().append(jobListString.replaceFirst(",", "")).append(") ").toString();
		
		ArrayList<Result> results = new ArrayList<Result>();
		String sqlSelectResults = new StringBuilder().append("SELECT p").append(
				process_id).append(
				"r.result_id AS res_id, p").append(process_id).append(
				"r.value AS res_value FROM p").append(process_id).append(
				"_result AS p").append(process_id).append("r, p").append(
				process_id).append("_job").toString();

		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" WHERE p").append(process_id).append(
						"r.job_id IN ").append(jobListString).toString();
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" AND p").append(process_id).append(
						"r.job_id = p").append(process_id).append(
						"_job.job_id ").toString();
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" AND p").append(objective.getProcess_id()).append(
						"r.objective_id = ").append(objective.getId())
				.toString();

		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" AND p").append(objective.getProcess_id()).append(
						"_job.prev_job_id = ").append(previous_job_id).toString();

		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" GROUP BY res_id").toString();
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" ORDER BY cast(res_value as decimal(15,5)) DESC LIMIT ")
				.append(k).toString();
				
		DatabaseResult rs = Database.query(sqlSelectResults);

		while (rs.next()) {
			results.add(Result.get(rs.getInt("res_id"),
					this.process_id));

		}
		Collections.sort(results);
		
		return results;
	}
	/**
	 * Picks up to k results, one per round, each being the best one left for objective and
	 * previous_job_id. From the second round on, a candidate is rejected when its job shares every
	 * categorical value of this process with an earlier pick. With k = 3: round one takes the
	 * overall best A, round two the best unlike A, and round three the best unlike both. A round
	 * that finds nothing adds nothing, and so do the rounds after it, so fewer than k results may
	 * come back.
	 */
	public ArrayList<Result> getResultsDistinctCatSettings(int wf_id, int k, AllowedValue objective, int previous_job_id) {
		ArrayList<Result> res = new ArrayList<Result>();
		for(int i=0;i<k;i++) {// repeat this line until k is reached by finding a new categorical setting
			String sqlSelectResults = new StringBuilder().append(" SELECT p").append(
					process_id).append(
					"r.result_id AS res_id, p").append(process_id).append(
					"r.value AS res_value FROM p").append(process_id).append(
					"_result AS p").append(process_id).append("r, p").append(
					process_id).append("_job").toString();

			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(" WHERE p").append(process_id).append(
							"r.job_id = p").append(process_id).append(
							"_job.job_id ").toString();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(" AND p").append(objective.getProcess_id()).append(
							"r.objective_id = ").append(objective.getId())
					.toString();
			
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)				
					.append(" AND p").append(objective.getProcess_id()).append(
							"_job.prev_job_id = ").append(previous_job_id).toString();
			
			
			
			// Each earlier pick r adds one NOT EXISTS block. Inside it, one EXISTS clause per
			// categorical parameter of r requires the same value, so the block is true only for a
			// candidate equal to r on all of them.
			for(Result r : res) {// check existance of other categorical parameter values
				sqlSelectResults = new StringBuilder().append(sqlSelectResults)
						.append(" AND NOT EXISTS( SELECT * FROM p").append(process_id).append("_job, p").append(process_id)
						.append("_job_param_values").toString();
				sqlSelectResults = new StringBuilder().append(sqlSelectResults)
						.append(" WHERE p").append(process_id).append("r.job_id = p")
						.append(process_id).append("_job.job_id ").toString();
				sqlSelectResults = new StringBuilder().append(sqlSelectResults)
						.append(" AND p").append(process_id).append("r.job_id = p")
						.append(process_id).append(
								"_job_param_values.job_id ").toString();			
				
				sqlSelectResults = new StringBuilder().append(sqlSelectResults)
						.append(" AND p").append(process_id)
						.append("r.objective_id = ").append(objective.getId())
						.toString();
		
				sqlSelectResults = new StringBuilder().append(sqlSelectResults)
						.append(" AND p").append(objective.getProcess_id()).append(
								"_job.prev_job_id = ").append(previous_job_id).toString();
				
				
				// Only parameters of this process with a type at or above PARAM_TYPE_CATEGORICAL
				// take part; predecessor and continuous parameters are ignored when comparing
				// settings.
				for(Param p : r.getParamValueSettings().keySet()) {
					if(p.getProcess_id().equals(process_id))// don't include prev processes
					{
						if(p.getType() >= Param.PARAM_TYPE_CATEGORICAL) {// 2 ~ categorical parameter
							sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" AND EXISTS(SELECT p").append(process_id).append("r.result_id AS res_id FROM p").append(process_id).append("_job, p").append(process_id)
									.append("_job_param_values").toString();
							sqlSelectResults = new StringBuilder().append(sqlSelectResults)
									.append(" WHERE p").append(process_id).append("r.job_id = p")
									.append(process_id).append("_job.job_id ").toString();
							sqlSelectResults = new StringBuilder().append(sqlSelectResults)
									.append(" AND p").append(process_id).append("r.job_id = p")
									.append(process_id).append(
											"_job_param_values.job_id ").toString();			
							sqlSelectResults = new StringBuilder().append(sqlSelectResults)
									.append(" AND p").append(process_id)
									.append("r.objective_id = ").append(objective.getId())
									.toString();
									
							
							sqlSelectResults = new StringBuilder().append(sqlSelectResults)
									.append(" AND p").append(objective.getProcess_id()).append(
											"_job.prev_job_id = ").append(previous_job_id).toString();
							

							sqlSelectResults = new StringBuilder().append(sqlSelectResults)
									.append(" AND p").append(process_id).append("_job_param_values.param_id = ").append(p.getId())
									.append(" AND p").append(process_id).append("_job_param_values.value_id = ").append(r.getParamValueSettings().get(p).getId()).toString();
							sqlSelectResults = new StringBuilder().append(sqlSelectResults)
								.append(") ").toString();
						}									
					}					
				}
				sqlSelectResults = new StringBuilder().append(sqlSelectResults)				
						.append(") ").toString();
			}						
			// LIMIT 1 makes each round pick just the single highest value still allowed.
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(" GROUP BY res_id").toString();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(" ORDER BY cast(res_value as decimal(15,5)) DESC LIMIT 1").toString();
			DatabaseResult rs = Database.query(sqlSelectResults);
			while (rs.next()) {
				res.add(Result.get(rs.getInt("res_id"),
						this.process_id));
				Result.get(rs.getInt("res_id"),
						this.process_id).getParamValueSettings();
			}
		}
		return res;		
	}

	/**
	 * Returns every result of this process, ranked, whose continuous parameter values fall within
	 * the per-parameter bounds in conditionMin and conditionMax. Categorical parameters accept all
	 * of their allowed values. The workflow's filter for this process must exist, because
	 * SelectFilterInWorkflow returns null otherwise and f.getId() would throw. There is no LIMIT
	 * here.
	 */
	public ArrayList<Result> getGlobalResults(
			Integer wf_id, HashMap<Integer, Double> conditionMin, HashMap<Integer, Double> conditionMax) {
				
		
		ArrayList<Process> prevProcesses = Process.getPrevProcesses(wf_id, this,
				new ArrayList<Process>());
		// The filter values loaded here serve only the empty-selection check below; the value
		// lists in the SQL come from the bounds or from all allowed values.
		Filter f = Process.SelectFilterInWorkflow(process_id, wf_id, new Filter());
		HashMap<Integer,FilterValues> fvForObjective = new HashMap<Integer, FilterValues>();
		for(Param p : Process.selectParams(process_id, new ArrayList<Param>())) {
			FilterValues fv = FilterValues.SelectByFilterIdAndParamId(process_id, f.getId(), p.getId(),new FilterValues());
			fvForObjective.put(p.getId(), fv);
		}
		ArrayList<Result> results = new ArrayList<Result>();
		String sqlSelectResults = new StringBuilder().append("SELECT p")
				.append(process_id)
				.append("r.result_id AS res_id, p")
				.append(process_id).append("r.value AS res_value FROM p")
				.append(process_id).append("_result AS p").append(process_id)
				.append("r, p").append(process_id).append("_job").toString();
		// Unlike getResults, each predecessor's result table is joined too, so its EXISTS checks
		// below match on p<id>r.job_id.
		for (Process i : prevProcesses) {
			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(", p").append(id).append("_result AS p")
					.append(id).append("r, p").append(id).append("_job")
					.toString();
		}
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" WHERE p")
				.append(process_id).append("r.job_id = p")
				.append(process_id).append("_job.job_id ").toString();
		
		
		for (Integer param_id : fvForObjective.keySet()) {
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append("AND EXISTS (SELECT 1 FROM p")
					.append(process_id).append("_job_param_values as job_val ")
					.append("WHERE ").append("job_val.job_id = p")
					.append(process_id).append("r.job_id AND ")
					.toString();
			FilterValues fv = fvForObjective
					.get(param_id);
			sqlSelectResults = new StringBuilder()
					.append(sqlSelectResults)
					.append(
							"job_val.param_id = ")
					.append(param_id)
					.append(" AND job_val.value_id IN (")
					.toString();
			boolean first = true;
			if (fv.getAv_id_list().size() < 1) {
				MessageBox messageBox = new MessageBox(new Shell(),SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("You have to select at least one value per parameter!");
				messageBox.setText("Invalid number of selected values");
				messageBox.open();
				return null;
			}
			// Continuous parameters accept only the allowed values Param.selectAllowedValueIds
			// returns for the bounds of that parameter id; categorical ones accept every allowed
			// value of the parameter.
			if(Param.get(param_id, process_id).getType() < Param.PARAM_TYPE_CATEGORICAL) { // restrict continous param according to the chosen interval from the scatter plot.
				List<AllowedValue> allowedValues = Param.selectAllowedValueIds(param_id, process_id, new ArrayList<AllowedValue>(), conditionMin.get(param_id), conditionMax.get(param_id));
				// An interval without an allowed value leaves no result.
				if (allowedValues.isEmpty())
					return results;
				for (AllowedValue filter_param : allowedValues) {

					if (!first) {
						sqlSelectResults = new StringBuilder()
								.append(sqlSelectResults).append(",")
								.toString();
					}
					sqlSelectResults = new StringBuilder()
							.append(sqlSelectResults).append(
									filter_param.getId())
							.toString();
					first = false;
				}
			} else {
				for (AllowedValue filter_param : Param.selectAllowedValues(param_id, process_id, new ArrayList<AllowedValue>())) {

					if (!first) {
						sqlSelectResults = new StringBuilder()
								.append(sqlSelectResults).append(",")
								.toString();
					}
					sqlSelectResults = new StringBuilder()
							.append(sqlSelectResults).append(
									filter_param.getId())
							.toString();
					first = false;
				}
			}
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append("))").toString();
		}		

		
		// Predecessors use FilterView's default filter, since null is passed, and they must each
		// have at least one selected value per parameter or the method returns null.
		int prevId = this.process_id;
		for (Process i : prevProcesses) {
			HashMap<Integer, FilterValues> processParams = null;
			processParams = FilterView.getFilterForProcess(wf_id,
					i.getId(), null);

			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(" AND p").append(id).append("r.job_id = p")
					.append(id).append("_job.job_id ").toString();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(" AND p").append(id).append("_job.job_id = p")
					.append(prevId).append("_job.prev_job_id ").toString();

			for (Integer param_id : processParams.keySet()) {

				sqlSelectResults = new StringBuilder().append(sqlSelectResults)
						.append(" AND EXISTS (SELECT 1 FROM p").append(id)
						.append("_job_param_values as job_val ").append(
								"WHERE ").append("job_val.job_id = p").append(
								id).append("r.job_id AND ").toString();
				FilterValues fv = processParams
						.get(param_id);
				sqlSelectResults = new StringBuilder().append(sqlSelectResults)
						.append(
								"job_val.param_id = ").append(param_id).append(
								" AND job_val.value_id IN (")
						.toString();
				boolean first = true;
				if (fv.getAv_id_list().size() < 1) {
					MessageBox messageBox = new MessageBox(new Shell(),
							SWT.ICON_ERROR | SWT.OK);
					messageBox
							.setMessage("You have to select at least one value per parameter!");
					messageBox.setText("Invalid number of selected values");
					messageBox.open();
					return null;
				}
				for (int filter_param : fv.getAv_id_list()) {
					if (!first) {
						sqlSelectResults = new StringBuilder().append(
								sqlSelectResults).append(",").toString();
					}
					sqlSelectResults = new StringBuilder().append(
							sqlSelectResults).append(filter_param)
							.toString();
					first = false;
				}
				sqlSelectResults = new StringBuilder().append(sqlSelectResults)
						.append(
							"))").toString();
			}
			prevId = i.getId();
		}
		sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" GROUP BY res_id").toString();
		sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" ORDER BY cast(res_value as decimal(15,5)) DESC").toString();
		DatabaseResult rs = Database.query(sqlSelectResults);
		while (rs.next()) {
			results.add(Result.get(rs.getInt("res_id"),
					this.process_id));
		}
		Collections.sort(results);
		return results;
	}
	
	/**
	 * For each objective of this process, maps every allowed value of paramToVary to the best
	 * result whose job has that value. Unless ignoreFilter is set, every other parameter from
	 * fixedValues that belongs to this process or a predecessor is pinned. The map stays empty
	 * when paramToVary belongs to neither. The TreeMap orders entries by AllowedValue's natural
	 * order.
	 */
	public HashMap<Integer,TreeMap<AllowedValue, Result>> getResultsWithVariingParameter(int wf_id, Param paramToVary, HashMap<Param, AllowedValue> fixedValues, boolean ignoreFilter) {
		HashMap<Integer,TreeMap<AllowedValue, Result>> results = new HashMap<Integer,TreeMap<AllowedValue,Result>>();
		
		
		// get objectives
		ArrayList<AllowedValue> objectives = Process.selectObjectives(this.process_id);
		
		ArrayList<Process> prevProcesses = Process.getPrevProcesses(wf_id, this,
				new ArrayList<Process>());
		// The shared base query is built once and copied for each value of paramToVary, so it must
		// not yet contain GROUP BY or LIMIT.
		String sqlSelectResults = new StringBuilder().append("SELECT p").append(
				process_id).append(
				"r.result_id AS res_id, p").append(process_id).append(
				"r.value AS res_value FROM p").append(process_id).append(
				"_result AS p").append(process_id).append("r, p").append(
				process_id).append("_job").toString();
		for (Process i : prevProcesses) {
			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(", p").append(id).append("_job").toString();
		}
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" WHERE p").append(process_id).append(
						"r.job_id = p").append(process_id).append("_job.job_id")
				.toString();		
		
		int prevId = this.process_id;
		for (Process i : prevProcesses) {			
			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" AND p").append(id).append("_job.job_id = p").append(prevId).append("_job.prev_job_id ").toString();
			prevId = i.getId();
		}	
		
		if(!ignoreFilter) {
			// get fixed params (all others besides the specified)
			for (Param param : fixedValues.keySet()) {
				// A parameter takes part only if it belongs to this process or a predecessor;
				// otherwise its p<id>_job alias would not be in the FROM list.
				Boolean parameterBelongsToThisOrPreviousProcesses = (param.getProcess_id().equals(process_id));
				for (Process prevProc : prevProcesses) {
					if(prevProc.getId().equals(param.getProcess_id())){
						parameterBelongsToThisOrPreviousProcesses = true;
					}
				}
				// paramToVary is excluded from the pinned parameters by both id and process id,
				// since each value of it is tried in its own query below.
				if(parameterBelongsToThisOrPreviousProcesses && !(param.getId().equals(paramToVary.getId()) && param.getProcess_id().equals(paramToVary.getProcess_id()))) {
					sqlSelectResults = new StringBuilder().append( sqlSelectResults).append(" AND EXISTS (SELECT 1 FROM p").append(param.getProcess_id()).append("_job_param_values as job_val ").append("WHERE ")
							.append("job_val.job_id = p").append(param.getProcess_id()).append("_job.job_id AND ")
							.toString();
					sqlSelectResults = new StringBuilder().append(sqlSelectResults).append("job_val.param_id = ").append(param.getId()).append(" AND job_val.value_id = ").append(fixedValues.get(param).getId()).append(")").toString();
				}
			}	
		}
		// Each allowed value id of paramToVary becomes one query; a value with no matching result
		// leaves no entry in the TreeMap.
		ArrayList<Integer> realValues = new ArrayList<Integer>();
		List<AllowedValue> avs = Param.selectAllowedValues(paramToVary.getId(), paramToVary.getProcess_id(), new ArrayList<AllowedValue>());
		for(AllowedValue av : avs) {
			realValues.add(av.getId());
		}
		
		// check if paramToVary belongs to this process or to a previous one
		Boolean varyParamBelongsToProcess = (paramToVary.getProcess_id().equals(this.process_id));
		for(Process proc: prevProcesses) {
			varyParamBelongsToProcess = varyParamBelongsToProcess | (proc.getId().equals(paramToVary.getProcess_id())); 
		}
		if(varyParamBelongsToProcess) {
			for(AllowedValue av : objectives) {
				int objectiveId = av.getId();
				if(results.get(objectiveId)==null)
					results.put(objectiveId, new TreeMap<AllowedValue, Result>());
				// check if the objective is from the given process			
				Boolean objectiveBelongsToProcess = (av.getProcess_id().equals(this.process_id));			
				if (objectiveBelongsToProcess){					
					// When paramToVary is this process's objective parameter, its allowed values
					// are objective ids themselves. Each value then becomes the objective_id
					// condition instead of a job_val condition.
					if(paramToVary.getProcess_id().equals(this.process_id) && paramToVary.getId().equals(selectObjectiveParameter(this.process_id).getId())) {
						for (Integer curVal : realValues) {
							String newStmt = sqlSelectResults;						
							newStmt = new StringBuilder().append(newStmt).append(" AND p").append(this.process_id).append("r.objective_id = ").append(curVal).toString();
							newStmt = new StringBuilder().append(newStmt).append(" GROUP BY res_id ORDER BY cast(res_value as decimal(15,5)) DESC limit 1").toString();
							DatabaseResult rs = Database.query(newStmt);
							while (rs.next()) {
								Result result = Result.get(rs.getInt("res_id"), this.process_id);										
								results.get(objectiveId).put(AllowedValue.get(curVal, paramToVary.getProcess_id()), result);
							}		
						}				
					} else {
						// Each query adds one EXISTS clause pinning paramToVary to curVal and
						// restricts results to the current objective; LIMIT 1 keeps only the best,
						// which is stored under curVal.
						for (Integer curVal : realValues) {
							String newStmt = sqlSelectResults;
							newStmt = new StringBuilder().append(newStmt).append(" AND EXISTS (SELECT 1 FROM p").append(paramToVary.getProcess_id()).append("_job_param_values as job_val ").append("WHERE ")
										.append("job_val.job_id = p").append(paramToVary.getProcess_id()).append("_job.job_id AND ")
										.toString();
							newStmt = new StringBuilder().append(newStmt).append("job_val.param_id = ").append(paramToVary.getId()).append(" AND job_val.value_id = ").append(curVal).append(")").toString();
							newStmt = new StringBuilder().append(newStmt).append(" AND p").append(this.process_id).append("r.objective_id = ").append(objectiveId).toString();
							newStmt = new StringBuilder().append(newStmt).append(" GROUP BY res_id ORDER BY cast(res_value as decimal(15,5)) DESC limit 1").toString();
							DatabaseResult rs = Database.query(newStmt);
							while (rs.next()) {
								Result result = Result.get(rs.getInt("res_id"), this.process_id);										
								results.get(objectiveId).put(AllowedValue.get(curVal, paramToVary.getProcess_id()), result);
							}		
						}
					}				
				}
			}
		}
		
		return results;
	}
	
	/**
	 * Looks for a job of process_id whose every parameter, in this process and each predecessor
	 * along prev_job_id, has exactly the given value, and returns it or null. paramValues must
	 * hold an entry for every parameter selectParams returns for those processes, or getId() on
	 * the missing entry throws. When several jobs match, the last row read is returned.
	 */
	public static Job existsJobWithSetting(int wf_id, HashMap<Param, AllowedValue> paramValues, int process_id) {
		ArrayList<Process> prevProcesses = Process.getPrevProcesses(wf_id, Process.get(process_id),
				new ArrayList<Process>());
		HashSet<Param> deleteKeys = new HashSet<Param>();
		
		// Keeps only entries for parameters of this process or a predecessor, so the value lookups
		// below only find parameters whose tables are in the query.
		HashMap<Param, AllowedValue> cleanedParamValues = new HashMap<Param, AllowedValue>();
		for(Param p : paramValues.keySet()) {	
			Boolean paramBelongsToProcess = p.getProcess_id() == process_id;			
			for(Process proc : prevProcesses)
			{
				paramBelongsToProcess = paramBelongsToProcess | (proc.getId().equals(p.getProcess_id()));
			}
			if(!paramBelongsToProcess){
				deleteKeys.add(p);
			} else {
				cleanedParamValues.put(p, paramValues.get(p));
			}				
		}		
		String sqlSelectResults = new StringBuilder().append("SELECT p").append(process_id).append("j.job_id AS job_id FROM p").append( process_id).append("_job AS p").append(process_id).append("j ").toString();
		
		for (Process i : prevProcesses) {
			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(", p").append(id).append("_job AS p").append(id)
					.append("j ").toString();
		}		
		// "p<id>j.job_id = p<id>j.job_id" is always true; it lets every later condition start with
		// AND.
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" WHERE p").append(process_id).append("j.job_id = p").append(process_id).append("j.job_id ").toString();			
		for(Param param:Process.selectParams(process_id, new ArrayList<Param>())) {			
				sqlSelectResults = new StringBuilder().append( sqlSelectResults).append(" AND EXISTS (SELECT 1 FROM p").append(process_id).append("_job_param_values as job_val ").append("WHERE ")
						.append("job_val.job_id = p").append(process_id).append("j.job_id AND ")
						.toString();
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append("job_val.param_id = ").append(param.getId()).append(" AND job_val.value_id = ").append(cleanedParamValues.get(param).getId()).toString();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(")").toString();
		}		
		// Chains the predecessors exactly as the result queries do, but on the j aliases, and pins
		// each of their parameters to the given value.
		int prevId = process_id;
		for (Process i : prevProcesses) {
			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" AND p").append(id).append("j.job_id = p").append(prevId).append("j.prev_job_id ").toString();
			for(Param param:Process.selectParams(id, new ArrayList<Param>())) {			
				sqlSelectResults = new StringBuilder().append( sqlSelectResults).append(" AND EXISTS (SELECT 1 FROM p").append(id).append("_job_param_values as job_val ").append("WHERE ")
						.append("job_val.job_id = p").append(id).append("j.job_id AND ")
						.toString();
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append("job_val.param_id = ").append(param.getId()).append(" AND job_val.value_id = ").append(cleanedParamValues.get(param).getId()).toString();
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(")").toString();
			}		
			prevId = i.getId();
		}
		DatabaseResult rs = Database.query(sqlSelectResults);
		Job res = null;
		while(rs.next()){
			res = Job.get(rs.getInt("job_id"), process_id);
		}
		return res;
	}

	
	/**
	 * Returns the results for objective_id of every job in the chain whose parameters all equal
	 * the given values, ranked by numeric value and then sorted by Result's own order. Parameter
	 * filtering follows existsJobWithSetting, so paramValues must cover every parameter of
	 * process_id and its predecessors.
	 */
	public static ArrayList<Result> getSpecificResults(int wf_id, HashMap<Param, AllowedValue> paramValues, int process_id, int objective_id) {
		ArrayList<Process> prevProcesses = Process.getPrevProcesses(wf_id, Process.get(process_id),
				new ArrayList<Process>());
		HashSet<Param> deleteKeys = new HashSet<Param>();
		
		HashMap<Param, AllowedValue> cleanedParamValues = new HashMap<Param, AllowedValue>();
		for(Param p : paramValues.keySet()) {	
			Boolean paramBelongsToProcess = p.getProcess_id() == process_id;			
			for(Process proc : prevProcesses)
			{
				paramBelongsToProcess = paramBelongsToProcess | (proc.getId().equals(p.getProcess_id()));
			}
			if(!paramBelongsToProcess){
				deleteKeys.add(p);
			} else {
				cleanedParamValues.put(p, paramValues.get(p));
			}				
		}		
		ArrayList<Result> results = new ArrayList<Result>();
		String sqlSelectResults = new StringBuilder().append("SELECT p").append(
				process_id).append(
				"r.result_id AS res_id, p").append(process_id).append(
				"r.value AS res_value FROM p").append(process_id).append(
				"_result AS p").append(process_id).append("r, p").append(
				process_id).append("_job").toString();
		for (Process i : prevProcesses) {
			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults)
					.append(", p").append(id).append("_result AS p")
					.append(id).append("r, p").append(id).append("_job")
					.toString();
		}
		// The objective is fixed in the first WHERE clause, so each job adds at most one result
		// row for it.
		sqlSelectResults = new StringBuilder().append(sqlSelectResults)
				.append(" WHERE p").append(process_id).append(
						"r.job_id = p").append(process_id).append(
								"_job.job_id AND p").append(process_id).append(
										"r.objective_id = ").append(objective_id).append(" ")
				.toString();			
		for(Param param:Process.selectParams(process_id, new ArrayList<Param>())) {			
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append("AND EXISTS (SELECT 1 FROM p").append(process_id).append("_job_param_values as job_val ").append("WHERE ")
						.append("job_val.job_id = p").append(process_id).append("r.job_id AND ")
						.toString();
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append("job_val.param_id = ").append(param.getId()).append(" AND job_val.value_id = ").append(cleanedParamValues.get(param).getId()).toString();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(")").toString();
		}		
		int prevId = process_id;
		for (Process i : prevProcesses) {
			int id = i.getId();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" AND p").append(id).append("r.job_id = p").append(id).append("_job.job_id ").toString();
			sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" AND p").append(id).append("_job.job_id = p").append(prevId).append("_job.prev_job_id ").toString();
			for(Param param:Process.selectParams(id, new ArrayList<Param>())) {			
				sqlSelectResults = new StringBuilder().append( sqlSelectResults).append(" AND EXISTS (SELECT 1 FROM p").append(id).append("_job_param_values as job_val ").append("WHERE ")
						.append("job_val.job_id = p").append(id).append("r.job_id AND ")
						.toString();
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append("job_val.param_id = ").append(param.getId()).append(" AND job_val.value_id = ").append(cleanedParamValues.get(param).getId()).toString();
				sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(")").toString();
			}		
			prevId = i.getId();
		}
		sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" GROUP BY res_id").toString();
		sqlSelectResults = new StringBuilder().append(sqlSelectResults).append(" ORDER BY cast(res_value as decimal(15,5)) DESC").toString();
		DatabaseResult rs = Database.query(sqlSelectResults);
		while (rs.next()) {
			results.add(Result.get(rs.getInt("res_id"),
					process_id));		
		}
		Collections.sort(results);
		return results;
	}
	
	/**
	 * Builds new Process objects from the rows instead of taking them from INSTANCES, so they are
	 * not the cached instances; they are appended to procs and that list is returned.
	 */
	public static synchronized List<Process> selectProcessesByCategory(
			String cat, List<Process> procs) {
		SelectProcessesByCategory.setString(1, cat);
		DatabaseResult rs = SelectProcessesByCategory.query();
		while (rs.next()) {
			Process temp = new Process();
			temp.setCategory(cat);
			temp.setExecutable(rs.getString("executable"));
			temp.setName(rs.getString("process_name"));
			temp.setResultPath(rs.getString("result_path"));
			temp.setVersion(rs.getString("version"));
			temp.setId(rs.getInt("process_id"));
			procs.add(temp);
		}
		return procs;
	}
	
	/**
	 * Names are matched exactly, and each matching row adds its own fresh, uncached Process to
	 * procs.
	 */
	public static synchronized List<Process> selectByName(
			String name, List<Process> procs) {
		SelectByName.setString(1, name);
		DatabaseResult rs = SelectByName.query();
		while (rs.next()) {
			Process temp = new Process();
			temp.setCategory(rs.getString("category"));
			temp.setExecutable(rs.getString("executable"));
			temp.setName(rs.getString("process_name"));
			temp.setResultPath(rs.getString("result_path"));
			temp.setVersion(rs.getString("version"));
			temp.setId(rs.getInt("process_id"));
			procs.add(temp);
		}
		return procs;
	}

	/**
	 * Returns the filter recorded in wf_to_process for the process in that workflow, or null when
	 * there is none. The filter argument is only replaced, so its incoming value has no effect.
	 */
	public static synchronized Filter SelectFilterInWorkflow(Integer process_id, Integer wf_id, Filter filter) {
		int i = 1;
		SelectFilterInWorkflow.setInt(i++, wf_id);
		SelectFilterInWorkflow.setInt(i++, process_id);
		DatabaseResult rs = SelectFilterInWorkflow.query();		
		if (rs.next()) {
			filter = Filter.get(rs.getInt("filter_id"), process_id);
			return filter;
		}
		return null;
	}

	/**
	 * Private because only the row-reading methods here set an id; a Process built that way has an
	 * id and so save updates it instead of inserting.
	 */
	private void setId(int id) {
		this.process_id = id;
	}
	
	/**
	 * Appends each distinct category to the given list, a null category included if a row has one.
	 */
	public static synchronized List<String> selectCategories(List<String> categories) {
		DatabaseResult rs = SelectCategories.query();
		while (rs.next()) {
			categories.add(rs.getString("category"));
		}
		return categories;
	}

	/**
	 * Appends every parameter except the one named "__OBJECTIVE", then sorts the whole list with
	 * ParamNameComparator, including any entries the caller passed in.
	 */
	public static synchronized ArrayList<Param> selectParams(int process_id,
			ArrayList<Param> params) {
		DatabaseResult rs = SelectParamIds.get(process_id).query();
		Param p = null;
		while (rs.next()) {
			p = Param.get(rs.getInt(1), process_id);
			if(!p.getParam_name().equals("__OBJECTIVE"))
				params.add(Param.get(rs.getInt(1), process_id));
		}
		Collections.sort(params, new ParamNameComparator());
		return params;
	}

	/**
	 * Unlike selectParams, it keeps the __OBJECTIVE parameter and leaves the rows in database
	 * order.
	 */
	public static synchronized List<Param> selectParamsInclusiveObjectiveParameter(int process_id,
			List<Param> params) {
		DatabaseResult rs = SelectParamIds.get(process_id).query();
		while (rs.next()) {
			params.add(Param.get(rs.getInt(1), process_id));	
		}
		return params;
	}
			
	/**
	 * Returns the first parameter named "__OBJECTIVE", or null when the process has none.
	 */
	public static synchronized Param selectObjectiveParameter(int process_id) {
		DatabaseResult rs = SelectParamIds.get(process_id).query();	
		Param p = null;
		while (rs.next()) {
			p = Param.get(rs.getInt(1), process_id);
			if(p.getParam_name().equals("__OBJECTIVE"))
				return p;	
		}
		return null;
	}

	/**
	 * The objectives of a process are the allowed values of its __OBJECTIVE parameter, so their
	 * ids are the objective_id values in the result table. A process without that parameter makes
	 * objParam null and getId() throws.
	 */
	public static ArrayList<AllowedValue> selectObjectives(int process_id) {
		Param objParam = selectObjectiveParameter(process_id);
		ArrayList<AllowedValue> result = Param.selectAllowedValues(objParam.getId(), process_id, new ArrayList<AllowedValue>());
		return result;
	}
	
	/**
	 * Adds one entry per wf_to_process row for this process and workflow, and a stored -1 adds a
	 * null element, so callers must expect nulls in the list.
	 */
	public synchronized ArrayList<Process> selectPreviousProcesses(Integer wf_id) {
		int i = 1;
		ArrayList<Process> processes = new ArrayList<Process>();

		SelectPreviousProcess.setInt(i++, process_id);
		SelectPreviousProcess.setInt(i++, wf_id);
		DatabaseResult rs = SelectPreviousProcess.query();
		while (rs.next()) {
			if (rs.getInt(1) != -1) {
				processes.add(Process.get(rs.getInt(1)));
			} else
				processes.add(null);
		}
		return processes;
	}


	/**
	 * Loads and caches on first request; an id with no row caches a blank Process whose fields, id
	 * included, stay null.
	 */
	public static Process get(int process_id) {
		if (!INSTANCES.containsKey(process_id)) {
			INSTANCES.put(process_id, select(process_id, new Process()));
		}
		return INSTANCES.get(process_id);
	}

	public void refresh() {
		select(process_id, this);
	}

	/**
	 * A null id means the row does not exist yet, so insert creates it together with its tables;
	 * otherwise update rewrites the row.
	 */
	public void save() {
		if (process_id == null) {
			insert(this);
		} else {
			update(this);
		}
	}

	public Integer getId() {
		return process_id;
	}

	public String getName() {
		return process_name;
	}

	public void setName(String process_name) {
		this.process_name = process_name;
	}

	public String getExecutable() {
		return executable;
	}

	public void setExecutable(String executable) {
		this.executable = executable;
	}

	public String getResultPath() {
		return result_path;
	}

	public void setResultPath(String result_path) {
		this.result_path = result_path;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public String toString() {
		return process_name;
	}

	/**
	 * Compares lowercased names; a null name on either side throws a NullPointerException.
	 */
	@Override
	public int compareTo(Process arg0) {
		return process_name.toLowerCase().compareTo(arg0.getName().toLowerCase());
	}

	/**
	 * 
	 * @param wf_id
	 *            the WF ID is needed
	 * @param processIdToCheck
	 *            the ID we want to check
	 * @return returns true if processIdToCheck is either the current process or
	 *         in a process in the path to the start
	 */
	public boolean belongsProcessIdToProcessOrPreviousProcess(Integer wf_id,
			Integer processIdToCheck) {
		// The direct match is answered first, without walking the workflow through
		// getPrevProcesses.
		if(this.process_id.equals(processIdToCheck))
			return true;
		ArrayList<Process> prevProcesses = Process.getPrevProcesses(wf_id, this,
				new ArrayList<Process>());
		for(Process proc: prevProcesses) {
			if(proc.getId().equals(processIdToCheck))
				return true;
		}
		return false;
	}

}
