package uf;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

import uf.core.database.Database;
import uf.core.util.Options;
import uf.core.util.Tools;
import uf.ui.dialogs.startupWizard.StartupWizard;

/**
 * The UF application (UF.application). It loads the options, connects the database (on a first
 * start through the StartupWizard) and runs the workbench. The options are saved when the
 * workbench has closed.
 */
public class Application implements IApplication {

	/**
	 * The options file, root element "settings". It lies in the bundle UF, which runs unpacked,
	 * so it is written in place like the SQLite database.
	 */
	public static final String OPTIONS_FILE = "settings.xml";

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			if (!startUp(Tools.getAbsolutePath(OPTIONS_FILE))) {
				return IApplication.EXIT_OK;
			}
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			Options.saveXml("settings");
			// The preferences wizard restarts the workbench after a change of the database.
			if (returnCode == PlatformUI.RETURN_RESTART) {
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	/**
	 * Loads the options file and connects the database. Without dbtype or dbpath (the first start)
	 * the StartupWizard chooses the database and connects by itself.
	 * @param optionsFile => path of the options file
	 * @return false if the StartupWizard was cancelled
	 */
	static boolean startUp(String optionsFile) throws Exception {
		// Before any entity or view class: they read the options when they load.
		Options.loadXML(optionsFile);
		if (Options.getOption("dbtype") == null || Options.getOption("dbpath") == null) {
			WizardDialog dialog = new WizardDialog(null, new StartupWizard());
			if (dialog.open() != Window.OK) {
				return false;
			}
			Options.saveXml("settings");
		} else {
			Database.databaseConnectRoutine();
		}
		return true;
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}
}
