/*
 * Holds the single shared JDBC connection in a static field and drives startup.
 * databaseConnectRoutine reads the type, path and credentials from Options and loads the matching
 * driver. It then loops on connect and checkGeneralTables, showing SWT dialogs and the preferences
 * dialog after each failure, until both succeed in one pass. Finally it queries the process IDs
 * and hands them to each entity's initPreparedStatements. checkGeneralTables sets autoIncrement,
 * which the table DDL needs, and it can only run after connect. Afterwards query and
 * prepareStatement use the stored connection and rethrow any SQLException as RuntimeException.
 */
package uf.core.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Dependency;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Job;
import uf.core.database.entities.JobParamValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Result;
import uf.core.util.Options;
import uf.core.util.Tools;
import uf.ui.dialogs.PreferencesDialog;
import uf.ui.perspectives.console.SQLog;

/**
 * The database class controls all database connections. It does only exist ONE
 * connection. This connection was checked at startup by databaseConnectRoutine.
 *
 *
 */
public final class Database {
    /**
     * Set by checkGeneralTables to the auto-increment keyword of the configured database type, and
     * null until then.
     */
    public static String autoIncrement;

    private static Connection Connection;

    /**
     * Connects to a database
     * @throws SQLException
     */
    public static void connect(String url) throws SQLException {
            // Replaces the shared connection, so getConnection returns null until this has
            // succeeded once.
            Connection = DriverManager.getConnection(url);
    }

    /**
     * Opens a separate connection without storing it; printException uses it to create a missing
     * schema.
     */
    public static Connection tryConnection(String url) throws SQLException{
    	  return DriverManager.getConnection(url);
    }

    /**
     *
     * @return currently open database connection (null if no connetion available)
     */
    public static Connection getConnection(){
        return Connection;
    }

    /**
     * Synchronized so that only one ad-hoc query at a time runs through the shared connection. The
     * SQL is written to the log before it executes.
     */
    public synchronized static DatabaseResult query(String sql){
        try{
        	SQLog.printToLog(sql);
            Statement stmt = getConnection().createStatement();
            return new DatabaseResult(stmt.executeQuery(sql));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static DatabaseStatement  prepareStatement(String sql){
        try{
            // Requesting generated keys lets callers read new row IDs through
            // DatabaseStatement.getGeneratedKeys. Each statement times out after 120 seconds.
            PreparedStatement stmt = getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            stmt.setQueryTimeout(120);
            return new DatabaseStatement(stmt, sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static void checkGeneralTables() throws SQLException {

    	// Any dbtype containing sqlite selects AUTOINCREMENT, and every other type gets
    	// AUTO_INCREMENT.
    	if(Options.getOption("dbtype").toLowerCase().contains("sqlite")) {
    		autoIncrement = "AUTOINCREMENT";
    	}else {
    		autoIncrement = "AUTO_INCREMENT";
    	}
    	DatabaseMetaData dbm = getConnection().getMetaData();

    	// A table is created only when the metadata reports none with that name. Existing tables
    	// and their data are left as they are. The tables are looked up in the connection's own
    	// catalog: MySQL's current driver reads a null catalog as every schema on the server.
    	ResultSet tables = dbm.getTables(getConnection().getCatalog(), null, "process", null);
    	if(!tables.next()) {
    		prepareStatement("CREATE TABLE process (process_id INTEGER PRIMARY KEY "+autoIncrement+", process_name TEXT, executable TEXT, "+
    				"version TEXT, result_path TEXT, category TEXT)").execute();
    	}

    	tables = dbm.getTables(getConnection().getCatalog(), null, "wf_to_process", null);
    	if(!tables.next()) {
    		prepareStatement("CREATE TABLE wf_to_process (wf_to_process_id INTEGER PRIMARY KEY "+autoIncrement+", wf_id INTEGER,"+
    				" process_id INTEGER,filter_id INTEGER, previous_process_id INTEGER, next_process_id INTEGER, x_coord INTEGER, "+
    				"y_coord INTEGER)").execute();
    	}
    	
    	tables = dbm.getTables(getConnection().getCatalog(), null, "workflow", null);
    	if(!tables.next()) {
    		prepareStatement("CREATE TABLE workflow (wf_id INTEGER PRIMARY KEY "+autoIncrement+", wf_name TEXT, opened BOOL)").execute();
    	}
    }

    
    private static void initPreparedStatementArrays() {
    	
    	// Runs after checkGeneralTables, so the process table exists even on a fresh database,
    	// though the ID list may then be empty.
    	DatabaseResult rs = query("SELECT process_id FROM process");
		ArrayList<Integer> procIDs = new ArrayList<Integer>();
		
		
    	while (rs.next()) {
    		procIDs.add(rs.getInt(1));
    	}
    	rs = query("SELECT process_id FROM process");
    	procIDs = new ArrayList<Integer>();
    	while (rs.next()) {
    		procIDs.add(rs.getInt(1));
    	}
    	
    	// Every entity class receives the same list of process IDs.
    	Param.initPreparedStatements(procIDs);
    	Filter.initPreparedStatements(procIDs);
        FilterValues.initPreparedStatements(procIDs);
    	AllowedValue.initPreparedStatements(procIDs);
    	JobParamValue.initPreparedStatements(procIDs);
    	Job.initPreparedStatements(procIDs);
        Result.initPreparedStatements(procIDs);
    	uf.core.database.entities.Process.initPreparedStatements(procIDs);
        Dependency.initPreparedStatements(procIDs);
        
    }
    
    /**
     * Shows a dialog that matches the SQL error code, then opens the preferences dialog so the
     * user can correct the settings, and the caller rereads Options afterwards. Every path either
     * returns true or ends the application.
     */
    private static boolean printException(SQLException e, String dbPath, String dbType, String username, String password) {
      	// Error code 0 is reported as an invalid address.
      	if(e.getErrorCode() == 0 ) {
    			MessageBox messageBox = new MessageBox(new Shell(), SWT.ERROR | SWT.OK );
    			messageBox.setMessage(e.getMessage());
    			messageBox.setText("Invalid address");
    			messageBox.open();      
    		} else if(e.getErrorCode() == 1045) {
    			MessageBox messageBox = new MessageBox(new Shell(), SWT.ERROR | SWT.OK );
    			messageBox.setMessage(e.getMessage());
    			messageBox.setText("Wrong credentials");
    			messageBox.open();
    		} else if (e.getErrorCode() == 1049 ){
    			//schema does not exists
    			MessageBox messageBox = new MessageBox(new Shell(), SWT.ERROR | SWT.YES | SWT.NO);
    			messageBox.setMessage(e.getMessage() + "\n\nDo you want to create it?");
    			messageBox.setText("Invalid database");
    			int response = messageBox.open();
    			// Only a Yes answer creates the schema; No falls through to the preferences dialog
    			// below.
    			if(response == SWT.YES) {
    				//get schema from path
    				int index = dbPath.lastIndexOf("/");
    				// The schema name lies between the last slash and the first question mark, so
    				// //localhost:3306/uf?user=a&password=b gives uf. The part before that slash
    				// becomes the server address for the temporary connection.
    				int index2 = dbPath.indexOf("?");
    				String schema = dbPath.substring(index+1, index2);

    				//create schema
    				Connection temp;
    				try {
    					String db = dbPath.substring(0, index);
    					// Connects to the server without a schema so that CREATE SCHEMA can run
    					// there.
    					temp = Database.tryConnection(dbType + db + "?user=" + username + "&password=" + password);
    					temp.prepareStatement("CREATE SCHEMA " + schema).execute();
    				} catch (SQLException e1) {
    					MessageBox messageBox2 = new MessageBox(new Shell(), SWT.ERROR | SWT.OK );
    	    			messageBox2.setMessage(e1.getMessage());
    	    			messageBox2.setText("Error creating schema\n\nExiting application.");
    	    			messageBox2.open();
    	    			System.exit(0);
    				}
    				// After the schema is created, the preferences dialog is skipped and the
    				// caller retries at once with the same settings.
    				return true;
    			}

    		} else {
    			MessageBox messageBox = new MessageBox(new Shell(), SWT.ERROR | SWT.OK );
    			messageBox.setMessage("Unknown error code.");
    			messageBox.setText("Error");
    			messageBox.open();
    		}
        	// Cancelling the preferences dialog ends the application, while OK lets the caller
        	// retry with the new settings.
        	PreferencesDialog md = new PreferencesDialog(new Shell(), false, true, false);
    	 	int result = md.open();
        	if(result!=Window.OK){
        		System.exit(0);
        	}
        return true;
    }

    
    
    
   /**
    * Must run before any entity query, because it stores the connection and prepares each entity's
    * statements.
    */
   public static void databaseConnectRoutine() {
    	String dbType = Options.getOption("dbtype");
        String dbPath = "";

        // For SQLite the stored path is made absolute; other types use the path as given.
        if (dbType.contains("sqlite")) {
            dbPath = Tools.getAbsolutePath(Options.getOption("dbpath"));
        } else {
            dbPath = Options.getOption("dbpath");
        }

        String username = "";
        String password = "";
        try {
            if(Options.getOption("dbtype") == null)
            {
            	System.err.println("DB type not specified!!");
            	System.exit(0);
            }else if (Options.getOption("dbtype").contains("sqlite")) {
                Class.forName("org.sqlite.JDBC");
            } else if (Options.getOption("dbtype").contains("mysql")) {
                // For MySQL the decrypted username and password are appended as URL query
                // parameters, so dbPath ends with ?user=...&password=....
                Class.forName("com.mysql.jdbc.Driver").newInstance();

                if (Options.getOption("databaseusername") != null) {
                	username = Options.decrypt(Options.getOption("databaseusername"));
            	}
                if (Options.getOption("databasepassword") != null) {
                	password = Options.decrypt(Options.getOption("databasepassword"));
            	}
                dbPath += "?" + "user=" + username + "&password=" + password;
            } else {
            	System.err.println("DB type not sqlite or mysql!!");
            	System.exit(0);
            }
        } catch (Exception e1) {
        	MessageBox messageBox = new MessageBox(new Shell(), SWT.ERROR | SWT.OK );
			messageBox.setMessage(e1.getMessage());
			messageBox.setText("Error");
			messageBox.open();
			System.exit(0);
        }
        // The loop ends only when a connection was made and the general tables were checked in the
        // same pass.
        boolean go = true;
        boolean working = false;

        while (!(go && working)) {
            try {
            	// working is set before connect so that a success leaves it true, and the catch
            	// block resets it on failure.
            	working = true;
                connect(dbType + dbPath);
            } catch (SQLException e)  {
            	working = false;
                go = printException(e, dbPath, dbType, username, password);

                // Options may have changed in the preferences dialog, so type, path and
                // credentials are rebuilt before the next attempt.
                dbType = Options.getOption("dbtype");
                if (dbType.contains("sqlite")) {
                    dbPath = Tools.getAbsolutePath(Options.getOption("dbpath"));
                } else {
                    dbPath = Options.getOption("dbpath");
            		if (Options.getOption("databaseusername") != null) {
	                	username = Options.decrypt(Options.getOption("databaseusername"));
	            	}
	                if (Options.getOption("databasepassword") != null) {
	                	password = Options.decrypt(Options.getOption("databasepassword"));
	            	}
	                dbPath += "?" + "user=" + username + "&password=" + password;
                }
            }
            if(working) {
                try {
                    // Table checks run only after a successful connect in this pass.
                    checkGeneralTables();

                } catch( SQLException e)   {
                	// Clearing working forces another connect with the settings rebuilt below.
                	working = false;

                	MessageBox messageBox = new MessageBox(new Shell(), SWT.ERROR | SWT.OK );
        			messageBox.setMessage("Error while creating general tables in the database!\n\nPlease check the database path."
        					+ "\n(Maybe the schema is missing.)");
        			messageBox.setText("Error");
        			messageBox.open();
        			PreferencesDialog md = new PreferencesDialog(new Shell(), false, true, false);
        		 	int result = md.open();
                	if(result!=Window.OK){
                		System.exit(0);
                	}
                	if (dbType.contains("sqlite")) {
                        dbPath = Tools.getAbsolutePath(Options.getOption("dbpath"));
                	}else {
                        dbPath = Options.getOption("dbpath");
                		if (Options.getOption("databaseusername") != null) {
    	                	username = Options.decrypt(Options.getOption("databaseusername"));
    	            	}
    	                if (Options.getOption("databasepassword") != null) {
    	                	password = Options.decrypt(Options.getOption("databasepassword"));
    	            	}
    	                dbPath += "?" + "user=" + username + "&password=" + password;
                    }
                }
            }
       	}

        // Reached only once both the connection and the general tables are in place.
        initPreparedStatementArrays();
    }

}
