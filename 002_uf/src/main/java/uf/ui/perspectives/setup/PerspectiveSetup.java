/*
 * Builds the initial layout of the setup perspective with the editor area hidden, placing seven
 * views in six folders around the editor area or around views added earlier. A folder placed
 * relative to a view ID must be created after that view, so the order of createFolder calls
 * matters. Each folder except Params adds a ":*" placeholder, so secondary instances of its view
 * open in the same folder.
 */
package uf.ui.perspectives.setup;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PerspectiveSetup implements IPerspectiveFactory{
	public final static String ID = "UF.PerspectiveSetup";
	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		
		layout.setEditorAreaVisible(false);

		//Folder left
		IFolderLayout workflows = layout.createFolder("Workflows", IPageLayout.LEFT, 0.2f, editorArea);
		workflows.addPlaceholder("UF.setupViews.Workflows:*");
		workflows.addView("UF.setupViews.Workflows");
		
		//Folder right for Processes
		IFolderLayout process = layout.createFolder("ProcessView", IPageLayout.RIGHT, 0.5f, "UF.setupViews.Workflows");
		process.addPlaceholder("UF.setupViews.Processes:*");
		process.addView("UF.setupViews.Processes");
		
		IFolderLayout canvas = layout.createFolder("Canvas", IPageLayout.TOP, 0.3f, editorArea);
		canvas.addPlaceholder("UF.setupViews.Drawing:*");
		canvas.addView("UF.setupViews.Drawing");
		
		//Folder right for Parameter filter
		IFolderLayout filter = layout.createFolder("Filter",IPageLayout.RIGHT, 0.32f, editorArea);
		filter.addPlaceholder("UF.setupViews.ParameterizationFilter:*");
		filter.addView("UF.setupViews.ParameterizationFilter");
		
		//Execution folder below the parameter filter
		IFolderLayout execution = layout.createFolder("Execution", IPageLayout.BOTTOM, 0.78f, "UF.setupViews.ParameterizationFilter");
		execution.addPlaceholder("UF.setupViews.Execution:*");
		execution.addView("UF.setupViews.Execution");
		
		//Folder for the own and the previous parameters in the place of the editor area
		IFolderLayout params = layout.createFolder("Params", IPageLayout.LEFT, 0.95f, editorArea);
		params.addView("UF.setupViews.ParamsOwn");
		params.addView("UF.setupViews.ParamsPrev");
		
		// Six of the seven views cannot be closed. ParameterizationFilter stays closeable.
		layout.getViewLayout("UF.setupViews.Workflows").setCloseable(false);
		layout.getViewLayout("UF.setupViews.Processes").setCloseable(false);
		layout.getViewLayout("UF.setupViews.Drawing").setCloseable(false);
		layout.getViewLayout("UF.setupViews.ParamsPrev").setCloseable(false);
		layout.getViewLayout("UF.setupViews.ParamsOwn").setCloseable(false);
		layout.getViewLayout("UF.setupViews.Execution").setCloseable(false);
	}

}
