/*
 * Keeps the rows of a separate filter table for each process, each an id and a name, as cached
 * objects. initPreparedStatements builds the statements for each process id and must run before
 * addProcess or any lookup. get loads and caches one row, and save inserts or updates, then
 * reloads the row. Two list queries, one over all rows of a process's table and one by name,
 * append the cached objects to a list the caller passes in.
 */
package uf.core.database.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uf.core.database.Database;
import uf.core.database.DatabaseResult;
import uf.core.database.DatabaseStatement;

public final class Filter
{
    private static HashMap<Integer, DatabaseStatement> SelectById = null;
    private static HashMap<Integer, DatabaseStatement> SelectByProcessId = null;
    private static HashMap<Integer, DatabaseStatement> Insert = null;
    private static HashMap<Integer, DatabaseStatement> Update = null;
    private static HashMap<Integer, DatabaseStatement> SelectByName = null;

    /**
     * Cache keyed by process id, an underscore and the filter id, for example "5_9". The reference
     * is final, but its entries change as rows are loaded.
     */
    private static final Map<String, Filter> INSTANCES = new HashMap<>();

    private Integer process_id = null;
    private Integer filter_id = null;
    private String filter_name = null;

    
    /**
     * Replaces all five maps. For process 5 the statements target p5_filter, so the by-process
     * query needs no parameter because the table already belongs to that process.
     */
    public static void initPreparedStatements(ArrayList<Integer> procIDs)
    {
        SelectById = new HashMap<>();
        Insert = new HashMap<>();
        Update = new HashMap<>();
        SelectByProcessId = new HashMap<>();
        SelectByName = new HashMap<>();

        DatabaseStatement stmt = null;

        for (Integer processID : procIDs)
        {
            // Select by ID
            stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_filter WHERE filter_id = ?");
            SelectById.put(processID, stmt);

            // Insert
            stmt = Database.prepareStatement("INSERT INTO p" + processID + "_filter (filter_name) VALUES (?)");
            Insert.put(processID, stmt);

            // Update
            stmt = Database.prepareStatement("UPDATE p" + processID + "_filter SET filter_name = ? WHERE filter_id = ?");
            Update.put(processID, stmt);

            // Select by ProcessID
            stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_filter");
            SelectByProcessId.put(processID, stmt);

            // Select by name
            stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_filter WHERE filter_name = ?");
            SelectByName.put(processID, stmt);
        }
    }

    
    /**
     * Adds or replaces one process's five statements in the maps created by
     * initPreparedStatements.
     */
    public static void addProcess(int processID)
    {
        DatabaseStatement stmt = null;

        // Select by ID
        stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_filter WHERE filter_id = ?");
        SelectById.put(processID, stmt);

        // Insert
        stmt = Database.prepareStatement("INSERT INTO p" + processID + "_filter (filter_name) VALUES (?)");
        Insert.put(processID, stmt);

        // Update
        stmt = Database.prepareStatement("UPDATE p" + processID + "_filter SET filter_name = ? WHERE filter_id = ?");
        Update.put(processID, stmt);

        // Select by ProcessID
        stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_filter");
        SelectByProcessId.put(processID, stmt);

        // Select by name
        stmt = Database.prepareStatement("SELECT * FROM p" + processID + "_filter WHERE filter_name = ?");
        SelectByName.put(processID, stmt);
    }
    
    
    /**
     * Checks that a row exists. If none does, it leaves filter unchanged and returns null.
     */
    private static synchronized Filter select(int id, int process_id, Filter filter)
    {
        SelectById.get(process_id).setInt(1, id);
        DatabaseResult rs = SelectById.get(process_id).query();

        if (rs.next())
        {
            filter.filter_id = rs.getInt("filter_id");
            filter.filter_name   = rs.getString("filter_name");
            filter.process_id = process_id;

            return filter;
        }

        return null;
    }

    private static synchronized void insert(Filter filter)
    {
        int i = 1;
        Insert.get(filter.process_id).setString(i++, filter.filter_name);

        Insert.get(filter.process_id).execute();
        DatabaseResult keys = Insert.get(filter.process_id).getGeneratedKeys();
        keys.next();

        // Reloading by the generated key sets filter_id, which the cache key is then built from.
        select(keys.getInt(1), filter.process_id, filter);
        INSTANCES.put(filter.process_id + "_" + filter.filter_id, filter);
    }

    private static synchronized void update(Filter filter)
    {

        int i = 1;
        Update.get(filter.process_id).setString(i++, filter.filter_name);
        Update.get(filter.process_id).setInt(i++, filter.filter_id);

        Update.get(filter.process_id).execute();
        select(filter.filter_id, filter.process_id, filter);
    }


    /**
     * Appends to the caller's list and returns that same list rather than a new one. Each row's
     * first column is read as the filter id and resolved through get.
     */
    public synchronized static ArrayList<Filter> selectFilterByProcessId(int process_id, ArrayList<Filter> filter)
    {
        DatabaseResult rs = SelectByProcessId.get(process_id).query();

        while (rs.next())
            filter.add(Filter.get(rs.getInt(1), process_id));

        return filter;
    }
    

    /**
     * Appends every row whose name matches, so a name shared by several rows gives several
     * entries.
     */
    public synchronized static ArrayList<Filter> selectFilterByName(int process_id, String filterName, ArrayList<Filter> filter)
    {
        int i = 1;
        SelectByName.get(process_id).setString(i++, filterName);
        DatabaseResult rs = SelectByName.get(process_id).query();

        while (rs.next())
            filter.add(Filter.get(rs.getInt(1), process_id));

        return filter;
    }


    /**
     * When select returns null, null is stored under the key, so later calls for the same pair
     * return null from the cache without querying again.
     */
    public static Filter get(int filter_id, int process_id)
    {
        if (!INSTANCES.containsKey(process_id + "_" + filter_id))
            INSTANCES.put(process_id + "_" + filter_id, select(filter_id, process_id, new Filter()));

        return INSTANCES.get(process_id + "_" + filter_id);
    }

    public void refresh()
    {
        select(this.filter_id, this.process_id, this);
    }

    /**
     * A null id means the filter has not been stored yet, so it is inserted. Otherwise its row is
     * updated and reloaded.
     */
    public void save()
    {
        if (this.filter_id == null)
            insert(this);
        else
            update(this);
    }

    public int getId()
    {
        return this.filter_id;
    }

    public String getName()
    {
        return this.filter_name;
    }

    public void setName(String filter_name)
    {
        this.filter_name = filter_name;
    }

    @Override
    public String toString()
    {
        return this.filter_name;
    }

    public void setProcess_id(Integer process_id)
    {
        this.process_id = process_id;
    }

    public int getProcess_id()
    {
        return this.process_id;
    }
}
