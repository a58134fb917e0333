/*
 * Runs the first-start wizard: a welcome page, then a page where the user picks a database, whose
 * choice reaches this class through the shared dialog settings under useExamples. On finish it
 * picks one of two SQLite files, writes the connection options and connects; the examples choice
 * also re-prepares Process and fills in the samples under a progress dialog.
 */
package uf.ui.dialogs.startupWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;

import uf.core.database.Database;
import uf.core.database.entities.Job;
import uf.core.jobManagement.SetupExamplesThread;
import uf.core.util.Options;
import uf.core.util.Tools;

public class StartupWizard extends Wizard {

	public StartupWizard() {
		super();
		setForcePreviousAndNextButtons(false);
		setWindowTitle("Ultimate Framework");
		addPage(new StartupWizardPage1());
		addPage(new StartupWizardPage2());
		// Both pages reach this fresh settings object through getDialogSettings.
		setDialogSettings(new DialogSettings("startup"));
	}

	/**
	 * A missing useExamples key reads as false, so the clean branch runs. Returns true either way,
	 * so the dialog closes even if sample setup failed.
	 */
	public boolean performFinish() {

		if (getDialogSettings().getBoolean("useExamples")) {
			Options.setOption("dbpath", Tools.getAbsolutePath("UltimateFrameworkSqliteExamples.db"), true);
			Options.setOption("cluster", "localhost", true);
			Options.setOption("dbtype", "jdbc:sqlite:", true);
			Database.databaseConnectRoutine();
			uf.core.database.entities.Process.reprepare();
			setupSamplePrograms();
		} else {
			Options.setOption("dbpath", Tools.getAbsolutePath("UltimateFrameworkSqlite.db"), true);
			Options.setOption("cluster", "localhost", true);
			Options.setOption("dbtype", "jdbc:sqlite:", true);
			Database.databaseConnectRoutine();
		}
		return true;
	}

	private void setupSamplePrograms() {

		// determine total number of jobs for the progress bar in the thread
		int workload = 1;
		List<String> cats = uf.core.database.entities.Process.selectCategories(new ArrayList<>());
		// Workload is one plus the job count of every process in every category; processes with 3
		// and 4 jobs give 8.
		for (String cat : cats) {
			List<uf.core.database.entities.Process> procs = uf.core.database.entities.Process.selectProcessesByCategory(
					cat, new ArrayList<>());
			for (uf.core.database.entities.Process proc : procs) {
				workload += Job.selectJobIds(proc.getId(), new ArrayList<>()).size();
			}
		}

		try {
			IRunnableWithProgress op = new SetupExamplesThread(workload);
			// Runs forked and cancelable; failure and cancellation are only printed.
			new ProgressMonitorDialog(getShell()).run(true, true, op);
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
}
