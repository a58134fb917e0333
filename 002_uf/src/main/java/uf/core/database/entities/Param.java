/*
 * Maps rows of each process's p<processID>_param table to cached Param objects and answers queries
 * about a param's allowed values and filter values. Statements and the instance cache are kept in
 * maps keyed by process id; initPreparedStatements rebuilds all of them and addProcess adds one
 * process, and get and the select helpers need one of these to have run for the process they are
 * given. save inserts or updates, then reloads the row into the same object. initFilter links the
 * param to each filter of its process through FilterValues, first creating a default filter when
 * the process has none.
 */
package uf.core.database.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uf.core.database.Database;
import uf.core.database.DatabaseResult;
import uf.core.database.DatabaseStatement;

public class Param implements Comparable<Object> {
	/**
	 * Stored type codes; codes below PARAM_TYPE_CATEGORICAL are compared as numbers in
	 * selectAllowedValueWithValue, categorical values as text.
	 */
	public static int PARAM_TYPE_NUMERIC = 0;
	public static int PARAM_TYPE_CONTINUOUS = 1;
	public static int PARAM_TYPE_CATEGORICAL = 2;
	public static String OBJECTIVE = "__OBJECTIVE";

	private static HashMap<Integer, DatabaseStatement> SelectById;
	private static HashMap<Integer, DatabaseStatement> Insert;
	private static HashMap<Integer, DatabaseStatement> Update;

	/**
	 * Statements for listing a param's allowed values and for finding a param's filter values
	 * within one filter, also keyed by process id.
	 */
	private static HashMap<Integer, DatabaseStatement> SelectAllowedValueIds;
	private static HashMap<Integer, DatabaseStatement> SelectFilterValues;

	private Integer process_id = null;
	private Integer param_id = null;
	private String param_name = null;
	private Integer type = null;
	private Integer priority = null;
	private Integer default_value_id = null;

	public static void initPreparedStatements(ArrayList<Integer> procIDs) {
		// static SQL preparation
		SelectById = new HashMap<Integer, DatabaseStatement>();
		Insert = new HashMap<Integer, DatabaseStatement>();
		Update = new HashMap<Integer, DatabaseStatement>();

		SelectAllowedValueIds = new HashMap<Integer, DatabaseStatement>();
		SelectFilterValues = new HashMap<Integer, DatabaseStatement>();

		// Resetting the cache here drops every loaded Param, so later get calls read fresh rows.
		INSTANCES = new HashMap<Integer, HashMap<Integer, Param>>();

		DatabaseStatement stmt = null;
		for(int processID: procIDs){
			// build select statement
			stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_param WHERE param_id = ?");
			SelectById.put(processID, stmt);
	
			// build insert statement
			stmt = Database.prepareStatement("INSERT INTO p" + processID
					+ "_param (param_name,type,priority,default_value_id) " + "VALUES (?,?,?,?)");
			Insert.put(processID, stmt);
	
			// build update statement
			stmt = Database.prepareStatement("UPDATE p" + processID
					+ "_param " + "SET param_name = ?,type = ?,priority = ?,default_value_id = ? " + "WHERE param_id = ?");
			Update.put(processID, stmt);
	
			// build select-for-all-allowed-values statement
			stmt = Database
					.prepareStatement("SELECT * from p" + processID + "_allowed_value " + "WHERE param_id = ?");
			SelectAllowedValueIds.put(processID, stmt);
	
			// Joins filter values, filters and wf_to_process for this process; the filter id is
			// bound first, then the param id.
			stmt = Database
					.prepareStatement("SELECT * from p" + processID
							        + "_filter_values AS fv, p" + processID
							        + "_filter AS f, wf_to_process AS wtp " 
							        + "WHERE wtp.process_id = " + processID
									+ " and f.filter_id=? and wtp.filter_id = f.filter_id and fv.param_id = ? "
					                + "and fv.filter_id=f.filter_id "
					                );
			SelectFilterValues.put(processID, stmt);
			
			INSTANCES.put(processID, new HashMap<Integer, Param>()); // init the instance sub-list
		}
	}
	
	/**
	 * Builds the same statements as one pass of the loop in initPreparedStatements, for a single
	 * process, and starts an empty cache for it, replacing any cache it already had.
	 */
	public static void addProcess(int processID) {
		DatabaseStatement stmt = null;

		// build select statement
		stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_param WHERE param_id = ?");
		SelectById.put(processID, stmt);

		// build insert statement
		stmt = Database.prepareStatement("INSERT INTO p" + processID
				+ "_param (param_name,type,priority,default_value_id) " + "VALUES (?,?,?,?)");
		Insert.put(processID, stmt);

		// build update statement
		stmt = Database.prepareStatement("UPDATE p" + processID
				+ "_param " + "SET param_name = ?,type = ?,priority = ?,default_value_id = ? " + "WHERE param_id = ?");
		Update.put(processID, stmt);

		// build select-for-all-allowed-values statement
		stmt = Database
				.prepareStatement("SELECT * from p" + processID + "_allowed_value " + "WHERE param_id = ?");
		SelectAllowedValueIds.put(processID, stmt);

		stmt = Database
				.prepareStatement("SELECT * from p" + processID
						        + "_filter_values AS fv, p" + processID
						        + "_filter AS f, wf_to_process AS wtp " 
						        + "WHERE wtp.process_id = " + processID
								+ " and f.filter_id=? and wtp.filter_id = f.filter_id and fv.param_id = ? "
				                + "and fv.filter_id=f.filter_id "
				                );
		SelectFilterValues.put(processID, stmt);
		
		INSTANCES.put(processID, new HashMap<Integer, Param>()); // init the instance sub-list
	}
	
	public static void reprepare(){
		DatabaseResult rs = Database.query("SELECT process_id FROM process");
		ArrayList<Integer> procIDs = new ArrayList<Integer>();
		while(rs.next()) {
			procIDs.add(rs.getInt(1));
		}
		Param.initPreparedStatements(procIDs);
	}

	private static Param select(int id, int process_id, Param param) {
		// Overwrites the given object's fields from the first result row; process_id is taken from
		// the argument.
		SelectById.get(process_id).setInt(1, id);
		DatabaseResult rs = SelectById.get(process_id).query();
		rs.next();

		param.process_id = process_id;
		param.param_id = rs.getInt("param_id");
		param.param_name = rs.getString("param_name");
		param.type = rs.getInt("type");
		param.priority = rs.getInt("priority");
		param.default_value_id = rs.getInt("default_value_id");

		return param;
	}

	private static void insert(Param param) {
		int i = 1;
		DatabaseStatement stmt = Insert.get(param.process_id);
		stmt.setString(i++, param.param_name);
		stmt.setInt(i++, param.type);
		stmt.setInt(i++, param.priority);
		stmt.setInt(i++, param.default_value_id);
		stmt.execute();
		DatabaseResult keys = stmt.getGeneratedKeys();
		keys.next();
		// The row is reselected by its generated key so the object gets its param_id before being
		// cached under it.
		select(keys.getInt(1), param.process_id, param);
		INSTANCES.get(param.process_id).put(param.param_id, param);
	}
	
	public boolean initFilter(){
		return initFilter(new ArrayList<Integer>());
	}
	
	public boolean initFilter(ArrayList<Integer> addedValueIds){
		ArrayList<Filter> filter = Filter.selectFilterByProcessId(process_id, new ArrayList<Filter>());
		// With no filter the loop below would do nothing, so a filter named after the process plus
		// "_all" is saved and the list reloaded to pick it up with its id.
		if (filter.size() == 0) {
			// the process has no filter yet, so create one
			Filter initFilter = new Filter();
			initFilter.setName(Process.get(process_id).getName()+"_all");
			initFilter.setProcess_id(process_id);
			initFilter.save();
			filter = Filter.selectFilterByProcessId(process_id, new ArrayList<Filter>());
		}
		
		for(Filter f: filter){
			int filterId = f.getId();
			FilterValues fv = FilterValues.SelectByFilterIdAndParamId(process_id, filterId, param_id, new FilterValues());
			// Filters that already hold values for this param are skipped, so repeated calls leave
			// them unchanged.
			if (fv == null)
				fv = new FilterValues();
			else continue;
			fv.setFilter_id(filterId);
			fv.setParam_id(param_id);
			fv.setProcess_id(process_id);
			ArrayList<AllowedValue> av_List = new ArrayList<AllowedValue>();
			// The new FilterValues starts with the ids of every allowed value of this param.
			av_List = selectAllowedValues(this.getId(), process_id, new ArrayList<AllowedValue>());
			ArrayList<Integer> avID_List = new ArrayList<Integer>();
			for(AllowedValue av:av_List){
				avID_List.add(av.getId());
			}
			fv.setAv_id_list(avID_List);
			fv.save();
		}
		return true;
	}

	private static void update(Param param) {
		int i = 1;
		DatabaseStatement stmt = Update.get(param.process_id);
		stmt.setString(i++, param.param_name);
		stmt.setInt(i++, param.type);
		stmt.setInt(i++, param.priority);
		stmt.setInt(i++, param.default_value_id);
		// param_id is bound last to match the WHERE placeholder after the four SET columns.
		stmt.setInt(i++, param.param_id);
		stmt.execute();
		select(param.param_id, param.process_id, param);
	}
	
	public static synchronized ArrayList<AllowedValue>  selectAllowedValues(int param_id, int process_id, ArrayList<AllowedValue> allowedValues) {
		int i = 1;
		SelectAllowedValueIds.get(process_id).setInt(i++, param_id);
		DatabaseResult rs = SelectAllowedValueIds.get(process_id).query();
		while (rs.next()) {
			// The first column is passed as the allowed value id, and each value comes through
			// AllowedValue's cache.
			allowedValues.add(AllowedValue.get(rs.getInt(1), process_id));
		}
		return allowedValues;
	}
	
	public static synchronized AllowedValue selectAllowedValueWithValue(int param_id, int process_id, String value){
		int i = 1;
		SelectAllowedValueIds.get(process_id).setInt(i++, param_id);
		DatabaseResult rs = SelectAllowedValueIds.get(process_id).query();
		while(rs.next()){
			// Numeric and continuous types compare as floats, so a stored "1.0" matches "1";
			// categorical values must match the exact string.
			if(Param.get(param_id, process_id).getType() < PARAM_TYPE_CATEGORICAL){
				if(Float.parseFloat(AllowedValue.get(rs.getInt(1), process_id).getValue()) == Float.parseFloat(value)){
					return AllowedValue.get(rs.getInt("av_id"), process_id);
				}
			} else{
				if(AllowedValue.get(rs.getInt(1), process_id).getValue().equals(value)){
					return AllowedValue.get(rs.getInt(1), process_id);
				}
			}
		}
		// no matching value, so a new one is added
		AllowedValue newVal = new AllowedValue();
		newVal.setParam_id(param_id);
		newVal.setPriority(1);
		newVal.setProcess_id(process_id);
		newVal.setValue(value);
		newVal.save();
		
		return newVal;
	}

	public static synchronized List<AllowedValue> selectAllowedValueIds(Integer param_id, Integer process_id,
			List<AllowedValue> allowedValues, Double minValue, Double maxValue) {
		// categorical values cannot be filtered by a numeric range
		if (Param.select(param_id, process_id, new Param()).getType() == PARAM_TYPE_CATEGORICAL) {
			return null;
		}
		int i = 1;
		SelectAllowedValueIds.get(process_id).setInt(i++, param_id);
		DatabaseResult rs = SelectAllowedValueIds.get(process_id).query();
		while (rs.next()) {
			AllowedValue val = AllowedValue.get(rs.getInt(1), process_id);
			// tolerance for the precision of values stored in the database
			if (Double.parseDouble(val.getValue()) <= maxValue + 0.001
					&& Double.parseDouble(val.getValue()) >= minValue - 0.001) {
				allowedValues.add(val);
			}
		}
		return allowedValues;
	}

	public static synchronized FilterValues selectFilterValues(int param_id, int process_id, int filter_id,
			FilterValues filterValues) {
		int i = 1;
		SelectFilterValues.get(process_id).setInt(i++, filter_id);
		SelectFilterValues.get(process_id).setInt(i++, param_id);
		DatabaseResult rs = SelectFilterValues.get(process_id).query();
		// The object passed in is replaced; the result is the cached FilterValues of the first
		// matching row, or null when no row matches.
		filterValues = null;
		if (rs.next()) {
			filterValues = FilterValues.get(rs.getInt("filter_values_id"), process_id);
		}
		return filterValues;
	}

	/* instance handling follows here */
	private static HashMap<Integer, HashMap<Integer, Param>> INSTANCES;


	public static Param get(int id, int process_id) {
		// Loads a row only on first request per process, then returns the same object each time.
		if (!INSTANCES.get(process_id).containsKey(id)) {
			INSTANCES.get(process_id).put(id, select(id, process_id, new Param()));
		}
		return INSTANCES.get(process_id).get(id);
	}

	public void refresh() {
		select(this.param_id, this.process_id, this);
	}

	public void save() {
		// A new Param has no id until insert fills it, so a second save updates the row.
		if (this.param_id == null) {
			insert(this);
		} else {
			update(this);
		}
	}

	/* Setter and Getter methods */

	public Integer getId() {
		return this.param_id;
	}

	public void setId(int id) {
		this.param_id = id;
	}

	public Integer getProcess_id() {
		return process_id;
	}

	public void setProcess_id(Integer process_id) {
		this.process_id = process_id;
	}

	public String getParam_name() {
		return param_name;
	}

	public void setParam_name(String param_name) {
		this.param_name = param_name;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Integer getDefaultValueId() {
		return default_value_id;
	}

	public void setDefaultValueId(Integer default_value_id) {
		this.default_value_id = default_value_id;
	}

	@Override
	public String toString() {
		return this.param_name;
	}

	@Override
	public int compareTo(Object other) {
		// Orders params by name ignoring case, e.g. "alpha" before "Beta"; against anything that
		// is not a Param it returns -1, sorting this first.
		if (other instanceof Param)
		return this.getParam_name().toLowerCase().compareTo(((Param)other).getParam_name().toLowerCase());
		return -1;
	}
}
