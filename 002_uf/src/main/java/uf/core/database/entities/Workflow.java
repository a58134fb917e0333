package uf.core.database.entities;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import uf.core.database.Database;
import uf.core.database.DatabaseResult;
import uf.core.database.DatabaseStatement;

/**
 * A cacheable workflow entity. Its processes and WfToProcess entries are
 * lazily loaded from the database, and loaded workflows are kept in a
 * soft-value cache map.
 */
public final class Workflow implements Comparable<Workflow> {

	// Prepared Statements

	private static DatabaseStatement SelectById = Database
			.prepareStatement("SELECT * FROM workflow WHERE wf_id = ?");
	private static DatabaseStatement Insert = Database
			.prepareStatement("INSERT INTO workflow (wf_name, opened) VALUES (?,?)");
	private static DatabaseStatement Update = Database
			.prepareStatement("UPDATE workflow SET wf_name = ?, opened = ? WHERE wf_id = ?");
	private static DatabaseStatement SelectAll = Database
			.prepareStatement("SELECT * FROM workflow");
	private static DatabaseStatement SelectWfProcessIds = Database
			.prepareStatement("SELECT * FROM process p, wf_to_process wfp WHERE p.process_id = wfp.process_id AND wfp.wf_id = ?");
	private static DatabaseStatement SelectWfToProcessIds = Database
			.prepareStatement("SELECT * FROM wf_to_process WHERE wf_id = ?");

	// Database Fields
	private Integer wf_id = null;
	private String wf_name = null;
	private Boolean opened = null;
	/**
	 * Lazy caches filled by getProcesses and getWfToProcess. The two flags below force a reload on
	 * the next access.
	 */
	private List<Process> wf_processes = null; // cache
	private List<WfToProcess> wf_to_process = null; // cache
	private boolean processListChanged = false; 
	private boolean wfToProcessChanged = false; 
	
	// Database Methods

	/**
	 * Selects a single row from the db and loads the data into a supplied
	 * Workflow.
	 * 
	 * @param id
	 *            The primary key of this workflow
	 * @param workflow
	 *            The instance of a Workflow to load the data into
	 * @return The loaded instance of Workflow, or null if no row was found
	 */
	private static synchronized Workflow select(int id, Workflow workflow) {
		SelectById.setInt(1, id);
		DatabaseResult rs = SelectById.query();

		if (rs.next()) {
			workflow.wf_id = rs.getInt("wf_id");
			workflow.wf_name = rs.getString("wf_name");
			workflow.opened = rs.getBoolean("opened");
			return workflow;
		}
		// Null means no row. refresh and update ignore the return value and leave the instance as
		// it was.
		return null;
	}

	/**
	 * Inserts a new row into the db using the values of an existing Workflow.
	 * Once inserted, a select is run to obtain the actual database values for
	 * the object. This is then added into the cache hash map.
	 * 
	 * @param workflow
	 *            The instance of a Workflow to load the data into
	 */
	private static void insert(Workflow workflow) {
		int i = 1;
		Insert.setString(i++, workflow.wf_name);
		Insert.setBoolean(i++, workflow.opened);
		Insert.execute();

		DatabaseResult keys = Insert.getGeneratedKeys();
		keys.next();
		
		// The row is reloaded by its generated key before caching, because the cache key is wf_id,
		// which stays null until this select.
		select(keys.getInt(1), workflow);
		INSTANCES.put(workflow.wf_id, workflow);
	}

	/**
	 * Updates a row in the db to reflect this workflow. A select is called on
	 * this workflow to reflect the actual values from the db.
	 * 
	 * @param workflow
	 *            The instance of Workflow to update the db row with
	 */
	private static void update(Workflow workflow) {
		int i = 1;
		Update.setString(i++, workflow.wf_name);
		Update.setBoolean(i++, workflow.opened);
		Update.setInt(i++, workflow.wf_id);
		Update.execute();
		// ^ the update above does not change the value of the current object's process list
		select(workflow.wf_id, workflow); 
	}

	
	/**
	 * Appends to the supplied list. Column 1 is read as the wf_to_process id and resolved through
	 * the WfToProcess cache.
	 */
	private static synchronized List<WfToProcess> selectWfToProcessIds(int id, List<WfToProcess> wf_to_process) {
		SelectWfToProcessIds.setInt(1, id);
		DatabaseResult rs = SelectWfToProcessIds.query();

		while (rs.next()) {
			wf_to_process.add(WfToProcess.get(rs.getInt(1)));
		}
		return wf_to_process;
	}
	
	/**
	 * Loads the processes which belong to the given workflow.
	 * 
	 * @param wf_id
	 *            The primary key of the workflow
	 * @param processes
	 *            A list into which the processes should be loaded
	 * @return The supplied list with all of the workflow's processes added
	 */
	public static synchronized List<Process> selectWfProcesses(int wf_id, List<Process> processes) {
		// Column 1 of each joined row is read as the process id, taken from the process table's
		// columns. Appends to the supplied list.
		SelectWfProcessIds.setInt(1, wf_id);
		DatabaseResult rs = SelectWfProcessIds.query();

		while (rs.next()) {
			processes.add(Process.get(rs.getInt(1)));
		}
		return processes;
	}
	
	// Caching
	
	
	/**
	 * Cache of loaded workflows. Values are softly referenced, so they may be
	 * garbage collected when memory is needed and reloaded on the next access.
	 */
	
	private static final Map<Integer, Workflow> INSTANCES = new MapMaker().concurrencyLevel(1).softValues().<Integer, Workflow> makeMap();

	
	/**
	 * Returns the cached workflow for the key if present. Otherwise the row is
	 * selected from the db and, if it exists, added to the cache.
	 * 
	 * @param id
	 *            The primary key of this workflow
	 * @return The new or previously loaded instance of this object at this row
	 */
	public static Workflow get(int id) {
		// Missing rows are not cached, so asking for an absent id queries every time and returns
		// null.
		if (!INSTANCES.containsKey(id)) {
			Workflow temp = select(id, new Workflow());
			if (temp != null) {
				INSTANCES.put(id, temp);
			}
		}
		return INSTANCES.get(id);
	}
	
	//DatabaseEntryMethods
	/**
	 * Refresh this instance of a workflow with the values from the database at
	 * the current workflows primary key (id).
	 */
	public void refresh() {
		select(wf_id, this);
	}

	/**
	 * Decides wether the current instance of a workflow may be inserted into the
	 * database as a new row or if it needs to update an existing row via
	 * primary key (id).
	 */
	public void save() {
		if (this.wf_id == null)
			insert(this);
		else
			update(this);
	}

	/**
	 * Fetches all the worflows in the db.
	 * 
	 * @return An array list of worflows. These will only be soft referenced if
	 *         they are loaded by this call.
	 */
	public static synchronized ArrayList<Workflow> getAllWorkflows() {
		ArrayList<Workflow> workflows = new ArrayList<Workflow>();
		DatabaseResult rs = SelectAll.query();

		while (rs.next()) {
			// Goes through get, so workflows already cached come back as the same instances.
			workflows.add(Workflow.get(rs.getInt(1)));
		}
		return workflows;
	}
	
	
	/**
	 * Lazy loads and fetches the WfToProcess object which belong to this workflow.
	 * The list is reloaded if it has been marked as changed.
	 * 
	 * @return A list of WfToProcess objects.
	 */
	
	public List<WfToProcess> getWfToProcess() {
		if ((wf_to_process == null) || wfToProcessChanged) {
			// The flag is cleared before reloading. The list is replaced, not changed in place, so
			// lists returned earlier keep their old contents.
			wfToProcessChanged = false;
			wf_to_process = selectWfToProcessIds(this.wf_id, new ArrayList<WfToProcess>());
		}
		return wf_to_process;
	}
	
	/**
	 * Lazy loads and fetches the processes which belong to this
	 * workflow. The list is reloaded if it has been marked as changed.
	 * 
	 * @return A list of processes.
	 */
	public List<Process> getProcesses() {
		if ((wf_processes == null) || processListChanged) {
			processListChanged = false;
			wf_processes = selectWfProcesses(this.wf_id, new ArrayList<Process>());
		}
		return wf_processes;
	}
	
	/**
	 *	Forces the process list to be regenerated
	 */
	public void setChanged(){
		processListChanged = true;
	}
	
	/**
	 * Forces the WfToProcess list to be regenerated
	 */
	public void setWfToProcessChanged(){
		wfToProcessChanged = true;
	}
	
	
	// Database Entry Element Accessors and Mutators
	
	public Integer getId() {
		return wf_id;
	}
	
	public String getName() {
		return wf_name;
	}

	public void setName(String wf_name) {
		this.wf_name = wf_name;
	}
	
	public Boolean getOpened(){
		return opened;
	}
	
	public void setOpened(Boolean opened){
		this.opened = opened;
	}
	
	/**
	 * Copies only id and name. opened is null and both list caches are empty, so the copy loads
	 * its own lists on demand. It equals the original, since equality is by id.
	 */
	public Workflow getCopy(){
		Workflow wf = new Workflow();
		wf.wf_id = this.getId();
		wf.wf_name = this.getName();
		
		return wf;
	}
	
	@Override
	public String toString() {
		return wf_name;
	}
	
	@Override
	public int compareTo(Workflow o) {
		// Compares names case-insensitively, so names differing only in case compare equal and a
		// sorted set keeps just one.
		return wf_name.toLowerCase().compareTo(o.getName().toLowerCase());
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is by id only, so two unsaved workflows, both with a null id, are equal.
		if(!(o instanceof Workflow))
			return false;
		if(Objects.equals(this.getId(), ((Workflow)o).getId()))
			return true;
		return false;
	}
	
	/**
	 * Concatenates each process's results in getProcesses order. k and filterToUse are passed
	 * through unchanged. Like Process.getResults it returns null when a parameter has no selected
	 * value.
	 */
	public ArrayList<Result> getResults(int k, HashMap<Integer, Filter> filterToUse){
		ArrayList<Result> results = new ArrayList<Result>();
		List<Process> processes = this.getProcesses();
		for(Process process: processes){
			ArrayList<Result> processResults = process.getResults(this.wf_id.intValue(), k, filterToUse);
			if(processResults == null)
				return null;
			results.addAll(processResults);
		}
		return results;
	}
	
	public TreeMap<Process, HashMap<Integer,TreeMap<AllowedValue, Result>>> getResultsWithVariingParameter(Param paramToVary, HashMap<Param, AllowedValue> parameterContext, boolean varyAllParameters){
		// Keyed by Process in a TreeMap, so processes that compare equal share one entry and the
		// later one overwrites it.
		TreeMap<Process, HashMap<Integer,TreeMap<AllowedValue, Result>>> results = new TreeMap<Process, HashMap<Integer,TreeMap<AllowedValue, Result>>>();
		List<Process> processes = this.getProcesses();
		for(Process process: processes){
			results.put(process, process.getResultsWithVariingParameter(this.wf_id, paramToVary, parameterContext, varyAllParameters));
		}
		return results;
	}
	
}
