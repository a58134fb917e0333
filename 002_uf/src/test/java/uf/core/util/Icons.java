/*
 * Loads the icon GIFs from the class path into public static SWT images, one per constant, which
 * callers share instead of each creating their own. All nineteen are created together when the
 * class is first initialized, in declaration order, so the first access to any one constant reads
 * every file.
 */
package uf.core.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Test stand-in for uf.core.util.Icons, ahead of it on the test class path: without the OSGi
 * framework imageDescriptorFromPlugin finds no bundle "UF", so the same files of the bundle are
 * read from the class path here.
 */
public class Icons {

	/**
	 * The leading slash makes the resource lookup absolute, so each file is found under icons/ at
	 * a class-path root rather than under the package folder uf/core/util.
	 */
	public static final Image R_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/R.gif").createImage();
	public static final Image N_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/N.gif").createImage();
	public static final Image SEMI_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/Semi.gif").createImage();
	public static final Image DEPENDS_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/depends.gif").createImage();
	public static final Image FOLDER_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/folder.gif").createImage();
	public static final Image PROCESS_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/process.gif").createImage();
	/**
	 * Each constant gets its own Image object from createImage, so the three process icons are
	 * three separate images read from three files.
	 */
	public static final Image PROCESS_ICON2 = ImageDescriptor.createFromFile(Icons.class, "/icons/process2.gif").createImage();
	public static final Image PROCESS_ICON3 = ImageDescriptor.createFromFile(Icons.class, "/icons/process3.gif").createImage();
	public static final Image WORKFLOW_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/workflows.gif").createImage();
	public static final Image ADD_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/add.gif").createImage();
	public static final Image DEL_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/del.gif").createImage();
	public static final Image EXIT_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/exit.gif").createImage();
	public static final Image EXPAND_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/expand.gif").createImage();
	public static final Image GETK_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/getK.gif").createImage();
	public static final Image SEND_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/send.gif").createImage();
	public static final Image REFRESH_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/refresh.gif").createImage();
	public static final Image PARAM_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/params.gif").createImage();
	public static final Image PAUSE_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/pause.gif").createImage();
	public static final Image STOP_ICON = ImageDescriptor.createFromFile(Icons.class, "/icons/stop.gif").createImage();
}
