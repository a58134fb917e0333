package uf.core.util;

/**
 * This class contains some constants used throughout the application.
 */
public class Constants {
	
	/**
	 * The Threshold for the Prev Process heuristic
	 */
	public static final Integer PREV_HEURISTIC_THRESHOLD = 1000;
	
	/**
	 * Declared as Integer, so == between two of these compares references; 1000 is outside the
	 * small-value cache, so use equals.
	 */
	public static final Integer OWN_HEURISTIC_THRESHOLD = 1000;
	
	public static final Integer K_FROM_PREV_PROCESS = 1000;	
	
	/**
	 * The number of k for the deletion of jobs from the DB
	 */
	public static final Integer K_FOR_DELETE_JOBS = 1000;
	
	public static final String RUNNER_XMX = "800";//Xmx value for the max heapmem for the runner 
}
