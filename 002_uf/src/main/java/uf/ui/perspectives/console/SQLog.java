/*
 * Shows SQL text in a read-only text box with a Clear button. The widget and the out stream are
 * static, so printToLog and other classes reach the most recently created view without an
 * instance; before any view exists, out writes to the stream that was System.out when the class
 * was initialized.
 */
package uf.ui.perspectives.console;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class SQLog extends ViewPart {

	public final static String ID = "UF.SQLog";

	private static Text text;
	private static OutputStream outStream;
	/**
	 * Replaced by an autoflushing stream into the widget when createPartControl runs.
	 */
	public static PrintStream out = new PrintStream(System.out);

	@Override
	public void createPartControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		comp.setLayout(layout);
		text = new Text(comp, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.READ_ONLY);

		GridData gridLong = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridLong.horizontalSpan = 2;
		GridData gridShort = new GridData();
		gridShort.horizontalSpan = 1;
		text.setLayoutData(gridLong);

		outStream = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				if (text.isDisposed()) {
					return;
				} else {
					try {
						// Appends on the calling thread; an exception from the widget is printed
						// and that byte is lost.
						text.append(String.valueOf((char) b));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		out = new PrintStream(outStream, true);
		Button clear = new Button(comp, SWT.PUSH);
		clear.setText("Clear");
		clear.setLayoutData(gridShort);
		clear.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (text.isDisposed()) {
					return;
				}
				text.setText("");
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	public static synchronized void printToLog(final String sql) {
		// copy input for thread
		final String sqlCopy = sql;

		// Display.getCurrent is null off the UI thread, so such calls log nothing.
		if (Display.getCurrent() == null) {
			return;
		}
		// SWT operations have to occur in the UI thread
		Display.getCurrent().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Skips the append if no view was created yet or its widget was disposed.
				if (text != null && !text.isDisposed()) {
					text.append(sqlCopy + "\n");
				}
			}
		});

	}

	@Override
	public void setFocus() {
		text.setFocus();
	}

}
