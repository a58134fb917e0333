/*
 * Shows the open workflows (called program graphs in the menus) as top-level tree items, each with
 * its processes as children, and keeps the tree in step with the shared SetupState singleton.
 * Clicks in the tree push the chosen workflow or process into SetupState. SetupState notifications
 * come back through update, which rebuilds the whole tree with refresh, keeping expanded workflows
 * expanded and highlighting SetupState's current selection. createPartControl registers the
 * observer, opens the remembered workflows through SetupState, and then forces a first rebuild.
 * Right-click menus offer different actions depending on whether a process, a workflow or empty
 * space is under the pointer.
 */
package uf.ui.perspectives.setup.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import uf.core.database.DB;
import uf.core.database.entities.Process;
import uf.core.database.entities.Workflow;
import uf.core.util.Icons;
import uf.core.util.Options;
import uf.ui.dialogs.OpenWorkflow;
import uf.ui.dialogs.WorkflowProperties;
import uf.ui.perspectives.setup.SetupState;

public class ProgramGraphs extends ViewPart implements Observer {

    public static final String ID = "UF.setupViews.Workflows";

    private Tree tree = null;
    /**
     * Built anew by every refresh. Entries are valid only until the next refresh, because refresh
     * disposes the old tree items.
     */
    private HashMap<TreeItem, Workflow> treeItemToWf = null;
    private HashMap<TreeItem, Process> treeItemToProcess = null;

    /**
     * Static, so the values are shared by every instance of this view and outlive a closed view.
     * doRefresh compares them with SetupState's selection to skip rebuilds that would change
     * nothing.
     */
    private static Workflow selectedWf = null;
    private static Process selectedProcess = null;

    @Override
    public void createPartControl(Composite parent) {

        // The handlers below read only the first selected item, even though MULTI allows several.
        tree = new Tree(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        tree.addMenuDetectListener(new MenuDetectListener() {
            @Override
            public void menuDetected(MenuDetectEvent e) {
                rightClickTreeAction(e);
            }
        });

        tree.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A top-level item (no parent) is a workflow. Any other item is a process, whose
                // parent item is its workflow.
                if (tree.getSelection()[0].getParentItem() == null) {
                    selectedWf = treeItemToWf.get(tree.getSelection()[0]);
                    SetupState.getInstance().selectWorkflow(selectedWf, false);
                } else {
                    selectedProcess = treeItemToProcess.get(tree.getSelection()[0]);
                    // The parent workflow is looked up too, so that SetupState receives the
                    // process together with the workflow it sits under.
                    selectedWf = treeItemToWf.get(tree.getSelection()[0].getParentItem());
                    SetupState.getInstance().selectProcess(selectedProcess, selectedWf);
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // Registered before populateTree, so any notification SetupState sends while workflows are
        // opened below already reaches update.
        SetupState.getInstance().addObserver(this);

        populateTree();

        // preset selections
        selectedProcess = null;
        // With both fields null and a null argument, update goes to doRefresh's else branch, which
        // always rebuilds the tree and then records SetupState's selection.
        selectedWf = null;
        update(null, null);
    }

    /**
     * Populates the workflow tree when view is initialised
     */
    private void populateTree() {
        // Get all workflows
        ArrayList<Workflow> workflows = DB.getWorkflows();
        // Sorting by the workflows' natural order decides the order in which they are opened, and
        // so which one the fallback loops select first.
        Collections.sort(workflows);
        
        // If database has changed an old saved workflow may be invalid
        String lastOpenedWf = null;
        // The option holds the last selected workflow id as text. An empty string is treated the
        // same as no option.
        if (Options.getOption("lastselectedworkflow") != null && !Options.getOption("lastselectedworkflow").equals("")) {
            lastOpenedWf = Options.getOption("lastselectedworkflow");
        }

        if (lastOpenedWf != null) {
            // parseInt throws NumberFormatException if the stored text is not an integer. A null
            // result means no workflow with that id exists any more.
            Workflow lastOpened = Workflow.get(Integer.parseInt(lastOpenedWf));
            
            if (lastOpened == null) {
                // Fallback: open every workflow flagged as opened. The first one in sorted order
                // is selected if SetupState has no selection yet.
                for (Workflow wf : workflows) {
                    if(!wf.getOpened()) continue;
                    //Set the first opened Workflow as the selected workflow
                    if (SetupState.getInstance().getSelectedWorkflow() == null ){
                        SetupState.getInstance().selectWorkflow(wf, false);
                    }
                    SetupState.getInstance().openWorkflow(wf);
                }
                // Returning here skips the remembered-workflow path below.
                return;
            }

            // Selects the remembered workflow and its last selected process before openWorkflow
            // would select the first process and overwrite the remembered one.
            SetupState.getInstance().update();
            // The remembered workflow is opened before the others; the loop below skips it so it
            // is not opened twice.
            if (lastOpened.getOpened()) {
                // The remembered workflow is opened only if it is still flagged as opened.
                SetupState.getInstance().openWorkflow(lastOpened);
            }


            for (Workflow wf : workflows) {
                if (!wf.getOpened() || wf.getId().equals(lastOpened.getId())) {
                    continue;
                }
                SetupState.getInstance().openWorkflow(wf);
            }
        } else {
            // No remembered id: open and select in the same way as the fallback above.
            for (Workflow wf : workflows) {
                if(!wf.getOpened()) continue;
                if (SetupState.getInstance().getSelectedWorkflow() == null ) {
                    SetupState.getInstance().selectWorkflow(wf, false);
                }
                SetupState.getInstance().openWorkflow(wf);
            }
        }
    }

    /**
     * Right click functionality for the tree
     *
     * @param e Event information
     */
    private void rightClickTreeAction(MenuDetectEvent e) {
        // The event gives display coordinates. toControl converts them to tree coordinates, and
        // getItem returns null when the point is over empty space.
        TreeItem clicked = tree.getItem(new Point(tree.toControl(e.x, e.y).x, tree.toControl(e.x, e.y).y));
        TreeItem clickedParent = null;
        MenuItem item;
        if (clicked != null){
            // Get parent of the clicked item
            clickedParent = clicked.getParentItem();

            // A child item, i.e. a process, gets a single remove action.
            if (clicked != null && clickedParent != null) {

                Menu popupMenu = new Menu(tree);
                popupMenu.setLocation(e.x, e.y);
                popupMenu.setVisible(true);

                // Action for removing the process
                item = new MenuItem(popupMenu, SWT.NONE);
                item.setText("Remove process");
                item.addSelectionListener(new SelectionListener() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // remove process
                        int wf_id = treeItemToWf.get(clicked.getParentItem()).getId();
                        int process_id = treeItemToProcess.get(clicked).getId();
                        // Passes the workflow id and process id to SetupState, then asks it to
                        // reload the workflow-to-process data so that observers can redraw.
                        SetupState.getInstance().ProcessToWorkflowDeleted(wf_id, process_id);
                        // reload workflow processes
                        SetupState.getInstance().wfToProcessReload();
                    }

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }
                });
                
            }
            // A top-level item, i.e. a workflow, gets a single close action.
            if (clicked != null && clickedParent == null) {
                Menu popupMenu = new Menu(tree);
                popupMenu.setLocation(e.x, e.y);
                popupMenu.setVisible(true);
                item = new MenuItem(popupMenu, SWT.NONE);
                item.setText("Close Program Graph");

                item.addSelectionListener(new SelectionListener() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        SetupState.getInstance().closeWorkflow(treeItemToWf.get(clicked));
                        // After closing, the first remaining item is highlighted, if any remain.
                        if(tree.getItemCount() > 0){
                            tree.select(tree.getItems()[0]);
                        }
                    }

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }
                });
            }

        }else{
            // Over empty space the menu offers creating a new workflow or opening existing ones.
            Menu popupMenu = new Menu(tree);
            popupMenu.setLocation(e.x, e.y);
            popupMenu.setVisible(true);
            item = new MenuItem(popupMenu, SWT.NONE);
            item.setText("New Program Graph");

            item.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    WorkflowProperties wp = new WorkflowProperties(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                    wp.open();
                    // Any return code other than CANCEL is taken as confirmation.
                    if (wp.getReturnCode() != Dialog.CANCEL) {
                        Workflow wf = new Workflow();
                        wf.setName(wp.getName());
                        wf.setOpened(true);
                        // The new workflow is saved, flagged as opened, before SetupState opens
                        // and selects it.
                        wf.save();
                        SetupState.getInstance().openWorkflow(wf);
                        SetupState.getInstance().selectWorkflow(wf, false);
                    }
                    wp.close();
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                }
            });
            item = new MenuItem(popupMenu, SWT.NONE);
            item.setText("Open Program Graph");

            item.addSelectionListener(new SelectionListener() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    OpenWorkflow dialog = new OpenWorkflow(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.NONE, true);
                    int returnValue = dialog.open();
                    if (returnValue == Dialog.OK) {
                        // Every chosen workflow is opened, and the first one in the returned list
                        // becomes SetupState's selected workflow.
                        ArrayList<Workflow> toOpen = dialog.getSelection();
                        for (Workflow wf : toOpen) {
                            SetupState.getInstance().openWorkflow(wf);
                        }
                        if (toOpen.size() > 0) {
                            SetupState.getInstance().selectWorkflow(toOpen.get(0), false);
                        }
                    }
                    dialog.close();
                    tree.deselectAll();
                    if (tree.getItemCount() < 1) {
                        return;
                    }
                    // Highlights the last top-level item and, if it has children, its first
                    // process. For example, with three workflows where the last has two processes,
                    // that workflow's first process is highlighted.
                    tree.select(tree.getItems()[tree.getItems().length - 1]);
                    if (tree.getItems()[tree.getItems().length - 1].getItems().length > 0) {
                        tree.select(tree.getItems()[tree.getItems().length - 1].getItems()[0]);
                    }
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                }
            });
        }
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void dispose() {
        // Unregisters so that SetupState no longer calls update on this view's disposed tree.
        SetupState.getInstance().deleteObserver(this);
        super.dispose();
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Integer arguments are SetupState event codes. FILTER_SAVE and PREV_PARAM_SELECTED are
        // ignored, the listed change codes rebuild the tree, and any other integer does nothing. A
        // non-Integer argument, including null, goes through doRefresh.
        if (arg instanceof Integer) {
            if ((Integer) arg == SetupState.FILTER_SAVE) {
                return;
            }
            if ((Integer) arg == SetupState.PREV_PARAM_SELECTED) {
                return;
            }
            if ((Integer) arg == SetupState.WF_TO_PROCESS_CHANGED) {
                refresh();
            }else if((Integer) arg == SetupState.PROCESS_ADDED){
                refresh();
            }else if((Integer) arg == SetupState.PROCESS_REMOVED){
                refresh();
            }else if ((Integer) arg == SetupState.UPDATE_OWN_HEURISTIC) {
                refresh();
            } else if((Integer)arg == SetupState.WF_CLOSED){
                refresh();
            }else if((Integer)arg == SetupState.WF_OPENED){
                refresh();
            }else if((Integer)arg == SetupState.UPDATE_ALL) {
                refresh();
            }
        } else {
            doRefresh();
        }
    }

    private void doRefresh() {
        // When a selection is recorded, a rebuild is skipped if SetupState has no workflow or no
        // process selected, or if both ids match. For example, recorded 3/7 against SetupState 3/7
        // returns at once, while 3/8 rebuilds and records 3/8.
        if (selectedWf != null && selectedProcess != null) {
            Workflow newWf = SetupState.getInstance().getSelectedWorkflow();
            Process newPr = SetupState.getInstance().getSelectedProcess();
            if (newWf == null || newPr == null) {
                return;
            }
            if (selectedWf.getId().equals(newWf.getId()) && selectedProcess.getId().equals(newPr.getId())) {
                return;
            }
            refresh();
            selectedProcess = newPr;
            selectedWf = newWf;
        } else {
            // With nothing recorded, the tree is always rebuilt and SetupState's current selection
            // is recorded.
            Workflow newWf = SetupState.getInstance().getSelectedWorkflow();
            Process newPr = SetupState.getInstance().getSelectedProcess();
            refresh();
            selectedProcess = newPr;
            selectedWf = newWf;
        }
    }

    /**
     * Repopulates the tree with the open workflows and processes
     */
    private void refresh() {
        // The ids of expanded workflows are saved first, because removeAll disposes the items
        // whose expanded state is needed.
        ArrayList<Integer> expandedWfs = new ArrayList<>();
        for (TreeItem ti : tree.getItems()) {
            if (ti.getParentItem() == null && ti.getExpanded()) {
                expandedWfs.add(treeItemToWf.get(ti).getId());
            }
        }
        // New maps are created because the keys of the old ones are about to be disposed.
        treeItemToWf = new HashMap<TreeItem, Workflow>();
        treeItemToProcess = new HashMap<TreeItem, Process>();
        tree.removeAll();

        /* get currently selected workflow and process */

        if (SetupState.getInstance().getSelectedWorkflow() != null) {
            int swfId = SetupState.getInstance().getSelectedWorkflow().getId();
            // -1 stands for "no selected process" in the comparison below.
            int sp = -1;
            if (SetupState.getInstance().getSelectedProcess() != null) {
                sp = SetupState.getInstance().getSelectedProcess().getId();
            }

            // Get opened workflows
            ArrayList<Workflow> workflows = SetupState.getInstance().getOpenWorkflows();
            Collections.sort(workflows);

            TreeItem tempwf;
            TreeItem temp;
            // Slot 0 holds the selected workflow's item and slot 1 the selected process's item. A
            // slot stays null if no match is found.
            TreeItem selection[] = new TreeItem[2];
            for (Workflow wf : workflows) {
                if(!wf.getOpened()) continue;
                tempwf = new TreeItem(tree, SWT.NONE);
                tempwf.setText(wf.getName());
                tempwf.setImage(Icons.WORKFLOW_ICON);
                treeItemToWf.put(tempwf, wf);
                if (wf.getId().equals(swfId)) {
                    selection[0] = tempwf;
                }
                List<Process> processes = wf.getProcesses();
                for (Process p : processes) {

                    temp = new TreeItem(tempwf, SWT.NONE);
                    temp.setImage(Icons.PROCESS_ICON);
                    temp.setText(p.getName());
                    treeItemToProcess.put(temp, p);
                    // Both ids must match, so a process that appears under several workflows is
                    // highlighted only under the selected workflow.
                    if (p.getId().equals(sp) && wf.getId().equals(swfId)) {
                        selection[1] = temp;
                    }
                }
                // Re-expands this workflow if its id was among the expanded ones before the
                // rebuild.
                for (Integer i : expandedWfs) {
                    if (i.equals(wf.getId())) {
                        tempwf.setExpanded(true);
                    }
                }
            }
            tree.setSelection(selection);
        }
    }
}
