package uf.ui.dialogs.preferencesWizard;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

import uf.Activator;
import uf.core.database.Database;
import uf.core.jobManagement.PingThread;
import uf.core.util.Tools;

/**
 * This wizard page represents the database configuration for the preferences wizard.
 * 
 */
public class PreferencesWizardPage2 extends WizardPage {

	/**
	 * Flag whether the configuration of this page is complete.
	 */
	boolean complete = false;
	
	/**
	 * The actual UI component used as whole dialog in this wizard.
	 */
	Composite dialogComp;
	
	//SQLite
	/**
	 * Label for the file path of the sqlite database.
	 */
	Label dbFileLabel;
	
	/**
	 * Text field containing the file path of the sqlite database.
	 */
	Text dbFileText;
	
	/**
	 * Button to open the file dialog and refine the path of the text.
	 */
	Button dbFileChooser;
	
	//MySQL
	/**
	 * Label for the path of the MySQL Server.
	 */
	Label dbPathLabel;
	
	/**
	 * Text field to enter/edit the path of the MySQL Server.
	 */
	Text dbPathText;
	
	/***
	 * Label for the credentials used with the MySQL Server - username.
	 */
	Label dbUserLabel;
	
	/**
	 * Text field to enter/edit the username.
	 */
	Text dbUserText;
	
	/**
	 * Label for the credentials used with the MySQL Server - password.
	 */
	Label dbPasswordLabel;
	
	/**
	 * Text field to enter/edit the password. It is shadowed.
	 */
	Text dbPasswordText;
	
	//Common part
	/**
	 * Label to introduce the Database test.
	 */
	Label databaseTestLabel;
	
	/**
	 * Button to perform a database connection check. 
	 */
	Button databaseTest;
	
	/**
	 * Simple constructor for this wizard page.
	 */
	protected PreferencesWizardPage2(){
		super("asdfxxx");
		setTitle("Preferences - Database");
		setMessage("Database configuration");
		setImageDescriptor(Activator.getImageDescriptor("icons/pref_icon.gif"));
	}
	
	/**
	 * Implemented Create method to build up the control/control tree.
	 * This method takes the type of the database from the dialog setting.
	 * Depending on the kind of selected database, an if statement assists to create either MySQL or SQLite.
	 * 
	 * @param parent Parent control where this page inserts itself.
	 */
	public void createControl(Composite parent) {	
		// createControl runs more than once, because the previous page and checkIfComplete call it
		// to rebuild this page. The old composite is disposed so controls do not stack up.
		if (dialogComp != null){
			dialogComp.dispose();
		}
		dialogComp = new Composite(parent, SWT.SINGLE);
		
		// The control is set before the early return, so the wizard always has a control for this
		// page even without a database type.
		setControl(dialogComp);

		//if the database type was not chosen for some reason, exit
		if (getDialogSettings().get("dbtype") == null){
			return;
		}
		if( getDialogSettings().get("dbtype").contains("sqlite") ){
			createSQLiteControl(parent);
		} else {
			createMySQLControl(parent);
		}

		checkIfComplete();
		
		//to be sure that everything is okay, refresh
		parent.layout();
		// The next page is rebuilt after this one so it reflects the settings just stored.
		getNextPage().createControl(parent);
	}
	
	/**
	 * Builds controls to configure the MySQL Database.
	 * This method initializes them if possible and adds listeners to them.
	 * 
	 * @param parent Parent composite/control for this page.
	 */
	private void createMySQLControl(Composite parent){
		//Setup the layout
		GridLayout layout = new GridLayout(1, false);
		layout.marginLeft = 25;
		layout.marginRight = 20;
		layout.marginHeight = 15;

		dialogComp.setLayout(layout);
		GridData textLayout = new GridData();
		// The fields in the single-column MySQL layout are 250 pixels wide.
		textLayout.widthHint=250;
		
		//path to the database
		dbPathLabel = new Label(dialogComp, SWT.NONE);
		dbPathLabel.setText("Database Url");
		
		dbPathText = new Text(dialogComp, SWT.BORDER);
		dbPathText.setLayoutData(textLayout);
		
		//database credentials - user and password
		dbUserLabel = new Label(dialogComp, SWT.NONE);
		dbUserLabel.setText("Database Username");
		
		dbUserText = new Text( dialogComp, SWT.BORDER);
		dbUserText.setLayoutData(textLayout);
		
		dbPasswordLabel = new Label(dialogComp, SWT.NONE);
		dbPasswordLabel.setText("Database Password");
		
		dbPasswordText = new Text( dialogComp, SWT.PASSWORD | SWT.BORDER );
		dbPasswordText.setLayoutData(textLayout);
		
		
		//test connection
		databaseTestLabel = new Label(dialogComp, SWT.NONE);
		databaseTestLabel.setText("Check the connection between Ultimate Framework and the Database");
		
		databaseTest = new Button(dialogComp, SWT.PUSH);
		databaseTest.setText("Test Connection");
		databaseTest.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				dbTestPressed();
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		//try to fill these fields from the dialog settings (if they are available)
		initializeMySQL();
		
		//most easy to add them here to process / check their state
		dbPathText.addModifyListener(new ModifyListener() {
			
			// These listeners are attached after initializeMySQL, so restoring saved values does
			// not fire checkIfComplete once per field. createControl calls it once instead.
			public void modifyText(ModifyEvent e) {
				checkIfComplete();
			}
		});
		
		dbUserText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				checkIfComplete();
			}
		});
		
		dbPasswordText.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				checkIfComplete();
			}
		});
		
	}
	
	/**
	 * Tries to initialize the fields for the MySQL Connection.
	 */
	private void initializeMySQL(){
		if (getDialogSettings().get("dbpath") != null){
			dbPathText.setText( getDialogSettings().get("dbpath"));
		}
		
		if (getDialogSettings().get("databaseusername") != null){
			dbUserText.setText( getDialogSettings().get("databaseusername"));
		}
		
		if (getDialogSettings().get("databasepassword") != null){
			dbPasswordText.setText( getDialogSettings().get("databasepassword"));
		}
	}
	
	/**
	 * Creates controls for SQLite and connects them via listeners.
	 * 
	 * @param parent Parent composite/control for this page.
	 */
	private void createSQLiteControl(Composite parent){
		GridLayout layout = new GridLayout(2, false);
		layout.marginLeft = 25;
		layout.marginRight = 20;
		layout.marginHeight = 15;

		dialogComp.setLayout(layout);
		GridData labelLayout = new GridData();
		// The label spans both columns, so the text field and the chooser button share the next
		// row.
		labelLayout.horizontalSpan=2;
		labelLayout.grabExcessHorizontalSpace=true;
		
		GridData textLayout = new GridData();
		textLayout.grabExcessHorizontalSpace=true;
		textLayout.horizontalAlignment = GridData.FILL;	
		textLayout.horizontalSpan=1;
		textLayout.grabExcessHorizontalSpace=true;
		
		GridData buttonLayout = new GridData();
		buttonLayout.horizontalAlignment=SWT.END;
		buttonLayout.horizontalSpan=1;
		
		
		dbFileLabel = new Label(dialogComp, SWT.NONE);
		dbFileLabel.setText("Database file");
		dbFileLabel.setLayoutData(labelLayout);
		
		// The field is read-only, so the path comes only from the chooser or the stored settings.
		dbFileText = new Text(dialogComp, SWT.READ_ONLY | SWT.BORDER);
		dbFileText.setLayoutData(textLayout);		
		
		dbFileChooser = new Button(dialogComp, SWT.NONE);
		dbFileChooser.setText("Choose File");
		
		initializeSQLite();
		
		dbFileChooser.addSelectionListener(new SelectionListener() {
			
			/**
			 * When the button to choose the path of the SQLite Database is selected,
			 * it opens a file dialog.
			 * The path will be set in the text field in a canonical manner if the file
			 * is chosen.
			 * 
			 */
			public void widgetSelected(SelectionEvent e) {
				// SAVE lets the user type the name of a file that does not exist yet.
				FileDialog fd = new FileDialog(getShell(), SWT.SAVE | SWT.OPEN);
				fd.setText("Choose database file");
				
				String[] filterExt = { "*.db", "*.sqlite" };
				fd.setFilterExtensions(filterExt);
				
				String selected = fd.open();
				
				// null means the dialog was cancelled. The text and settings stay unchanged.
				if (selected == null){
					return;
				}
				
				// On Windows the first two characters are treated as a drive such as "Z:" and
				// replaced by its network path. For example, "Z:\data\a.db" becomes the share path
				// plus "\data\a.db". If the lookup fails or yields null, the local path is kept.
				if ( Tools.isWindows() ){
					String netPath = null;
					try {
						netPath = Tools.getUNC(selected.substring(0, 2));
					} catch (IOException e1) {
						MessageBox messageBox = new MessageBox(getShell(),
								SWT.ICON_ERROR | SWT.OK);
						messageBox.setMessage("An error occured while trying to determine the network path of the resource.\n" +
								"Either the tool \"net use\" is not installed or the resource is not reachable.");
						messageBox.setText("Error");
						messageBox.open();
					}
					if (netPath != null){
						dbFileText.setText(netPath + selected.substring(2));
					} else {
						dbFileText.setText(selected);
	
					}
				} else {
					dbFileText.setText(selected);
				}
				// The path is stored before the file is created, so it is kept even when creation
				// fails.
				getDialogSettings().put("dbfile", dbFileText.getText());
				
				File file = new File(dbFileText.getText());
				// A file that does not exist yet is created empty, so the later test finds it.
				if (!file.exists()){
					boolean created = false;
					try {
						created = file.createNewFile();
					} catch (IOException e1) {
						MessageBox messageBox = new MessageBox(getShell(),
								SWT.ICON_ERROR | SWT.OK);
						messageBox.setMessage("Unable to create file: " + dbFileText.getText() + "\n\nPlease create it manually and select again.");
						messageBox.setText("I/O Error");
						messageBox.open();		
					}
					if (!created) {
						MessageBox messageBox = new MessageBox(getShell(),
								SWT.ICON_ERROR | SWT.OK);
						messageBox.setMessage("Unable to create file: " + dbFileText.getText() + "\n\nPlease create it manually and select again.");
						messageBox.setText("I/O Error");
						messageBox.open();		
					}
				}
				// check because otherwise the finish button will not gray in/out
				checkIfComplete();
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
		//test connection
		
		databaseTestLabel = new Label(dialogComp, SWT.NONE);
		databaseTestLabel.setText("Check the connection between Ultimate Framework and the Database");
		databaseTestLabel.setLayoutData(labelLayout);
		
		databaseTest = new Button(dialogComp, SWT.PUSH);
		databaseTest.setText("Test Connection");
		databaseTest.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				dbTestPressed();
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
		
	}
	
	/**
	 * Tries to initialize the Path field for the SQLite Database.
	 */
	private void initializeSQLite(){
		if (getDialogSettings().get("dbfile") != null){
			dbFileText.setText( getDialogSettings().get("dbfile"));
		}
	}
	
	/**
	 * Checks if the configuration of the page is complete.
	 * It checks whether either the database is complete or not, no matter if MySQL or SQLite
	 * Depending on the checking result, the state of the page is changed.
	 */
	public void checkIfComplete(){
		// This expects "dbtype" to be set. createControl only builds the fields when it is, and
		// the listeners that call this exist only after that.
		if ( getDialogSettings().get("dbtype").contains("sqlite") ){
			if (dbFileText == null || dbFileText.getText().isEmpty()){
				complete = false;
			} else {
				complete = true;
				getDialogSettings().put("dbfile", dbFileText.getText());
			}			
		} else {
			complete = true;
			
			// Path and username must be non-empty. The password may be empty.
			complete &= !dbPathText.getText().isEmpty();
			complete &= !dbUserText.getText().isEmpty();
			
			// Values are stored on every change, even while the page is still incomplete.
			getDialogSettings().put("databaseusername", dbUserText.getText());
			getDialogSettings().put("databasepassword", dbPasswordText.getText());
			getDialogSettings().put("dbpath", dbPathText.getText());
		}
		
		if (complete){
			// Each time the page becomes complete, the next page is rebuilt from the new settings.
			getNextPage().createControl(dialogComp.getParent());
		}
		setPageComplete(complete);
		// The flag is kept in the dialog settings, and then the starting page is asked to refresh
		// its labels.
		getDialogSettings().put("databaseDone", complete);
		((PreferencesWizardPage1) getWizard().getStartingPage()).refreshLabels();
	}
	
	/**
	 * This method returns whether the page is complete or not.
	 * 
	 *  @return <code>true</code> if the page is complete, <code>false</code> otherwise
	 */
	public boolean isPageComplete(){
		// This returns the field, which is kept in step with setPageComplete by checkIfComplete.
		return complete;
	}
	
	/**
	 * Tries to establish a connection to the given database.
	 * It checks whether a conneciton is possible or not:
	 * 1. If SQLite is the selected database, create the path.
	 *    If the file exists, create a connection in order to check the connection
	 *    if everything is said and done, close the connection. If an error occurs
	 *    the user gets informed.
	 * 2. If MySQL is the selected database, check whether the address (exists/server is running)
	 *    if the address is valid, check the username/password combination for validity
	 *    if valid, try to connect to the database.
	 *    Same as above apply for sql exceptions.
	 */
	public void dbTestPressed(){
		if (getDialogSettings().get("dbtype").contains("sqlite")){
			// The test reads the stored "dbfile" setting, not the text field. A null path is
			// reported the same way as a missing file.
			String pathToTest = Tools.getAbsolutePath( getDialogSettings().get("dbfile") );
			File file = (pathToTest == null ? null : new File(pathToTest));
			
			if (pathToTest == null || file == null){
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("The given database file does not exists!");
				messageBox.setText("I/O Error");
				messageBox.open();	
				return;
			}
			
			if (!file.exists()){
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("The given database file does not exists!");
				messageBox.setText("I/O Error");
				messageBox.open();	
				return;
			}
		}
		
		if (checkValidity() ){
			MessageBox messageBox = new MessageBox(getShell(),
					SWT.ICON_INFORMATION | SWT.OK);
			messageBox.setMessage("Database connection successfully tested!");
			messageBox.setText("Success");
			messageBox.open();
		}
		
	}
	
	/**
	 * This method checks the validity of the given database parameters and returns a boolean
	 * value whether the check was successful or not.
	 * If the database is MySQL the following steps are particularly performed:
	 * 1. Check the host whether he can be reached/exists.
	 * 2. If 1. was successful, create a connection and check the credentials.
	 * 
	 * If the MySQL Server is SQLite, the following steps are executed:
	 * 1. Create the path to the database.
	 * 2. If the path exists, try to connect to the database.
	 * 
	 * @return <code>true</code> if everything succeeded and a connection is/was possible, <code>false</code> otherwise
	 */
	private boolean checkValidity() {
		String prefix = "";
		String totalPath = "";
		String appendix = "";
		String databaseUsernameString,
			   databasePasswordString,
			   databaseString,	  //description/path to db
			   databaseTypeString; //mysql/sqlite
		
		databaseUsernameString = getDialogSettings().get("databaseusername");
		databasePasswordString = getDialogSettings().get("databasepassword");
		
		if ( getDialogSettings().get("dbtype").contains("sqlite")){
			databaseTypeString = "sqlite";
			databaseString = Tools.getAbsolutePath(getDialogSettings().get("dbfile"));
		} else {
			databaseTypeString = "mysql";
			databaseString = getDialogSettings().get("dbpath");
		}
		
		
		boolean connectionPossible = true;
		if (databaseTypeString.toLowerCase().equals("mysql")){
		
			prefix = "jdbc:mysql:";
			appendix = "?" + "user=" + databaseUsernameString + "&password=" + databasePasswordString;
			
			// The host is the text between the second and third slash. For example,
			// "//host:3306/app" gives first = 1 and last = 11, so "host:3306" is pinged. With no
			// third slash, the host runs to the end of the string.
			int first = databaseString.indexOf("/", 1);
			int last = databaseString.indexOf("/", (first + 1) );
			int received = 0;
			
			if (last < 0){
				last = databaseString.length();
			}
			
			String netPath = databaseString.substring(first + 1, last); //add by one to get rid of / in the range - we are interested in address string only
			System.out.println(netPath);
			
			try {
				// The packet count of 4 matches the "of 4" in the message below.
				IRunnableWithProgress op = new PingThread(netPath,4);
				// The ping runs forked from the UI thread and cannot be cancelled. If it throws,
				// received stays 0 and the check below fails.
				new ProgressMonitorDialog(getShell()).run(true, false,op);
				received = ((PingThread) op).getResult();
				
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			} catch (InterruptedException e) {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Ping was interrupted. Please try again.");
				messageBox.setText("Error");
				messageBox.open();
			}

			// Any reply at all counts as reachable and gets the information icon.
			int icon = ( received > 0 ) ? SWT.ICON_INFORMATION : SWT.ICON_ERROR;
			
			MessageBox messageBox = new MessageBox(getShell(),
					icon | SWT.OK);
			messageBox.setMessage("Database pinged. " + received + " of 4 packets received.");
			messageBox.setText("Ping");
			messageBox.open();	
			
			// With no reply the JDBC connection is never attempted.
			if (received == 0){
				return false;
			}
		} else if (databaseTypeString.toLowerCase().equals("sqlite")){
			prefix = "jdbc:sqlite:";
		}
		totalPath += prefix;		
		totalPath += databaseString;
		totalPath += appendix;
		
		Connection temp = null;
		try {
			
			temp = Database.tryConnection(totalPath);
			
			temp.createStatement().executeQuery("SELECT 1");

		} catch (SQLException e) {
			
			// Error code 0 is shown as an unreachable address. 1045 is shown as wrong credentials,
			// and 1049 as a missing database that can be created.
			if (e.getErrorCode() == 0){
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage(e.getMessage());
				messageBox.setText("Invalid address");
				messageBox.open();
				
				return false;
			} else if (e.getErrorCode() == 1045){
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage(e.getMessage());
				messageBox.setText("Wrong credentials");
				messageBox.open();
				
				return false;
			} else if (e.getErrorCode() == 1049){
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.YES | SWT.NO );
				messageBox.setMessage(e.getMessage() + "\n\nDo you want to create it?");
				messageBox.setText("Invalid database");
				
				int response = messageBox.open();
				if ( response == SWT.YES ){
					//create the database
					int index = databaseString.lastIndexOf("/");
					String schema = databaseString.substring(index + 1);
					
					try {
						//connect to the server without the missing schema
						String db = databaseString.substring(0,index);
						temp = Database.tryConnection(prefix + db + appendix);
						
						System.out.println(prefix + db);
						temp.prepareStatement("CREATE SCHEMA " + schema).execute();
					} catch (SQLException e1) {
						messageBox = new MessageBox(getShell(),
								SWT.ICON_ERROR | SWT.OK);
						messageBox.setMessage(e1.getMessage());
						messageBox.setText("Error creating schema");
						messageBox.open();
					}
				}
				
				// This returns false even after the schema was created, so the user has to press
				// the test button again to confirm.
				return false;
			} else {
				MessageBox messageBox = new MessageBox(getShell(),
						SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Unknown error code.");
				messageBox.setText("Error");
				messageBox.open();
				
				return false;
			}
		} finally {
			// In the missing-schema branch temp has been replaced by the server connection, so
			// that is the one closed here.
			if (temp != null){
				try {
					temp.close();
				} catch(SQLException e){
					MessageBox messageBox = new MessageBox(getShell(),
							SWT.ICON_ERROR | SWT.OK
						);
					messageBox.setMessage("Error while trying to close the database connection.");
					messageBox.setText("Error");
					messageBox.open();
				}
			}
		}
		
		return connectionPossible;
	}
}
