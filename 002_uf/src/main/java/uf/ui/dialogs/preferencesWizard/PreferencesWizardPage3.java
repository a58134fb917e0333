/*
 * Shows one of two forms on this wizard page, chosen by the "clusterType" dialog setting: a
 * localhost form with a test button and status icon, or a cluster form with fields for URL,
 * credentials, job resources, priority, template and shared folder. Each edit runs
 * checkIfComplete, which copies the field texts into the dialog settings, sets the completion flag
 * and refreshes labels on the starting page. The cluster form's Test Connection button runs
 * checkClusterValidity, which reads those stored settings, pings the host, writes a test job into
 * a new folder under the shared folder, runs or submits it, and waits for its result.
 */
package uf.ui.dialogs.preferencesWizard;

import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import uf.Activator;
import uf.core.jobManagement.JobXml;
import uf.core.jobManagement.PingThread;
import uf.core.jobManagement.WaitForJobThread;
import uf.core.util.Tools;

public class PreferencesWizardPage3 extends WizardPage
{
	/**
	 * Completion state of the page, written only by checkIfComplete and returned by
	 * isPageComplete; it stays false until checkIfComplete first runs.
	 */
	public boolean complete = false;
	
	/**
	 * Root composite that parents every widget of the page, so disposing it removes a whole form
	 * at once.
	 */
	Composite dialogComp;

	/*
	 *	For localhost
	 */
	Label testLocalhostLabel;
	/**
	 * Status icon for localhost mode; its image and tooltip come from the "clusterTested" setting.
	 */
	Label localhostOK;
	Button testLocalhostButton;
	
	/*
	 *	For cluster
	 */
	Label clusterLabel;
	/**
	 * Its text is the ping target and the scheduler argument, and the exact text "localhost" makes
	 * the test run the jar on this machine instead of submitting it.
	 */
	Text clusterText;
	Label clusterUserLabel;
	Text clusterUserText;
	Label clusterPasswordLabel;
	Text clusterPasswordText;
	Label clusterTemplateLabel;
	Text clusterTemplateText;
	Label ramForJobLabel;
	Text ramForJobText;
	Label tasksPerJobLabel;
	Text tasksPerJobText;
	Label clusterPriorityLabel;
	Text clusterPriorityText;
	Label testClusterLabel;
	Label clusterOK;
	Button testClusterButton;
	Label sharedFolderLabel;
	/**
	 * Read-only field, filled only by the Choose button.
	 */
	Text sharedFolderText;
	Button chooseFolderButton;
	
	/**
	 * Constructor for the cluster preferences page.
	 */
	protected PreferencesWizardPage3()
	{
		// The string passed here is the page name the wizard uses to identify this page.
		super("asdfxxx");
		setTitle("Preferences - Cluster");
		setMessage("Cluster configuration");
		setImageDescriptor(
				Activator.getImageDescriptor(
						"icons/pref_icon.gif"
	         ));
	}

	/**
	 * Construct the preference settings
	 */
	@Override
    public void createControl(Composite parent)
	{
		// Disposing the previous composite lets a repeated call replace the form rather than add a
		// second one beside it.
		if(dialogComp != null)
			dialogComp.dispose();
		
		dialogComp = new Composite(parent, SWT.SINGLE);
			
		setControl(dialogComp);
		
		// With no cluster type chosen yet, the page stays empty and checkIfComplete is skipped,
		// because that method reads "clusterType" without checking for null.
		if(getDialogSettings().get("clusterType") == null)
			return;
		
		// Any value other than "localhost" (case-insensitive) gets the cluster form.
		if(getDialogSettings().get("clusterType").equalsIgnoreCase("localhost"))
			createLocalhostControl(parent);
		else
			createClusterControl(parent);

		// Runs after the widgets exist and, in cluster mode, after initializeCluster has filled
		// them, so the stored settings decide the first completion state.
		checkIfComplete();
		
		Control c = dialogComp;
		
		parent.layout();
		
		// re-layout and resize the enclosing shell(s) to fit the new controls
		while(c.getParent() != null)
		{
			// Each Shell met while walking up the parent chain is laid out and packed so the
			// dialog grows to fit the new form; the walk ends at the first control that has no
			// parent.
			if(c instanceof Shell)
			{
				((Shell) c).layout();
				c.pack();
			}
			
			c = c.getParent();
		}
	}
	
	/**
	 * Namely, type in cluster infos
	 */
	private void createClusterControl(Composite parent)
	{
		// Each row holds four cells: help icon, caption, text field, and either an empty filler
		// label or, for the shared folder row, the Choose button.
		GridLayout layout = new GridLayout(4, false);
		layout.marginLeft = 25;
		layout.marginRight = 20;
		layout.marginHeight = 15;
		dialogComp.setLayout(layout);
		// One GridData with a 250 pixel width hint is set on every text field, so all fields share
		// the same width.
		GridData textLayout = new GridData();
		
		textLayout.widthHint = 250;
	
		// The test caption spans the full row with 10 pixels of space above it; the test button
		// spans the three cells after the status icon.
		GridData testLabelLayout = new GridData();
		testLabelLayout.horizontalSpan = 4;
		testLabelLayout.verticalIndent = 10;
		GridData testButtonLayout = new GridData();
		testButtonLayout.horizontalSpan = 3;
	
		// Help icon whose tooltip carries the help text for the field in the same row.
		Label toolTipLabel = new Label(dialogComp, 5);
		
		toolTipLabel.setImage(
			Activator.getImageDescriptor(
					"icons/question_icon.png"
		         ).createImage()
		     );
		toolTipLabel.setToolTipText("Here type in the URL of the cluster u want to use, e.g. 192.168.0.1/myCluster");
		
		clusterLabel = new Label(dialogComp, SWT.NONE);
		clusterLabel.setText("Cluster Url");
		clusterText = new Text(dialogComp, SWT.BORDER);
		clusterText.setLayoutData(textLayout);
		
		// Filler for the fourth cell, so the next help icon starts a new row.
		new Label(dialogComp, SWT.NONE);
		
		toolTipLabel = new Label(dialogComp, 5);
		
		toolTipLabel.setImage(
			Activator.getImageDescriptor(
					"icons/question_icon.png"
		         ).createImage()
		     );
		toolTipLabel.setToolTipText("Give the username you wish to log in with to the cluster.");
		
		clusterUserLabel = new Label(dialogComp, SWT.NONE);
		clusterUserLabel.setText("Cluster Username");
	    clusterUserText = new Text(dialogComp, SWT.BORDER);
	    clusterUserText.setLayoutData(textLayout);
	    
		new Label(dialogComp, SWT.NONE);
		
		toolTipLabel = new Label(dialogComp, 5);
		
		toolTipLabel.setImage(
			Activator.getImageDescriptor(
					"icons/question_icon.png"
		         ).createImage()
		     );
		toolTipLabel.setToolTipText("Give the password for your username.");
		
	    clusterPasswordLabel = new Label(dialogComp, SWT.NONE);
	    clusterPasswordLabel.setText("Cluster Password");
	    clusterPasswordText = new Text(dialogComp, SWT.PASSWORD | SWT.BORDER);
	    clusterPasswordText.setLayoutData(textLayout);
	    
		new Label(dialogComp, SWT.NONE);
		
		toolTipLabel = new Label(dialogComp, 5);
		
		toolTipLabel.setImage(
			Activator.getImageDescriptor(
					"icons/question_icon.png"
		         ).createImage()
		     );
		toolTipLabel.setToolTipText("If you run jars from within this framework, the cluster needs to know\n" +
									"how much ram should be reserved for the VM. If you don't run jars, just type in 100.");
		
	    ramForJobLabel = new Label(dialogComp, SWT.NONE);
	    ramForJobLabel.setText("Ram per Job (java only)");
	    ramForJobText = new Text(dialogComp, SWT.BORDER);
	    ramForJobText.setLayoutData(textLayout);

		new Label(dialogComp, SWT.NONE);
		
		toolTipLabel = new Label(dialogComp, 5);
		
		toolTipLabel.setImage(
			Activator.getImageDescriptor(
					"icons/question_icon.png"
		         ).createImage()
		     );
		toolTipLabel.setToolTipText("How many tasks should be organized into a single cluster job.\n" +
									"Give a number <= 1000");
		
	    tasksPerJobLabel = new Label(dialogComp, SWT.NONE);
	    tasksPerJobLabel.setText("Jobs per Bundle");
	    tasksPerJobText = new Text(dialogComp, SWT.BORDER);
	    tasksPerJobText.setLayoutData(textLayout);
	    
		new Label(dialogComp, SWT.NONE);
		
		toolTipLabel = new Label(dialogComp, 5);
		
		toolTipLabel.setImage(
			Activator.getImageDescriptor(
					"icons/question_icon.png"
		         ).createImage()
		     );
		toolTipLabel.setToolTipText("On which priority shall the cluster jobs run? 'normal', 'aboveNormal',...?\n" +
									"Priorities may depend on cluster.");
		
		clusterPriorityLabel = new Label(dialogComp, SWT.NONE);
	    clusterPriorityLabel.setText("Cluster Priority");
	    clusterPriorityText = new Text(dialogComp, SWT.BORDER);
	    clusterPriorityText.setLayoutData(textLayout);
	    
		new Label(dialogComp, SWT.NONE);
		
		toolTipLabel = new Label(dialogComp, 5);
		
		toolTipLabel.setImage(
			Activator.getImageDescriptor(
					"icons/question_icon.png"
		         ).createImage()
		     );
		toolTipLabel.setToolTipText("Give a job template.");
		
		clusterTemplateLabel = new Label(dialogComp, SWT.NONE);
	    clusterTemplateLabel.setText("Cluster Template");
	    clusterTemplateText = new Text(dialogComp, SWT.BORDER);
	    clusterTemplateText.setLayoutData(textLayout);
	    
		new Label(dialogComp, SWT.NONE);
		
		toolTipLabel = new Label(dialogComp, 5);
		
		toolTipLabel.setImage(
			Activator.getImageDescriptor(
					"icons/question_icon.png"
		         ).createImage()
		     );
		toolTipLabel.setToolTipText("Cluster and Ultimate Framework must be able to read and write in this directory.\n" +
									"The shared folder is used for communication between Cluster and Ultimate Framework.");
		
		sharedFolderLabel = new Label(dialogComp, SWT.NONE);
	    sharedFolderLabel.setText("Shared Folder");
	    sharedFolderText = new Text(dialogComp, SWT.BORDER);
	    sharedFolderText.setLayoutData(textLayout);
	    // The shared folder can only be set through the Choose button, which stores it in the
	    // settings and checks the page again.
	    sharedFolderText.setEditable(false);
	    chooseFolderButton = new Button(dialogComp, SWT.PUSH);
	    chooseFolderButton.setText("Choose");
	    chooseFolderButton.addSelectionListener(new SelectionListener()
	 		  {		
				public void widgetSelected(SelectionEvent e)
				{   
					DirectoryDialog dlg = new DirectoryDialog(
							getShell());
							 
					// The chooser starts in the home directory on Linux and at C:/ on Windows;
					// other systems keep the dialog's default.
					if(Tools.isLinux())
					dlg.setFilterPath("~/");
					else if(Tools.isWindows())
					dlg.setFilterPath("C:/");
					dlg.setText("Choose shared folder");
					String dir = dlg.open();
					
					// A cancelled dialog returns null, which leaves the previous folder unchanged.
					if(dir == null)
						return;
					
					// On Windows the first two characters, the drive part, go to Tools.getUNC and
					// the rest is appended to its answer: for "Z:\jobs", "Z:" is looked up and
					// "\jobs" is appended. If the lookup throws, an error box appears and the
					// chosen path is kept as it is.
					if(Tools.isWindows())
					{
						// translate the mapped drive letter into its network path
						String netPath = null;
						try 
						{
							netPath = Tools.getUNC(dir.substring(0,2));
						} 
						catch (IOException e1) 
						{
							MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);   
			    			messageBox.setMessage("An error occured while trying to determine the network path of the resource.\n" +
			    									"Either the tool \"net use\" is not installed or the resource is not reachable.");
			    			messageBox.setText("Error");
			    			messageBox.open();
						}
						
						if(netPath != null)
							sharedFolderText.setText(netPath + dir.substring(2));
						else
							sharedFolderText.setText(dir);
					}
					else
						sharedFolderText.setText(dir);
					// Rechecking here stores the new folder in the settings, because this field
					// has no modify listener.
					checkIfComplete();
				}

			public void widgetDefaultSelected(SelectionEvent e)
				{
				} 
		  }); 
	    
	    testClusterLabel = new Label(dialogComp, SWT.NULL);
		testClusterLabel.setText("Check the connection between Ultimate Framework and the HPC Cluster");
		testClusterLabel.setLayoutData(testLabelLayout );
	    
    	clusterOK = new Label(dialogComp, 5);
    	
    	// "clusterTested" selects the icon: 0 shows the question icon, 1 success, -1 failure; any
    	// other value leaves the label without an image.
    	if(getDialogSettings().getInt("clusterTested") == 0)
    	{
    		clusterOK.setImage(
    				Activator.getImageDescriptor(
    						"icons/question_icon.png"
    			         ).createImage()
    			     );
    		clusterOK.setToolTipText("Send a test job via this button to check if the connection works.");
    	}
    	else if(getDialogSettings().getInt("clusterTested") == 1)
    	{
    		clusterOK.setImage(
    				Activator.getImageDescriptor(
    						"icons/success_icon.png"
    			         ).createImage()
    			     );
    		clusterOK.setToolTipText("The connection works properly.");
    	}
    	else if(getDialogSettings().getInt("clusterTested") == -1)
    	{
    		clusterOK.setImage(
    				Activator.getImageDescriptor(
    						"icons/failure_icon.png"
    			         ).createImage()
    			     );
    		clusterOK.setToolTipText("Error: Connection to cluster doesn't work!");
    	}
    	
	    testClusterButton = new Button(dialogComp, SWT.NONE);
	    testClusterButton.setText("Test Connection");
	    testClusterButton.setLayoutData(testButtonLayout);
	    
	    testClusterButton.addSelectionListener(new SelectionListener()
		  {		
			public void widgetSelected(SelectionEvent e)
			{   
				// Runs first so the settings hold the current texts, since checkClusterValidity
				// validates the settings rather than the widgets.
				checkIfComplete();
				
				checkClusterValidity();
			}
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}  
		  });  
	    
	    // The fields are filled before the modify listeners are attached, so loading them does not
	    // run checkIfComplete once per field; createControl runs it once afterwards.
	    initializeCluster();
	    
	    // Every editable field rechecks completion on each change, which also writes the current
	    // texts to the settings.
	    clusterText.addModifyListener(new ModifyListener()
		  {
			public void modifyText(ModifyEvent e)
			{
				checkIfComplete();
			}
		  });
	    
	    clusterUserText.addModifyListener(new ModifyListener()
		  {
			public void modifyText(ModifyEvent e)
			{
				checkIfComplete();
			}
		  });
	    
	    clusterPasswordText.addModifyListener(new ModifyListener()
		  {
			public void modifyText(ModifyEvent e)
			{
				checkIfComplete();
			}
		  });
	    
	    ramForJobText.addModifyListener(new ModifyListener()
		  {
			public void modifyText(ModifyEvent e)
			{
				checkIfComplete();
			}
		  });
	    
	    tasksPerJobText.addModifyListener(new ModifyListener()
		  {
			public void modifyText(ModifyEvent e)
			{
				checkIfComplete();
			}
		  });
	    
	    clusterPriorityText.addModifyListener(new ModifyListener()
		  {
			public void modifyText(ModifyEvent e)
			{
				checkIfComplete();
			}
		  });
	    
	    clusterTemplateText.addModifyListener(new ModifyListener()
		  {
			public void modifyText(ModifyEvent e)
			{
				checkIfComplete();
			}
		  });
	}
	
	/**
	 * Fills the cluster fields with the stored dialog settings
	 */
	private void initializeCluster()
	{
		// Each field is filled only when its key exists in the settings; the keys are the same
		// ones checkIfComplete writes, so values typed earlier come back when the form is rebuilt.
		if(getDialogSettings().get("cluster") != null)
			clusterText.setText(getDialogSettings().get("cluster"));
        
		if(getDialogSettings().get("clusterusername") != null)
			clusterUserText.setText(getDialogSettings().get("clusterusername"));
        
		if(getDialogSettings().get("clusterpassword") != null)
			clusterPasswordText.setText(getDialogSettings().get("clusterpassword"));
        
		if(getDialogSettings().get("ramforjob") != null)
			ramForJobText.setText(getDialogSettings().get("ramforjob"));
        
		if(getDialogSettings().get("tasksperjob") != null)
			tasksPerJobText.setText(getDialogSettings().get("tasksperjob"));
        
		if(getDialogSettings().get("clusterpriority") != null)
			clusterPriorityText.setText(getDialogSettings().get("clusterpriority"));
        
		if(getDialogSettings().get("template") != null)
			clusterTemplateText.setText(getDialogSettings().get("template"));
        
		if(getDialogSettings().get("sharedfolder") != null)
			sharedFolderText.setText(getDialogSettings().get("sharedfolder"));
	}
	
	/**
	 * Without cluster to connect with there is no use in typing in cluster infos
	 */
	private void createLocalhostControl(Composite parent)
	{
		// Two-column grid: the caption spans both columns, and the test button and its status icon
		// share the row below.
		GridLayout layout = new GridLayout(2, false);
		layout.marginLeft = 25;
		layout.marginRight = 20;
		layout.marginHeight = 15;
		dialogComp.setLayout(layout);

		GridData labelLayout = new GridData();
		labelLayout.horizontalSpan = 2;
	
		GridData textLayout = new GridData();
		textLayout.grabExcessHorizontalSpace = true;
		textLayout.horizontalAlignment = GridData.FILL;
		textLayout.horizontalSpan = 1;
		textLayout.grabExcessHorizontalSpace = true;
	
		GridData buttonLayout = new GridData();
		buttonLayout.horizontalAlignment = SWT.RIGHT;
		buttonLayout.horizontalSpan = 1;

		testLocalhostLabel = new Label(dialogComp, SWT.NULL);
		testLocalhostLabel.setText("Check the connection between Ultimate Framework and Localhost");
		testLocalhostLabel.setLayoutData(labelLayout );
	       
	    testLocalhostButton = new Button(dialogComp, SWT.NONE);
	    testLocalhostButton.setText("Test Connection");
	    localhostOK = new Label(dialogComp, 5);
	    
	    // Same mapping from "clusterTested" to icon and tooltip as the cluster form.
	    if(getDialogSettings().getInt("clusterTested") == 0)
    	{
	    	localhostOK.setImage(
    				Activator.getImageDescriptor(
    						"icons/question_icon.png"
    			         ).createImage()
    			     );
	    	localhostOK.setToolTipText("Send a test job via this button to check if the connection works.");
    	}
    	else if(getDialogSettings().getInt("clusterTested") == 1)
    	{
    		localhostOK.setImage(
    				Activator.getImageDescriptor(
    						"icons/success_icon.png"
    			         ).createImage()
    			     );
    		localhostOK.setToolTipText("The connection works properly.");
    	}
    	else if(getDialogSettings().getInt("clusterTested") == -1)
    	{
    		localhostOK.setImage(
    				Activator.getImageDescriptor(
    						"icons/failure_icon.png"
    			         ).createImage()
    			     );
    		localhostOK.setToolTipText("Error: Connection to cluster doesn't work!");
    	}
	        
	    initializeLocalhost();
	}
	
	private void initializeLocalhost()
	{
		
	}

	/**
	 * Checks whether all required fields are filled in and stores them in the dialog settings
	 */
	public void checkIfComplete()
	{
		// Localhost mode needs no input, so it always counts as complete.
		if(getDialogSettings().get("clusterType").equalsIgnoreCase("localhost"))
			complete = true;
		else
		{
			// The flag starts true and each empty field clears it; for example, with every field
			// filled except priority, the result is false.
			complete = true;
			complete &= !clusterText.getText().isEmpty();
			complete &= !clusterUserText.getText().isEmpty();
			complete &= !clusterPasswordText.getText().isEmpty();
			complete &= !ramForJobText.getText().isEmpty();
			complete &= !tasksPerJobText.getText().isEmpty();
			complete &= !clusterPriorityText.getText().isEmpty();
			complete &= !clusterTemplateText.getText().isEmpty();
			complete &= !sharedFolderText.getText().isEmpty();
			
			// The texts are stored whether or not the form is complete, so partial input survives
			// a rebuild of the form and is what the test's completeness check reads.
			getDialogSettings().put("clusterusername", clusterUserText.getText());
			getDialogSettings().put("clusterpassword", clusterPasswordText.getText());
			getDialogSettings().put("cluster", clusterText.getText());
			getDialogSettings().put("ramforjob", ramForJobText.getText());
			getDialogSettings().put("tasksperjob", tasksPerJobText.getText());
			getDialogSettings().put("clusterpriority", clusterPriorityText.getText());
			getDialogSettings().put("template", clusterTemplateText.getText());
			getDialogSettings().put("sharedfolder", sharedFolderText.getText());
		}
		// Stores the result under "clusterDone" in the dialog settings.
		getDialogSettings().put("clusterDone", complete);
		
		// The wizard's starting page must be a PreferencesWizardPage1; otherwise the cast throws.
		setPageComplete(complete);
		
		((PreferencesWizardPage1)getWizard().getStartingPage()).refreshLabels();
	}
	
	@Override
	public boolean isPageComplete()
	{
		// Returns the flag set by checkIfComplete instead of WizardPage's own state.
		return complete;
	}
	
	
	/**
	 * Pings the cluster, submits a test job via the shared folder and waits for its result
	 * @return true if the test job succeeded
	 */
	private boolean checkClusterValidity()
	{
		// Stops with an error box that lists the missing fields, before any network or file work
		// starts.
		if(!checkCompletenessOfTestData()) // cluster info, shared folder and template data filled in?
			return false;
		
		// Stays 0 if the ping thread fails or is interrupted, so those paths still show the ping
		// box as an error and then return false.
		int received = 0;
		/* ---- ping ---- */
		try
		{
			// Sends 4 pings, matching the "of 4 packets" message; the progress dialog runs the
			// operation forked and without a cancel button.
			IRunnableWithProgress op = new PingThread(clusterText.getText(), 4);
			new ProgressMonitorDialog(getShell()).run(true, false, op);
			
			received = ((PingThread)op).getResult();
		}
		catch (InvocationTargetException ex)
		{
			ex.printStackTrace();
		}
		catch (InterruptedException e)
		{
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);   
    		messageBox.setMessage("Ping was interrupted. Please try again.");
    		messageBox.setText("Error");
    		messageBox.open();
		}
		
		// The ping result shows as information if any packet came back and as an error otherwise.
		int icon = (received > 0) ? SWT.ICON_INFORMATION : SWT.ICON_ERROR;
		
		MessageBox messageBox = new MessageBox(getShell(), icon | SWT.OK);   
		messageBox.setMessage ("Cluster pinged. " + received + " of 4 packets received.");
		messageBox.setText("Ping");
		messageBox.open();
		
		if(received == 0)
			return false;
		
		
		/* --- shared folder test --- */
		
		String subfolder = "";
		// Makes sure the base path ends with a delimiter: "/mnt/share" becomes "/mnt/share/",
		// while "/mnt/share/" stays as it is.
		if(!sharedFolderText.getText().endsWith(Character.toString(Tools.OS_DELIMITER)))
			subfolder = sharedFolderText.getText() + Tools.OS_DELIMITER;
		else
			subfolder = sharedFolderText.getText();
		
		String extension = "UFClusterTestFolder";
		int counter = 1;
		boolean exists = true;
		
		/* ---- test folder existence ----- */
		File realFolder = new File(sharedFolderText.getText());

		// Creates only the last directory level, and only after the user answers yes; any other
		// answer ends the test.
		if(!realFolder.exists())
		{
			MessageBox msgBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.YES | SWT.NO);   
			msgBox.setMessage ("Shared folder does not exist.\n\nDo you want to create it?");
			msgBox.setText("I/O error");
		
			int response = msgBox.open();
			if(response != SWT.YES)
				return false;
			realFolder.mkdir();
		}

		File folder = null;
		String folderString = "";
		
		// Probes UFClusterTestFolder1, 2, and so on, and keeps the first name that does not exist.
		// If 1 and 2 exist, folder and folderString name 3 and counter ends at 4, since it is
		// raised after the check.
		while(exists) // find next free test folder name inside shared folder
		{
			folder = new File(subfolder + extension + counter);
			folderString = subfolder + extension + counter;
			
			if(!folder.exists())
				exists = false;
			
			counter++;
		}
		
		folder.mkdir();
		
		/* ---- copy test jar into shared folder ---- */
		File source = new File(Tools.getAbsolutePath("testJob.jar"));
		File target = null;
		
		target = new File(folderString + Tools.OS_DELIMITER + "testJob.jar");
		
		// The folder is new, so the target is normally absent; if the copy fails, any partial file
		// is removed before returning.
		if(!target.exists())
		{
			try
			{
				Files.copy(source, target);
			}
			catch(IOException e)
			{
				MessageBox messageBox2 = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);   
	    		messageBox2.setMessage("Error while transfering test-jar. Please check the shared folder for correctness and write permission.");
	    		messageBox2.setText("I/O error");
	    		messageBox2.open();
	    		
	    		if(target.exists())
					target.delete();
	    		
				return false;
			}
		}
		/* ---- build command for job-submit-process ---- */
		// One argument a value, so paths and the password may hold spaces and quotes.
		String[] command = null;
		String jobFile = folderString + Tools.OS_DELIMITER + "testJob.xml";

		// In localhost mode the jar runs directly with an 800 MB heap and gets the test folder,
		// with a trailing delimiter, as its only argument.
		if(clusterText.getText().equals("localhost")) // if we target ourselves, run the test jar directly
		{
			command = new String[] { "java", "-jar", "-Xmx800m", folderString + Tools.OS_DELIMITER + "testJob.jar", folderString + Tools.OS_DELIMITER };
		}
		else
		{
			// In cluster mode the same command is written as one task into a job XML file built
			// from the chosen template; the job submit process then sends that file to the
			// scheduler.
			JobXml temp = new JobXml();
			temp.setTemplate(clusterTemplateText.getText());
			temp.openXMLTaskList();
			
			String folderString2 = folderString;
			
			// Only the folder argument has its backslashes doubled on Windows, for example
			// "\\srv\share" becomes "\\\\srv\\share"; the jar path inside the quotes is left as it
			// is.
			if(Tools.isWindows())
				folderString2 = folderString2.replace("\\", "\\\\");
			
			temp.addTaskToXML("ClusterTestJob", "java -jar -Xmx800m \"" + folderString + Tools.OS_DELIMITER + "testJob.jar\" " + "\"" + folderString2 + "\"");
			System.out.println(jobFile);
			temp.writeXMLTaskListToFile("UltimateFramework", "ClusterTestJob", jobFile, "");
		
			// The scheduler takes the password only as the /password: argument of job submit.
			command = new String[] { "job", "submit", "/jobfile:" + jobFile, "/jobtemplate:" + clusterTemplateText.getText(), "/scheduler:" + clusterText.getText(), "/user:" + clusterUserText.getText(), "/password:" +
				clusterPasswordText.getText() };
			
			// never print the password
			System.out.println(String.join(" ", Arrays.copyOf(command, command.length - 1)) + " /password:****");
		}
		/* ---- commit command via process and read job id from output ---- */
		String idString = "";
		
		try
		{
			Runtime r = Runtime.getRuntime();
			// Stdout is read to the end and its lines are joined with no separator, so multi-line
			// output becomes one string. Any exception while starting or reading the process ends
			// the test with an error box.
			Process p = r.exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inputLine;

			while ((inputLine = in.readLine()) != null)
			{
				idString += inputLine;
			}
				
			in.close();
		}
		catch(Exception e)
		{
			messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK); 
    		messageBox.setMessage("Failed to submit job. Validate input data and try again.");
    		messageBox.setText("Error");
    		messageBox.open();
    		
    		return false;
		}
		
		if(clusterText.getText().equals("localhost"))
		{
			// The local run's output is expected as "Results stored to <path>"; the prefix is
			// removed and ".csv" appended, and the test fails quietly if that file does not exist.
			String resultFileName = idString.replaceAll("Results stored to ", "");
			resultFileName += ".csv";
			File resultFile = new File(resultFileName);
			if(!resultFile.exists())
				return false;
		}
		else
		{	
			/* ---- read job id from static string in the input ---- */
			int id = Integer.parseInt(Tools.getJobIdFromString(idString));
			
			/* ---- Check for result file ----- */
			boolean done = false;
			try
			{
				// done stays false if the wait fails or is interrupted, which leads to the timeout
				// box that shows the job id so it can be checked by hand.
				IRunnableWithProgress op = new WaitForJobThread(id, 5000);
				new ProgressMonitorDialog(getShell()).run(true, false, op);
		
				done = ((WaitForJobThread)op).getFinished();
			}
			catch (InvocationTargetException ex)
			{
				ex.printStackTrace();
			}
			catch (InterruptedException e)
			{
				MessageBox messageBox2 = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);   
				messageBox2.setMessage("Command was interrupted. Please try again.");
				messageBox2.setText("Error");
				messageBox2.open();
			}
			
			if(!done)
			{
				MessageBox messageBox2 = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);   
	    		messageBox2.setMessage("Still no result file. Exiting. Please verify manually.\n Job id: " + id);
	    		messageBox2.setText("Timeout");
	    		messageBox2.open();
	    		
	    		return false;
			}
		}
		
		MessageBox messageBox3 = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);   
		messageBox3.setMessage ("Test job successfully committed and result file written!");
		messageBox3.setText("Success");
		messageBox3.open();
		
		/*	---- Ask if test folder in shared folder shall be deleted ----	*/
		MessageBox messageBox4 = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);   
		messageBox4.setMessage ("Do you want to delete the test folder inside the shared folder with its content?");
		messageBox4.setText("Delete shared folder");
		
		int response = messageBox4.open();
		if(response == SWT.YES)
		{
			
			// The files are deleted before the folder because File.delete removes a directory only
			// when it is empty.
			File result = new File(folderString + Tools.OS_DELIMITER + "testJobResult.csv");
			
			if(result.exists())
				result.delete();
				
			File xml = new File(jobFile);
			
			if(xml.exists())
				xml.delete();
			
			File jarFile = new File(folderString + Tools.OS_DELIMITER + "testJob.jar");
			
			if(jarFile.exists())
				jarFile.delete();
							
			folder = new File(folderString);
			
			if((folder.isDirectory()) && (folder.exists()))
				folder.delete();
		}
		
		// The caller currently ignores this result; the outcome reaches the user only through the
		// message boxes.
		return true;
	}
	
	/**
	 * Checks if all input data is filled in
	 * @return true if all fields needed for the test are filled in
	 */
	private boolean checkCompletenessOfTestData()
	{
		// Checks only the five settings the test needs: URL, username, password, template and
		// shared folder. Ram, tasks per job and priority are not checked here.
		boolean dataComplete = true;
		String errorMsg = "You still have to fill in the following fields:\n\n";
		
		// Each missing or empty setting adds its field name to the message; with only the password
		// empty, the list reads "Cluster Password,".
		if(getDialogSettings().get("cluster") == null || getDialogSettings().get("cluster").isEmpty())
		{
			errorMsg += "Cluster Url,\n";
			dataComplete = false;
		}
		if(getDialogSettings().get("clusterusername") == null || getDialogSettings().get("clusterusername").isEmpty())
		{
			errorMsg += "Cluster Username,\n";
			dataComplete = false;
		}
		if(getDialogSettings().get("clusterpassword") == null || getDialogSettings().get("clusterpassword").isEmpty())
		{
			errorMsg += "Cluster Password,\n";
			dataComplete = false;
		}
		if(getDialogSettings().get("template") == null || getDialogSettings().get("template").isEmpty())
		{
			errorMsg += "Cluster Template,\n";
			dataComplete = false;
		}
		if(getDialogSettings().get("sharedfolder") == null || getDialogSettings().get("sharedfolder").isEmpty())
		{
			errorMsg += "Shared Folder,\n";
			dataComplete = false;
		}
		
		errorMsg += "\nPlease complete the form and run the test once again.";
		
		// The box appears only when at least one field is missing.
		if(!dataComplete)
		{
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);   
			messageBox.setMessage(errorMsg);
			messageBox.setText("Test Failed");
			messageBox.open();
		}
		
		return dataComplete;
	}
}
