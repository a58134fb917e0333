/*
 * Wraps a JDBC ResultSet and forwards each call to it. Every SQLException is rethrown as a
 * RuntimeException carrying it as the cause, so callers need no checked exception handling.
 */
package uf.core.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wraps the ResultSet of a query or of the generated keys. Like DatabaseStatement, it throws
 * SQLExceptions unchecked.
 */
public final class DatabaseResult {
    /**
     * Only moved forward by next, and never closed here.
     */
    private final ResultSet rs;

    public DatabaseResult(ResultSet rs) {
        this.rs = rs;
    }

    public boolean next(){
        try{
            // Must be called and return true before the first getter reads a row.
            return rs.next();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * JDBC columns are numbered from 1, as in the generated-keys read getInt(1).
     */
    public int getInt(int column){
        try{
            return rs.getInt(column);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * By label, as in getInt("filter_values_id"); a SQL NULL comes back as 0 under the JDBC rules.
     */
    public int getInt(String label){
        try{
            return rs.getInt(label);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public String getString(String label){
        try{
            return rs.getString(label);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A SQL NULL comes back as false under the JDBC rules.
     */
    public boolean getBoolean(String label){
        try{
            return rs.getBoolean(label);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
