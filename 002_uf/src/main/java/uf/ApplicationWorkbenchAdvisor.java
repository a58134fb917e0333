/*
 * Tells the workbench to build each window with ApplicationWorkbenchWindowAdvisor and to open the
 * setup perspective first.
 */
package uf;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import uf.ui.perspectives.setup.PerspectiveSetup;

/**
 * Opens the UF window with the setup perspective.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		// This is used only when no saved layout names another perspective.
		return PerspectiveSetup.ID;
	}
}
