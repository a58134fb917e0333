/*
 * Builds the right-click menu for the program graph canvas of the selected workflow, choosing its
 * items by the type of the first selected graph element once the click is confirmed to land on a
 * figure. Connections get a remove item; process nodes get items to remove the process, connect it
 * to another process of the workflow, and delete its job results. Each action writes the
 * next/previous links of the WfToProcess rows, saves them and then has SetupState reload the
 * selection. The shared graph and its figure-to-entity maps are read statically from ProgramGraph,
 * and the instance fields carry state from menu building to the later item clicks.
 */
package uf.ui.perspectives.setup.views.programGraphEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.graph.Node;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

import uf.core.database.entities.Job;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.ui.dialogs.DeleteResultsForProcess;
import uf.ui.perspectives.setup.SetupState;

public class CanvasMenuDetectListener implements MenuDetectListener {

	/**
	 * Figure under the cursor for the latest menu event; null means the click missed every node
	 * and connection.
	 */
	public IFigure eventFigure = null;
	public Node eventNode = null;
	/**
	 * Process of the right-clicked node, set while building the menu and read later by the
	 * "Connect to" item listeners, so a click uses whatever the latest menuDetected stored.
	 */
	public Process thisProcess = null;
	/**
	 * Overwritten on each pass of the submenu loop, so after building it holds the last listed
	 * process, not the one a user picks.
	 */
	public Process nextProcess = null;

	@Override
	public void menuDetected(final MenuDetectEvent e) {
		// get the current graph selection
		@SuppressWarnings("unchecked")
		final List<Object> selection = ProgramGraph.graph.getSelection();
		// The event carries display coordinates; getFigureAt needs coordinates relative to the
		// graph control, hence the conversion.
		Point location = new Point(ProgramGraph.graph.toControl(e.x, e.y).x, ProgramGraph.graph.toControl(e.x,
				e.y).y);
		eventFigure = ProgramGraph.graph.getFigureAt(location.x, location.y);

		// make sure the right click happened on a node or connection
		if (eventFigure == null) {
			return;
		}

		// The menu type follows the first selected element, not the figure hit, so the click only
		// gates whether a menu appears.
		if (selection.get(0) instanceof GraphConnection) {

			// add the context menu only if they specifically right-clicked on the connection, not just the canvas
			final Menu popupMenu = new Menu(ProgramGraph.graph);
			popupMenu.setLocation(e.x, e.y);
			popupMenu.setVisible(true);
			MenuItem item = new MenuItem(popupMenu, SWT.NONE);
			item.setText("Remove Connection");

			item.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// The in/out process maps give the processes at each end of the connection;
					// their WfToProcess rows hold the link.
					GraphConnection path = (GraphConnection) selection.get(0);
					WfToProcess source = SetupState.getInstance().getWfToProcess(
							ProgramGraph.pathToInProcess.get(path).getId());
					WfToProcess target = SetupState.getInstance().getWfToProcess(
							ProgramGraph.pathToOutProcess.get(path).getId());

					// -1 marks "no neighbour"; both ends are cleared so neither row still points
					// at the other.
					source.setNext_process_id(-1);
					source.save();
					target.setPrevious_process_id(-1);
					target.save();

					// update picture
					path.getGraphModel().setSelection(null);
					// Selection is cleared before disposing so the graph model keeps no reference
					// to the disposed connection.
					path.dispose();

					// reload graph
					Workflow selectedWf = SetupState.getInstance().getSelectedWorkflow();
					Process selectedPr = SetupState.getInstance().getSelectedProcess();
					// Reselecting the current process and workflow makes SetupState rebuild the
					// graph from the saved rows.
					SetupState.getInstance().selectProcess(selectedPr, selectedWf);
					SetupState.getInstance().updateHeuristics();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		} // right-clicked right on a process node
		else if (selection.get(0) instanceof GraphNode) {
			final Menu popupMenu = new Menu(ProgramGraph.graph);
			popupMenu.setLocation(e.x, e.y);
			popupMenu.setVisible(true);
			MenuItem item = new MenuItem(popupMenu, SWT.NONE);
			item.setText("Remove Process");

			item.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					GraphNode fig = (GraphNode) selection.get(0);
					// The clicked node's WfToProcess supplies its neighbour ids, which are mapped
					// back to figures and then to their rows.
					WfToProcess thisTo = ProgramGraph.processFigureToWfToProcess.get(fig);

					GraphNode prevFig = ProgramGraph.getWithId(thisTo.getPrevious_process_id());
					GraphNode nextFig = ProgramGraph.getWithId(thisTo.getNext_process_id());
					WfToProcess prevTo = ProgramGraph.processFigureToWfToProcess.get(prevFig);
					WfToProcess nextTo = ProgramGraph.processFigureToWfToProcess.get(nextFig);

					// A missing neighbour gives a null row, so only existing neighbours have their
					// link to this process cleared.
					if (prevTo != null) {
						prevTo.setNext_process_id(-1);
						prevTo.save();
					}
					if (nextTo != null) {
						nextTo.setPrevious_process_id(-1);
						nextTo.save();
					}

					Workflow wf = SetupState.getInstance().getSelectedWorkflow();
					// Neighbours are unlinked and saved first, so after the deletion no row still
					// names the removed process.
					SetupState.getInstance().ProcessToWorkflowDeleted(wf.getId(),
							ProgramGraph.processFigureToProcess.get(fig).getId());
					SetupState.getInstance().wfToProcessReload();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});

			// Cascade item whose submenu lists every other process in the workflow as a link
			// target.
			MenuItem connectTo = new MenuItem(popupMenu, SWT.CASCADE);
			connectTo.setText("Connect to");

			Menu subMenu = new Menu(popupMenu);
			connectTo.setMenu(subMenu);

			// add all other processes in the workflow to the connect to menu
			Workflow swf = SetupState.getInstance().getSelectedWorkflow();
			List<Process> processes = swf.getProcesses();
			GraphNode fig = (GraphNode) selection.get(0);

			thisProcess = ProgramGraph.processFigureToProcess.get(fig);
			// tracks whether any other process can be connected to
			boolean otherProcess = false;

			// A single process can only be this one, so there is nothing to connect to.
			if (processes.size() == 1) // only one process is in this workflow
			{
				connectTo.setEnabled(false);
			}

			for (Process pr : processes) {
				// Ids are compared with Objects.equals, which compares values whether the ids are
				// boxed or null.
				if (Objects.equals(pr.getId(), thisProcess.getId())) { // don't count this
															// node
					continue;
				}

				otherProcess = true;
				nextProcess = pr;

				item = new MenuItem(subMenu, SWT.NONE);
				// The label starts with the id in parentheses; the item listener parses it back
				// from there.
				item.setText("(" + pr.getId() + ") " + pr.getName());
				item.addSelectionListener(new SelectionListener() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// Reads the target id from the item's string form, which contains its
						// label: for an item labelled "(12) Filter" the text between the first "("
						// and first ")" is "12", giving targetId 12.
						int first = e.getSource().toString().indexOf("(");
						int last = e.getSource().toString().indexOf(")");
						String substring = e.getSource().toString().substring(first + 1, last);
						int targetId = Integer.parseInt(substring);
						// The link is written only if ProgramGraph accepts this source/target
						// pair; otherwise the click does nothing.
						boolean connect = ProgramGraph.checkConnectionValidity(thisProcess.getId(), targetId);
						if (connect) {
							// set the next_process_id and previous_process_id in the WfToProcess
							WfToProcess sourceTo = SetupState.getInstance().getWfToProcess(
									thisProcess.getId());
							WfToProcess targetTo = SetupState.getInstance().getWfToProcess(
									targetId);
							// Source points forward and target points back, so both directions of
							// the link agree once saved.
							sourceTo.setNext_process_id(targetId);
							targetTo.setPrevious_process_id(thisProcess.getId());
							sourceTo.save();
							targetTo.save();
							// Marks the workflow changed before the graph is reloaded from the
							// saved rows.
							SetupState.getInstance().getSelectedWorkflow().setChanged();

							// reload graph
							Workflow selectedWf = SetupState.getInstance().getSelectedWorkflow();
							Process selectedPr = SetupState.getInstance().getSelectedProcess();
							SetupState.getInstance().selectProcess(selectedPr, selectedWf);
							SetupState.getInstance().updateHeuristics();
						}
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
			}

			// Disables the submenu as well when the loop skipped every process.
			if (!otherProcess) {
				connectTo.setEnabled(false);
			}

			// add a separator
			new MenuItem(popupMenu, SWT.SEPARATOR);

			// make a menu item to delete all job results from this process
			MenuItem removeResults = new MenuItem(popupMenu, SWT.NONE);
			removeResults.setText("Remove Results");

			removeResults.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					// Looks up the process again at click time; if the node has no mapped process
					// the action stops quietly.
					GraphNode fig = (GraphNode) selection.get(0);
					Process process = ProgramGraph.processFigureToProcess.get(fig);
					if (process == null) {
						return;
					}
					Shell currentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					// Distinct process versions that have jobs; an empty list means there are no
					// results to delete.
					ArrayList<String> versionNumbers = Job.selectDistinctProcessVersions(
							process.getId(),
							new ArrayList<String>());
					if (versionNumbers.size() < 1) {
						MessageBox messageBox = new MessageBox(currentShell, SWT.ICON_ERROR | SWT.OK);
						messageBox.setMessage("There are no jobs and results for this process");
						messageBox.setText("No jobs");
						messageBox.open();
						return;
					}

					// The dialog gets the process id, its versions and the workflow id to choose
					// and remove results.
					DeleteResultsForProcess md = new DeleteResultsForProcess(
							currentShell, process.getId(), versionNumbers,
							SetupState.getInstance().getSelectedWorkflow()
									.getId());

					md.open();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			
		}
	}
}
