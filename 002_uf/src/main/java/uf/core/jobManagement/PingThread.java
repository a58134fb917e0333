/*
 * Runs Tools.ping on an address under a progress monitor and keeps the returned value so the
 * caller can read it after run finishes.
 */
package uf.core.jobManagement;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

import uf.core.util.Tools;

public class PingThread implements IRunnableWithProgress {

	private int workload = 0;
	private String address = "";
	/**
	 * Stays -1 until run completes.
	 */
	private int result = -1;
	
	public PingThread(String address, int workload) {
		this.address = address;
		this.workload = workload;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		
		monitor.beginTask("Executing ping: " + address, workload);

		// The workload serves as both the monitor total and an argument to ping.
		result = Tools.ping(address, workload, monitor);
		
		monitor.done();
	}
	
	public int getResult() {
		return result;
	}
}
