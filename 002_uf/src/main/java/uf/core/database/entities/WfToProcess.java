/*
 * Maps the wf_to_process table, where each row places one process in one workflow with canvas
 * coordinates, neighbouring process ids and a filter id. Loaded rows are kept in a soft-value
 * cache. A second static map records whether each id was last inserted (false) or updated (true).
 * get reads that flag and reloads an updated row into a fresh instance. Static helpers look up
 * rows by process, or by process and workflow, and build workflow lists from those rows.
 */
package uf.core.database.entities;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uf.core.database.Database;
import uf.core.database.DatabaseResult;
import uf.core.database.DatabaseStatement;

/**
 * Statements are static and shared, so a set of parameter bindings followed by execute or query is
 * not atomic unless the calling method is synchronized.
 */
public final class WfToProcess {

	// Prepared Statements
	
	private static final DatabaseStatement SelectById = Database.prepareStatement("SELECT * FROM wf_to_process WHERE wf_to_process_id = ?");
	/**
	 * Returns every placement of one process across all workflows.
	 */
	private static final DatabaseStatement SelectByProcessId = Database.prepareStatement("SELECT * FROM wf_to_process WHERE process_id = ?");
	private static final DatabaseStatement SelectByProcessIdAndWorkflowId = Database.prepareStatement("SELECT * FROM wf_to_process WHERE process_id = ? and wf_id=?");
	private static final DatabaseStatement Insert = Database.prepareStatement("INSERT INTO wf_to_process (wf_id, process_id, x_coord, y_coord, previous_process_id, next_process_id, filter_id) VALUES (?, ?, ?, ?, ?, ?, ?)");
	private static final DatabaseStatement Update = Database.prepareStatement("UPDATE wf_to_process SET wf_id = ?, process_id = ?, x_coord = ?, y_coord = ?, previous_process_id = ?, next_process_id = ?, filter_id = ? WHERE wf_to_process_id = ?");
	/**
	 * Deletes by the pair of workflow and process rather than by the row id.
	 */
	private static final DatabaseStatement Delete = Database.prepareStatement("DELETE FROM wf_to_process WHERE wf_id = ? and process_id = ?");
	
	// Database Fields
	private Integer wf_to_process_id = null;
	/**
	 * All columns are stored as Integer, and insert and update unbox each one, so every field must
	 * be set before save.
	 */
	private Integer wf_id = null;
	private Integer process_id = null;
	
	private Integer filter_id = null;
	
	private Integer previous_process_id = null;
	private Integer next_process_id = null;
	private Integer x_coord = null;
	private Integer y_coord = null;
	
	
	// Database Methods
	
		private static synchronized WfToProcess select(int id, WfToProcess wfToProcess) {
			// When no row matches, the passed object comes back unchanged.
			SelectById.setInt(1, id);
			DatabaseResult rs = SelectById.query();
			// The key is unique, so at most one row is read.
			boolean notEmpty = rs.next();
			if(notEmpty){
				wfToProcess.wf_to_process_id = rs.getInt("wf_to_process_id");
				wfToProcess.wf_id = rs.getInt("wf_id");
				wfToProcess.process_id = rs.getInt("process_id");
				wfToProcess.previous_process_id = rs.getInt("previous_process_id");
				wfToProcess.next_process_id = rs.getInt("next_process_id");
				wfToProcess.x_coord = rs.getInt("x_coord");
				wfToProcess.y_coord = rs.getInt("y_coord");
				wfToProcess.filter_id = rs.getInt("filter_id");
			}
			return wfToProcess;
		}
		
		/**
		 * Appends to the list the caller passes in. Each row is reloaded by id into a new object
		 * rather than taken from INSTANCES.
		 */
		public static synchronized ArrayList<WfToProcess> SelectByProcess(Integer process_id, ArrayList<WfToProcess> wfToProcess) {
			SelectByProcessId.setInt(1, process_id);
			DatabaseResult rs = SelectByProcessId.query();
			// Each row causes a second query by id.
			while(rs.next())
				wfToProcess.add(WfToProcess.select(rs.getInt("wf_to_process_id"), new WfToProcess()));
			return wfToProcess;
		}
	
		private static void insert(WfToProcess wfToProcess) {
			int i = 1;
			// The order of the bound values must match the column order of the Insert statement.
			Insert.setInt(i++, wfToProcess.wf_id);
			Insert.setInt(i++, wfToProcess.process_id);
			Insert.setInt(i++, wfToProcess.x_coord);
			Insert.setInt(i++, wfToProcess.y_coord);
			Insert.setInt(i++, wfToProcess.previous_process_id);
			Insert.setInt(i++, wfToProcess.next_process_id);
			Insert.setInt(i++, wfToProcess.filter_id);
			Insert.execute();
			
			DatabaseResult keys = Insert.getGeneratedKeys();
			keys.next();
				
			select(keys.getInt(1), wfToProcess); // reload the row using the generated key
			INSTANCES.put(wfToProcess.wf_to_process_id, wfToProcess);// add it into INSTANCES
			// false marks the instance as freshly loaded, so get keeps it.
			wfToProcessChanged.put(wfToProcess.wf_to_process_id, false); 
		}
		
		/**
		 * The row id is bound last, to fill the WHERE clause.
		 */
		private static void update(WfToProcess wfToProcess) {
			int i = 1;
			Update.setInt(i++, wfToProcess.wf_id);
			Update.setInt(i++, wfToProcess.process_id);
			Update.setInt(i++, wfToProcess.x_coord);
			Update.setInt(i++, wfToProcess.y_coord);
			Update.setInt(i++, wfToProcess.previous_process_id);
			Update.setInt(i++, wfToProcess.next_process_id);
			Update.setInt(i++, wfToProcess.filter_id);
			Update.setInt(i++, wfToProcess.wf_to_process_id);
			Update.execute();
			// Reloads this object from the database after the write.
			select(wfToProcess.wf_to_process_id, wfToProcess);
			wfToProcessChanged.remove(wfToProcess.wf_to_process_id);
			wfToProcessChanged.put(wfToProcess.wf_to_process_id, true); // log changes
		}
		/**
		 * Keyed by row id. null means neither inserted nor updated during this run, true means
		 * updated since the last get, and false means current.
		 */
		private static HashMap<Integer, Boolean> wfToProcessChanged = new HashMap<Integer, Boolean>();
		/**
		 * Soft values can be cleared by the garbage collector, and get then selects the row again.
		 */
		private static final Map<Integer, WfToProcess> INSTANCES = new MapMaker().concurrencyLevel(1).softValues().makeMap();
		
		/**
		 * After an update, the next get for that id swaps in a newly selected instance and resets
		 * the flag to false. Callers holding the older object keep a separate copy.
		 */
		public static WfToProcess get(int id) {
			if(!INSTANCES.containsKey(id))
				INSTANCES.put(id, select(id, new WfToProcess()));
			if(wfToProcessChanged.get(id) != null){ // if the WfToProcess has changed
				if(wfToProcessChanged.get(id)){ // remove and replace the instance
					INSTANCES.remove(id);
					INSTANCES.put(id, select(id, new WfToProcess()));
					wfToProcessChanged.remove(id);
					wfToProcessChanged.put(id, false);
				}
			}
			return INSTANCES.get(id);
		}
		
		/**
		 * Removes the rows for one workflow and process pair.
		 */
		public static void delete(int wf_id, int process_id){
			int i = 1;
			Delete.setInt(i++, wf_id);
			Delete.setInt(i++, process_id);
			Delete.execute();
		}
	
	public void refresh() {
		select(wf_to_process_id, this);
	}

	/**
	 * An object without an id is inserted, and insert stores it in INSTANCES.
	 */
	public void save() {
		if(this.wf_to_process_id == null)
			insert(this);
		else update(this);
	}

	// Accessors and Mutators
	
	public Integer getId() {
		return this.wf_to_process_id;
	}
	
	public Workflow getWorkflow() {
		return Workflow.get(this.wf_id);
	}
	
	public Process getProcess() {
		return Process.get(this.process_id);
	}
	
	public Integer getWf_id(){
		return this.wf_id;
	}
	
	public void setWf_id(Integer wf_id){
		this.wf_id = wf_id;
	}
	
	public Integer getProcess_id(){
		return this.process_id;
	}
	
	public void setProcess_id(Integer process_id){
		this.process_id = process_id;
	}
	
	public Integer getPrevious_process_id(){
		return this.previous_process_id;
	}
	
	public void setPrevious_process_id(Integer previous_process_id){
		this.previous_process_id = previous_process_id;
	}
	
	public Integer getNext_process_id(){
		return this.next_process_id;
	}
	
	public void setNext_process_id(Integer next_process_id){
		this.next_process_id = next_process_id;
	}
	
	
	public Integer getX_coord() {
		return this.x_coord;
	}
	
	public void setX_coord(Integer x_coord) {
		this.x_coord = x_coord;
	}
	
	public Integer getY_coord() {
		return this.y_coord;
	}
	
	public void setY_coord(Integer y_coord) {
		this.y_coord = y_coord;
	}
	
	// Methods of Object Class

	@Override
	public String toString() {
		// Leaves out filter_id.
		return this.wf_to_process_id + " " + this.wf_id + " " + this.process_id + " "+ this.previous_process_id + " " + this.next_process_id + " " +  this.x_coord + " " + this.y_coord;
	}
	public Integer getFilter_id(){
		return this.filter_id;
	}
	public void setFilter_id(Integer filter_id){
		this.filter_id = filter_id;
	}
	
	/**
	 * Returns the first matching row through the cache, or null when no row matches.
	 */
	public static synchronized WfToProcess SelectByProcessAndWorkflow(Integer processId, Integer workflowId) {
		int i = 1;
		SelectByProcessIdAndWorkflowId.setInt(i++, processId);
		SelectByProcessIdAndWorkflowId.setInt(i++, workflowId);
		DatabaseResult rs = SelectByProcessIdAndWorkflowId.query();
		if(rs.next()){
			return WfToProcess.get(rs.getInt("wf_to_process_id"));
		}
		return null;
	}
	/**
	 * Get the workflows which have the same process preceding this process as their workflow_compare_id workflow
	 * @param process_id
	 * @param workflow_compare_id
	 * @return
	 */
	public static ArrayList<Workflow> getWorkflowsWithEqualPreceedings(Integer process_id, int workflow_compare_id){
		// The predecessors of the process in the reference workflow, as an ordered list used for
		// comparison.
		ArrayList<Process> prevProcesses = Process.getPrevProcesses(workflow_compare_id, Process.get(process_id), new ArrayList<Process>()); // ordered array
		ArrayList<Process> prevProcessesCompare = null;
		ArrayList<Workflow> res = new ArrayList<Workflow>();
		ArrayList<WfToProcess> wfToP = SelectByProcess(process_id, new ArrayList<WfToProcess>());
		for(WfToProcess wftp: wfToP){
			prevProcessesCompare = Process.getPrevProcesses(wftp.getWf_id(), Process.get(wftp.getProcess_id()),new ArrayList<Process>());
			// now compare the array sizes 
			if(prevProcessesCompare.size() != prevProcesses.size()){
				continue;
			}
			// now compare the array contents (need to be in the same order)
			Boolean preceedingProcessesEqual = true;
			// Lists match only when they have equal size and the same process id at each position.
			// For example, [2,5] matches [2,5] but not [5,2].
			for(int i = 0; i < prevProcesses.size(); i ++){
				if(prevProcesses.get(i).getId() !=prevProcessesCompare.get(i).getId()){
					preceedingProcessesEqual = false;
				}
			}
			if(preceedingProcessesEqual){
				res.add(wftp.getWorkflow());
			}
		}
		return res;
	}
	
	/**
	 * Get the workflows which have this process in it
	 * @param process_id
	 * @return
	 */
	public static ArrayList<Workflow> getWorkflowsThatContainProcess(Integer process_id){
		// Adds one workflow per placement row, so a workflow holding the process in more than one
		// row appears more than once.
		ArrayList<Workflow> res = new ArrayList<Workflow>();
		ArrayList<WfToProcess> wfToP = SelectByProcess(process_id, new ArrayList<WfToProcess>());
		for(WfToProcess wftp: wfToP){
			res.add(wftp.getWorkflow());
		}
		return res;
	}

	
}
