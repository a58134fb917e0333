package uf.core.jobManagement.heuristics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Dependency;
import uf.core.database.entities.Filter;
import uf.core.database.entities.FilterValues;
import uf.core.database.entities.Job;
import uf.core.database.entities.Param;
import uf.core.database.entities.WfToProcess;
import uf.core.database.entities.Workflow;
import uf.core.jobManagement.PreparedJob;
import uf.core.util.Constants;
import uf.ui.perspectives.setup.SetupState;
import uf.ui.perspectives.setup.views.ParamsPrev;

/**
 * This class generates a number of jobs using a heuristic based on parameter
 * values used in a previous process
 */
public class PrevHeuristic implements Heuristic {

	/**
	 * Null when the constructor found no process, workflow or filter values; getFinishedJobs then
	 * returns null.
	 */
	private ArrayList<Job> finishedJobs = null;
	private HashMap<Param, FilterValues> paramToFilterValues = null;
	private HashMap<Param, ArrayList<AllowedValue>> paramToAllowedValues = null;
	private HashMap<Param, ArrayList<Dependency>> paramToDependency = null;
	private Filter curFilter = null;
	private uf.core.database.entities.Process curProcess = null;
	private Workflow curWorkflow = null;

	/**
	 * Odometer state: entry i indexes the allowed values of the i-th parameter, and paramToAVCount
	 * holds each list's size.
	 */
	private int[] paramToCurrentAV = null;
	private int[] paramToAVCount = null;
	
	/**
	 * Display counters as strings; once createJobs finishes, selected equals undone plus removed.
	 */
	public String selected = "";
	public String removed = "";
	public String undone = "";
	/**
	 * Id after which getKNextFinishedJobs resumes; -1 starts at the first job.
	 */
	private int idCounter = -1;

	/**
	 * Constructor. The active Filter and the previous process are taken
	 */
	public PrevHeuristic() {
		curProcess = SetupState.getInstance().getPreviousProcess();		
		curWorkflow = SetupState.getInstance().getSelectedWorkflow();
		if (curProcess == null || curWorkflow == null) {
			return;
		}
		paramToFilterValues = ParamsPrev.getFilter();		

		curFilter = SetupState.getInstance().getActiveFilterInPrevParam(
				new Filter());
		// Placeholders only: createJobs clears them and returns early when no filter values exist.
		if (paramToFilterValues == null) {
			selected = "0";
			undone = "0";
			removed = "?";
		} else {
			finishedJobs = new ArrayList<Job>();
		}
		
	}
	
	

	@Override
	public void createJobs(IProgressMonitor monitor, String username, String password, String jobPostfix) {
		selected = "";
		removed= "";
		undone = "";
		if (monitor != null) {
			monitor.subTask("Fetching Undone Jobs");
		}
		if (paramToFilterValues == null || curFilter == null){
			return;
		}
		
		// This int shadows the String field of the same name, which is written back at the end.
		int removed = 0;
		int preparedJobsNr = 0;
		
		boolean goOn = true;

		paramToCurrentAV = new int[paramToFilterValues.size()];
		paramToAVCount = new int[paramToFilterValues.size()];
		paramToAllowedValues = new HashMap<Param, ArrayList<AllowedValue>>();
		paramToDependency = new HashMap<Param, ArrayList<Dependency>>();
		int counter2 = 0;
		
		// Every parameter needs at least one allowed value id, since each combination reads index
		// 0 first.
		for (Param param : paramToFilterValues.keySet()) {
			paramToCurrentAV[counter2] = 0;
			ArrayList<Integer> avIds = paramToFilterValues.get(param)
					.getAv_id_list();
			paramToAVCount[counter2] = avIds.size();
			ArrayList<AllowedValue> avs = new ArrayList<AllowedValue>();
			for (Integer i : avIds) {
				avs.add(AllowedValue.get(i, curProcess.getId()));
			}
			paramToAllowedValues.put(param, avs);

			ArrayList<Dependency> deps = Dependency.getDependenciesForParam(
					curProcess.getId(), param, new ArrayList<Dependency>());
			paramToDependency.put(param, deps);
			counter2++;
		}
		
		// The limit is checked only between combinations, so one combination can push finishedJobs
		// past it.
		while (goOn && finishedJobs.size() < Constants.PREV_HEURISTIC_THRESHOLD) {

			PreparedJob preparedJob = new PreparedJob();
			preparedJob.setPrevJob(-1);
			preparedJob.setPrevProcess(-1);
			
			int counter = 0;
			for (Param param : paramToFilterValues.keySet()) {
				AllowedValue av = paramToAllowedValues.get(param).get(
						paramToCurrentAV[counter]);
				preparedJob.addParamToValue(param, av);
				counter++;
			}
			
			// Combinations that break a dependency are dropped and show up in no counter.
			if (checkForValidity(preparedJob)) {
				ArrayList<PreparedJob> newJobs = cloneForInput(preparedJob);
				removed += checkFinished(newJobs);
				preparedJobsNr += newJobs.size();
			}
			goOn = increaseCurrentPosition();
		}
		
		this.removed = Integer.toString(removed);
		this.undone = Integer.toString(preparedJobsNr);
		this.selected = Integer.toString(preparedJobsNr + removed);
	}

	/*
	 * Advances the allowed value indices to the next combination, like an
	 * odometer. Returns false once all combinations have been visited.
	 */
	private boolean increaseCurrentPosition() {
		
		// Index 0 turns fastest. With counts {2,3} the order is
		// (0,0),(1,0),(0,1),(1,1),(0,2),(1,2); the next call returns false.
		// Without params the one empty combination is the last.
		for(int cur=0; cur < paramToCurrentAV.length; cur++) {
			paramToCurrentAV[cur]++;
			if(paramToCurrentAV[cur]==paramToAVCount[cur]){
				if(cur==paramToCurrentAV.length-1){
					return false;
				}
				paramToCurrentAV[cur]=0;
			} else {
				break;
			}			
		}
		return paramToCurrentAV.length > 0;
	}

	@Override
	public ArrayList<PreparedJob> getPreparedJobs() {
		return null;
	}

	@Override
	public ArrayList<Job> getFinishedJobs() {
		return finishedJobs;
	}

	/**
	 * Needs createJobs to have run first, because the filter check reads paramToAllowedValues.
	 */
	@Override
	public ArrayList<Job> getKNextFinishedJobs(int k) {
		ArrayList<Job> result = new ArrayList<Job>();
		while(result.size() < k) {
			ArrayList<Job> newFinishedJobs = Job.selectJobsWithStatusUpFromId(curProcess.getId(), "FINISHED", idCounter, k, new ArrayList<Job>());
			if (newFinishedJobs.size() < 1) {
				break;
			}
			for(Job job : newFinishedJobs) {
				// A job beyond the k taken stays unseen, so the next call starts with it.
				if (result.size() == k) {
					break;
				}
				// Advances for every job seen, including those the filter rejects, so a later call
				// continues after them.
				idCounter = job.getId();
				if (!checkFilterConformity(job)) {
					continue;
				}
				result.add(job);
			}
		}
		return result;
	}
	@Override
	public void resetIdCounter() {
		idCounter = -1;
	}

	/**
	 * determines whether a calculated job holds
	 * the filter conditions
	 * @param job
	 * @return
	 */
	private boolean checkFilterConformity(Job job) {
		//determine parameter ids and allowed value ids of this job
		//for each one, check whether it appears in the allowed values for the parameter id
		String hashValue = job.getHashValue();
		// The format is prevProcess_prevJob followed by paramId_valueId pairs, so "-1_-1_4_17_9_3"
		// pairs 4 with 17 and 9 with 3.
		String[] values = hashValue.split("_");
		for(int i = 2; i < values.length; i+=2) {
			int paramId = Integer.parseInt(values[i]);
			int valueId = Integer.parseInt(values[i+1]);
			ArrayList<Integer> avIds = getAllowedValueIdsForParamId(paramId);
			// A parameter id absent from the filter yields an empty list, so the job is rejected.
			if (!avIds.contains(valueId)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * determines the list of allowed value ids
	 * for a given paramId
	 * @param paramId
	 * @return
	 */
	private ArrayList<Integer> getAllowedValueIdsForParamId(int paramId) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for(Param param : paramToAllowedValues.keySet()) {
			if (param.getId() != paramId) {
				continue;
			}
			for(AllowedValue av : paramToAllowedValues.get(param)) {
				result.add(av.getId());
			}
		}
		return result;
	}

	private ArrayList<PreparedJob> cloneForInput(PreparedJob prepJob) {

		ArrayList<PreparedJob> newList = new ArrayList<PreparedJob>();
		
		WfToProcess current = WfToProcess.SelectByProcessAndWorkflow(curProcess.getId(), curWorkflow.getId());
		
		// -1 means no previous process, so the single job keeps the -1 ids set in createJobs.
		if(current.getPrevious_process_id() != -1){
			// One clone per job of the previous process; if that process has no jobs, the
			// combination yields nothing.
			ArrayList<Job> prevJobs = Job.selectJobIds(current.getPrevious_process_id(),new ArrayList<Job>());
			for(Job inputJob : prevJobs) {
				PreparedJob temp = new PreparedJob();
				temp.setParamToValue(prepJob.getParamToValue());
				temp.setPrevJob(inputJob.getId());
				temp.setPrevProcess(current.getPrevious_process_id());
				setHashValue(temp);
				newList.add(temp);
			}
			return newList;
		}
		setHashValue(prepJob);
		newList.add(prepJob);
		return newList;			
	}

	private boolean checkForValidity(PreparedJob prepJob) {
		for (Param param : prepJob.getParamToValue().keySet()) {
			ArrayList<Dependency> deps = paramToDependency.get(param);
			if (deps.size() < 1) {
				continue;
			}

			// So this PreparedJob depends on others
			AllowedValue curValue = prepJob.getParamToValue().get(param);

			for (Dependency dep : deps) {// Check for each dependency
				Param dependsOn = prepJob.getParamFromID(dep
						.getDependsOnParam_id());
				AllowedValue avValue = prepJob.getParamToValue().get(dependsOn);
				// A parameter at its default value passes all its dependencies.
				if (param.getDefaultValueId().equals(curValue.getId())) {// All
																		// correct
					continue;
				}
				String value = avValue.getValue();
				ArrayList<Integer> avs = dep.getValueList();

				if (dep.getMinMaxDependency()) {
					// minmax dependency
					String first = AllowedValue.get(avs.get(0),
							curProcess.getId()).getValue();
					String second = AllowedValue.get(avs.get(1),
							curProcess.getId()).getValue();
					// Values are compared as numbers, so 9 lies below 10.
					int firstBound = Double.compare(Double.parseDouble(first), Double.parseDouble(value));
					int secondBound = Double.compare(Double.parseDouble(value), Double.parseDouble(second));
					if (dep.getPositiveDependency()) {
						// Bounds are inclusive: a positive dependency needs first <= value <=
						// second, and a negative one needs the value outside that range.
						if (firstBound <= 0 && secondBound <= 0) {
							continue;
						} else {
							return false;
						}
					} else {
						if (firstBound <= 0 && secondBound <= 0) {
							return false;
						} else {
							continue;
						}
					}
				} else {
					// Allowed Values dependency
					if (dep.getPositiveDependency()) {
						// A positive dependency needs the depended-on value in the list; a
						// negative one forbids it.
						if (avs.contains(avValue.getId())) {
							continue;
						} else {
							return false;
						}
					} else {
						if (avs.contains(avValue.getId())) {
							return false;
						} else {
							continue;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * looks in the database for finished jobs for the given jobs.
	 * If one is found, it is added to the internal list finishedJobs.
	 * All "finished jobs" are removed from preparedJobs
	 * @param prepJobs
	 * @return number of jobs removed from prepJobs
	 */
	private int checkFinished(ArrayList<PreparedJob> prepJobs) {
		int removed = 0;
		Iterator<PreparedJob> iter = prepJobs.iterator();
		while (iter.hasNext()) {
			PreparedJob outputJob = iter.next();
			String hashValue = outputJob.getHashValue();

			ArrayList<Job> finishedJobsInDB = Job
					.selectFinishedJobsWithHashValue(curProcess.getId(),
							hashValue, new ArrayList<Job>());
			// Each matching row is kept and the prepared job is dropped, so only jobs without a
			// finished match count as undone.
			if (finishedJobsInDB.size() > 0) {
				for (Job job : finishedJobsInDB) {
					finishedJobs.add(job);
				}
				iter.remove();
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Sets the hash Value for a given Job
	 */
	private void setHashValue(PreparedJob job) {
		// For prev process 3, prev job 12 and param 4 set to value 17, the result is "3_12_4_17".
		// Pair order follows HashMap iteration over param ids.
		String back = job.getPrevProcess() + "_" + job.getPrevJob();

		HashMap<Integer, Integer> hashCodes = new HashMap<Integer, Integer>();
		for (Param param : job.getParamToValue().keySet()) {
			hashCodes.put(param.getId(), job.getParamToValue().get(param)
					.getId());
		}
		for (Integer i : hashCodes.keySet()) {
			back += "_" + i + "_" + hashCodes.get(i);
		}
		job.setHashValue(back);
	}

	public void sendJobsToCluster(String username, String pw, IProgressMonitor monitor) {
		
	}

	public void sendJobLocally(IProgressMonitor monitor) {		
	}

	
}
