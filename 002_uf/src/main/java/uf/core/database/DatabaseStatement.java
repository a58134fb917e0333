/*
 * Wraps a PreparedStatement made by Database.prepareStatement together with its SQL text. Each
 * setter binds its value and also records it as text. query and execute then log the SQL with
 * those values written in place of the placeholders and clear the recorded values. Every
 * SQLException is rethrown as RuntimeException.
 */
package uf.core.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;

import uf.ui.perspectives.console.SQLog;

public final class DatabaseStatement {
    private final PreparedStatement stmt;
    private String currentStringRep = null;
    private String stringRep = null;
    /**
     * Values are recorded in call order, not by index, so the log matches the statement only when
     * setters are called in placeholder order. A second call for the same index adds another
     * entry.
     */
    private ArrayList<String> parameterValues = new ArrayList<>();
    
    public DatabaseStatement(PreparedStatement stmt, String sql) {
        this.stmt = stmt;
        this.stringRep = sql;
    }

    
    public void setInt(int i, int val){
        try{
            stmt.setInt(i, val);
            parameterValues.add(String.valueOf(val));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void setString(int i, String val){
        try{
            stmt.setString(i, val);
            parameterValues.add(String.valueOf(val));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void setDouble(int i, double val){
        try{
            stmt.setDouble(i, val);
            parameterValues.add(String.valueOf(val));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    
    public void setBoolean(int i, Boolean val){
        try{
        	stmt.setBoolean(i, val);
        	parameterValues.add(String.valueOf(val));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public DatabaseResult query(){
        try{
        	// fill in the bound values for the log output
        	String curSql = stringRep;
        	for(String param : parameterValues) {
        		// Each value replaces the next remaining question mark, and quoteReplacement keeps
        		// $ and backslashes in values literal. For SELECT ? WHERE x = ? with values 3 and
        		// a, the log reads SELECT 3 WHERE x = a.
        		curSql = curSql.replaceFirst("\\?", Matcher.quoteReplacement(param));
        	}
        	// Clearing lets the statement be reused, so the next log line shows only fresh
        	// bindings.
        	parameterValues.clear();
        	SQLog.printToLog(curSql);
            return new DatabaseResult(stmt.executeQuery());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void execute(){
        try{
        	// fill in the bound values for the log output
        	String curSql = stringRep;
        	for(String param : parameterValues) {
        		curSql = curSql.replaceFirst("\\?", Matcher.quoteReplacement(param));
        	}
        	parameterValues.clear();
        	SQLog.printToLog(curSql);
        	stmt.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns rows only because Database.prepareStatement asked for generated keys; call it after
     * execute.
     */
    public DatabaseResult getGeneratedKeys(){
        try{
            return new DatabaseResult(stmt.getGeneratedKeys());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
