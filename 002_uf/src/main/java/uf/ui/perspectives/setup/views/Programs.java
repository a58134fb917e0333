/*
 * Shows programs grouped by category in a two-level SWT tree inside a workbench view, where root
 * items are categories and their children are programs. Clicking a program passes it to the shared
 * SetupState singleton, and dragging one exports that program's id as text. Double-clicks and
 * context menus open dialogs to edit, copy or create programs, rename categories and remove a
 * program's results. update rebuilds the whole tree when SetupState reports an added program or an
 * edited category. The view registers as an observer when its control is created and unregisters
 * when it is disposed.
 */
package uf.ui.perspectives.setup.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import uf.core.database.entities.Job;
import uf.core.database.entities.Process;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.util.Icons;
import uf.ui.dialogs.ChangeCatName;
import uf.ui.dialogs.DeleteResultsForProcess;
import uf.ui.dialogs.ProcessProperties;
import uf.ui.perspectives.setup.SetupState;

public class Programs extends ViewPart implements Observer {

	public static final String ID = "UF.setupViews.Processes";
	private Tree tree = null;

	private DropTarget target = null;
	private TextTransfer textTransfer = null;

	
	/**
	 * Maps each program leaf item to its Process, and category items are never keys. It stays null
	 * until the first update, and each rebuild replaces it with a fresh map so no entries remain
	 * for items removed by removeAll.
	 */
	private HashMap<TreeItem, Process> treeItemToProcess = null;
	/**
	 * Category of the current selection, or the selected item itself when that item is a category;
	 * it is written by the double-click and right-click handlers.
	 */
	private TreeItem selectedCatItem = null;

	
	/**
	 * The constructor.
	 */
	public Programs() {
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(final Composite parent) {

			
		// SWT.SINGLE allows at most one selected item, so getSelection()[0] is the whole selection
		// wherever the handlers read it.
		tree = new Tree(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		
		
		tree.addSelectionListener (new SelectionListener () {
			public void widgetSelected (SelectionEvent e) {
				
				// Only program items have a parent, so selecting a category root leaves the
				// program held in SetupState unchanged.
				if (tree.getSelection()[0].getParentItem() != null) {
					SetupState.getInstance().selectProcessInProcesses(treeItemToProcess.get(tree.getSelection()[0]));
				}
			}
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		tree.addMouseListener(new MouseListener() {
			
			public void mouseUp(MouseEvent e) {}
			public void mouseDown(MouseEvent e) {}
			public void mouseDoubleClick(MouseEvent e) {
				doubleClickTreeAction(e);
			}
		});
		
		
		tree.addMenuDetectListener(new MenuDetectListener() {
			
			public void menuDetected(MenuDetectEvent e) {
				rightClickTreeAction(e);
			}
		});
		
		setDnDControl();
		
		
		// Registers for SetupState notifications, then fills the tree by calling update directly
		// with PROCESS_ADDED so the first load uses the same path as later refreshes.
		SetupState.getInstance().addObserver(this);
		update(null, SetupState.PROCESS_ADDED);
	}
	
	
	/**
	 * Called upon mouse double click on tree
	 * @param eMouse
	 */
	private void doubleClickTreeAction(MouseEvent eMouse) {
		
		// Mouse event coordinates are already relative to the tree, so no conversion is needed,
		// unlike the menu-detect handler below.
		TreeItem clicked = tree.getItem(new Point(eMouse.x, eMouse.y));
		TreeItem clickedParent = null;
		if (clicked != null) {
			clickedParent = clicked.getParentItem();
		}
		
		// With nothing selected the handler stops here, even when the click landed on an item.
		if (tree.getSelectionCount() < 1) {
			return;
		}
		
		TreeItem selectedProcessItem = null;

		selectedProcessItem = tree.getSelection()[0];

		if (selectedProcessItem.getParentItem() != null) {
			selectedCatItem = selectedProcessItem.getParentItem();
		} else {
			selectedProcessItem = null;
			selectedCatItem = tree.getSelection()[0];
		}
		
		// A double-click on a program first flags and saves the filter in SetupState, then opens
		// the properties dialog for the selected item's process, and calls filterChanged once open
		// returns.
		if (clicked != null && clickedParent != null) {
			SetupState.getInstance().setFilterInOwnParamChanged(true);
        	SetupState.getInstance().saveFilterInSetup();

        	ProcessProperties md = new ProcessProperties (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), treeItemToProcess.get(tree.getSelection()[0]), false);
			md.open();
			
			SetupState.getInstance().filterChanged();
		}
		
		// A double-click on a category renames it, using the text of selectedCatItem, which the
		// steps above set to the selected category.
		if (clicked != null && clickedParent == null) {
			//Category double clicked
			//Ask to change name
			ChangeCatName md = new ChangeCatName (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), selectedCatItem.getText());
			int doIt = md.open();
			if (doIt != Window.OK) { return;}
			String newName = md.getNewCatName();
			if (newName == null) { return;}
			
			//Load all processes from this category and change the cat name
			List<Process> processes = Process.selectProcessesByCategory(selectedCatItem.getText(), new ArrayList<>());
			// Categories exist only as a field on each program, and update reads them back through
			// Process.selectCategories, so a rename must save every program in the old category.
			for (Process pr: processes) {
				pr.setCategory(newName);
				pr.save();
			}
			
			
			//Refresh cat tree
			update(null, SetupState.CATEGORY_EDITED);
			
			return;
		}
		
		
		
	}
	
	/**
	 * Called upon right click on tree
	 * @param eMouse
	 */
	private void rightClickTreeAction(MenuDetectEvent eMouse) {
		
		// Menu-detect events carry display coordinates, so they are converted to tree coordinates
		// before the hit test.
		TreeItem clicked = tree.getItem(new Point(tree.toControl(eMouse.x, eMouse.y).x, tree.toControl(eMouse.x, eMouse.y).y));
		TreeItem clickedParent = null;
		if (clicked != null) {
			clickedParent = clicked.getParentItem();
		}
		
		TreeItem selectedProcessItem = null;
		// A right-click on empty space can happen with no selection, so each use of the selection
		// is guarded for null.
		if (tree.getSelectionCount() >0) {
			selectedProcessItem = tree.getSelection()[0];
		}

		if (selectedProcessItem != null && selectedProcessItem.getParentItem() != null) {
			selectedCatItem = selectedProcessItem.getParentItem();
		} else if (selectedProcessItem != null) {
			selectedProcessItem = null;
			selectedCatItem = tree.getSelection()[0];
		}

		// The program menu is built for the clicked item, which can differ from the current
		// selection, and its actions capture that item's process.
		if (clicked != null && clickedParent != null) {
			
			final Process process = treeItemToProcess.get(clicked);
			// Guards against an item that has no mapped program.
			if (process == null) {return;}
			
			Menu popupMenu = new Menu(tree);
			popupMenu.setLocation(eMouse.x, eMouse.y);
	        popupMenu.setVisible(true);

			MenuItem item = new MenuItem( popupMenu, SWT.NONE );
			item.setText( "Edit Program" ); 
			 
			item.addSelectionListener( new SelectionListener() {
				public void widgetSelected( SelectionEvent eSel ) {
					
					// Uses the same save-filter, edit, filterChanged order as the double-click
					// path.
					SetupState.getInstance().setFilterInOwnParamChanged(true);
		        	SetupState.getInstance().saveFilterInSetup();
					ProcessProperties md = new ProcessProperties (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), process, false);
					md.open();
					
					SetupState.getInstance().filterChanged();
				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
	        
	        
	        MenuItem item2 = new MenuItem( popupMenu, SWT.NONE );
	        item2.setText( "Copy Program" ); 
			 
			item2.addSelectionListener( new SelectionListener() {
				public void widgetSelected( SelectionEvent eSel ) {
					// Passing true opens the properties dialog in copy mode for the clicked
					// program.
					ProcessProperties md = new ProcessProperties (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), process, true);
					md.open();
				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
		    
		    @SuppressWarnings("unused")
			MenuItem separator = new MenuItem(popupMenu, SWT.SEPARATOR);
		    
			MenuItem removeResults = new MenuItem( popupMenu, SWT.NONE );
			removeResults.setText("Remove Results");
			removeResults.addSelectionListener(new SelectionListener() {	
				
				public void widgetSelected( SelectionEvent eSel ) {
           			
           			ArrayList<Workflow> affectedWorkflows;
           			// Lists every program graph that contains this program so the warning can name
           			// them.
           			affectedWorkflows = WfToProcess.getWorkflowsThatContainProcess(process.getId());
           			
           			/**
           			 * Check in which Program Graphs this Program will be removed.
           			 * These graphs will be shown in a warning message   
           			 */
           			String warningMessage="CAUTION! This will DELETE results of this Program in ALL Program Graphs.\n\n";
           			Shell currentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
           			MessageBox messageBox = new MessageBox (currentShell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
					
           			// Confirmation appears only when at least one graph contains the program, and
           			// with none it goes straight to the job check. For example, with graphs A and
           			// B the message reports 2 graphs, lists A and B on separate lines, and
           			// pressing Cancel ends the action.
           			if (affectedWorkflows.size()>0) {
           				warningMessage+="This Program occurs at the moment in the following "+affectedWorkflows.size()+" Program Graphs:\n";
           				for (Workflow wf : affectedWorkflows) {
           					warningMessage+=wf.getName()+"\n";

           				}
           				warningMessage+="\n";
           				warningMessage+="Do you want to proceed?";
           				
           				messageBox.setMessage(warningMessage);
           				messageBox.setText("Warning");
           				int r = messageBox.open();
           				if (r == SWT.CANCEL) {
           					return;
           				}
           				
           			}
           			
           			// Collects the distinct program versions recorded on jobs. An empty list shows
           			// an error and stops; otherwise the list goes to the delete dialog along with
           			// -1.
           			ArrayList<String> versionNumbers = Job.selectDistinctProcessVersions(process.getId(), new ArrayList<>());
           			if (versionNumbers.size() < 1) {
           				messageBox = new MessageBox (currentShell, SWT.ICON_ERROR | SWT.OK);
           				messageBox.setMessage("There are no jobs and results for this Program");
           				messageBox.setText("No jobs");
           				messageBox.open();
           				return;
           			}
           			DeleteResultsForProcess md = new DeleteResultsForProcess (currentShell, process.getId(), versionNumbers, -1);
         			md.open();
				}

				public void widgetDefaultSelected(SelectionEvent e) {}
           		});
		}
		
		
		// The category menu renames the category that was right-clicked, taking its text from
		// clicked rather than from the selection.
		if (clicked != null && clickedParent == null) {
			Menu popupMenu = new Menu(tree);
			popupMenu.setLocation(eMouse.x, eMouse.y);
	        popupMenu.setVisible(true);
			
			MenuItem item = new MenuItem( popupMenu, SWT.NONE );
			item.setText( "Edit Category" ); 
			 
			item.addSelectionListener( new SelectionListener() {
				public void widgetSelected( SelectionEvent eSel ) {
					// Renames the category that was right-clicked.
					ChangeCatName md = new ChangeCatName (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), clicked.getText());
					int doIt = md.open();
					if (doIt != Window.OK) { return;}
					String newName = md.getNewCatName();
					if (newName == null) { return;}
					
					//Load all processes from this category and change the cat name
					List<Process> processes = Process.selectProcessesByCategory(clicked.getText(), new ArrayList<>());
					for (Process pr: processes) {
						pr.setCategory(newName);
						pr.save();
					}
					
					
					//Refresh cat tree
					update(null, SetupState.CATEGORY_EDITED);
				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
		}
		
		// clickedParent is always null when clicked is null, so this branch runs for any
		// right-click on empty tree space.
		if (clicked == null && clickedParent == null) {
			Menu popupMenu = new Menu(tree);
			popupMenu.setLocation(eMouse.x, eMouse.y);
	        popupMenu.setVisible(true);
			
			MenuItem item = new MenuItem( popupMenu, SWT.NONE );
			item.setText( "New Program" ); 
			 
			item.addSelectionListener( new SelectionListener() {
				public void widgetSelected( SelectionEvent eSel ) {
					// The constructor with only a shell opens the properties dialog for a new
					// program.
					ProcessProperties md = new ProcessProperties (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
					md.open();
					
				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
		}
	}
	
	private void setDnDControl() {
		// Programs can be dragged out as text, with copy or move offered to the drop site.
		DragSource source = new DragSource(tree, DND.DROP_COPY | DND.DROP_MOVE);
		
		Transfer[] types = new Transfer[] {TextTransfer.getInstance()};
		source.setTransfer(types);
		
		source.addDragListener(new DragSourceListener() {

			public void dragStart(DragSourceEvent event) {
				// Cancels the drag when nothing is selected or when the selection is a category,
				// so only program items can be dragged.
				if (tree.getSelectionCount() < 1 || 
						tree.getSelection()[0].getParentItem() == null) {
					event.doit = false;
				}
			}
			public void dragSetData(DragSourceEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					// The payload is the id of the program held in SetupState, which the selection
					// listener set from the tree, written as a decimal string: id 42 becomes "42".
					event.data = SetupState.getInstance().getSelectedProcessInProcesses().getId()+"";
				}
		        }
			public void dragFinished(DragSourceEvent event) {
				int detail = event.detail;
			}
		});

		
		target = new DropTarget(tree, DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY);
		
		textTransfer  = TextTransfer.getInstance();
		types = new Transfer[] { textTransfer };
		target.setTransfer(types);
	}

	public void setFocus() {
		
	}

	public void dispose() {
		// Unregistering before super.dispose stops SetupState from calling update on a tree that
		// has been disposed.
		SetupState.getInstance().deleteObserver(this);
		super.dispose();
	}


	/**
	 * Only PROCESS_ADDED and CATEGORY_EDITED trigger a rebuild, and every other argument,
	 * including null, is ignored.
	 */
	public void update (Observable o, Object arg) {
		
		//Programs changed
		if (arg instanceof Integer && ((Integer)arg == SetupState.PROCESS_ADDED ||
				(Integer)arg == SetupState.CATEGORY_EDITED)) {
			
			// Expanded categories are remembered by name before removeAll, so expansion survives a
			// rebuild, but a category that has just been renamed comes back collapsed.
			ArrayList<String> expandedCats = new ArrayList<String>();
			for (TreeItem ti: tree.getItems()) {
				if (ti.getParentItem() == null && ti.getExpanded()) {
					expandedCats.add(ti.getText());
				}
			}
			
			
			tree.removeAll();
			
			List<String> categories = Process.selectCategories(new ArrayList<>());
			// Sorting ignores case, so "beta" comes before "Gamma".
			Collections.sort(categories, String.CASE_INSENSITIVE_ORDER);
			
			treeItemToProcess = new HashMap<TreeItem, Process>();
			
			for (String cat: categories) {
				TreeItem tempCat = new TreeItem (tree, SWT.NONE);
				tempCat.setText(cat);
				tempCat.setImage(Icons.FOLDER_ICON);
				List<Process> procs = Process.selectProcessesByCategory(cat, new ArrayList<>());
				// Programs inside a category follow the natural ordering of Process.
				Collections.sort(procs);
				for (Process p: procs) {
					
					TreeItem tempProc = new TreeItem(tempCat, SWT.NONE);
					tempProc.setImage(Icons.PROCESS_ICON);
					tempProc.setText(p.getName());
					treeItemToProcess.put(tempProc, p);
					
					
					// Reselects the item whose id matches the program held in SetupState, so the
					// highlight survives a rebuild. A programmatic setSelection sends no selection
					// event, so SetupState is not notified again.
					if (SetupState.getInstance().getSelectedProcessInProcesses() != null && p.getId() == SetupState.getInstance().getSelectedProcessInProcesses().getId()) {
						tree.setSelection(tempProc);
					}
				}
				
				// Expansion is restored after the children are added, so the category has items to
				// show when it opens.
				if (expandedCats.contains(cat)) {
					tempCat.setExpanded(true);
				}
				
			}
			
			return;
		}
				
	}

}
