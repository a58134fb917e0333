/*
 * Seeds one shared DialogSettings store named "preferences" from the saved Options, lets three
 * pages edit it, and writes it back to Options when the wizard finishes. The constructor copies
 * each option that exists into the store, decrypting user names and passwords, and sets progress
 * flags that mark the database or cluster part as done when the saved values already suffice. The
 * pages read and write this same store through getDialogSettings. performFinish persists the
 * store, encrypting credentials again, and restarts the workbench when the database type or path
 * differs from what was saved.
 */
package uf.ui.dialogs.preferencesWizard;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.PlatformUI;

import uf.core.util.Options;

public class PreferencesWizard extends Wizard {
	
	public PreferencesWizard() {
		setForcePreviousAndNextButtons(false);
		setWindowTitle("Ultimate Framework");
		addPage(new PreferencesWizardPage1());
		addPage(new PreferencesWizardPage2());
		addPage(new PreferencesWizardPage3());

		// Pages reach settings through their wizard, so this one store is shared by all three
		// pages; these defaults mean nothing starts out marked done.
		setDialogSettings(new DialogSettings("preferences"));
		getDialogSettings().put("databaseDone", false);
		getDialogSettings().put("clusterDone", false);
		getDialogSettings().put("localhostTested", 0);
		getDialogSettings().put("clusterTested", 0);

		// initialize values from the properties (if available)
		if (Options.getOption("template")!=null)
			getDialogSettings().put("template", Options.getOption("template"));
		if (Options.getOption("databaseusername")!=null)
			getDialogSettings().put("databaseusername", Options.decrypt(Options.getOption("databaseusername")));
		if (Options.getOption("dbtype")!=null) {
			getDialogSettings().put("dbtype", Options.getOption("dbtype"));
			// An SQLite choice counts as finished once a non-empty path is saved, e.g. dbtype
			// "jdbc:sqlite:" with dbpath "data.db" sets databaseDone; MySQL needs more fields, so
			// its flag stays false here.
			if (Options.getOption("dbtype").contains("sqlite") && Options.getOption("dbpath")!=null && !Options.getOption("dbpath").isEmpty())
				getDialogSettings().put("databaseDone", true);
		}
		if (Options.getOption("ramforjob")!=null)
			getDialogSettings().put("ramforjob", Options.getOption("ramforjob"));
		if (Options.getOption("tasksperjob")!=null)
			getDialogSettings().put("tasksperjob", Options.getOption("tasksperjob"));
		if (Options.getOption("dbpath")!=null) {
			// For SQLite the saved path goes to the separate key dbfile and dbpath gets a
			// server-style default; performFinish reads dbfile back for SQLite and dbpath
			// otherwise.
			if (getDialogSettings().get("dbtype").contains("sqlite")) {
				getDialogSettings().put("dbfile", Options.getOption("dbpath"));
				getDialogSettings().put("dbpath", "//dbhost.example/UF_default_scheme");
			} else {
				getDialogSettings().put("dbpath", Options.getOption("dbpath"));
			}
		}
		if (Options.getOption("sharedfolder")!=null)
			getDialogSettings().put("sharedfolder", Options.getOption("sharedfolder"));
		if (Options.getOption("clusterpriority")!=null)
			getDialogSettings().put("clusterpriority", Options.getOption("clusterpriority"));
		if (Options.getOption("databasepassword")!=null)
			getDialogSettings().put("databasepassword", Options.decrypt(Options.getOption("databasepassword")));
		if (Options.getOption("cluster")!=null) {
			// Only a cluster option of "localhost", in any case, marks the cluster part done; any
			// other value is kept as an HPC host for editing.
			if (Options.getOption("cluster").equalsIgnoreCase("localhost")) {
				getDialogSettings().put("clusterDone", true);
				getDialogSettings().put("clusterType", "localhost");
				getDialogSettings().put("cluster", "cluster.example");
			} else {
				getDialogSettings().put("clusterType", "HPC Cluster");
				getDialogSettings().put("cluster", Options.getOption("cluster"));
			}
		} 
		if (Options.getOption("clusterusername")!=null)
			getDialogSettings().put("clusterusername", Options.decrypt(Options.getOption("clusterusername")));
		if (Options.getOption("clusterpassword")!=null)
			getDialogSettings().put("clusterpassword", Options.decrypt(Options.getOption("clusterpassword")));
	
		if (Options.getOption("template")!=null)
			getDialogSettings().put("template", Options.getOption("template"));
			
	}
	
	@Override
	public boolean performFinish() {
		boolean restart = false;

		// save information to the properties
		if (getDialogSettings().get("dbtype").contains("sqlite")) {
			restart |= !getDialogSettings().get("dbtype").equals(Options.getOption("dbtype"));
			restart |= !getDialogSettings().get("dbfile").equals(Options.getOption("dbpath"));
			Options.setOption("dbtype", getDialogSettings().get("dbtype"),true);
			Options.setOption("dbpath", getDialogSettings().get("dbfile"),true);
		} else {
			restart |= !getDialogSettings().get("dbtype").equals(Options.getOption("dbtype"));
			restart |= !getDialogSettings().get("dbpath").equals(Options.getOption("dbpath"));
			Options.setOption("dbtype", getDialogSettings().get("dbtype"),true);
			Options.setOption("dbpath", getDialogSettings().get("dbpath"),true);
			// The SQLite branch leaves the saved database credentials as they were.
			Options.setOption("databaseusername", Options.encrypt(getDialogSettings().get("databaseusername")),true);
			Options.setOption("databasepassword", Options.encrypt(getDialogSettings().get("databasepassword")),true);
		}
		// equalsIgnoreCase matches both "localhost" from the constructor and "Localhost" from the
		// first page; in that case only the cluster option is replaced and the other cluster
		// settings keep their saved values.
		if (getDialogSettings().get("clusterType").equalsIgnoreCase("localhost")) {
			Options.setOption("cluster", "localhost",true);
		} else {
			Options.setOption("cluster", getDialogSettings().get("cluster"),true);
			Options.setOption("clusterusername", Options.encrypt(getDialogSettings().get("clusterusername")),true);
			Options.setOption("clusterpassword", Options.encrypt(getDialogSettings().get("clusterpassword")),true);
			Options.setOption("template", getDialogSettings().get("template"),true);
			Options.setOption("clusterpriority", getDialogSettings().get("clusterpriority"),true);
			Options.setOption("tasksperjob", getDialogSettings().get("tasksperjob"),true);
			Options.setOption("sharedfolder", getDialogSettings().get("sharedfolder"),true);
			Options.setOption("ramforjob", getDialogSettings().get("ramforjob"),true);
		}
		
		// if there was a change, restart
		if (restart) 
			PlatformUI.getWorkbench().restart();
		
		// Returning true lets the wizard close.
		return true;
	}

	
}
