package uf.ui.dialogs;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uf.core.util.Options;
import uf.core.util.Tools;

/**
 * A Dialog that allows to configure the Ultimate Framework.
 */
public class InitUFDialog extends Dialog {

	/**
	 * Contains the components for choosing the shared folder.
	 */
	private Group clusterGroup;

	/**
	 * Label in front of the shared folder.
	 */
	private Label sharedFolder;

	/**
	 * Text-field showing the chosen shared folder.
	 */
	private Text sharedFolderText;

	/**
	 * Button that opens the dialog for choosing the shared folder.
	 */
	private Button chooseFolder;

	/**
	 * The layout data of the group.
	 */
	private GridData gridData;

	/**
	 * Constructor for the {@code InitUF}-Dialog.
	 * 
	 * @param parentShell
	 *            the parent-composite where the body of this dialog will be
	 *            located
	 */
	public InitUFDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(parentShell.getStyle() | SWT.CLOSE | SWT.TITLE
				| SWT.BORDER | SWT.APPLICATION_MODAL);
		setBlockOnOpen(true);
	}

	/**
	 * Creates and places the visible GUI components of this dialog on its
	 * master composite.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// Three columns, so that the shared-folder group spanning two of them fits.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 5;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		gridData = new GridData();
		gridData.widthHint = 250;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = 2;

		GridData gridDataShort = new GridData();
		gridDataShort.widthHint = 250;
		gridDataShort.grabExcessHorizontalSpace = true;
		gridDataShort.horizontalAlignment = GridData.FILL;
		gridDataShort.horizontalSpan = 1;

		// Shared folder group:

		GridLayout groupLayout = new GridLayout(3, false);
		groupLayout.marginHeight = 5;
		groupLayout.marginWidth = 10;

		clusterGroup = new Group(composite, SWT.NONE);
		clusterGroup.setText("Shared folder: ");
		clusterGroup.setLayout(groupLayout);
		// refreshLayoutData replaces the GridData built above, so the group is laid out with width
		// 350 and span 2.
		refreshLayoutData();
		clusterGroup.setLayoutData(gridData);

		sharedFolder = new Label(clusterGroup, SWT.NONE);
		sharedFolder.setText("");

		sharedFolderText = new Text(clusterGroup, SWT.BORDER);
		// Span 1, so label, text and button share the group's three columns.
		sharedFolderText.setLayoutData(gridDataShort);
		// The field is read-only, so the path can only come from the Choose button. An empty field
		// therefore means no folder was chosen.
		sharedFolderText.setEditable(false);

		chooseFolder = new Button(clusterGroup, SWT.PUSH);
		chooseFolder.setText("Choose");
		chooseFolder.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {

				DirectoryDialog dirDialog = new DirectoryDialog(getShell());
				// On other systems no start path is set.
				if (Tools.isLinux())
					dirDialog.setFilterPath("~/");
				else if (Tools.isWindows())
					dirDialog.setFilterPath("C:/");
				dirDialog.setText("Choose shared folder");
				String dir = dirDialog.open();
				if (dir == null)
					return;

				// On Windows, replace the drive letter by its network path.
				if (Tools.isWindows()) {
					String netPath = null;
					try {
						// The first two characters are the drive letter and colon, e.g. "D:". If
						// that maps to "\\server\share", then "D:\data" becomes
						// "\\server\share\data". On failure the message is shown and the local
						// path is kept.
						netPath = Tools.getUNC(dir.substring(0, 2));
					} catch (IOException e1) {
						MessageBox messageBox = new MessageBox(getShell(),
								SWT.ICON_ERROR | SWT.OK);
						messageBox
								.setMessage("An error occured while trying to determine the network path of the resource.\n"
										+ "Either the tool \"net use\" is not installed or the resource is not reachable.");
						messageBox.setText("Error");
						messageBox.open();
					}
					if (netPath != null)
						sharedFolderText.setText(netPath + dir.substring(2));
					else
						sharedFolderText.setText(dir);
				} else
					sharedFolderText.setText(dir);
			}
		});

		return composite;
	}

	private void refreshLayoutData() {
		gridData = new GridData();
		gridData.widthHint = 350;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.horizontalSpan = 2;
	}

	/**
	 * Sets the title.
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Ultimate Framework Setup");
	}

	/**
	 * Saves the entered settings into the preferences-file. Notifies the user
	 * with a message-box if there was no success on saving the settings.
	 */
	private void saveSettings() {
		Options.setOption("sharedfolder", sharedFolderText.getText(), true);
		// The database file lies in the shared folder, e.g. "/mnt/shared" gives
		// "/mnt/shared/UltimateFrameworkSqlite.db" when the delimiter is "/".
		Options.setOption("dbpath",
				sharedFolderText.getText() + Tools.OS_DELIMITER
						+ "UltimateFrameworkSqlite.db", true);
		Options.setOption("dbtype", "jdbc:sqlite:", true);
		Options.setOption("cluster", "localhost", true);

		try {
			// Save errors are only reported; okPressed closes the dialog afterwards regardless.
			Options.saveXml("settings");
		} catch (FileNotFoundException e) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Preferences file not found.");
			messageBox.setText("I/O Error");
			messageBox.open();
		} catch (XMLStreamException e) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox
					.setMessage("Unknown error occured while writing preferences file.");
			messageBox.setText("I/O Error");
			messageBox.open();
		}
	}

	/**
	 * Is called, if the OK button is pressed. Saves the settings and closes
	 * the Dialog, if a folder was chosen.
	 */
	public void okPressed() {
		// Empty means no folder was chosen, since the field cannot be typed into.
		if (sharedFolderText.getText().equals("")) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			messageBox.setMessage("Please specify a Folder");
			messageBox.setText("Error");
			messageBox.open();
		} else {
			saveSettings();
			close();
		}
	}
}
