package uf;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Test stand-in for uf.Activator, ahead of it on the test class path: without the OSGi framework
 * imageDescriptorFromPlugin finds no bundle "UF", so its image descriptors read the same files of
 * the bundle from the class path here.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "UF";

	private static Activator plugin;

	public Activator() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return ImageDescriptor.createFromFile(Activator.class, "/" + path);
	}
}
