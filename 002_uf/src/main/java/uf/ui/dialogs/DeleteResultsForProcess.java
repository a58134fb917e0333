/*
 * Modal dialog that removes a process's results up to a chosen version for a given workflow. Each
 * version string becomes a radio button labelled with its date, and the first one is preselected.
 * On OK, the chosen version is looked up and the user is warned about other workflows sharing the
 * results and about following processes. After confirmation,
 * Job.removeEverythingWithVersionNumberSmallerOrEqualTo deletes the results and SetupState
 * refreshes its heuristics.
 */
package uf.ui.dialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import uf.core.database.entities.Job;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.util.Tools;
import uf.ui.perspectives.setup.SetupState;

public class DeleteResultsForProcess extends Dialog {
    private Integer         process_id         = null;
    private int deleteForWorkflow_id;

    /**
     * Maps each radio button back to its raw version string, since the button shows only the date
     * derived from it.
     */
    private HashMap<Button, String>     buttonToVersionString       = null;

    private ArrayList<String>           versionNumbers              = null;

    /**
     * forWorkflow_id is passed to both the shared-workflow lookup and the removal. versionNumbers
     * must be non-null because createDialogArea iterates it.
     */
    public DeleteResultsForProcess(Shell parentShell, int process_id, ArrayList<String> versionNumbers, int forWorkflow_id) {
        super(parentShell);
        setShellStyle(parentShell.getStyle() | SWT.APPLICATION_MODAL
                | SWT.TITLE | SWT.CLOSE | SWT.BORDER);
        setBlockOnOpen(true);

        this.versionNumbers = versionNumbers;
        this.process_id = process_id;
        this.deleteForWorkflow_id = forWorkflow_id;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        buttonToVersionString = new HashMap<Button, String>();

        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 5;
        layout.marginWidth = 10;
        GridLayout groupLayout = new GridLayout(1, false);
        groupLayout.marginHeight = 5;
        groupLayout.marginWidth = 10;
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.FILL;

        Group versions = new Group(composite, SWT.NONE);
        versions.setText("Versions: ");
        versions.setLayout(groupLayout);
        versions.setLayoutData(gridData);

        // Preselecting the first button means a version is chosen whenever the list is non-empty.
        // With an empty list no buttons exist and getVersionNumber returns null.
        boolean first = true;
        for (String version : versionNumbers) {
            String realDate = Tools.getDateFromVersionNumber(version);
            Button newButton = new Button(versions, SWT.RADIO);
            newButton.setText(realDate);
            buttonToVersionString.put(newButton, version);

            if (first)
                newButton.setSelection(true);

            first = false;
        }

        composite.setLayout(layout);

        return composite;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Remove results up to version");
    }

    @SuppressWarnings("rawtypes")
    private String getVersionNumber() {
        // HashMap order is arbitrary, but radio buttons in one group allow only one selection, so
        // the first selected button found is the chosen one.
        Iterator iterator = buttonToVersionString.keySet().iterator();

        while (iterator.hasNext()) {
            Button button = (Button) iterator.next();

            if (button.getSelection())
                return buttonToVersionString.get(button);
        }

        return null;
    }

    public void okPressed() {
        MessageBox messageBox;
        int result;
        String versionNumber = getVersionNumber();
        ArrayList<Integer> nextProcesses = Job.getNextProcesses(process_id);
        // Both lookups run before any prompt, so they happen even if the user then cancels.
        ArrayList<Workflow> affectedWorkflows = WfToProcess.getWorkflowsWithEqualPreceedings(process_id, deleteForWorkflow_id);

        String warningMessage = "CAUTION! These results are also used in the following workflows:\n";
        if (affectedWorkflows.size() > 0){
            for (Workflow wf: affectedWorkflows)
                if (wf.getId() != SetupState.getInstance().getSelectedWorkflow().getId()) // Add all that are not the selected workflow (did indeed cause the deletion process)
                    warningMessage += wf.getName() + "\n";
            warningMessage += "\n";
        }

        warningMessage += "Do you want to proceed?";
        
        if (affectedWorkflows.size() > 0){
            messageBox = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.YES
                    | SWT.NO);
            messageBox.setMessage(warningMessage);
            messageBox.setText("Warning");
            result = messageBox.open();
    
            // Declining here closes the dialog, while declining either later prompt returns with
            // the dialog still open, so the user can pick another version.
            if (result != SWT.YES) {
                close();
                return;
            }
        }
        
        // Both branches run the same removal with the same arguments and then refresh. They differ
        // only in the confirmation wording; the longer one warns that results of following
        // processes that depend on these are deleted too.
        if (nextProcesses.size() > 0) {
            messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.YES
                    | SWT.NO);
            messageBox
                    .setMessage("This process has following processes in some workflows.\n"
                            + "Deleting these results will cause the deletion of all results in all following processes depending on these results.\n\n"
                            + "Do you want to proceed?");
            messageBox.setText("Warning");
            result = messageBox.open();
            if (result != SWT.YES)
                return;

            Job.removeEverythingWithVersionNumberSmallerOrEqualTo(process_id,
                    versionNumber, deleteForWorkflow_id);
            // Runs only after a confirmed removal; a declined prompt has already returned without
            // touching SetupState.
            SetupState.getInstance().updateOwnHeuristics();
        } else{
            messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.YES
                    | SWT.NO);
            messageBox.setMessage("Are you sure?");
            messageBox.setText("Warning");
            result = messageBox.open();
            if (result != SWT.YES)
                return;

            Job.removeEverythingWithVersionNumberSmallerOrEqualTo(process_id,
                    versionNumber, deleteForWorkflow_id);
            SetupState.getInstance().updateOwnHeuristics();
        }

        // Reached only after a removal; the cancel paths above have either closed the dialog
        // already or left it open.
        close();
    }
}
