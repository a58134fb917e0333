/*
 * Checks that the Console view, built in a plain shell, shows text that another thread prints to
 * System.out.
 */
package uf.ui.perspectives.console;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import uf.ui.perspectives.explore.views.ExploreViewsTest;

class ConsoleTest {

	@Test
	void whatAnotherThreadPrintsIsShown() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			new Console().createPartControl(shell);
			Thread job = new Thread(() -> System.out.print("from a job"));
			job.start();
			// Dispatches while the printer runs and then drains the queue, so output handed to the
			// UI thread is shown before the check.
			while (job.isAlive())
				display.readAndDispatch();
			while (display.readAndDispatch())
				;

			Text text = ExploreViewsTest.find(shell, Text.class).get(0);
			assertTrue(text.getText().contains("from a job"));
		} finally {
			// gives System.out back
			shell.dispose();
		}
	}
}
