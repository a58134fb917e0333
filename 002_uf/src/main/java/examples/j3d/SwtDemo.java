package examples.j3d;

/**
 * Jzy3d SWT demo; its dependencies could not be resolved, so construction and main always fail
 */
public class SwtDemo {
	public SwtDemo() {
		// Construction always throws an Error, so no instance can ever exist.
		throw new Error("Unresolved compilation problems: \n\tThe import org.jzy3d cannot be resolved\n\tThe import org.jzy3d cannot be resolved\n\tThe import org.jzy3d cannot be resolved\n\tThe method openStaticSWTDemo(IDemo) from the type Launcher refers to the missing type IDemo\n");
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		// Running this class always ends with an Error.
		throw new Error("Unresolved compilation problem: \n\tThe method openStaticSWTDemo(IDemo) from the type Launcher refers to the missing type IDemo\n");
	}
}
