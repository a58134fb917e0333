package uf.core.jobManagement;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

import uf.core.database.entities.Job;
import uf.core.util.Tools;

/**
 * This class extracts the sample programs archive and adapts the executable
 * and result paths of the stored processes and jobs to the extracted location.
 *
 */
public class SetupExamplesThread implements IRunnableWithProgress{
	
	Integer workload= null;
	
	public SetupExamplesThread(int workload){
		this.workload= workload;
	}
	
	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Setup Examples", workload);
		monitor.subTask("Extracting files from Archive");
		String filePath = Tools.getAbsolutePath("samplePrograms.zip");
		String destPath= "";
		// A backslash is tried first, then a slash. The zip is extracted into the directory that
		// holds it.
		int lastDelimiterIndex= filePath.lastIndexOf("\\");
		if(lastDelimiterIndex<0){
			lastDelimiterIndex= filePath.lastIndexOf("/");
		}	
		destPath= filePath.substring(0, lastDelimiterIndex);
		Tools.unzip(filePath, destPath);
		monitor.worked(1);
		monitor.subTask("Updating pointers in Database");
		//fix result path and executable path
		destPath+= Tools.OS_DELIMITER+"samplePrograms";
		
		List<String> cats= uf.core.database.entities.Process.selectCategories(new ArrayList<String>());
		for(String cat: cats){
			List<uf.core.database.entities.Process> procs=uf.core.database.entities.Process.selectProcessesByCategory(cat, new ArrayList<uf.core.database.entities.Process>());
			for(uf.core.database.entities.Process proc: procs){
				String oldRP= proc.getResultPath();
				int lastDelimiterIndex1= oldRP.lastIndexOf("\\");
				if(lastDelimiterIndex1<0){
					lastDelimiterIndex1= oldRP.lastIndexOf("/");
				}				
				// The last part follows this platform's delimiter, so "...\results" becomes
				// destPath + "/results" on Linux.
				proc.setResultPath(destPath+Tools.OS_DELIMITER+oldRP.substring(lastDelimiterIndex1+1));
				
				// The name follows the last backslash or slash, whichever platform stored the path;
				// with neither, the whole executable string is kept as the name.
				String procName= proc.getExecutable().substring(Math.max(proc.getExecutable().lastIndexOf("\\"), proc.getExecutable().lastIndexOf("/"))+1);
				proc.setExecutable(destPath+Tools.OS_DELIMITER+procName);
				
				proc.save();
				//fix result file paths
				ArrayList<Job> jobs= Job.selectJobIds(proc.getId(), new ArrayList<Job>());
				for(Job job: jobs){
					String oldResultFile= job.getResultPath();
					lastDelimiterIndex1= oldResultFile.lastIndexOf("\\");
					if(lastDelimiterIndex1<0){
						lastDelimiterIndex1= oldResultFile.lastIndexOf("/");
					}				
					// Each job keeps its file name but moves under the process's new result path.
					job.setResultPath(proc.getResultPath()+Tools.OS_DELIMITER+oldResultFile.substring(lastDelimiterIndex1+1));
					job.save();
					// One unit per job after the single unit for extraction, so the caller's
					// workload should be 1 plus the number of jobs.
					monitor.worked(1);
				}
			}
		}
		monitor.done();
	}

}
