package uf.core.jobManagement.heuristics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Dependency;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Job;
import uf.core.database.entities.Param;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.JobCommitter;
import uf.core.jobManagement.PreparedJob;
import uf.core.util.Constants;
import uf.core.util.Options;
import uf.core.util.Tools;
import uf.ui.perspectives.setup.SetupState;
import uf.ui.perspectives.setup.views.ParameterizationFilter;

/**
 * Heuristic that enumerates every combination of the filtered allowed values, keeps those whose
 * dependencies hold and which are not already finished, and submits them as jobs.
 */
public class OwnHeuristic implements Heuristic{
	
	//Retrieved from the DB
	private HashMap<Param, FilterValues> paramToFilterValues	= null;
	private HashMap<Param, ArrayList<AllowedValue>> paramToAllowedValues = null;
	private HashMap<Param, ArrayList<Dependency>> paramToDependency = null;
	private Filter curFilter = null;
	
	//Things I've calculated
	private ArrayList<PreparedJob> preparedJobs = null;
	
	//Should be retrieved in Constructor
	private uf.core.database.entities.Process curProcess = null;
	private Workflow curWorkflow = null;
	
	//Finished
	private List<Job> finalJobs = null;
	private TreeSet<Integer> finishedJobsId = new TreeSet<Integer>();

	private Heuristic prevHeuristic = null;
	
	private int[] paramToCurrentAV = null;
	private int[] paramToAVCount = null;
   
	public String selected = "";
	public String removed = "";
	public String undone = "";
	
	private int removedNr = 0;
	private int prevSize = 0;
	
	
	public int ownParameterizations = 0;
	
	public OwnHeuristic(){
		curProcess = SetupState.getInstance().getSelectedProcess();
		curWorkflow = SetupState.getInstance().getSelectedWorkflow();
		
		if(curProcess == null || curWorkflow == null){
			//something went wrong here - there should be a process and workflow selected
			return;
		}
		
		paramToFilterValues = ParameterizationFilter.getFilter();
		// Without a filter the counters read "0" and curFilter is never set, which makes
		// createJobs a no-op.
		if(paramToFilterValues == null){
			selected = "0";
			undone = "0";
			removed = "0";
			return;
		}
		
		curFilter = SetupState.getInstance().getActiveFilterInOwnParam(new Filter());
		prevHeuristic = SetupState.getInstance().getPrevHeuristic();
	}
	
	@Override
	public void createJobs(IProgressMonitor monitor, String username, String password, String jobPostfix){
		if(monitor != null) monitor.subTask("Generating jobs");
		// curFilter stays null whenever the constructor returned early, so nothing is generated in
		// that case.
		if(paramToFilterValues == null || curFilter == null){
			return;
		}
		count = 0;
		
		preparedJobs = new ArrayList<PreparedJob>();
		finishedJobsId = new TreeSet<Integer>();
		
		// Both arrays are indexed by a param's position in the keySet iteration, not by param id.
		paramToCurrentAV = new int[paramToFilterValues.size()];
		paramToAVCount = new int[paramToFilterValues.size()];

		paramToAllowedValues = new HashMap<Param, ArrayList<AllowedValue>>();
		paramToDependency = new HashMap<Param, ArrayList<Dependency>>();

		
		int counter = 0;
		// The counter index only lines up with the param because every loop walks
		// paramToFilterValues.keySet() in the same order. The map is not modified between these
		// loops, so its iteration order stays the same.
		for(Param param : paramToFilterValues.keySet()){
			paramToCurrentAV[counter] = 0; //initialize current position
			
			ArrayList<Integer> avIds = paramToFilterValues.get(param).getAv_id_list();
			paramToAVCount[counter] = avIds.size(); //initialize maximum  
			ArrayList<AllowedValue> avs = new ArrayList<AllowedValue>();
			
			for(Integer i : avIds){
				avs.add(AllowedValue.get(i, curProcess.getId()));
				
			}
			paramToAllowedValues.put(param, avs);
			ArrayList<Dependency> deps = Dependency.getDependenciesForParam(curProcess.getId(), param, new ArrayList<Dependency>());
			paramToDependency.put(param, deps);
			counter++;
		}		
		
		if(monitor == null)
			simulateGenerationOfJobs();
		else
			reallyGenerateJobs(monitor, username, password, jobPostfix);
		
		removed = Integer.toString(removedNr);
		
		// Selected counts both jobs kept and jobs skipped as already finished. For example, 7
		// prepared and 3 removed give selected "10" and undone "7".
		int selectedNr = preparedJobs.size() + removedNr;
		selected = Integer.toString(selectedNr);
		undone = Integer.toString(preparedJobs.size());
	}
	
	/**
	 * Dry run that only counts jobs: it stops at OWN_HEURISTIC_THRESHOLD and never sends anything.
	 * It pages only the first K predecessor jobs.
	 */
	private void simulateGenerationOfJobs(){
		// Rewinds the previous heuristic so getKNextFinishedJobs starts again from its first page.
		if(prevHeuristic != null) prevHeuristic.resetIdCounter();
		removedNr = 0;
		boolean goOn = true;
		ArrayList<Job> prevJobs = null;
		//for loop of k predecessor jobs:
		if(prevHeuristic != null)
			prevJobs = prevHeuristic.getKNextFinishedJobs(Constants.K_FROM_PREV_PROCESS);
		
		if(prevJobs == null){ //first Process
			while(goOn){
				if(preparedJobs.size() >= Constants.OWN_HEURISTIC_THRESHOLD) break;
				PreparedJob newValue = new PreparedJob();
				newValue.setPrevJob(-1);
				newValue.setPrevProcess(-1);
				int counter = 0;
				for(Param param : paramToFilterValues.keySet()){
					AllowedValue av = paramToAllowedValues.get(param).get(paramToCurrentAV[counter]);
					newValue.addParamToValue(param, av);
					counter++;
				}
				
				if(checkForValidity(newValue)){
					ArrayList<PreparedJob> newJobs = new ArrayList<PreparedJob>();
					Common.setHashValue(newValue);
					newJobs.add(newValue);
					
					removedNr += checkFinished(newJobs);
					
					preparedJobs.addAll(newJobs);
				}
				goOn = increaseCurrentPosition();
				ownParameterizations = preparedJobs.size();
			}
		}
		else{
			if(prevJobs.size() < 1) return;
			prevSize = prevJobs.size();
			boolean first = true;
			for (Job prevJob : prevJobs){
				while(goOn){
					
					if(preparedJobs.size() >= Constants.OWN_HEURISTIC_THRESHOLD) break;
					PreparedJob newValue = new PreparedJob();
					newValue.setPrevJob(prevJob.getId());
					newValue.setPrevProcess(prevJob.getProcessId());
					int counter = 0;
					for(Param param : paramToFilterValues.keySet()){
						AllowedValue av = paramToAllowedValues.get(param).get(paramToCurrentAV[counter]);
						newValue.addParamToValue(param, av);
						counter++;
					}
					
					if(checkForValidity(newValue)){
						ArrayList<PreparedJob> newJobs = new ArrayList<PreparedJob>();
						Common.setHashValue(newValue);
						newJobs.add(newValue);
						
						removedNr += checkFinished(newJobs);
						
						preparedJobs.addAll(newJobs);
					}
					goOn = increaseCurrentPosition();
				}
				// Taken from the first predecessor only, so it is the number of combinations
				// generated for a single input job.
				if(first) ownParameterizations = preparedJobs.size() + removedNr;
				// The odometer ends past the last position, so it is restarted for the next
				// predecessor job.
				resetParamToCurrentAv();
				goOn = true;
				first = false;
			}
		}
	}
	
	/**
	 * Generates every valid combination, once per finished predecessor job when there is a
	 * previous heuristic. Jobs are sent in batches, so preparedJobs holds at most one batch at a
	 * time.
	 */
	private void reallyGenerateJobs(IProgressMonitor monitor, String username, String password, String jobPostfix){
		removedNr = 0;
		if(prevHeuristic != null) prevHeuristic.resetIdCounter();
		boolean goOn = true;
		ArrayList<Job> prevJobs = null;
		//for loop of k predecessor jobs:
		if(prevHeuristic != null)
			prevJobs = prevHeuristic.getKNextFinishedJobs(Constants.K_FROM_PREV_PROCESS);
		
		if(prevJobs == null){ //first Process
			
			while(goOn){ //Increases the values of the All-Filter in an orthodox Manner
				
				// Flushes the batch to the cluster or to the local committer, then starts a new
				// list.
				if(preparedJobs.size() >= 10000){
					if(monitor == null) break;
					
					if(Tools.isMySQL()){
						sendJobsToCluster(username, password, jobPostfix, monitor);
					}
					else{
						sendJobLocally(monitor);
					}
					preparedJobs = new ArrayList<PreparedJob>();
					monitor.subTask("Generating jobs");
				}
				
				PreparedJob newValue = new PreparedJob();
				newValue.setPrevJob(-1);
				newValue.setPrevProcess(-1);
				int counter = 0;
				//retrieve the values that correspond to the first position
				for(Param param : paramToFilterValues.keySet()){
					AllowedValue av = paramToAllowedValues.get(param).get(paramToCurrentAV[counter]);
					newValue.addParamToValue(param, av);
					counter++;
				}
				
				if(checkForValidity(newValue)){
					ArrayList<PreparedJob> newJobs = new ArrayList<PreparedJob>();
					Common.setHashValue(newValue);
					newJobs.add(newValue);
					
					removedNr += checkFinished(newJobs);
					
					preparedJobs.addAll(newJobs);
				}
				goOn = increaseCurrentPosition();
			}
		}
		else{
			do{
				for (Job prevJob : prevJobs){
					
					while(goOn){ //because current position is increased at the end
						if(preparedJobs.size() >= Constants.OWN_HEURISTIC_THRESHOLD){
							if(monitor == null) break;
							
							if(Tools.isMySQL()){
								sendJobsToCluster(username, password, jobPostfix, monitor);
							}
							else{
								sendJobLocally(monitor);
							}
							preparedJobs = new ArrayList<PreparedJob>();
							monitor.subTask("Generating jobs");
						}
						
						PreparedJob newValue = new PreparedJob();
						newValue.setPrevJob(prevJob.getId());
						newValue.setPrevProcess(prevJob.getProcessId());
						int counter = 0;
						for(Param param : paramToFilterValues.keySet()){
							AllowedValue av = paramToAllowedValues.get(param).get(paramToCurrentAV[counter]);
							newValue.addParamToValue(param, av);
							counter++;
						}
						
						if(checkForValidity(newValue)){
							ArrayList<PreparedJob> newJobs = new ArrayList<PreparedJob>();
							Common.setHashValue(newValue);
							newJobs.add(newValue);
							
							removedNr += checkFinished(newJobs);
							
							preparedJobs.addAll(newJobs);
						}
						goOn = increaseCurrentPosition();
					}
					resetParamToCurrentAv();
					goOn = true;
				}
				// Fetches the next page of K predecessor jobs and repeats until a page comes back
				// empty.
				prevJobs = prevHeuristic.getKNextFinishedJobs(Constants.K_FROM_PREV_PROCESS);
			} while(prevJobs.size() > 0);
		}
		//Note: it can happen, that jobs for the last steps might not be sent here, since they were all checked to be invalid or to belong to previous jobs
		if(monitor ==  null) return;
		if(Tools.isMySQL()){
			sendJobsToCluster(username, password, jobPostfix, monitor);
		}
		else{
			sendJobLocally(monitor);
		}
	}
	
	
	/**
	 * Sets every position back to the first allowed value.
	 */
	private void resetParamToCurrentAv(){
		for(int i = 0; i < paramToCurrentAV.length; i++){
			paramToCurrentAV[i] = 0;
		}
	}
	
	
	/**
	 * Checks if the dependencies are all satisfied in the job
	 * @param prepJob
	 * @return
	 */
	private boolean checkForValidity(PreparedJob prepJob){

		for(Param param : prepJob.getParamToValue().keySet()){
			ArrayList<Dependency> deps = paramToDependency.get(param);
			if(deps.size() < 1) continue; //no dependencies for this param
			AllowedValue curValue = prepJob.getParamToValue().get(param);
			for(Dependency dep : deps){
				Param dependsOn = prepJob.getParamFromID(dep.getDependsOnParam_id());
				AllowedValue avValue = prepJob.getParamToValue().get(dependsOn);
				// When the param holds its own default value, none of its dependencies are
				// checked.
				if(param.getDefaultValueId().equals(curValue.getId())) continue;
				String value = avValue.getValue();
				ArrayList<Integer> avs = dep.getValueList();
				int firstBound;
				int secondBound;
				// Both bounds and the value are compared as numbers, so 9 lies below 10. A positive
				// dependency needs first <= value <= second, inclusive at both ends; a negative one
				// rejects exactly that range.
				if(dep.getMinMaxDependency()){
					
					String first = AllowedValue.get(avs.get(0), curProcess.getId()).getValue();
					String second = AllowedValue.get(avs.get(1), curProcess.getId()).getValue();
					firstBound = Double.compare(Double.parseDouble(first), Double.parseDouble(value));
					secondBound = Double.compare(Double.parseDouble(value), Double.parseDouble(second));
					
					if(dep.getPositiveDependency()){
						if(firstBound > 0 || secondBound > 0)
							return false;
					}
					else{
						if(firstBound <= 0 && secondBound <= 0)
							return false;
					}
				}
				else{
					if(dep.getPositiveDependency()){
						if(!avs.contains(avValue.getId())){
							return false;
						}
					}
					else{
						if(avs.contains(avValue.getId())){
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Increases the current position by one step
	 * @return true if successful, false if already at 
	 * end of the list
	 */
	private boolean increaseCurrentPosition(){
		// Works like an odometer with index 0 turning fastest: with counts [2,3] the positions run
		// [0,0], [1,0], [0,1], [1,1], [0,2], [1,2], and then false is returned. On that final
		// false the last index is left equal to its count rather than 0, so the array must be
		// reset before it is read again. Without params the one empty combination is the last.
		for(int cur = 0; cur < paramToCurrentAV.length; cur++){
			paramToCurrentAV[cur]++;
			if(paramToCurrentAV[cur] != paramToAVCount[cur]) break; //no overflow
			else if(cur == paramToCurrentAV.length - 1) return false;
			else paramToCurrentAV[cur] = 0;
		}
		return paramToCurrentAV.length > 0;
	}

	int count;
	
	/**
	 * Drops every job whose hash matches a finished job of the current process, and records those
	 * finished ids in finishedJobsId. The hash must be set before this is called. Returns how many
	 * jobs were dropped.
	 */
	private int checkFinished(ArrayList<PreparedJob> prepJobs){
		int removed = 0;
		Iterator<PreparedJob> iter = prepJobs.iterator();
		while(iter.hasNext()){
			PreparedJob outputJob = iter.next();
			//TODO exclude jobs from previous process
			String hashValue = outputJob.getHashValue();
			ArrayList<Job> finishedJobsinDB = Job.selectFinishedJobsWithHashValue(curProcess.getId(), hashValue, new ArrayList<Job>());
			if(finishedJobsinDB.size() > 0){

				for(Job job : finishedJobsinDB){
					finishedJobsId.add(job.getId());
				}
				iter.remove();
				removed++;
			}
		}
		
		return removed;
	}
	
	/**
	 * With a previous process and heuristic, this returns one copy of the combination per finished
	 * predecessor job, each with its own hash. Otherwise it returns the single combination.
	 */
	private ArrayList<PreparedJob> cloneForInput(PreparedJob prepJob){
		uf.core.database.entities.Process prevProcess;
		
		//If this is the first process, create only one job per param combination 
		ArrayList<PreparedJob> newList = new ArrayList<PreparedJob>();
		
		//Since this is not the first job, every param combination needs to be selected once for every input job
		if(SetupState.getInstance().getPreviousProcess() != null){
			if(prevHeuristic == null){
				//just return the single param comb
				Common.setHashValue(prepJob);
				newList.add(prepJob);
				return newList;
			}
			ArrayList<Job> prevJobs = prevHeuristic.getFinishedJobs();
			prevProcess = SetupState.getInstance().getPreviousProcess();
			
			for(Job inputJob : prevJobs){				
				PreparedJob temp = new PreparedJob();
				temp.setParamToValue(prepJob.getParamToValue());
				temp.setPrevJob(inputJob.getId());
				temp.setPrevProcess(prevProcess.getId());
				Common.setHashValue(temp);
				newList.add(temp);
			}
			
			return newList;
		}
		else{
			//just return the single param comb
			Common.setHashValue(prepJob);
			newList.add(prepJob);
			return newList;
		}
	}

	/**
	 * This is a non clustered job submission
	 * @param monitor
	 */
	public void sendJobLocally(IProgressMonitor monitor) {
		// count is post-incremented inside the message, so the number shown is the count before
		// this job. Each job reports two units of work.
		for(PreparedJob jobToSend : preparedJobs ){
			if(monitor.isCanceled()) return;
			monitor.setTaskName("Sending jobs");
			monitor.subTask("Communicating with database\nJobs commited: " + count);
			if(finalJobs == null) finalJobs = new ArrayList<Job>();
			Job job = Common.createJobInDB(jobToSend);
			monitor.worked(1);
			finalJobs.add(job);
			monitor.subTask("Communicating with localhost\nJobs commited: " + count++);
			JobCommitter.commitJob(job, curWorkflow, SetupState.getInstance().getSelectedProcess());
			monitor.worked(1);
		}
	}
	
	/**
	 * Stores all prepared jobs in the DB, then packs them into cluster submissions of at most
	 * tasksperjob tasks each. A value of -1, or no option set, means one submission.
	 */
	public void sendJobsToCluster(String username, String pw, String jobPrefix, IProgressMonitor monitor){
		//create and store jobs in DB
		if(monitor != null) monitor.subTask("Updating Database");
		finalJobs = new ArrayList<Job>();
		for(PreparedJob jobToSend : preparedJobs ){
			finalJobs.add(Common.createJobInDB(jobToSend));
			if(monitor != null) monitor.worked(1);
		}
		monitor.setTaskName("Commiting Jobs");
		
		// Returning here avoids get(0) on an empty list below.
		if(finalJobs.size() < 1) return; 
		
		//create jobs on cluster and send them
		monitor.subTask("Comunicating with Cluster");
		int curMin = 0;
		int counter = 0;
		int maxJobs = Integer.MAX_VALUE;
		Integer temp = null;
		if(Options.getOption("tasksperjob") != null){
			temp = Integer.parseInt((Options.getOption("tasksperjob")));
			if(temp != -1) maxJobs = temp;
		}
		
		JobCommitter jobComitter = new JobCommitter();
		jobComitter.openTaskList(finalJobs.get(counter).getId()); //only use the id for the name of the directory
		
		//The runner part is the same for all jobs - just needs to be calculated once
		String runnerJar = Tools.getRunnerString();
		for(Job job : finalJobs){
			// With 5 jobs and maxJobs 2, the bundles are indices [0,1], [2,3] and [4]. The last
			// bundle is sent after the loop.
			if((counter - curMin) >= maxJobs){
				Integer clusterJobID = jobComitter.sendTaskListAsOneJob(curWorkflow, curProcess, username, pw, jobPrefix);
				if(clusterJobID == null){
					System.err.println("Something went wrong with the cluster");
					// The jobs of this bundle keep no cluster id; the next bundles are still sent.
				}
				else{
					// Only jobs curMin..counter-1 belong to the bundle just sent, so only they get
					// this cluster id.
					for(int i = curMin; i < counter; i++){
						finalJobs.get(i).setClusterID(clusterJobID);
						finalJobs.get(i).save();
					}
				}
				curMin = counter;
				jobComitter = new JobCommitter();
				jobComitter.openTaskList(finalJobs.get(curMin).getId()); //only use the id for the name of the directory
			}
			monitor.worked(1);
			jobComitter.addTask(job, runnerJar , curWorkflow, curProcess);
			counter++;
		}
		
		//If all jobs could not be put into one executable, send the last bundle here
		System.out.println("test");
		Integer clusterJobID = jobComitter.sendTaskListAsOneJob(curWorkflow, curProcess, username, pw, jobPrefix);
		if(clusterJobID == null){
			System.err.println("Something went wrong with the cluster");
		}
		else{
			for(int i = curMin; i < counter; i++){
				finalJobs.get(i).setClusterID(clusterJobID);
				finalJobs.get(i).save();
			}
		}
	}

	@Override
	public ArrayList<PreparedJob> getPreparedJobs() {
		return preparedJobs;
	}

	@Override
	public ArrayList<Job> getFinishedJobs() {
		return null;
	}

	public TreeSet<Integer> getFinishedJobIds() {
		return finishedJobsId;
	}
	
	@Override
	public String toString(){
		return "All";
	}

	@Override
	public ArrayList<Job> getKNextFinishedJobs(int k) {
		// this is the last heuristic - no current support
		return null;
	}

	@Override
	public void resetIdCounter() {
		//do nothing, another heuristic has to take care of this
	}
	
}
