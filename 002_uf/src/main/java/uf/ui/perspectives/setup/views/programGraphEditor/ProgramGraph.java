package uf.ui.perspectives.setup.views.programGraphEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphItem;
import org.eclipse.zest.core.widgets.GraphNode;

import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.ui.perspectives.setup.SetupState;

/**
 * The program graph editor: draws the processes of the selected workflow at their saved
 * coordinates, with an arrow from each process to its next one. A program dropped from the
 * Programs view is added to the workflow; clicking a process selects it and moving it saves its
 * coordinates. The context menu is CanvasMenuDetectListener.
 */
public class ProgramGraph extends ViewPart implements Observer {

	public static final String ID = "UF.setupViews.Drawing";

	/**
	 * Filter of a process in a newly placed WfToProcess: the first filter of the process, which
	 * SetupState.ProcessAddedToWorkflow creates when it is missing.
	 */
	private static final int FIRST_FILTER = 1;

	public static Graph graph = null;

	// source and target process of each drawn connection
	public static HashMap<GraphConnection, Process> pathToInProcess = new HashMap<GraphConnection, Process>();
	public static HashMap<GraphConnection, Process> pathToOutProcess = new HashMap<GraphConnection, Process>();

	public static HashMap<GraphNode, WfToProcess> processFigureToWfToProcess = new HashMap<GraphNode, WfToProcess>();
	public static HashMap<GraphNode, Process> processFigureToProcess = new HashMap<GraphNode, Process>();

	/**
	 * Set while a click in the graph selects a process, so that the selection does not redraw the
	 * graph under the pointer.
	 */
	private boolean selectingInGraph = false;

	@Override
	public void createPartControl(Composite parent) {
		graph = new Graph(parent, SWT.NONE);
		graph.addMenuDetectListener(new CanvasMenuDetectListener());

		graph.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (e.item instanceof GraphNode) {
					selectingInGraph = true;
					SetupState.getInstance().selectProcess(processFigureToProcess.get(e.item),
							SetupState.getInstance().getSelectedWorkflow());
					selectingInGraph = false;
				}
			}
		});

		graph.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// save the coordinates of a moved process
				for (Object item : graph.getSelection()) {
					WfToProcess wtp = processFigureToWfToProcess.get(item);
					if (wtp == null) {
						continue;
					}
					Point location = ((GraphNode) item).getLocation();
					if (location.x != wtp.getX_coord() || location.y != wtp.getY_coord()) {
						wtp.setX_coord(location.x);
						wtp.setY_coord(location.y);
						wtp.save();
					}
				}
			}
		});

		// the Programs view drags the id of a program as text
		DropTarget target = new DropTarget(graph, DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY);
		target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		target.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				if (event.detail == DND.DROP_DEFAULT) {
					event.detail = DND.DROP_COPY;
				}
			}

			@Override
			public void dragOperationChanged(DropTargetEvent event) {
				if (event.detail == DND.DROP_DEFAULT) {
					event.detail = DND.DROP_COPY;
				}
			}

			@Override
			public void drop(DropTargetEvent event) {
				Workflow wf = SetupState.getInstance().getSelectedWorkflow();
				if (event.data == null || wf == null) {
					return;
				}
				Process pr = Process.get(Integer.parseInt((String) event.data));
				// a process is placed in a workflow once
				if (SetupState.getInstance().getWfToProcess(pr.getId()) != null) {
					return;
				}
				org.eclipse.swt.graphics.Point location = graph.toControl(event.x, event.y);

				WfToProcess wtp = new WfToProcess();
				wtp.setWf_id(wf.getId());
				wtp.setProcess_id(pr.getId());
				wtp.setX_coord(location.x);
				wtp.setY_coord(location.y);
				wtp.setPrevious_process_id(-1);
				wtp.setNext_process_id(-1);
				wtp.setFilter_id(FIRST_FILTER);
				wtp.save();
				SetupState.getInstance().ProcessAddedToWorkflow(wtp, pr);
			}
		});

		SetupState.getInstance().addObserver(this);
		draw();
	}

	/**
	 * Draws the processes of the selected workflow and their links again, and selects the
	 * selected process.
	 */
	private void draw() {
		for (GraphConnection path : pathToInProcess.keySet()) {
			path.dispose();
		}
		for (GraphNode fig : processFigureToProcess.keySet()) {
			fig.dispose();
		}
		pathToInProcess.clear();
		pathToOutProcess.clear();
		processFigureToWfToProcess.clear();
		processFigureToProcess.clear();

		if (SetupState.getInstance().getSelectedWorkflow() == null) {
			return;
		}
		for (WfToProcess wtp : SetupState.getInstance().getWfToProcess()) {
			Process pr = wtp.getProcess();
			GraphNode fig = new GraphNode(graph, SWT.NONE, pr.getName());
			fig.setLocation(wtp.getX_coord(), wtp.getY_coord());
			processFigureToWfToProcess.put(fig, wtp);
			processFigureToProcess.put(fig, pr);
		}
		for (Map.Entry<GraphNode, WfToProcess> entry : processFigureToWfToProcess.entrySet()) {
			GraphNode next = getWithId(entry.getValue().getNext_process_id());
			if (next != null) {
				GraphConnection path = new GraphConnection(graph, SWT.NONE, entry.getKey(), next);
				pathToInProcess.put(path, processFigureToProcess.get(entry.getKey()));
				pathToOutProcess.put(path, processFigureToProcess.get(next));
			}
		}

		Process selected = SetupState.getInstance().getSelectedProcess();
		GraphNode selectedFig = (selected == null ? null : getWithId(selected.getId()));
		graph.setSelection(selectedFig == null ? null : new GraphItem[] { selectedFig });
	}

	/**
	 * @param processId id of a process
	 * @return the drawn node of this process, null if it is not drawn (or -1)
	 */
	public static GraphNode getWithId(int processId) {
		for (Map.Entry<GraphNode, Process> entry : processFigureToProcess.entrySet()) {
			if (entry.getValue().getId() == processId) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * A process of the selected workflow may be connected to another one if it has no next process
	 * yet, the other one has no previous process yet, and the connection closes no cycle: each
	 * workflow is a chain, one previous and one next process each.
	 * 
	 * @param fromId id of the source process
	 * @param toId id of the target process
	 * @return whether fromId may get toId as its next process
	 */
	public static boolean checkConnectionValidity(int fromId, int toId) {
		if (fromId == toId) {
			return false;
		}
		WfToProcess source = SetupState.getInstance().getWfToProcess(fromId);
		WfToProcess target = SetupState.getInstance().getWfToProcess(toId);
		if (source == null || target == null) {
			return false;
		}
		if (source.getNext_process_id() != -1 || target.getPrevious_process_id() != -1) {
			return false;
		}
		// the chain that ends in the source must not start with the target
		ArrayList<Integer> seen = new ArrayList<Integer>();
		WfToProcess current = source;
		while (current != null && current.getPrevious_process_id() != -1 && !seen.contains(current.getProcess_id())) {
			seen.add(current.getProcess_id());
			if (Objects.equals(current.getPrevious_process_id(), toId)) {
				return false;
			}
			current = SetupState.getInstance().getWfToProcess(current.getPrevious_process_id());
		}
		return true;
	}

	@Override
	public void setFocus() {
		graph.setFocus();
	}

	@Override
	public void dispose() {
		SetupState.getInstance().deleteObserver(this);
		super.dispose();
	}

	@Override
	public void update(Observable o, Object arg) {
		// a null argument comes from selecting a workflow without processes
		if (arg == null || arg == SetupState.WORKFLOW_SELECTED || arg == SetupState.PROCESS_ADDED
				|| arg == SetupState.PROCESS_REMOVED || arg == SetupState.WF_CLOSED
				|| arg == SetupState.WF_TO_PROCESS_CHANGED || arg == SetupState.UPDATE_ALL) {
			draw();
		} else if (arg == SetupState.PROCESS_SELECTED || arg == SetupState.UPDATE_OWN_HEURISTIC) {
			// reselecting a process redraws the graph from the saved rows (CanvasMenuDetectListener)
			if (!selectingInGraph) {
				draw();
			}
		}
	}
}
