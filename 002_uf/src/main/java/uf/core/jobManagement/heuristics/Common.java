package uf.core.jobManagement.heuristics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import uf.core.database.entities.Job;
import uf.core.database.entities.JobParamValue;
import uf.core.database.entities.Param;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.JobCommitter;
import uf.core.jobManagement.PreparedJob;
import uf.core.util.Options;
import uf.core.util.Tools;
import uf.ui.perspectives.setup.SetupState;

/**
 * Helper methods shared by the heuristics
 * <p>
 * Sends a list of jobs as one array job to the cluster
 * or executes them locally
 * 
 */
public class Common {
	
	
	protected static Job createJobInDB(PreparedJob jobToSend){
		Job newJob;
		
		uf.core.database.entities.Process curProcess = SetupState.getInstance().getSelectedProcess();
		// A job with the same hash in the selected process is reused rather than duplicated; it
		// gets status "ADDED" and cluster id -1 again below.
		Job jobInDB = Job.selectJobWithHashValue(curProcess.getId(),jobToSend.getHashValue());
		if(jobInDB != null){
			newJob = jobInDB;
		}
		else{
			newJob = new Job();
		}
		newJob.setProcessId(curProcess.getId());
		newJob.setPrevProc(jobToSend.getPrevProcess());
		newJob.setPrevJob(jobToSend.getPrevJob());
		newJob.setResultPath(curProcess.getResultPath());
		newJob.setStatus("ADDED");
		newJob.setHashValue(jobToSend.getHashValue());
		newJob.setClusterID(-1);
		newJob.setProcessVersion(curProcess.getVersion());
		newJob.save();
		
		// Reused jobs return here, so param values are written only for new rows.
		if(jobInDB != null){
			return newJob;
		}
		
		//add param values to job in DB
		for (Param param : SetupState.getInstance().getParamsForSelectedProcess()) {
			JobParamValue value = new JobParamValue();
			value.setProcessId(curProcess.getId());
			value.setParam(param.getId());
			// Every param of the selected process must have an AllowedValue in the prepared job's
			// map.
			value.setValue(jobToSend.getParamToValue().get(param).getId());
			value.setJob(newJob.getId());
			value.save();
		}
		return newJob;
	}
	/**
	 * sends the jobs described in _preparedJobs_ to the cluster
	 * creates a db entry for each job
	 */
	public static ArrayList<Job> sendJobsToCluster(String username, String pw,
			String jobPostfix, IProgressMonitor monitor, List<PreparedJob> preparedJobs) {
		boolean allJobsFinished;
		int curMin = 0;
		int counter = 0;
		int maxJobs = Integer.MAX_VALUE;
		Integer temp;
		Integer clusterJobID;
		ArrayList<Integer> clusterJobIDs = new ArrayList<Integer>();
		Workflow curWorkflow = SetupState.getInstance().getSelectedWorkflow();
		uf.core.database.entities.Process curProcess = SetupState.getInstance().getSelectedProcess();

		if (monitor != null) {
			monitor.subTask("Waiting for jobs to be finished");
		}
		
		ArrayList<Job> finalJobs = new ArrayList<Job>();
		
		if (monitor != null) {
			monitor.subTask("Updating Database");
		}
		finalJobs = new ArrayList<Job>();
		
		for(PreparedJob jobToSend : preparedJobs){
			finalJobs.add(createJobInDB(jobToSend));
			
			if (monitor != null) {
				monitor.worked(1);
			}
		}

		if (monitor != null) {
			monitor.setTaskName("Commiting Jobs");
		}

		// Returning here on empty input also keeps openTaskList below from reading element 0 of an
		// empty list.
		if (finalJobs.size() < 1) {
			return finalJobs;
		}
		if (monitor != null) {
			monitor.subTask("Comunicating with Cluster");
		}

		// split the jobs into cluster jobs of at most "tasksperjob" tasks
		if (Options.getOption("tasksperjob") != null) {
			// If the option is absent or -1, the batch size stays unlimited and all jobs go as one
			// cluster job; a non-numeric value makes parseInt throw.
			temp = Integer.parseInt(Options.getOption("tasksperjob"));
			if (temp != -1) {
				maxJobs = temp;
			}
		}

		JobCommitter jobComitter = new JobCommitter();
		// Each task list is opened with the id of the first job of its batch; the loop below repeats
		// this for every following batch.
		jobComitter.openTaskList((finalJobs.get(counter).getId()));
		String runnerJar = Tools.getRunnerString();
		for(Job job : finalJobs){
			// Batching example: 5 jobs with tasksperjob 2 go out as cluster jobs [0,1] and [2,3]
			// inside the loop, then [4] after it; counter - curMin is the size of the batch being
			// filled.
			if (counter - curMin >= maxJobs) {
				clusterJobID = jobComitter.sendTaskListAsOneJob(curWorkflow,
						curProcess, username, pw, jobPostfix);

				// A batch that fails to be sent keeps cluster id -1; the later batches are still
				// sent, and all sent batches are awaited below.
				if (clusterJobID == null) {
					System.err.println("Something went wrong with the cluster");
				} else {
					clusterJobIDs.add(clusterJobID);
					for (int i1 = curMin; i1 < counter; i1++) {
						finalJobs.get(i1).setClusterID(clusterJobID);
						finalJobs.get(i1).save();
					}
				}
				curMin = counter;
				jobComitter = new JobCommitter();
				jobComitter.openTaskList((finalJobs.get(curMin).getId()));
			}
			if (monitor != null) {
				monitor.worked(1);
			}
			
			jobComitter.addTask(job, runnerJar, curWorkflow, curProcess);
			counter++;
		}
		System.out.println("test");
		clusterJobID = jobComitter.sendTaskListAsOneJob(curWorkflow, curProcess,
				username, pw, jobPostfix);

		if (clusterJobID == null) {
			System.err.println("Something went wrong with the cluster");
		} else {
			clusterJobIDs.add(clusterJobID);
			for (int i1 = curMin; i1 < counter; i1++) {
				finalJobs.get(i1).setClusterID(clusterJobID);
				finalJobs.get(i1).save();
			}
		}

		// Every cluster job sent is polled, every 100 ms, until each one has ended: Finished,
		// Failed or Canceled; the trailing dots cycle through 2, 3, 1.
		allJobsFinished = false;
		int numberDots = 0;
		while (!allJobsFinished) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			numberDots = (numberDots + 1) % 3;
			String subtask = "Waiting for jobs to be finished";
			for (int i1 = 0; i1 <= numberDots; i1++) {
				subtask += ".";
			}
			if (monitor != null) {
				monitor.subTask(subtask);
			}
			allJobsFinished = true;
			for (Integer id : clusterJobIDs) {
				String status = Tools.getJobStatusFromCluster(id);
				allJobsFinished &= status.equals("Finished") || status.equals("Failed") || status.equals("Canceled");
			}
		}
		
		return finalJobs;
	}
	public static ArrayList<Job> sendJobLocally(IProgressMonitor monitor, List<PreparedJob> preparedJobs) {

		Job job = null;
		
		ArrayList<Job> finalJobs = new ArrayList<Job>();
		
		Workflow curWorkflow = SetupState.getInstance().getSelectedWorkflow();
		
		for(PreparedJob jobToSend : preparedJobs){
			// Null entries are skipped; each job is committed right after its DB row is created,
			// one at a time.
			if(jobToSend != null){
				if(finalJobs == null){
					finalJobs = new ArrayList<Job>();
				}
				job = createJobInDB(jobToSend);
				if (monitor != null) {
					monitor.worked(1);
				}
				finalJobs.add(job);
				JobCommitter.commitJob(job, curWorkflow, SetupState.getInstance().getSelectedProcess());
			}
		}
		return finalJobs;
	}
	/**
	 * Builds "prevProcess_prevJob" followed by "_paramId_valueId" per param, e.g. 3, 7 and param 5
	 * -> value 12 give "3_7_5_12"; this string is what matches prepared jobs to DB jobs.
	 */
	public static void setHashValue(PreparedJob job){
		String back = job.getPrevProcess()+"_"+job.getPrevJob();
		HashMap<Integer, Integer> hashCodes = new HashMap<Integer, Integer>();
		
		for(Param param : job.getParamToValue().keySet()){
			hashCodes.put(param.getId(), (job.getParamToValue().get(param)).getId());
		}
		
		for(Integer i : hashCodes.keySet()){
			back += "_"+i+"_"+(hashCodes.get(i));
		}
		job.setHashValue(back);
	}
	/**
	 * Sets the hash on every prepared job, removes those matching a FINISHED job of the process
	 * from the list passed in, and returns the matching DB jobs.
	 */
	public static ArrayList<Job> removeFinishedJobs(uf.core.database.entities.Process curProcess, ArrayList<PreparedJob> preparedJobs) {
		ArrayList<Job> finishedJobs = null;
		ArrayList<Job> finishedJobsInDB = null;
		finishedJobs = new ArrayList<Job>();
		//collect all finished experiments from the DB: 
		finishedJobsInDB = Job.selectJobsWithStatus(curProcess.getId(), "FINISHED", new ArrayList<Job>());
		//calculate hash values, to compare them:
		
		for(PreparedJob hm : preparedJobs){
			setHashValue(hm);
		}
		
		//mark finished jobs from DB
		ArrayList<PreparedJob> finishedPreparedJobs = new ArrayList<PreparedJob>();
		for(PreparedJob preparedJob : preparedJobs){
			String hashValue = preparedJob.getHashValue();
			for(Job job : finishedJobsInDB){
				String jobHashValue = job.getHashValue();
				if(jobHashValue.equals(hashValue)){
					finishedJobs.add(job);
					finishedPreparedJobs.add(preparedJob);
					// Each prepared job adds at most one finished DB job, even if several share
					// its hash.
					break;
				}
			}
		}
		preparedJobs.removeAll(finishedPreparedJobs);
		
		return finishedJobs;
	}
}
