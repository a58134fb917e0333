/*
 * Shows a modal JFace dialog that edits the database and cluster preferences kept in Options, lets
 * the user test them, and writes them back. createDialogArea builds a database group and a cluster
 * group, then readFromFile copies stored options into the String fields and fill copies those
 * fields into the widgets. The Test buttons run dbTestPressed, which calls checkValidity to ping
 * the host and open a JDBC connection, and clusterTestPressed, which calls allClusterValuesSet and
 * then checkClusterValidity to run a test job through the shared folder. okPressed checks the
 * fields with allSet, asks before saving through saveSettings, and quits the workbench when the
 * database path changed.
 */
package uf.ui.dialogs;

import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

import uf.core.database.Database;
import uf.core.jobManagement.JobXml;
import uf.core.jobManagement.PingThread;
import uf.core.jobManagement.WaitForJobThread;
import uf.core.util.Options;
import uf.core.util.Tools;

/**
 * Dialog to retrieve preferences for UF such as database, cluster, etc.
 *
 */
public class PreferencesDialog extends Dialog {

	/**
	 * Widgets of the cluster group, created in createDialogArea; the String fields below hold the
	 * values read from Options before fill copies them in.
	 */
	private Group clusterGroup;
	private Label cluster;
	private Text clusterText;
	private Button clusterTest;
	private Label clusterTemplate;
	private Text clusterTemplateText;
	private Label clusterPriority;
	private Text clusterPriorityText;
	private Label clusterUsername;
	private Text clusterUsernameText;
	private Label clusterPassword;
	private Text clusterPasswordText;
	private Label sharedFolder;
	private Text sharedFolderText;
	private Button chooseFolder;
	private Label timeout;
	private Text timeoutText;
	private Label nrOfTasksPerJob;
	private Text nrOfTasksPerJobText;
	private Label ramForJob;
	private Text ramForJobText;

	private Group databaseGroup;
	private Label databaseType;
	private Combo databaseTypeCombo;
	private Button databaseTest;
	private Label database;
	private Text databaseText;
	private Button databaseChooser;
	private Label databaseUsername;
	private Text databaseUsernameText;
	private Label databasePassword;
	private Text databasePasswordText;

	/**
	 * Values loaded by readFromFile and shown by fill; the database ones are also overwritten by
	 * dbTestPressed, and checkValidity reads them. Each starts as "" so fill never passes null to
	 * setText when an option is absent.
	 */
	private String clusterString = "";
	private String clusterTemplateString = "";
	private String clusterPriorityString = "";
	private String clusterUsernameString = "";
	private String clusterPasswordString = "";
	private String nrOfTasksPerJobString = "";
	private String sharedFolderString = "";
	private String ramforJobString = "";

	private String databaseString = "";
	private String databaseTypeString = "";
	private String databaseUsernameString = "";
	private String databasePasswordString = "";

	/**
	 * dbpath as it was when the dialog opened; okPressed compares it with the current field text
	 * to decide whether the application must restart.
	 */
	private String initialDatabaseString = "";
	/**
	 * Set only by the Choose button of the database row, when the picked file path differs from
	 * the text the field held before.
	 */
	private boolean databaseChanged = false;

	/**
	 * Replaced by refreshLayoutData before each group is laid out; the text fields created after
	 * that call in the same group reuse the current instance.
	 */
	private GridData gridData;

	/**
	 * True if the cluster fields have to be marked as broken.
	 */
	private boolean markCluster = false; 
	/**
	 * True if the database fields have to be marked as broken.
	 */
	private boolean markDatabase = false;
	/**
	 * True if the shared folder field has to be marked as broken.
	 */
	private boolean markSharedFolder = false;

	/**
	 * Constructor. Sets shell style.
	 *
	 * @param parentShell parent for this dialog
	 * @param markCluster must cluster fields been marked
	 * @param markDatabase must database fields been marked
	 * @param markSharedFolder must shared folder fields been marked
	 */
	public PreferencesDialog(Shell parentShell, boolean markCluster, boolean markDatabase, boolean markSharedFolder) {
		super(parentShell);
		// Keeps the parent shell's style bits and adds close button, title bar, border and
		// application modality, so no other window of the application takes input while this one
		// is open.
		setShellStyle(parentShell.getStyle() | SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		// With blocking on, open() returns only after the dialog is closed, so the caller can read
		// the outcome right after it.
		setBlockOnOpen(true);
		this.markCluster = markCluster;
		this.markDatabase = markDatabase;
		this.markSharedFolder = markSharedFolder;
	}

	/**
	 * Creates layout for the dialog and adds it to the given parent.
	 *
	 * @param parent parent for this dialog
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The error box appears before the widgets exist, so it opens on top of the not-yet-filled
		// dialog; the red marking of the same fields happens at the end of this method.
		if(markCluster){
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Cluster or credentials not set!");
			messageBox.setText("Error");
			messageBox.open();
		}
		final Composite composite = (Composite) super.createDialogArea(parent);
		// Three columns give each row a label, a field and an optional button; fields without a
		// button use a span of 2 so the row still fills all three columns.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		gridData = new GridData();
		gridData.widthHint = 250;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.horizontalSpan = 2;

		GridData gridDataShort = new GridData();
		gridDataShort.widthHint = 250;
		gridDataShort.grabExcessHorizontalSpace = true;
		gridDataShort.horizontalAlignment = SWT.FILL;
		gridDataShort.horizontalSpan = 1;

		GridLayout groupLayout = new GridLayout(3, false);
		groupLayout.marginHeight = 5;
		groupLayout.marginWidth = 10;

		databaseGroup = new Group(composite, SWT.NONE);
		databaseGroup.setText("Database: ");
		databaseGroup.setLayout(groupLayout);

		// A fresh GridData here and before the cluster group means each group gets its own layout
		// data instance, 350 pixels wide by default, spanning two columns and filling
		// horizontally.
		refreshLayoutData();
		databaseGroup.setLayoutData(gridData);

		databaseType = new Label(databaseGroup, SWT.NONE);
		databaseType.setText("Type: ");

		databaseTypeCombo = new Combo(databaseGroup, SWT.READ_ONLY);
		databaseTypeCombo.add("MySQL");
		databaseTypeCombo.add("SQLite");

		databaseTypeCombo.setLayoutData(gridDataShort);

		// Switching to SQLite clears and disables the credential fields and enables the file
		// chooser; switching to MySQL re-enables the fields but does not restore the credentials
		// that were cleared.
		databaseTypeCombo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if(databaseTypeCombo.getText().toLowerCase().equals("sqlite")){
					databaseChooser.setEnabled(true);
					databaseUsernameText.setText("");
					databaseUsernameText.setEnabled(false);
					databasePasswordText.setText("");
					databasePasswordText.setEnabled(false);
				}
				else if(databaseTypeCombo.getText().toLowerCase().equals("mysql")){
					databaseChooser.setEnabled(false);
					databaseUsernameText.setEnabled(true);
					databasePasswordText.setEnabled(true);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

		});

		databaseTest = new Button(databaseGroup, SWT.PUSH);
		databaseTest.setText("Test");

		databaseTest.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads the current widget values itself, so the test reflects unsaved edits.
				dbTestPressed();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

		});

		database = new Label(databaseGroup, SWT.NONE);
		database.setText("Database: ");
		database.setToolTipText("Standard: \"test.db\"");

		databaseText = new Text(databaseGroup, SWT.BORDER);
		databaseText.setLayoutData(gridDataShort);
		databaseText.setToolTipText("Standard: \"test.db\"");

		databaseChooser = new Button(databaseGroup, SWT.PUSH);
		databaseChooser.setText("Choose");
		// Starts disabled; fill enables it when the stored database type is SQLite.
		databaseChooser.setEnabled(false);

		databaseChooser.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				String oldDatabase = databaseText.getText();

				// Combining OPEN and SAVE lets the user type a file name that does not exist yet;
				// such a file is created further down.
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.SAVE);
				fd.setText("Choose database file");
				String[] filterExt = { "*.db", "*.sqlite", "*.*" };
				fd.setFilterExtensions(filterExt);

				// open() returns null when the user cancels, and nothing changes in that case.
				String selected = fd.open();

				if (selected == null) {
					return;
				}

				// On Windows the first two characters, for example "Z:", are passed to
				// Tools.getUNC; if it returns a network prefix, that prefix replaces the drive
				// letter so the stored path also works on other machines. When the lookup throws,
				// the error is shown and the local path is kept.
				if (Tools.isWindows()) {
					String netPath = null;
					try {
						netPath = Tools.getUNC(selected.substring(0, 2));
					} catch (IOException e1) {
						MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						messageBox.setMessage("An error occured while trying to determine the network path of the resource." +
								"\nEither the tool \"net use\" is not installed or the resource is not reachable.");
						messageBox.setText("Error");
						messageBox.open();
					}

					if (netPath != null) {
						databaseText.setText(netPath + selected.substring(2));
						databaseString = netPath + selected.substring(2);
					} else {
						databaseText.setText(selected);
						databaseString = selected;
					}
				} else {
					databaseText.setText(selected);
					databaseString = selected;
				}

				// oldDatabase was taken from the text field before the file dialog opened, so this
				// flags only a real change of path.
				if (!databaseString.equals(oldDatabase)) {
					databaseChanged = true;
				}
				// A missing file is created empty so that the later SQLite test in dbTestPressed,
				// which requires the file to exist, can pass.
				File file = new File(databaseString);
				if (!file.exists()) {
					boolean created = false;
					try {
						created = file.createNewFile();
					} catch (IOException e1) {
						MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						messageBox.setMessage("Unable to create file: " + databaseString + "\n\n" + "Please create it manually and select again.");
						messageBox.setText("I/O Error");
						messageBox.open();
					}
					if (!created) {
						MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						messageBox.setMessage("Unable to create file: " + databaseString + "\n\n" + "Please create it manually and select again.");
						messageBox.setText("I/O Error");
						messageBox.open();
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

		});

		databaseUsername = new Label(databaseGroup, SWT.NONE);
		databaseUsername.setText("Username: ");

		databaseUsernameText = new Text(databaseGroup, SWT.BORDER);
		databaseUsernameText.setLayoutData(gridData);

		databasePassword = new Label(databaseGroup, SWT.NONE);
		databasePassword.setText("Password: ");

		databasePasswordText = new Text(databaseGroup, SWT.BORDER | SWT.PASSWORD);
		databasePasswordText.setLayoutData(gridData);

		clusterGroup = new Group(composite, SWT.NONE);
		clusterGroup.setText("Cluster: ");
		clusterGroup.setLayout(groupLayout);

		// The cluster group gets its own GridData; the text fields below with span 2 share this
		// new instance.
		refreshLayoutData();
		clusterGroup.setLayoutData(gridData);

		cluster = new Label(clusterGroup, SWT.NONE);
		cluster.setText("Cluster: ");

		clusterText = new Text(clusterGroup, SWT.BORDER);
		clusterText.setLayoutData(gridDataShort);

		clusterTest = new Button(clusterGroup, SWT.PUSH);
		clusterTest.setText("Test");

		clusterTest.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				clusterTestPressed();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}

		});

		clusterTemplate = new Label(clusterGroup, SWT.NONE);
		clusterTemplate.setText("Template: ");
		clusterTemplate.setToolTipText("Standard: \"Default\"");

		clusterTemplateText = new Text(clusterGroup, SWT.BORDER);
		clusterTemplateText.setLayoutData(gridData);
		clusterTemplateText.setToolTipText("Standard: \"Default\"");

		clusterPriority = new Label(clusterGroup, SWT.NONE);
		clusterPriority.setText("Priority: ");

		clusterPriorityText = new Text(clusterGroup, SWT.BORDER);
		clusterPriorityText.setLayoutData(gridData);

		clusterUsername = new Label(clusterGroup, SWT.NONE);
		clusterUsername.setText("Username: ");

		clusterUsernameText = new Text(clusterGroup, SWT.BORDER);
		clusterUsernameText.setLayoutData(gridData);

		clusterPassword = new Label(clusterGroup, SWT.NONE);
		clusterPassword.setText("Password: ");

		clusterPasswordText = new Text(clusterGroup, SWT.BORDER | SWT.PASSWORD);
		clusterPasswordText.setLayoutData(gridData);

		nrOfTasksPerJob = new Label(clusterGroup, SWT.NONE);
		nrOfTasksPerJob.setText("#tasks/job: ");
		nrOfTasksPerJob.setToolTipText("How many tasks should be send as one job to the cluster?");

		nrOfTasksPerJobText = new Text(clusterGroup, SWT.BORDER);
		nrOfTasksPerJobText.setLayoutData(gridData);

		sharedFolder = new Label(clusterGroup, SWT.NONE);
		sharedFolder.setText("Shared folder: ");

		sharedFolderText = new Text(clusterGroup, SWT.BORDER);
		sharedFolderText.setLayoutData(gridDataShort);
		// Read-only, so the shared folder can only be set through the Choose button and its
		// drive-to-network-path conversion.
		sharedFolderText.setEditable(false);

		chooseFolder = new Button(clusterGroup, SWT.PUSH);
		chooseFolder.setText("Choose");

		chooseFolder.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(getShell());
				// Only the starting directory differs by platform; any other platform keeps the
				// dialog's default.
				if (Tools.isLinux()) {
					dlg.setFilterPath("~/");
				} else if (Tools.isWindows()) {
					dlg.setFilterPath("C:/");
				}
				dlg.setText("Choose shared folder");

				String dir = dlg.open();
				if (dir == null) {
					return;
				}
				// Same drive-letter replacement as for the database file: "X:" plus the remainder
				// becomes the network prefix plus the remainder when Tools.getUNC returns one.
				if (Tools.isWindows()) {
					String netPath = null;
					try {
						netPath = Tools.getUNC(dir.substring(0, 2));
					} catch (IOException e1) {
						MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						messageBox.setMessage("An error occured while trying to determine the network path of the resource." +
								"\nEither the tool \"net use\" is not installed or the resource is not reachable.");
						messageBox.setText("Error");
						messageBox.open();
					}
					if (netPath != null) {
						sharedFolderText.setText(netPath + dir.substring(2));
					} else {
						sharedFolderText.setText(dir);
					}
				} else {
					sharedFolderText.setText(dir);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}

		});

		timeout = new Label(clusterGroup, SWT.NONE);
		timeout.setText("Timeout [ms]: ");

		timeoutText = new Text(clusterGroup, SWT.BORDER);
		timeoutText.setLayoutData(gridData);

		ramForJob = new Label(clusterGroup, SWT.NONE);
		ramForJob.setText("RAM (MB)");

		ramForJobText = new Text(clusterGroup, SWT.BORDER);
		ramForJobText.setLayoutData(gridData);

		// readFromFile writes timeoutText directly and fill writes every field, so both must run
		// after all widgets above exist.
		readFromFile();
		fill();

		// Marking happens after fill, so the red fields show the loaded values selected; when
		// several groups are marked, the last forceFocus call, the shared folder's, keeps the
		// focus.
		if(markCluster){
			Color red = getShell().getDisplay().getSystemColor(SWT.COLOR_RED);
			clusterText.setBackground(red);
			clusterUsernameText.setBackground(red);
			clusterPasswordText.setBackground(red);
			clusterText.selectAll();
			clusterText.forceFocus();
		}

		if(markDatabase){
			Color red = getShell().getDisplay().getSystemColor(SWT.COLOR_RED);
			databaseText.setBackground(red);
			databaseText.selectAll();
			databaseText.forceFocus();
			// Index 0 is MySQL, the only type with credentials, so the credential fields are
			// marked only for it.
			if(databaseTypeCombo.getSelectionIndex() == 0){
				databasePasswordText.setBackground(red);
				databaseUsernameText.setBackground(red);
			}
		}

		if(markSharedFolder){
			Color red = getShell().getDisplay().getSystemColor(SWT.COLOR_RED);
			sharedFolderText.setBackground(red);
			sharedFolderText.selectAll();
			sharedFolderText.forceFocus();
		}

		return composite;
	}
	
	/**
	 * Builds a new GridData with a span of 2 and horizontal fill; called before each group so the
	 * two groups do not share one layout data object.
	 */
	private void refreshLayoutData(){
		gridData = new GridData();
		gridData.widthHint = 350;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.horizontalSpan = 2;
	}

	/**
	 * Reads all the properties given by the preferences file.
	 */
	private void readFromFile() {
		// Each option is copied only when present, so missing keys leave the "" defaults. The
		// timeout field is always set to 10000 regardless of stored options.
		if (Options.getOption("cluster") != null) {
			clusterString = Options.getOption("cluster");
		}
		if(Options.getOption("template") != null){
			clusterTemplateString = Options.getOption("template");
		}
		if(Options.getOption("clusterpriority") != null){
			clusterPriorityString = Options.getOption("clusterpriority");
		}
		// Credentials are stored encrypted and decrypted only when non-empty, so an empty stored
		// value stays "" and is never passed to decrypt.
		if(Options.getOption("clusterusername") != null && !Options.getOption("clusterusername").equals("")){
			clusterUsernameString = Options.decrypt(Options.getOption("clusterusername"));
		}
		if(Options.getOption("clusterpassword") != null && !Options.getOption("clusterpassword").equals("")){
			clusterPasswordString = Options.decrypt(Options.getOption("clusterpassword"));
		}
		if(Options.getOption("tasksperjob") != null){
			nrOfTasksPerJobString = Options.getOption("tasksperjob");
		}
		if(Options.getOption("sharedfolder") != null){
			sharedFolderString = Options.getOption("sharedfolder");
		}
		if(Options.getOption("ramForJob") != null){
			ramforJobString = Options.getOption("ramForJob");
		}
		// Timeout of one job till no result found
		timeoutText.setText("10000");

		// dbtype is stored as a JDBC prefix such as "jdbc:sqlite:", which is why fill tests it
		// with contains rather than equals.
		if (Options.getOption("dbtype") != null) {
			databaseTypeString = Options.getOption("dbtype");
		}
		// The same value also becomes initialDatabaseString, the baseline for the restart check in
		// okPressed.
		if (Options.getOption("dbpath") != null) {
			databaseString = Options.getOption("dbpath");
			initialDatabaseString = Options.getOption("dbpath");
		}
		if (Options.getOption("databaseusername") != null && !Options.getOption("databaseusername").equals("")) {
			databaseUsernameString = Options.decrypt(Options.getOption("databaseusername"));
		}
		if (Options.getOption("databasepassword") != null && !Options.getOption("databasepassword").equals("")) {
			databasePasswordString = Options.decrypt(Options.getOption("databasepassword"));
		}
	}

	/**
	 * Fills all GUI fields with content.
	 */
	private void fill() {
		clusterText.setText(clusterString);
		clusterTemplateText.setText(clusterTemplateString);
		clusterPriorityText.setText(clusterPriorityString);
		clusterUsernameText.setText(clusterUsernameString);
		clusterPasswordText.setText(clusterPasswordString);
		nrOfTasksPerJobText.setText(nrOfTasksPerJobString);
		sharedFolderText.setText(sharedFolderString);
		ramForJobText.setText(ramforJobString);

		databaseText.setText(databaseString);

		// Any type not containing "sqlite", including an empty one when no option exists, falls
		// back to MySQL at index 0.
		if(databaseTypeString.toLowerCase().contains("sqlite")){
			databaseTypeCombo.select(1);
			databaseUsernameText.setText("");
			databaseUsernameText.setEnabled(false);
			databasePasswordText.setText("");
			databasePasswordText.setEnabled(false);
			databaseChooser.setEnabled(true);
		}
		else{
			// Only the MySQL branch puts the decrypted credentials back into the fields; the
			// SQLite branch clears and disables them to match the combo listener.
			databaseTypeCombo.select(0);
			databaseUsernameText.setText(databaseUsernameString);
			databasePasswordText.setText(databasePasswordString);
			databaseChooser.setEnabled(false);
		}
	}

	/**
	 * Checks if the given database config can be tested with a valid connection.
	 *
	 * @return true if successful, false else
	 */
	private boolean checkValidity() {
		String prefix = "";
		String totalPath = "";
		String appendix = "";
		boolean connectionPossible = true;
		// Compares with the short forms "mysql" and "sqlite", which dbTestPressed sets just before
		// calling this method, not with the stored "jdbc:..." prefixes.
		if (databaseTypeString.toLowerCase().equals("mysql")) {
			prefix = "jdbc:mysql:";
			appendix += "?user=" + databaseUsernameString + "&password=" + databasePasswordString;
			// The host is taken between the second slash and the next one. For "//dbhost/uf":
			// first is 1, last is 8, and the substring from 2 to 8 is "dbhost". Without a third
			// slash, last becomes the length, so "//dbhost" also yields "dbhost".
			int first = databaseString.indexOf("/", 1);
			int last = databaseString.indexOf("/", first + 1);
			if (last < 0) {
				last = databaseString.length();
			}
			String netPath = databaseString.substring(first + 1, last);
			System.out.println(netPath);
			int received = 0;
			try {
				// The ping runs forked in a non-cancelable progress dialog; exceptions thrown
				// inside PingThread arrive wrapped as InvocationTargetException and leave received
				// at 0.
				IRunnableWithProgress op = new PingThread(netPath, 4);
				new ProgressMonitorDialog(getShell()).run(true, false, op);
				received = ((PingThread) op).getResult();
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			} catch (InterruptedException e) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Ping was interrupted. Please try again.");
				messageBox.setText("Error");
				messageBox.open();
			}

			int icon = (received > 0 ? SWT.ICON_INFORMATION : SWT.ICON_ERROR);

			MessageBox pingResultBox = new MessageBox(getShell(), icon | SWT.OK);
			pingResultBox.setMessage("Database pinged. " + received + " of 4 packets received.");
			pingResultBox.setText("Ping");
			pingResultBox.open();
			// Zero of 4 packets stops the test before any JDBC attempt; any reply counts as
			// reachable.
			if (received == 0) {
				return false;
			}
		} else if (databaseTypeString.toLowerCase().equals("sqlite")) {
			prefix = "jdbc:sqlite:";
		}
		// For a type other than mysql or sqlite, prefix and appendix stay empty and the raw path
		// is used as the URL.
		totalPath += prefix;
		totalPath += databaseString;
		totalPath += appendix;
		Connection temp = null;
		try {
			// The trivial query proves the connection can execute statements, not just that it
			// opened.
			temp = Database.tryConnection(totalPath);
			temp.createStatement().executeQuery("SELECT 1");
		} catch (SQLException e) {
			// Error code 0 is shown as an invalid address; each failure branch shows its own box
			// and returns false, so the success box in dbTestPressed is not shown.
			if (e.getErrorCode() == 0) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage(e.getMessage());
				messageBox.setText("Invalid address");
				messageBox.open();
				return false;
			} else if (e.getErrorCode() == 1045) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage(e.getMessage());
				messageBox.setText("Wrong credentials");
				messageBox.open();
				return false;
			} else if (e.getErrorCode() == 1049) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.YES | SWT.NO);
				messageBox.setMessage(e.getMessage() + "\n\nDo you want to create it?");
				messageBox.setText("Invalid database");
				int response = messageBox.open();
				if (response == SWT.YES) {
					int index = databaseString.lastIndexOf("/");
					String schema = databaseString.substring(index + 1);
					try {
						// temp is reassigned to this server connection, so the finally block
						// closes it rather than the failed one.
						String db = databaseString.substring(0, index);
						temp = Database.tryConnection(prefix + db + appendix);
						System.out.println(prefix + db);
						// Quote the schema name as identifier
						temp.prepareStatement("CREATE SCHEMA `" + schema.replace("`", "``") + "`").execute();
					} catch (SQLException e1) {
						MessageBox schemaErrorBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						schemaErrorBox.setMessage(e1.getMessage());
						schemaErrorBox.setText("Error creating schema");
						schemaErrorBox.open();
					}
				}
				return false;
			} else {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Unknown error code.");
				messageBox.setText("Error");
				messageBox.open();
				return false;
			}
		} finally {
			// Runs on every path, including early returns from the catch branches, so an opened
			// connection is always closed.
			if (temp != null) {
				try {
					temp.close();
				} catch (SQLException e) {
					MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					messageBox.setMessage("Error while trying to close the database connection.");
					messageBox.setText("Error");
					messageBox.open();
				}
			}
		}
		// Only reached when the connection and the query succeeded, so it is true here.
		return connectionPossible;
	}

	/**
	 * Checks if the given database config is working.
	 */
	public void dbTestPressed(){
		// The combo's current text, not the stored type, decides the branch; the short type string
		// is set for checkValidity.
		if (databaseTypeCombo.getText().toLowerCase().equals("sqlite")) {
			databaseTypeString = "sqlite";
			String pathToTest = null;
			// The field text is resolved by Tools.getAbsolutePath; a null result or a missing file
			// stops the test with an error and changes no state.
			pathToTest = Tools.getAbsolutePath(databaseText.getText());
			File file = null;
			if(pathToTest != null){
				file = new File(pathToTest);
			}

			if (pathToTest == null || file == null) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("The given database file does not exists!");
				messageBox.setText("I/O Error");
				messageBox.open();
				return;
			}
			if(!file.exists()){
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("The given database file does not exists!");
				messageBox.setText("I/O Error");
				messageBox.open();
				return;
			}
			// The absolute path replaces databaseString only after the file is confirmed to exist,
			// so the JDBC URL points at that exact file.
			databaseString = pathToTest;
		} else {
			// For MySQL the field text is used as typed and no file check is done.
			databaseTypeString = "mysql";
			databaseString = databaseText.getText();
		}
		// For SQLite these fields were cleared by the combo listener or fill, so the credentials
		// become "" and the MySQL appendix is not used.
		databaseUsernameString = databaseUsernameText.getText();
		databasePasswordString = databasePasswordText.getText();

		// checkValidity shows its own error boxes; only success needs a message here.
		if (checkValidity()) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			messageBox.setMessage("Database connection successfully tested!");
			messageBox.setText("Success");
			messageBox.open();
		}
	}

	/**
	 * Tests the cluster config if all fields for a connection test are filled.
	 */
	public void clusterTestPressed() {
		// The cluster test runs only when the required fields are filled; otherwise
		// allClusterValuesSet has already shown which one is missing.
		if(allClusterValuesSet()){
			checkClusterValidity();
		}
	}

	/**
	 * Checks if all fields for a connection test are filled.
	 *
	 * @return true if all fields needed for a connection test are filled (with content)
	 */
	private boolean allClusterValuesSet() {
		// Checks stop at the first empty field and show one message for it.
		if(clusterText.getText().equals("")){
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Cluster not set.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}
		// A cluster of exactly "localhost" runs the test job locally, so template, priority,
		// credentials, timeout and RAM are required only for other hosts.
		if(!clusterText.getText().equals("localhost") && clusterTemplateText.getText().equals("")){
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Template not set. Maybe \"Default\" would be a good idea.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}
		if(!clusterText.getText().equals("localhost") && clusterPriorityText.getText().equals("")){
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Priority not set. Maybe \"Normal\" would be a good idea.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}
		if(!clusterText.getText().equals("localhost") && clusterUsernameText.getText().equals("")){
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Username not set.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}
		if(!clusterText.getText().equals("localhost") && clusterPasswordText.getText().equals("")){
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Password not set.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}
		// The shared folder is required even for localhost, because the test jar and its result
		// are placed there.
		if(sharedFolderText.getText().equals("")){
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Shared folder not set.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}
		if(!clusterText.getText().equals("localhost") && timeoutText.getText().equals("")){
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Timeout not set.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}
		if(!clusterText.getText().equals("localhost") && ramForJobText.getText().equals("")){
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("RAM not set.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}
		return true;
	}

	/**
	 * Checks if the given cluster is ready to be used. Pings the cluster, copies a test jar
	 * into a new folder inside the shared folder and runs it as a test job, either locally or
	 * submitted to the cluster as job xml file. Then checks whether the job has finished.
	 *
	 * @return true if the given preferences are working, false else
	 */
	private boolean checkClusterValidity(){
		// Same ping as for the database, but against the cluster field text as typed.
		int received = 0;
		try {
			IRunnableWithProgress op = new PingThread(clusterText.getText(), 4);
			// fork true runs PingThread off the UI thread while the progress dialog pumps events;
			// cancelable false gives the user no cancel button.
			new ProgressMonitorDialog(getShell()).run(true, false, op);
			received = ((PingThread) op).getResult();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		} catch (InterruptedException e) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Ping was interrupted. Please try again.");
			messageBox.setText("Error");
			messageBox.open();
		}

		int icon = (received > 0 ? SWT.ICON_INFORMATION : SWT.ICON_ERROR);

		MessageBox pingResultBox = new MessageBox(getShell(), icon | SWT.OK);
		pingResultBox.setMessage("Cluster pinged. " + received + " of 4 packets received.");
		pingResultBox.setText("Ping");
		pingResultBox.open();

		// An unreachable host ends the test before anything is written to the shared folder.
		if(received == 0){
			return false;
		}

		// Ensures a trailing delimiter so names appended below form a child path; for example
		// "/share" becomes "/share/".
		String subfolder = "";
		if(!sharedFolderText.getText().endsWith(Character.toString(Tools.OS_DELIMITER))){
			subfolder = sharedFolderText.getText() + Tools.OS_DELIMITER;
		}
		else{
			subfolder = sharedFolderText.getText();
		}
		String extension = "UFClusterTestFolder";
		int counter = 1;
		boolean exists = true;

		// Only a single missing level is created by mkdir; if the parent is missing too, the
		// folder is not made and the following steps fail.
		File realFolder = new File(sharedFolderText.getText());
		if(!realFolder.exists()){
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.YES | SWT.NO);
			messageBox.setMessage("Shared folder does not exist.\n\nDo you want to create it?");
			messageBox.setText("I/O error");
			int response = messageBox.open();
			if(response != SWT.YES){
				return false;
			}
			else{
				realFolder.mkdir();
			}
		}

		File folder = null;
		String folderString = "";
		// Picks the first numbered test folder that does not exist. With UFClusterTestFolder1 and
		// 2 present, the loop ends with folder and folderString at UFClusterTestFolder3.
		while (exists) {
			folder = new File(subfolder + extension + counter);
			folderString = subfolder + extension + counter;
			if (!folder.exists()) {
				exists = false;
			}
			counter++;
		}
		// Each run uses a new folder, so earlier test runs are not overwritten.
		folder.mkdir();

		// The test jar is looked up through Tools.getAbsolutePath and copied into the new folder
		// with Guava's Files.copy.
		File source = new File(Tools.getAbsolutePath("testJob.jar"));

		File target = null;
		target = new File(folderString + Tools.OS_DELIMITER + "testJob.jar");
		// The folder was just created, so the target normally does not exist and the copy runs.
		if (!target.exists()) {
			try {
				Files.copy(source, target);
			} catch (IOException e) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Error while transfering test-jar. Please check the shared folder for correctness and write permission.");
				messageBox.setText("I/O error");
				messageBox.open();
				// A partly written jar is removed so the folder does not keep a broken copy.
				if(target.exists()){
					target.delete();
				}
				return false;
			}
		}

		// One argument a value, so paths and the password may hold spaces and quotes.
		String[] command = null;
		String jobFile = folderString + Tools.OS_DELIMITER + "testJob.xml";

		// Locally the jar is started with a maximum heap of 800 MB and gets the test folder, with
		// a trailing delimiter, as its single argument.
		if (clusterText.getText().equals("localhost")) {
			command = new String[] { "java", "-jar", "-Xmx800m", folderString + Tools.OS_DELIMITER + "testJob.jar", folderString + Tools.OS_DELIMITER };
		} else {
			// The JobXml calls run in a fixed order: set the template, open the task list, add the
			// one task, then write the list to jobFile.
			JobXml temp = new JobXml();
			temp.setTemplate(clusterTemplateText.getText());
			temp.openXMLTaskList();
			String folderString2 = folderString;
			// On Windows the folder argument inside the task command has its backslashes doubled,
			// for example "C:\a" becomes "C:\\a"; the jar path in the same command is left as is.
			if (Tools.isWindows()) {
				folderString2 = folderString2.replace("\\", "\\\\");
			}
			temp.addTaskToXML("ClusterTestJob", "java -jar -Xmx800m \"" + folderString + Tools.OS_DELIMITER + "testJob.jar\" " + "\"" + folderString2 + "\"");
			System.out.println(jobFile);
			temp.writeXMLTaskListToFile("UltimateFramework", "ClusterTestJob", jobFile, "");

			// The submit command's stdout is collected into idString. The job id is later
			// extracted from it with Tools.getJobIdFromString.
			// The scheduler takes the password only as the /password: argument of job submit.
			command = new String[] { "job", "submit", "/jobfile:" + jobFile, "/jobtemplate:" + clusterTemplateText.getText(), "/scheduler:" +
					clusterText.getText(), "/user:" + clusterUsernameText.getText(), "/password:" + clusterPasswordText.getText() };
			// The command is logged as one line with the password text replaced by asterisks.
			System.out.println(String.join(" ", command).replace(" /password:" + clusterPasswordText.getText(), " /password:****"));
		}

		// Only standard output is read, and lines are joined without separators, so later parsing
		// sees one continuous string.
		String idString = "";
		try {
			Runtime r = Runtime.getRuntime();
			// Any exception while starting the process or reading its output ends the test as a
			// failed submit.
			Process p = r.exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				idString += inputLine;
			}
			in.close();
		} catch (Exception e) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Failed to submit job. Validate input data and try again.");
			messageBox.setText("Error");
			messageBox.open();
			return false;
		}

		if(clusterText.getText().equals("localhost")){
			// For local runs the output is expected to be "Results stored to " plus a path; the
			// prefix is removed and ".csv" appended. Output "Results stored to X" leads to
			// checking X.csv, and a missing file fails the test without a message.
			String resultFileName = idString.replaceAll("Results stored to ", "");
			resultFileName = resultFileName + ".csv";
			File resultFile = new File(resultFileName);
			if(!resultFile.exists()){
				return false;
			}
		}
		else{
			// The job id is taken from the submit output by Tools.getJobIdFromString and parsed as
			// an int; the timeout field, 10000 by default, is parsed the same way.
			int id = Integer.parseInt(Tools.getJobIdFromString(idString));
			boolean done = false;
			try {
				// WaitForJobThread runs forked with the job id and timeout; getFinished reports
				// whether the job ended before the timeout.
				IRunnableWithProgress op = new WaitForJobThread(id, Integer.parseInt(timeoutText.getText()));
				new ProgressMonitorDialog(getShell()).run(true, false, op);
				done = ((WaitForJobThread)op).getFinished();
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			} catch (InterruptedException e) {
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Command was interrupted. Please try again.");
				messageBox.setText("Error");
				messageBox.open();
			}
			// When the wait failed or was interrupted, done stays false and the job id is shown so
			// the user can check the job by hand.
			if(!done){
				MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Still no result file. Exiting. Please verify manually.\n Job id: " + id);
				messageBox.setText("Timeout");
				messageBox.open();
				return false;
			}
		}

		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
		messageBox.setMessage("Test job successfully committed and result file written!");
		messageBox.setText("Success");
		messageBox.open();

		// The test folder is kept unless the user agrees to delete it.
		MessageBox deleteBox = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		deleteBox.setMessage("Do you want to delete the test folder inside the shared folder with its content?");
		deleteBox.setText("Delete shared folder");
		int response = deleteBox.open();

		// Files go first, then the folder; File.delete removes a directory only when it is empty,
		// so any extra file left by the job keeps the folder.
		if(response == SWT.YES){
			File result = new File(folderString + Tools.OS_DELIMITER + "testJobResult.csv");
			if(result.exists()){
				result.delete();
			}
			File xml = new File(jobFile);
			if(xml.exists()){
				xml.delete();
			}
			File jarFile = new File(folderString + Tools.OS_DELIMITER + "testJob.jar");
			if(jarFile.exists()){
				jarFile.delete();
			}
			folder = new File(folderString);
			if(folder.isDirectory() && folder.exists()){
				folder.delete();
			}
		}

		return true;
	}

	/**
	 * Sets the title of the dialog shell.
	 *
	 * @param newShell the shell of this dialog
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Preferences");
	}

	/**
	 * Saves all settings to the preferences file of UF.
	 */
	private void saveSettings(){
		// A missing dbpath counts as "", so any non-empty path is treated as changed.
		String oldDatabaseText = "";
		if (Options.getOption("dbpath") != null) {
			oldDatabaseText = Options.getOption("dbpath");
		}
		// A new database path clears the last selected workflow and process, since those
		// selections came from the old database.
		if (!databaseText.getText().equals(oldDatabaseText)) {
			Options.setOption("lastselectedworkflow", "", true);
			Options.setOption("lastselectedprocess", "", true);
		}
		// All values come from the widgets, not from the String fields, so unsaved edits made
		// after a test are saved as shown.
		Options.setOption("cluster", clusterText.getText(), true);
		Options.setOption("clusterusername", Options.encrypt(clusterUsernameText.getText()), true);
		Options.setOption("clusterpassword", Options.encrypt(clusterPasswordText.getText()), true);
		Options.setOption("template", clusterTemplateText.getText(), true);
		Options.setOption("clusterPriority", clusterPriorityText.getText(), true);
		Options.setOption("tasksperjob", nrOfTasksPerJobText.getText(), true);
		Options.setOption("sharedfolder", sharedFolderText.getText(), true);
		Options.setOption("ramForJob", ramForJobText.getText(), true);
		Options.setOption("dbpath", databaseText.getText(), true);
		// dbtype is stored as the JDBC prefix. For SQLite the credentials are stored as "" without
		// encryption; for MySQL they are encrypted first.
		if(databaseTypeCombo.getText().toLowerCase().equals("sqlite")){
			Options.setOption("dbtype", "jdbc:sqlite:", true);
			Options.setOption("databaseusername", "", true);
			Options.setOption("databasepassword", "", true);
		}
		else{
			Options.setOption("dbtype", "jdbc:mysql:", true);
			Options.setOption("databaseusername", Options.encrypt(databaseUsernameText.getText()), true);
			Options.setOption("databasepassword", Options.encrypt(databasePasswordText.getText()), true);
		}
		// Options.setOption calls above only change the options held by Options; saveXml writes
		// them out, and a failure is shown but the dialog still closes in okPressed.
		try {
			Options.saveXml("settings");
		} catch (FileNotFoundException e) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Preferences file not found.");
			messageBox.setText("I/O Error");
			messageBox.open();
		} catch (XMLStreamException e) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Unknown error occured while writing preferences file.");
			messageBox.setText("I/O Error");
			messageBox.open();
		}
	}

	/**
	 * Checks if the database preferences fields are filled or not.
	 *
	 * @return true if all fields needed for a valid database are filled, false else
	 */
	private boolean allDatabaseValuesSet(){
		// One box is reused for whichever check fails first; only one message is shown per call.
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
		// SQLite needs only a path; MySQL also needs a username and password.
		if(databaseTypeCombo.getText().toLowerCase().equals("sqlite")){
			if(databaseText.getText().equals("")){
				messageBox.setMessage("Database not set.");
				messageBox.setText("Error");
				messageBox.open();
				return false;
			}
		}
		else{
			if(databaseText.getText().equals("")){
				messageBox.setMessage("Database not set.");
				messageBox.setText("Error");
				messageBox.open();
				return false;
			}
			if(databaseUsernameText.getText().equals("")){
				messageBox.setMessage("Database username not set.");
				messageBox.setText("Error");
				messageBox.open();
				return false;
			}
			if(databasePasswordText.getText().equals("")){
				messageBox.setMessage("Database password not set.");
				messageBox.setText("Error");
				messageBox.open();
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if all fields are filled.
	 *
	 * @return true if all needed fields are filled, false else
	 */
	private boolean allSet(){
		// Both checks run even when the first fails, so the user may see a database error followed
		// by a cluster error.
		boolean databaseSet = allDatabaseValuesSet();
		boolean clusterSet = true;
		// Cluster fields are required only when the database type is not SQLite.
		if(!databaseTypeCombo.getText().toLowerCase().equals("sqlite")){
			clusterSet = allClusterValuesSet();
		}
		if(databaseSet && clusterSet){
			return true;
		}
		return false;
	}

	/**
	 * Saves the settings to the preferences file if all needed fields are filled and the user confirms.
	 */
	public void okPressed() {
		// On missing fields the dialog stays open so the user can complete them.
		if(!allSet()){
			return;
		}
		int result;
		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		messageBox.setMessage("Save current settings to local preferences file?");
		messageBox.setText("Save settings");
		result = messageBox.open();
		// Answering No skips saving but still closes the dialog below.
		if(result == SWT.YES){
			saveSettings();
			// A restart is required when a path was chosen through the file dialog or the field
			// text differs from the path loaded at startup; without a running workbench the dialog
			// just closes.
			if((databaseChanged || !initialDatabaseString.equals(databaseText.getText()))
					&& PlatformUI.isWorkbenchRunning()){
				messageBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
				messageBox.setMessage("Database changed.\n\nNew database used upon restart. The application will now quit.");
				messageBox.setText("Restart UF");
				messageBox.open();
				// Closing the workbench quits the application, so the new database is used on the
				// next start.
				PlatformUI.getWorkbench().close();
			}
		}
		// Reached after either answer, so the dialog closes once the fields passed allSet.
		close();
	}

}
