/*
 * Keeps the rows of a separate allowed-value table for each process as cached objects. Each
 * process id gets its own table, named "p" plus the id, and its own four prepared statements, held
 * in static maps keyed by that id. initPreparedStatements, or reprepare, which reads the process
 * ids from the process table, must run before addProcess, get, save or refresh, because those look
 * their statements up in the maps. get loads a row once and caches it. save inserts or updates,
 * then reloads the row into the same object so its fields match what was stored.
 */
package uf.core.database.entities;

import java.util.ArrayList;
import java.util.HashMap;

import uf.core.database.Database;
import uf.core.database.DatabaseResult;
import uf.core.database.DatabaseStatement;
import uf.core.util.Tools;

public class AllowedValue implements Comparable<AllowedValue>
{
    /**
     * Each map is keyed by process id and stays null until initPreparedStatements runs, so
     * addProcess and every lookup need that call first.
     */
    private static HashMap<Integer, DatabaseStatement> SelectById = null;
    private static HashMap<Integer, DatabaseStatement> Insert = null;
    private static HashMap<Integer, DatabaseStatement> Update = null;
    private static HashMap<Integer, DatabaseStatement> SelectAVWithValue = null;
    
    /**
     * Cache of loaded objects, keyed by process id, an underscore and the row id: process 3, row
     * 17 gives "3_17". Each key holds one shared object, so edits made through one reference show
     * through all of them.
     */
    private static HashMap<String, AllowedValue> INSTANCES = new HashMap<>();
    
    private Integer process_id = null;
    private Integer av_id = null;
    private Integer param_id = null;
    private String value = null;
    private Integer priority = null;

    
    /**
     * Replaces all four maps with new ones, so any process id missing from procIDs loses its
     * statements. For process 4 every statement targets the table p4_allowed_value.
     */
    public static void initPreparedStatements(ArrayList<Integer> procIDs)
    {        
        SelectById = new HashMap<>();
        Insert = new HashMap<>();
        Update = new HashMap<>();
        SelectAVWithValue = new HashMap<>();
        
        DatabaseStatement stmt = null;
        
        for (Integer processID : procIDs)
        {
        
            // Select by ID
            stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_allowed_value WHERE av_id = ?");
            SelectById.put(processID, stmt);

            // Insert
            stmt = Database.prepareStatement("INSERT INTO p" + processID + "_allowed_value (param_id,value,priority) VALUES (?,?,?)");
            Insert.put(processID, stmt);

            // Update
            stmt = Database.prepareStatement("UPDATE p" + processID + "_allowed_value SET param_id = ?,value = ?,priority = ? WHERE av_id = ?");
            Update.put(processID, stmt);

            // Select by param_id and value
            stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_allowed_value WHERE param_id = ? AND value = ?");
            SelectAVWithValue.put(processID, stmt);
            
        }
    }
    
    
    /**
     * Adds or replaces one process's four statements in the maps that initPreparedStatements
     * created. Before that call the maps are null.
     */
    public static void addProcess(int processID)
    {        
        DatabaseStatement stmt = null;
        
        // Select by ID
        stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_allowed_value WHERE av_id = ?");
        SelectById.put(processID, stmt);

        // Insert
        stmt = Database.prepareStatement("INSERT INTO p" + processID + "_allowed_value (param_id,value,priority) VALUES (?,?,?)");
        Insert.put(processID, stmt);

        // Update
        stmt = Database.prepareStatement("UPDATE p" + processID + "_allowed_value SET param_id = ?,value = ?,priority = ? WHERE av_id = ?");
        Update.put(processID, stmt);

        // Select by param_id and value
        stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_allowed_value WHERE param_id = ? AND value = ?");
        SelectAVWithValue.put(processID, stmt);
    }
    
    
    /**
     * Rebuilds the statements for every id now in the process table and leaves the object cache as
     * it is.
     */
    public static synchronized void reprepare()
    {
        DatabaseResult rs = Database.query("SELECT process_id FROM process");
        ArrayList<Integer> procIDs = new ArrayList<>();
        while (rs.next())
            procIDs.add(rs.getInt(1));
        
        initPreparedStatements(procIDs);        
    }
    
    
    /**
     * Binds the id, runs the query and copies the first row into av, then returns av, so the same
     * method fills a new object and reloads an existing one. The class lock keeps the binding and
     * the run of the shared statement together.
     */
    private static synchronized AllowedValue select(int id, int process_id, AllowedValue av)
    {
        SelectById.get(process_id).setInt(1, id);
        DatabaseResult rs = SelectById.get(process_id).query();

        rs.next();

        av.process_id = process_id;
        av.av_id = rs.getInt("av_id");
        av.param_id   = rs.getInt("param_id");
        av.value  = rs.getString("value");
        av.priority = rs.getInt("priority");

        return av;
    }

    /**
     * Runs the insert, reads the generated key and reloads the row by that key, so av gets its id
     * and stored values before it is cached under them.
     */
    private static synchronized void insert(AllowedValue av)
    {
        int i = 1;
        Insert.get(av.process_id).setInt(i++, av.param_id);
        Insert.get(av.process_id).setString(i++, av.value);
        Insert.get(av.process_id).setInt(i++, av.priority);

        Insert.get(av.process_id).execute();
        DatabaseResult keys = Insert.get(av.process_id).getGeneratedKeys();
        keys.next();

        select(keys.getInt(1), av.process_id, av);
        INSTANCES.put(av.process_id + "_" + av.av_id, av);
    }

    /**
     * Binds the three SET values in the order of the statement's columns, then the id last for the
     * WHERE placeholder, and afterwards reloads the row into av.
     */
    private static synchronized void update(AllowedValue av)
    {

        int i = 1;
        Update.get(av.process_id).setInt(i++, av.param_id);
        Update.get(av.process_id).setString(i++, av.value);
        Update.get(av.process_id).setInt(i++, av.priority);
        Update.get(av.process_id).setInt(i++, av.av_id);

        Update.get(av.process_id).execute();
    	
        select(av.av_id, av.process_id, av);
    }
    
    
    /**
     * Only the first call for a given pair queries the database. Later calls return the same
     * cached object.
     */
    public static AllowedValue get(int av_id, int process_id)
    {
        if (!INSTANCES.containsKey(process_id + "_" + av_id))
            INSTANCES.put(process_id + "_" + av_id, select(av_id, process_id, new AllowedValue()));

        return INSTANCES.get(process_id + "_" + av_id);
    }

    public void refresh()
    {
        select(this.av_id, this.process_id, this);
    }
    
    /**
     * A null id means the object has never been stored, so it is inserted. Any id, including one
     * set through setId, leads to an update of that row.
     */
    public void save()
    {        
        if (this.av_id == null)
            insert(this);
        else
            update(this);
    }    

    public Integer getId()
    {
    	return this.av_id;
    }
    
    public void setId(int id)
    {
        this.av_id = id;
    }    
    
    public Integer getProcess_id()
    {
    	return this.process_id;
    }
    
    public void setProcess_id(Integer process_id)
    {
        this.process_id = process_id;
    }
    
    public Integer getParam_id()
    {
    	return this.param_id;
    }
    
    public void setParam_id(Integer param_id)
    {
        this.param_id = param_id;
    }   
    
    public String getValue()
    {
    	return this.value;
    }
    
    public void setValue(String value)
    {
        this.value = value;
    }   
    
    public Integer getPriority()
    {
    	return this.priority;
    }
    
    public void setPriority(Integer priority)
    {
        this.priority = priority;
    }

    @Override
    public int compareTo(AllowedValue arg0)
    {
        // Compares as numbers when both values are numeric, else as text. For example, "10"
        // against "9.5" gives 1, while string order gives -1.
        if (Tools.isReal(value) && Tools.isReal(arg0.getValue()))
            return (int)Math.signum(Double.parseDouble(value) - Double.parseDouble(arg0.getValue()));
        else
            return value.compareTo(arg0.getValue());
    }
    
    @Override
    public String toString()
    {
        return value.toString();
    }
}
