/*
 * Shows everything printed to System.out in a read-only multi-line text box with a Clear button
 * below. While the text widget exists, System.out is replaced by a stream that forwards each byte
 * as one char to the widget on the UI thread; disposing the widget puts the previous stream back.
 */
package uf.ui.perspectives.console;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class Console extends ViewPart {

	public final static String ID = "UF.consoleViews.Console";

	private Text text;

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

		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// Bytes written after the widget is disposed are dropped.
				if (text.isDisposed()) {
					return;
				} else {
					try {
						// Any thread may print; the widget takes the output on the UI thread.
						text.getDisplay().asyncExec(new Runnable() {
							public void run() {
								// Checked again because the widget may be disposed between
								// scheduling and running.
								if (!text.isDisposed())
									text.append(String.valueOf((char) b));
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Kept so the dispose listener can restore the stream that was active before this view
		// opened.
		final PrintStream oldOut = System.out;
		System.setOut(new PrintStream(out));
		text.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				System.setOut(oldOut);
			}
		});
		Button clear = new Button(comp, SWT.PUSH);
		clear.setText("Clear");
		clear.setLayoutData(gridShort);
		clear.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (text.isDisposed()) {
					return;
				}
				// Clearing only empties the widget; System.out stays redirected.
				text.setText("");
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}

	@Override
	public void setFocus() {
		text.setFocus();
	}

}
