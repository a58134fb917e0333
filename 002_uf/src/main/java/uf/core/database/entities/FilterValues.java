/*
 * Loads, caches and saves rows of a per-process filter values table. initPreparedStatements, or
 * addProcess for a later process, must run before any query, because each one looks up its
 * statement by process id in the static maps. get reads through the INSTANCES cache, so callers
 * share one object per process and row id. save inserts or updates from that object and then
 * reloads it from the stored row. The value list is kept as text in the av_id_list column, joined
 * and split on ";".
 */
package uf.core.database.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uf.core.database.Database;
import uf.core.database.DatabaseResult;
import uf.core.database.DatabaseStatement;

/**
 * Row of p<processID>_filter_values: the allowed values (av_id) of one param that one filter
 * selects. The id list is stored as text, joined by ";" like Dependency's value list. Instances
 * are cached by "<process_id>_<filter_values_id>".
 */
public final class FilterValues
{
    /**
     * One prepared statement per process id, since each process has a table of its own.
     */
    private static HashMap<Integer, DatabaseStatement> SelectById = null;
    private static HashMap<Integer, DatabaseStatement> SelectByFilterIdAndParamId = null;
    private static HashMap<Integer, DatabaseStatement> Insert = null;
    private static HashMap<Integer, DatabaseStatement> Update = null;

    /**
     * Keyed "<process_id>_<filter_values_id>", for example "3_17". A missing row is cached too, as
     * null, so later get calls for it return null without a query.
     */
    private static final Map<String, FilterValues> INSTANCES = new HashMap<>();

    private Integer process_id = null;
    private Integer filter_values_id = null;
    private Integer filter_id = null;
    private Integer param_id = null;
    private ArrayList<Integer> av_id_list = new ArrayList<>();


    public static void initPreparedStatements(ArrayList<Integer> procIDs)
    {
        // Replaces all four maps, so only the processes in procIDs keep statements.
        SelectById = new HashMap<>();
        SelectByFilterIdAndParamId = new HashMap<>();
        Insert = new HashMap<>();
        Update = new HashMap<>();

        for (Integer processID : procIDs)
            addProcess(processID);
    }

    public static void addProcess(int processID)
    {
        SelectById.put(processID, Database.prepareStatement("SELECT * FROM p" + processID + "_filter_values WHERE filter_values_id = ?"));
        SelectByFilterIdAndParamId.put(processID, Database.prepareStatement("SELECT * FROM p" + processID + "_filter_values WHERE filter_id = ? AND param_id = ?"));
        Insert.put(processID, Database.prepareStatement("INSERT INTO p" + processID + "_filter_values (filter_id, param_id, av_id_list) VALUES (?,?,?)"));
        Update.put(processID, Database.prepareStatement("UPDATE p" + processID + "_filter_values SET filter_id = ?, param_id = ?, av_id_list = ? WHERE filter_values_id = ?"));
    }

    private static FilterValues fill(DatabaseResult rs, int process_id, FilterValues fv)
    {
        // Overwrites every field of fv from the current row. Empty pieces are skipped, so null or
        // empty text gives an empty list, and "4;9" gives [4, 9].
        fv.filter_values_id = rs.getInt("filter_values_id");
        fv.filter_id = rs.getInt("filter_id");
        fv.param_id = rs.getInt("param_id");
        fv.process_id = process_id;
        fv.av_id_list = new ArrayList<>();
        String listString = rs.getString("av_id_list");
        if (listString != null)
            for (String id : listString.split(";"))
                if (!id.equals(""))
                    fv.av_id_list.add(Integer.parseInt(id));

        return fv;
    }

    /**
     * Returns null when no row has this id. Otherwise it fills the given object and returns it.
     */
    private static synchronized FilterValues select(int id, int process_id, FilterValues fv)
    {
        // The statement is shared per process, so setting its parameter and running the query must
        // not interleave with another caller; hence synchronized.
        SelectById.get(process_id).setInt(1, id);
        DatabaseResult rs = SelectById.get(process_id).query();

        if (rs.next())
            return fill(rs, process_id, fv);

        return null;
    }

    /**
     * The values of one param in one filter, or null when the filter has none stored for it. The
     * passed object is ignored.
     */
    public static synchronized FilterValues SelectByFilterIdAndParamId(int process_id, int filter_id, int param_id, FilterValues filterValues)
    {
        int i = 1;
        SelectByFilterIdAndParamId.get(process_id).setInt(i++, filter_id);
        SelectByFilterIdAndParamId.get(process_id).setInt(i++, param_id);
        DatabaseResult rs = SelectByFilterIdAndParamId.get(process_id).query();

        // Only the first matching row is used. Its id goes through get, so the cached instance is
        // returned rather than a new object.
        if (rs.next())
            return get(rs.getInt("filter_values_id"), process_id);

        return null;
    }

    private static void insert(FilterValues fv)
    {
        int i = 1;
        DatabaseStatement stmt = Insert.get(fv.process_id);
        stmt.setInt(i++, fv.filter_id);
        stmt.setInt(i++, fv.param_id);
        stmt.setString(i++, fv.getListString());

        stmt.execute();
        DatabaseResult keys = stmt.getGeneratedKeys();
        keys.next();

        // select refills this object from the stored row, which sets filter_values_id from the
        // generated key. Only after that is it cached, so later get calls return this same object.
        select(keys.getInt(1), fv.process_id, fv);
        INSTANCES.put(fv.process_id + "_" + fv.filter_values_id, fv);
    }

    private static void update(FilterValues fv)
    {
        int i = 1;
        DatabaseStatement stmt = Update.get(fv.process_id);
        stmt.setInt(i++, fv.filter_id);
        stmt.setInt(i++, fv.param_id);
        stmt.setString(i++, fv.getListString());
        stmt.setInt(i++, fv.filter_values_id);

        stmt.execute();
        // Reloads the object after writing, so it holds what the database stored.
        select(fv.filter_values_id, fv.process_id, fv);
    }

    /**
     * Returns the shared cached instance, so its setters affect every holder. getCopy gives an
     * object whose list can change without touching the cached one.
     */
    public static FilterValues get(int filter_values_id, int process_id)
    {
        if (!INSTANCES.containsKey(process_id + "_" + filter_values_id))
            INSTANCES.put(process_id + "_" + filter_values_id, select(filter_values_id, process_id, new FilterValues()));

        return INSTANCES.get(process_id + "_" + filter_values_id);
    }

    public void save()
    {
        // A null filter_values_id marks an object that was never stored. One built with new and
        // the setters is inserted; one from get is updated.
        if (this.filter_values_id == null)
            insert(this);
        else
            update(this);
    }

    /**
     * A detached copy with the same ids and its own value list.
     */
    public FilterValues getCopy()
    {
        FilterValues copy = new FilterValues();
        copy.process_id = this.process_id;
        copy.filter_values_id = this.filter_values_id;
        copy.filter_id = this.filter_id;
        copy.param_id = this.param_id;
        copy.av_id_list = new ArrayList<>(this.av_id_list);
        return copy;
    }

    private String getListString()
    {
        // Joins the ids with ";" and drops the trailing separator: [4, 9] gives "4;9", and an
        // empty list gives "".
        String listString = "";

        for (Integer id : this.av_id_list)
            listString += id.toString() + ";";

        if (!this.av_id_list.isEmpty())
            listString = listString.substring(0, listString.length() - 1);

        return listString;
    }

    /**
     * The selected allowed value ids; empty when nothing is selected, never null.
     */
    public ArrayList<Integer> getAv_id_list()
    {
        return this.av_id_list;
    }

    public void setAv_id_list(ArrayList<Integer> av_id_list)
    {
        // The given list is kept, not copied, so later changes the caller makes to it also change
        // this object.
        this.av_id_list = av_id_list;
    }

    public void setFilter_id(Integer filter_id)
    {
        this.filter_id = filter_id;
    }

    public void setParam_id(Integer param_id)
    {
        this.param_id = param_id;
    }

    public void setProcess_id(Integer process_id)
    {
        this.process_id = process_id;
    }
}
