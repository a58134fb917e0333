/*
 * Keeps the rows of a separate dependency table for each process as cached objects. Each row links
 * one parameter id to another, with two flags and a semicolon-separated list of integer values.
 * The statements sit in static maps keyed by process id and are built by initPreparedStatements,
 * which must run before addProcess or any lookup. get loads a row once and caches it, and save
 * inserts or updates, then reloads the row into the same object. The two static queries look for
 * rows whose depending parameter is a given Param: one returns those rows through the cache, the
 * other only reports whether any exist.
 */
package uf.core.database.entities;

import java.util.ArrayList;
import java.util.HashMap;

import uf.core.database.Database;
import uf.core.database.DatabaseResult;
import uf.core.database.DatabaseStatement;

public class Dependency
{
	/**
	 * Keyed by process id and null until initPreparedStatements runs, so every lookup and
	 * addProcess depend on that call.
	 */
	private static HashMap<Integer, DatabaseStatement> SelectById = null;
    private static HashMap<Integer, DatabaseStatement> Insert = null;
    private static HashMap<Integer, DatabaseStatement> Update = null;
    private static HashMap<Integer, DatabaseStatement> SelectDependenciesForParam = null;

    /**
     * Cache keyed by process id, an underscore and the dependency id, for example "2_40". One
     * shared object is kept per key.
     */
    private static HashMap<String, Dependency> INSTANCES = new HashMap<>();

    private Integer process_id = null;
    private Integer depends_id = null;
    private Integer depends_param_id = null;
    private Integer depends_on_param_id = null;
    private Boolean positive_dependency = null;
    private Boolean min_max_dependency = null;
    private String depends_values = null;

    
    /**
     * Replaces all four maps, so process ids absent from procIDs are dropped. For process 2 every
     * statement targets the table p2_dependency.
     */
    public static void initPreparedStatements(ArrayList<Integer> procIDs)
    {
        SelectById = new HashMap<>();
        Insert = new HashMap<>();
        Update = new HashMap<>();
        SelectDependenciesForParam = new HashMap<>();

        DatabaseStatement stmt = null;

        for (Integer processID : procIDs)
        {

            // Select by ID
            stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_dependency WHERE depends_id = ?");
            SelectById.put(processID, stmt);

            // Insert
            stmt = Database.prepareStatement("INSERT INTO p" + processID + "_dependency (depends_param_id, depends_on_param_id, positive_dependency, min_max_dependency, depends_values) VALUES (?,?,?,?,?)");
            Insert.put(processID, stmt);

            // Update
            stmt = Database.prepareStatement("UPDATE p" + processID + "_dependency SET depends_param_id = ?,depends_on_param_id = ?,positive_dependency = ?,min_max_dependency = ?,depends_values = ? WHERE depends_id = ?");
            Update.put(processID, stmt);

            // Select by depending param
            stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_dependency WHERE depends_param_id = ?");
            SelectDependenciesForParam.put(processID, stmt);
        }
    }
    
    
    /**
     * Adds or replaces one process's four statements in the maps that initPreparedStatements
     * created.
     */
    public static void addProcess(int processID)
    {
        DatabaseStatement stmt = null;

        // Select by ID
        stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_dependency WHERE depends_id = ?");
        SelectById.put(processID, stmt);

        // Insert
        stmt = Database.prepareStatement("INSERT INTO p" + processID + "_dependency (depends_param_id, depends_on_param_id, positive_dependency, min_max_dependency, depends_values) VALUES (?,?,?,?,?)");
        Insert.put(processID, stmt);

        // Update
        stmt = Database.prepareStatement("UPDATE p" + processID + "_dependency SET depends_param_id = ?,depends_on_param_id = ?,positive_dependency = ?,min_max_dependency = ?,depends_values = ? WHERE depends_id = ?");
        Update.put(processID, stmt);

        // Select by depending param
        stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_dependency WHERE depends_param_id = ?");
        SelectDependenciesForParam.put(processID, stmt);
    }
    
    /**
     * Binds the id, runs the query, copies the first row's columns into the given object and
     * returns it. The same method fills new objects and reloads existing ones. The class lock
     * keeps the binding and the run of the shared statement together.
     */
    private static synchronized Dependency select(int id, int process_id, Dependency dependency)
    {
        SelectById.get(process_id).setInt(1, id);
        DatabaseResult rs = SelectById.get(process_id).query();

        rs.next();

        dependency.process_id = process_id;
        dependency.depends_id = rs.getInt("depends_id");
        dependency.depends_param_id   = rs.getInt("depends_param_id");
        dependency.depends_on_param_id = rs.getInt("depends_on_param_id");
        dependency.positive_dependency = rs.getBoolean("positive_dependency");
        dependency.min_max_dependency = rs.getBoolean("min_max_dependency");
        dependency.depends_values = rs.getString("depends_values");

        return dependency;
    }
    
    /**
     * Binds the five columns in the order the INSERT lists them, runs it and reads the generated
     * key. It then reloads the row by that key, so the object has its id before it is cached.
     */
    private static synchronized void insert(Dependency dependency)
    {
        int i = 1;
        Insert.get(dependency.process_id).setInt(i++, dependency.depends_param_id);
        Insert.get(dependency.process_id).setInt(i++, dependency.depends_on_param_id);
        Insert.get(dependency.process_id).setBoolean(i++, dependency.positive_dependency);
        Insert.get(dependency.process_id).setBoolean(i++, dependency.min_max_dependency);
        Insert.get(dependency.process_id).setString(i++, dependency.depends_values);

        Insert.get(dependency.process_id).execute();
        DatabaseResult keys = Insert.get(dependency.process_id).getGeneratedKeys();
        keys.next();

        select(keys.getInt(1), dependency.process_id, dependency);
        INSTANCES.put(dependency.process_id + "_" + dependency.depends_id, dependency);
    }

    /**
     * The id is bound sixth because it fills the WHERE placeholder that follows the five SET
     * values.
     */
    private static synchronized void update(Dependency dependency)
    {

        int i = 1;
        Update.get(dependency.process_id).setInt(i++, dependency.depends_param_id);
        Update.get(dependency.process_id).setInt(i++, dependency.depends_on_param_id);
        Update.get(dependency.process_id).setBoolean(i++, dependency.positive_dependency);
        Update.get(dependency.process_id).setBoolean(i++, dependency.min_max_dependency);
        Update.get(dependency.process_id).setString(i++, dependency.depends_values);
        Update.get(dependency.process_id).setInt(i++, dependency.depends_id);

        Update.get(dependency.process_id).execute();
        
        select(dependency.depends_id, dependency.process_id, dependency);
    }


    /**
     * Only the first call for a pair runs a query. Later calls return the cached object.
     */
    public static Dependency get(int depends_id, int process_id)
    {
        if (!INSTANCES.containsKey(process_id + "_" + depends_id))
            INSTANCES.put(process_id + "_" + depends_id, select(depends_id, process_id, new Dependency()));

        return INSTANCES.get(process_id + "_" + depends_id);
    }

    public void refresh()
    {
        select(this.depends_id, this.process_id, this);
    }

    /**
     * A null id sends the object to insert, and any other id updates that row.
     */
    public void save()
    {
        if (this.depends_id == null)
            insert(this);
        else
            update(this);
    }

    public Integer getId()
    {
        return this.depends_id;
    }

    public Integer getProcess_id()
    {
        return this.process_id;
    }

    public void setProcess_id(Integer process_id)
    {
        this.process_id = process_id;
    }

    public Integer getDependsParam_id()
    {
        return this.depends_param_id;
    }

    public void setDependsParam_id(Integer param_id)
    {
        this.depends_param_id = param_id;
    }

    public Integer getDependsOnParam_id()
    {
        return this.depends_on_param_id;
    }

    public void setDependsOnParam_id(Integer param_id)
    {
        this.depends_on_param_id = param_id;
    }

    public Boolean getPositiveDependency()
    {
        return this.positive_dependency;
    }

    public void setPositiveDependency(Boolean positive_dependency)
    {
        this.positive_dependency = positive_dependency;
    }

    public Boolean getMinMaxDependency()
    {
        return this.min_max_dependency;
    }

    public void setMinMaxDependency(Boolean min_max_dependency)
    {
        this.min_max_dependency = min_max_dependency;
    }

    /**
     * Splits the stored string on semicolons and parses each piece that is not empty. "3;7;12"
     * gives [3, 7, 12], and "" gives an empty list because its single empty piece is skipped.
     */
    public ArrayList<Integer> getValueList()
    {
        String listString = this.depends_values;

        ArrayList<Integer> parsedList = new ArrayList<>();
        
        for (String id : listString.split(";"))
            if (!id.equals(""))
                parsedList.add(Integer.parseInt(id));

        return parsedList;
    }

    /**
     * Joins the ids with semicolons: [3, 7, 12] first builds "3;7;12;", and the trailing semicolon
     * is then cut, giving "3;7;12".
     */
    public void setValueList(ArrayList<Integer> value_list)
    {
        String listString = "";

        for (Integer id : value_list)
            listString += id.toString() + ";";

        // For an empty list the string is "", and cutting it would call substring(0, -1), which
        // throws. The check leaves "" as it is.
        if (!value_list.isEmpty())
            listString = listString.substring(0, listString.length() - 1);

        this.depends_values = listString;
    }

    @Override
    public String toString()
    {
        return this.depends_id + ": " + this.depends_param_id + " DEPENDS_ON " + this.depends_on_param_id + " Positive: " + this.positive_dependency + " MinMax: " + this.min_max_dependency + " Values: " + this.depends_values;
    }


    /**
     * Binds the Param's id, then passes each returned depends_id through get. The list therefore
     * holds the shared cached objects, and a row not yet cached is loaded on the way. get
     * re-enters the class lock this method already holds.
     */
    public synchronized static ArrayList<Dependency> getDependenciesForParam(int process_id, Param param, ArrayList<Dependency> dependencies)
    {
        SelectDependenciesForParam.get(process_id).setInt(1, param.getId());

        ArrayList<Dependency> result = new ArrayList<>();
        DatabaseResult rs = SelectDependenciesForParam.get(process_id).query();

        while (rs.next())
            result.add(Dependency.get(rs.getInt("depends_id"), process_id));

        return result;
    }


    /**
     * Returns true when the query yields at least one row. No objects are built or cached.
     */
    public synchronized static Boolean hasDependenciesForParam(Integer process_id, Param param)
    {
        SelectDependenciesForParam.get(process_id).setInt(1, param.getId());

        DatabaseResult rs = SelectDependenciesForParam.get(process_id).query();

        return rs.next();
    }
}
