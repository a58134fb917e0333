package uf.ui.perspectives.explore;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

import uf.ui.perspectives.explore.views.FilterView;
import uf.ui.perspectives.explore.views.ResultSelection;
import uf.ui.perspectives.explore.views.WorkflowSelection;
import uf.ui.perspectives.explore.views.plot.Plot;

/**
 * Builds the explore perspective. Every view has a folder of its own, so the FilterView, whose
 * filter state the result queries read, is always open and visible.
 */
public class PerspectiveExplore implements IPerspectiveFactory {
	public final static String ID = "UF.PerspectiveExplore";
	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();

		// Hidden from the user, but still used as the reference area for placing the folders.
		layout.setEditorAreaVisible(false);

		//Folder left for the workflows
		IFolderLayout workflows = layout.createFolder("Workflows", IPageLayout.LEFT, 0.25f, editorArea);
		workflows.addPlaceholder(WorkflowSelection.ID + ":*");
		workflows.addView(WorkflowSelection.ID);

		//Filter folder below the workflows
		IFolderLayout filter = layout.createFolder("Filter", IPageLayout.BOTTOM, 0.3f, WorkflowSelection.ID);
		filter.addPlaceholder(FilterView.ID + ":*");
		filter.addView(FilterView.ID);

		//Folder right for the results
		IFolderLayout results = layout.createFolder("Results", IPageLayout.TOP, 0.95f, editorArea);
		results.addPlaceholder(ResultSelection.ID + ":*");
		results.addView(ResultSelection.ID);

		//Plot folder below the results
		IFolderLayout plot = layout.createFolder("Plot", IPageLayout.BOTTOM, 0.4f, ResultSelection.ID);
		plot.addPlaceholder(Plot.ID + ":*");
		plot.addView(Plot.ID);

		// No view deregisters from the ExploreState, so none can be closed in this perspective.
		layout.getViewLayout(WorkflowSelection.ID).setCloseable(false);
		layout.getViewLayout(FilterView.ID).setCloseable(false);
		layout.getViewLayout(ResultSelection.ID).setCloseable(false);
		layout.getViewLayout(Plot.ID).setCloseable(false);
	}

}
