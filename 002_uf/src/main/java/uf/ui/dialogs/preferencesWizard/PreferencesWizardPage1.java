/*
 * Lets the user pick one of two database/cluster combinations and shows whether each part already
 * has enough information. Choosing an entry writes the database type and cluster type into the
 * wizard's shared dialog settings, rebuilds the next page so it matches the choice, and redraws
 * the status rows from the databaseDone and clusterDone flags. createControl builds the widgets
 * and then calls initializeValues, which preselects an entry from the saved cluster option and
 * runs the same check. The page counts as complete only once an entry is selected.
 */
package uf.ui.dialogs.preferencesWizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import uf.Activator;
import uf.core.util.Options;
import uf.core.util.Tools;

public class PreferencesWizardPage1 extends WizardPage{
	Label databaseLabel;
	Label clusterLabel;
	Combo database_clusterSelect;
	Composite dialogComp;
	Label databaseOK;
	Label clusterOK;
	Label database_clusterOK;
	Label clusterMessage;
	Label databaseMessage;
	/**
	 * Backs isPageComplete; it starts false, becomes true on the first selection and is never set
	 * back to false.
	 */
	boolean complete = false;

	protected PreferencesWizardPage1() {
		super("asdfxxx");
		setTitle("Preferences");
		setMessage("Select a database/cluster combination."
				+ "\nFurther information might be needed depending on your choice.");
		setImageDescriptor(Activator.getImageDescriptor("icons/pref_icon.gif"));
	}

	@Override
	public void createControl(Composite parent) {
		dialogComp = new Composite(parent, SWT.FILL  | SWT.FILL);
		 setControl(dialogComp); 
		// Three columns match each status row: icon, caption and message.
		GridLayout layout = new GridLayout(3, false);
		layout.marginLeft = 25;
		layout.marginRight = 20;
		layout.marginHeight = 15;
		dialogComp.setLayout(layout);
		
		GridData threeCells = new GridData();
		threeCells.horizontalSpan = 3;

// label - database/cluster type
		Label dataBaselabel = new Label(dialogComp, SWT.NONE);
		dataBaselabel.setText("Select a database type");
		dataBaselabel.setLayoutData(threeCells);
//Combo - database/cluster type (localhost,HPC)
		database_clusterSelect = new Combo(dialogComp, SWT.READ_ONLY);
		database_clusterSelect.add("Localhost / SQLite");
		database_clusterSelect.add("HPC Cluster / MySQL");
		database_clusterSelect.setLayoutData(threeCells);
		database_clusterSelect.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {		
				checkIfComplete();
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		
// Info rows
// row 2 - Database
		databaseOK = new Label(dialogComp, SWT.FILL | SWT.BEGINNING);
		// The image set here is replaced by refreshLabels, which runs at the end of createControl
		// through initializeValues.
		if (getDialogSettings().getBoolean("databaseDone") && getDialogSettings().getBoolean("databaseDone"))
			databaseOK.setImage(Activator.getImageDescriptor("icons/success_icon.png").createImage());
		else
			databaseOK.setImage(Activator.getImageDescriptor("icons/fail_icon.png").createImage());
		
		databaseLabel = new Label(dialogComp, SWT.NONE);
		databaseLabel.setText("Database: ");
		
		databaseMessage = new Label(dialogComp, SWT.NONE);
		
// row 3 - Cluster
		clusterOK = new Label(dialogComp, SWT.FILL | SWT.BEGINNING);
		if (getDialogSettings().getBoolean("clusterDone"))
			clusterOK.setImage(Activator.getImageDescriptor("icons/success_icon.png").createImage());
		else
			clusterOK.setImage(Activator.getImageDescriptor("icons/fail_icon.png").createImage());
		
		clusterLabel = new Label(dialogComp, SWT.PUSH);
		clusterLabel.setText("Cluster:   ");

		clusterMessage = new Label(dialogComp, SWT.NONE);

	
		 initializeValues();
	}

	// initialize the values
	private void initializeValues() {
		
		// Spaces are removed before comparing, so a saved value such as "local host" still selects
		// the first entry; with no saved cluster option nothing is selected and the page stays
		// incomplete until the user picks one.
		if (Options.getOption("cluster")!=null) {
			// DB/cluster selection
			if (Options.getOption("cluster").replace(" ","").equalsIgnoreCase("localhost"))
					database_clusterSelect.select(0);
			else 
				database_clusterSelect.select(1);
		}
		checkIfComplete();
	}
	
	private void checkIfComplete() {
		// Index -1 means no entry is selected; the settings are then left alone and only the
		// labels are redrawn.
		if (database_clusterSelect.getSelectionIndex() > -1) {
			complete = true;
			// clusterDone is only set here: choosing index 1 rebuilds the next pages, and
			// PreferencesWizardPage3.checkIfComplete stores it anew from the cluster fields.
			if (database_clusterSelect.getSelectionIndex() == 0) {
				getDialogSettings().put("dbtype", "jdbc:sqlite:");
				getDialogSettings().put("clusterDone", true);
				getDialogSettings().put("clusterType", "Localhost");
			} else {
				getDialogSettings().put("dbtype", "jdbc:mysql:");
				getDialogSettings().put("clusterType", "HPC Cluster");
			}
			// The next page is built again under the same parent this page was built in, so its
			// widgets reflect the types just stored.
			getNextPage().createControl(dialogComp.getParent());
			setPageComplete(true);
		}
		refreshLabels();
	}
	
	/**
	 * Each row turns green with a success icon when its flag is true and red with a fail icon
	 * otherwise; a flag that was never stored reads as false.
	 */
	public void refreshLabels() {
		// Database
		if (getDialogSettings().getBoolean("databaseDone")) {
			databaseMessage.setText("All information available.");
			databaseMessage.setForeground(Tools.convertToSWTColor(
					Tools.getColor(SWT.COLOR_DARK_GREEN)));
			databaseOK.setImage(Activator.getImageDescriptor(
					"icons/success_icon.png").createImage());
		} else {
			databaseMessage.setText("Information incomplete.");
			databaseMessage.setForeground(Tools.convertToSWTColor(
					Tools.getColor(SWT.COLOR_DARK_RED)));
			databaseOK.setImage(Activator.getImageDescriptor(
					"icons/fail_icon.png").createImage());
		}

		// Cluster
		if (getDialogSettings().getBoolean("clusterDone")) {
			clusterMessage.setText("All information available.");
			clusterMessage.setForeground(Tools.convertToSWTColor(
					Tools.getColor(SWT.COLOR_DARK_GREEN)));
			clusterOK.setImage(Activator.getImageDescriptor(
					"icons/success_icon.png").createImage());
		} else {
			clusterMessage.setText("Information incomplete.");
			clusterMessage.setForeground(Tools.convertToSWTColor(
					Tools.getColor(SWT.COLOR_DARK_RED)));
			clusterOK.setImage(Activator.getImageDescriptor(
					"icons/fail_icon.png").createImage());
		}
		
	}
	
	/**
	 * Overrides the base check, so Next and Finish depend only on the complete field and not on
	 * setPageComplete.
	 */
	public boolean isPageComplete() {
		return complete;
	}
	
}
