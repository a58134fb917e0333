/*
 * Lays out a perspective with the editor area hidden and a folder above it holding the Console
 * view, which cannot be closed.
 */
package uf.ui.perspectives.console;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PerspectiveConsole implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		
		IFolderLayout console = layout.createFolder("Console", IPageLayout.TOP, 0.5f, editorArea);
		// The :* placeholder lets Console instances with any secondary id open in this folder.
		console.addPlaceholder(Console.ID + ":*");
		console.addView(Console.ID);
		layout.getViewLayout(Console.ID).setCloseable(false);
	}

}
