/*
 * Holds shared SWT images that are loaded once from the plug-in with the ID "UF" when the class is
 * first used, so any view can refer to the same Image objects. Each constant resolves a path under
 * icons/ through AbstractUIPlugin and calls createImage on the result, so a Display must exist by
 * the time the class is first used.
 */
package uf.core.util;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * This class contains references to some images.
 */
public class Icons {

	/**
	 * Each path must resolve inside the plug-in, because createImage is called directly on the
	 * returned descriptor; if any one fails, class initialization fails and no icon in this class
	 * can be used.
	 */
	public static final Image R_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/R.gif").createImage();
	
	public static final Image N_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/N.gif").createImage();
	
	public static final Image SEMI_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/Semi.gif").createImage();
	
	public static final Image DEPENDS_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/depends.gif").createImage();
	
	public static final Image FOLDER_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/folder.gif").createImage();
	
	public static final Image PROCESS_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/process.gif").createImage();
	
	public static final Image PROCESS_ICON2 = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/process2.gif").createImage();
	
	public static final Image PROCESS_ICON3 = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/process3.gif").createImage();
	
	public static final Image WORKFLOW_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/workflows.gif").createImage();
	
	/**
	 * Every user of the class shares these images, so no caller should dispose them.
	 */
	public static final Image ADD_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/add.gif").createImage();

	public static final Image DEL_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/del.gif").createImage();
	
	public static final Image EXIT_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/exit.gif").createImage();
	
	public static final Image EXPAND_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/expand.gif").createImage();
	
	public static final Image GETK_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/getK.gif").createImage();
	
	public static final Image SEND_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/send.gif").createImage();
	
	public static final Image REFRESH_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/refresh.gif").createImage();
	
	public static final Image PARAM_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/params.gif").createImage();
	
	public static final Image PAUSE_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/pause.gif").createImage();
	
	public static final Image STOP_ICON = AbstractUIPlugin.imageDescriptorFromPlugin("UF", "icons/stop.gif").createImage();
	
}
