/*
 * Answers workflow lookups through static methods and keeps no state between calls.
 * getCommonProcesses and getWorkflows read data through Workflow's static queries. The remaining
 * methods build their results only by joining strings onto the IDs they are given.
 * getKBestSettings takes its parameter list from getParameterOfWorkflow.
 */
package uf.core.database;

import java.util.ArrayList;
import java.util.List;

import uf.core.database.entities.Workflow;

/**
 * Database helper that offers static queries to the database.
 *
 */
public class DB {

	/**
	 * Gets all common {@link Process}es for the given {@link Workflow}s.
	 *
	 * @param selectedWorkflows The workflows from which the processes are collected
	 * @return The common processes.
	 */
	public static List<uf.core.database.entities.Process> getCommonProcesses(ArrayList<Workflow> selectedWorkflows) {
		// An empty selection yields an empty list, so get(0) below is never reached with no
		// workflows.
		if (selectedWorkflows.size() == 0) {
			return new ArrayList<uf.core.database.entities.Process>();
		} else {
			// The first workflow's processes seed the intersection, so the result keeps that
			// workflow's order.
			ArrayList<uf.core.database.entities.Process> commonProcesses =
			    (ArrayList<uf.core.database.entities.Process>) Workflow
			        .selectWfProcesses(selectedWorkflows.get(0).getId(),
			        					new ArrayList<>()
			        				);
			for (Workflow wf : selectedWorkflows.subList(1, selectedWorkflows.size())) {
				ArrayList<uf.core.database.entities.Process> temp = new ArrayList<uf.core.database.entities.Process>();
				ArrayList<uf.core.database.entities.Process> ownProcesses =
				    (ArrayList<uf.core.database.entities.Process>) Workflow
				        .selectWfProcesses(wf.getId(),
				        					new ArrayList<>()
				        				);
				// Keeps each process whose ID also appears in this workflow and stores this
				// workflow's object for it. A repeated ID on either side adds one entry per match.
				// Example: A {1,2,3}, B {2,3,4} and C {3} leave {2,3} after B and {3} after C.
				for (uf.core.database.entities.Process p : commonProcesses) {
					for (uf.core.database.entities.Process pc : ownProcesses) {
						if (pc.getId().equals(p.getId())) {
							temp.add(pc);
						}
					}
				}
				commonProcesses = temp;
			}
			return commonProcesses;
		}
	}

	public static ArrayList<String> getParameter(String processID) {
		ArrayList<String> parameterIDs = new ArrayList<String>();
		// IDs are the process ID with the suffixes P1 to P3, so 7 gives 7P1, 7P2 and 7P3.
		parameterIDs.add(processID + "P1");
		parameterIDs.add(processID + "P2");
		parameterIDs.add(processID + "P3");
		return parameterIDs;
	}

	public static ArrayList<String> getValues(String paramID) {
		ArrayList<String> values = new ArrayList<String>();
		values.add("Val1" + paramID);
		values.add("Val2" + paramID);
		values.add("Val3" + paramID);
		return values;
	}

	public static String getProcessNameByID(String processID) {
		return processID + "Name";
	}

	public static String getParameterNameByID(String paramID) {
		return paramID + "Name";
	}

	public static String getWorkflowNameByID(String workflowID) {
		return workflowID;
	}

	public static ArrayList<String> getParameterOfWorkflow(Workflow workflow) {
		ArrayList<String> params = new ArrayList<String>();
		params.add("Param1");
		params.add("Param2");
		params.add("Param3");
		params.add("Param4");
		params.add("Param5");
		return params;
	}

	public static ArrayList<String[]> getKBestSettings(Workflow workflow, int k) {
		ArrayList<String[]> settings = new ArrayList<String[]>();
		ArrayList<String> parameterIDs = getParameterOfWorkflow(workflow);
		// Starting at index 1 leaves out the first parameter, so five parameter IDs give four
		// rows.
		for (int i = 1; i < parameterIDs.size(); i++) {
			// Each row holds the parameter ID followed by k values. With k = 2 and i = 1 the row
			// is Param2, test11, test12, and k = 0 gives rows holding only the ID.
			String[] temp = new String[k + 1];
			temp[0] = parameterIDs.get(i);
			for (int j = 1; j <= k; j++) {
				temp[j] = "test" + i + "" + j;
			}
			settings.add(temp);
		}

		return settings;
	}

	public static ArrayList<Workflow> getWorkflows() {
		ArrayList<Workflow> allWorkflows = Workflow.getAllWorkflows();
		return allWorkflows;
	}

}
