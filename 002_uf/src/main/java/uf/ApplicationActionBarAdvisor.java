/*
 * Builds the UF window's menu bar in two workbench callbacks that share the fields below.
 * makeActions creates the quit action, the perspective and view shortlists and three anonymous
 * actions that each open a new dialog on the window's shell. fillMenuBar then places them under
 * File and Window. The workbench calls makeActions before fillMenuBar, so the fields are set by
 * the time the menus use them.
 */
package uf;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

import uf.ui.dialogs.InitUFDialog;
import uf.ui.dialogs.PreferencesDialog;
import uf.ui.dialogs.preferencesWizard.PreferencesWizard;

/**
 * The menu bar: File > Exit; Window > Open Perspective, Show View, and the preferences dialogs.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	/**
	 * Created once per window in makeActions and only read afterwards by fillMenuBar.
	 */
	private IWorkbenchAction exitAction;
	private IContributionItem perspectivesList;
	private IContributionItem viewsList;
	private Action preferencesAction;
	private Action preferencesWizardAction;
	private Action sharedFolderAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(final IWorkbenchWindow window) {
		exitAction = ActionFactory.QUIT.create(window);
		// register hands the quit action to the action bar configurer, so the workbench handles
		// its key binding and disposes it with the advisor.
		register(exitAction);
		// The shortlist items fill themselves with the window's perspectives and views when the
		// menu is shown.
		perspectivesList = ContributionItemFactory.PERSPECTIVES_SHORTLIST.create(window);
		viewsList = ContributionItemFactory.VIEWS_SHORTLIST.create(window);

		// Each run builds a new dialog or wizard, so no state is kept between two openings.
		preferencesAction = new Action("&Preferences...") {
			public void run() {
				new PreferencesDialog(window.getShell(), false, false, false).open();
			}
		};
		preferencesWizardAction = new Action("Preferences &Wizard...") {
			public void run() {
				new WizardDialog(window.getShell(), new PreferencesWizard()).open();
			}
		};
		sharedFolderAction = new Action("&Shared Folder Setup...") {
			public void run() {
				new InitUFDialog(window.getShell()).open();
			}
		};
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
		fileMenu.add(exitAction);

		// The standard M_FILE and M_WINDOW ids let other contributions locate these menus by id.
		MenuManager windowMenu = new MenuManager("&Window", IWorkbenchActionConstants.M_WINDOW);
		MenuManager perspectiveMenu = new MenuManager("&Open Perspective");
		perspectiveMenu.add(perspectivesList);
		MenuManager viewMenu = new MenuManager("Show &View");
		viewMenu.add(viewsList);
		windowMenu.add(perspectiveMenu);
		windowMenu.add(viewMenu);
		// The separator keeps the perspective and view submenus apart from the three dialog
		// actions.
		windowMenu.add(new Separator());
		windowMenu.add(preferencesAction);
		windowMenu.add(preferencesWizardAction);
		windowMenu.add(sharedFolderAction);

		// Menus appear in the order added: File first, then Window.
		menuBar.add(fileMenu);
		menuBar.add(windowMenu);
	}
}
