/*
 * Builds the wizard's database page: three radio buttons for an example database, a clean database
 * and an existing file, plus a read-only path field with a chooser button. Every radio click and
 * file choice runs checkIfComplete, which enables the chooser only for the existing-file option,
 * recomputes whether the page may finish and writes useExamples into the wizard's dialog settings,
 * which StartupWizard.performFinish reads. A chosen path is stored under dbfile in the same
 * settings and created on disk when absent.
 */
package uf.ui.dialogs.startupWizard;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

import uf.Activator;
import uf.core.util.Tools;

public class StartupWizardPage2 extends WizardPage {

	Composite dialogComp;
	public Text sharedFolderText;
	private Button exampleDBRadio;
	private Button cleanDBRadio;
	private Button existingDBRadio;
	private Text dbFileText;
	private Button dbFileChooser;
	GridData gridData;
	/**
	 * Starts false, so Finish stays off until the user selects an option.
	 */
	boolean complete = false;

	protected StartupWizardPage2() {
		super("Setup shared folder");
		setTitle("Welcome");
		setMessage("On first startup the Ultimate Framework boots with an SQLite database.\nPlease choose:");
		setImageDescriptor(Activator.getImageDescriptor("product_lg_small.gif"));
	}

	public void createControl(Composite parent) {
		dialogComp = new Composite(parent, SWT.SINGLE);
		setControl(dialogComp);
		GridLayout layout = new GridLayout(2, false);
		layout.marginLeft = 25;
		layout.marginRight = 20;
		layout.marginHeight = 15;
		dialogComp.setLayout(layout);

		// general
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		// Span 2 fills a whole row of the two-column grid; this one GridData is shared by all
		// three radio buttons.
		gridData.horizontalSpan = 2;

		// text inputs (long)
		GridData textLayout = new GridData();
		textLayout.grabExcessHorizontalSpace = true;
		textLayout.horizontalAlignment = GridData.FILL;
		textLayout.horizontalSpan = 1;
		textLayout.grabExcessHorizontalSpace = true;
		// The path field takes the first column with an indent and the chooser button the second,
		// so both share one row.
		textLayout.horizontalIndent = 20;

		// text inputs (short)
		GridData gridDataShort = new GridData();
		gridDataShort.widthHint = 250;
		gridDataShort.grabExcessHorizontalSpace = true;
		gridDataShort.horizontalAlignment = GridData.FILL;
		gridDataShort.horizontalSpan = 1;

		GridLayout groupLayout = new GridLayout(3, false);
		groupLayout.marginHeight = 5;
		groupLayout.marginWidth = 10;

		exampleDBRadio = new Button(dialogComp, SWT.RADIO);
		exampleDBRadio.setText("Use a database with some examples in it.");
		exampleDBRadio.setLayoutData(gridData);

		cleanDBRadio = new Button(dialogComp, SWT.RADIO);
		cleanDBRadio.setText("Use a clean database.");
		cleanDBRadio.setLayoutData(gridData);

		existingDBRadio = new Button(dialogComp, SWT.RADIO);
		existingDBRadio.setText("Use an existing Ultimate Framework SQLite database.");
		existingDBRadio.setLayoutData(gridData);
		// The chooser is enabled later only by checkIfComplete, when the existing-file radio is
		// selected.
		existingDBRadio.setEnabled(false);

		dbFileText = new Text(dialogComp, SWT.BORDER | SWT.READ_ONLY);
		dbFileText.setLayoutData(textLayout);

		dbFileChooser = new Button(dialogComp, SWT.NONE);
		dbFileChooser.setText("Choose a database file");
		dbFileChooser.setEnabled(false);

		// set initial colors for disabled widgets
		dbFileText.setForeground(Tools.convertToSWTColor(Tools.getColor(SWT.COLOR_GRAY)));

		dbFileChooser.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				System.out.println(getShell());
				FileDialog filedia = new FileDialog(getShell());
				filedia.open();
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.SAVE);
				fd.setText("Choose database file");
				String[] filterExt = { "*.db", "*.sqlite" };
				fd.setFilterExtensions(filterExt);
				// open returns null on cancel, leaving the field and settings unchanged.
				String selected = fd.open();
				if (selected == null) {
					// cancel was hit
					return;
				} else {
					if (Tools.isWindows()) {
						String netPath = null;
						try {
							netPath = Tools.getUNC(selected.substring(0, 2));
						} catch (IOException e1) {
							MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
							messageBox.setMessage("An error occured while trying to determine the network path of the resource.\n"
									+ "Either the tool \"net use\" is not installed or the resource is not reachable.");
							messageBox.setText("Error");
							messageBox.open();
						}
						if (netPath != null) {
							netPath += selected.substring(2);
							dbFileText.setText(netPath);
						} else {
							dbFileText.setText(selected);
						}
					} else {
						dbFileText.setText(selected);
					}
				}
				// The path is stored even if the file does not exist and cannot be created.
				getDialogSettings().put("dbfile", dbFileText.getText());
				// create file if it does not exist
				File file = new File(dbFileText.getText());
				// createNewFile makes an empty file and returns false when the file already exists
				// or cannot be made.
				if (!file.exists()) {
					boolean created = false;
					try {
						created = file.createNewFile();
					} catch (IOException e1) {
						MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						messageBox
								.setMessage("Unable to create file: " + dbFileText.getText() + "\n\nPlease create it manually and select again.");
						messageBox.setText("I/O Error");
						messageBox.open();
					}
					if (!created) {
						MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						messageBox
								.setMessage("Unable to create file: " + dbFileText.getText() + "\n\nPlease create it manually and select again.");
						messageBox.setText("I/O Error");
						messageBox.open();
					}
				}
				// Runs even after a failed creation, so a non-empty path can still complete the
				// page under the existing-file option.
				checkIfComplete();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}

		});
		exampleDBRadio.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				checkIfComplete();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		cleanDBRadio.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				checkIfComplete();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		existingDBRadio.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				checkIfComplete();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	private void checkIfComplete() {
		// Grey text and a disabled chooser mark the path field as inactive for the example and
		// clean options.
		if (!existingDBRadio.getSelection()) {
			dbFileChooser.setEnabled(false);
			dbFileText.setForeground(Tools.convertToSWTColor(Tools.getColor(SWT.COLOR_GRAY)));
		} else {
			dbFileChooser.setEnabled(true);
			dbFileText.setForeground(Tools.convertToSWTColor(Tools.getColor(SWT.COLOR_BLACK)));
		}
		// Under the existing-file option an empty path keeps the page incomplete; the other two
		// options complete it at once.
		this.complete = exampleDBRadio.getSelection() || cleanDBRadio.getSelection() || (existingDBRadio.getSelection() && !dbFileText.getText().isEmpty());
		// Written on every call, so it follows the latest radio state; true only for the example
		// option.
		getDialogSettings().put("useExamples", exampleDBRadio.getSelection());
		setPageComplete(complete);
	}

	/**
	 * Returns the flag kept by checkIfComplete, which the wizard checks to enable Finish.
	 */
	public boolean isPageComplete() {
		return complete;
	}
}
