/*
 * Polls the cluster once a second for a job's status until it reads "Finished" or maxTime
 * milliseconds pass, ticking the monitor each second; getFinished tells the caller which ended the
 * wait.
 */
package uf.core.jobManagement;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

import uf.core.util.Tools;

public class WaitForJobThread implements IRunnableWithProgress{
	
	private int workload= 0;
	private int id= -1;
	private int maxTime= -1;
	private boolean finished= false;
	
	public WaitForJobThread(int id, int maxTime){
		this.id= id;
		this.maxTime= maxTime;
		workload= maxTime/1000;
	}

	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
	
		monitor.beginTask("Waiting for job: "+id , workload);
		int counter= 1;
		String curStatus= "";
		while(!finished){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			monitor.worked(1);
			curStatus= Tools.getJobStatusFromCluster(id);
			finished= (curStatus.equals("Finished"));
			// With maxTime 5500, workload is 5 and the loop stops after six polls, as 6000 >=
			// 5500.
			if (counter*1000>=maxTime){
				monitor.done();
				return;
			}
			counter++;
		}
		monitor.done();
		
	}
	
	public boolean getFinished(){
		return finished;
	}

}
