/*
 * Configures each UF window before and after it opens. preWindowOpen sets size, title and bars.
 * createActionBarAdvisor supplies the menus. postWindowOpen adds a listener that refreshes
 * SetupState each time the setup perspective becomes active again.
 */
package uf;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PerspectiveAdapter;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import uf.ui.perspectives.setup.PerspectiveSetup;
import uf.ui.perspectives.setup.SetupState;

/**
 * The UF window: title, size and the perspective bar that switches between the perspectives.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	@Override
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		// Each window gets its own action bar advisor, and with it its own set of actions.
		return new ApplicationActionBarAdvisor(configurer);
	}

	@Override
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// 1200 by 800 pixels is only the initial size; the window stays resizable.
		configurer.setInitialSize(new Point(1200, 800));
		configurer.setShowPerspectiveBar(true);
		// No status line, so nothing in this window can post status messages.
		configurer.setShowStatusLine(false);
		configurer.setTitle("Ultimate Framework");
	}

	@Override
	public void postWindowOpen() {
		// Back in the setup perspective, its views show what changed in the others meanwhile.
		getWindowConfigurer().getWindow().addPerspectiveListener(new PerspectiveAdapter() {
			@Override
			public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
				// The id comparison restricts the refresh to the setup perspective; activating any
				// other perspective does nothing.
				if (PerspectiveSetup.ID.equals(perspective.getId()))
					SetupState.getInstance().updateAll();
			}
		});
	}
}
