package uf.core.jobManagement;

import java.util.HashMap;

import uf.core.database.entities.AllowedValue;
import uf.core.database.entities.Param;

/**
 * This class is used to store information needed to create a 
 * regular job.
 *
 */
public class PreparedJob {

	/**
	 * a hash of Params to their corresponding values
	 */
	HashMap<Param, AllowedValue> paramToValue= null;
	
	/**
	 * a hash of id's of params to the actual Param objects
	 */
	
	HashMap<Integer, Param> idToParam= null;
	
	/**
	 * the job id of the previous job
	 */
	Integer prevJob= null;
	
	/**
	 * the process id of the previous job
	 */
	Integer prevProcess= null;
	
	
	/**
	 * the hash value of the input
	 */
	String hashValue= null;
	
	/**
	 * Default constructor.
	 */
	public PreparedJob(){
		// Both maps start empty so addParamToValue can be used at once. idToParam is kept in step
		// with the keys of paramToValue so getParamFromID can find a Param by its id.
		paramToValue= new HashMap<Param, AllowedValue>();
		idToParam= new HashMap<Integer, Param>();
	}


	/**
	 * Advanced constructor.
	 * @param param
	 * @param allowedValue
	 * @param prevJob
	 * @param prevProcess
	 * @param hashValue
	 */
	public PreparedJob(Param param,  AllowedValue allowedValue, int prevJob, int prevProcess, String hashValue) {		
		paramToValue= new HashMap<Param, AllowedValue>();
		idToParam= new HashMap<Integer, Param>();
		paramToValue.put(param, allowedValue);
		// A later Param with the same id replaces this entry in idToParam but stays a separate key
		// in paramToValue.
		idToParam.put(param.getId(), param);
		// The int arguments are boxed into the Integer fields. The default constructor leaves them
		// null.
		this.prevJob= prevJob;
		this.prevProcess= prevProcess;
		this.hashValue= hashValue;

	}
	
	/**
	 * Adds a parameter to value mapping to the saved hash.
	 * @param tempParam
	 * @param allowedValue
	 */
	public void addParamToValue(Param tempParam, AllowedValue allowedValue) {
		paramToValue.put(tempParam, allowedValue);
		idToParam.put(tempParam.getId(), tempParam);
		
	}

	/**
	 * Returns the parameter to value hash.
	 * @return HashMap
	 */
	public HashMap<Param, AllowedValue> getParamToValue() {
		// Returns the live map. Entries put through it are not added to idToParam.
		return paramToValue;
	}

	/**
	 * Sets the parameter to value hash.
	 * @param paramToValue
	 */
	public void setParamToValue(HashMap<Param, AllowedValue> paramToValue) {
		// The given map is stored as is. The id index is rebuilt from its current keys, so later
		// changes to that map do not reach idToParam.
		this.paramToValue = paramToValue;
		idToParam = new HashMap<Integer, Param>();
		for (Param p : paramToValue.keySet()){
			idToParam.put(p.getId(), p);
		}
	}

	/**
	 * Returns the prevJobId.
	 * @return Integer
	 */
	public Integer getPrevJob() {
		return prevJob;
	}

	/**
	 * Sets the previous job id.
	 * @param prevJobId
	 */
	public void setPrevJob(Integer prevJobId) {
		this.prevJob = prevJobId;
	}

	/**
	 * Returns the previous process id.
	 * @return Integer
	 */
	public Integer getPrevProcess() {
		return prevProcess;
	}

	/**
	 * Sets the previous process id.
	 * @param prevProcess
	 */
	public void setPrevProcess(Integer prevProcess) {
		this.prevProcess = prevProcess;
	}

	/**
	 * Returns the hash value.
	 * @return String
	 */
	public String getHashValue() {
		return hashValue;
	}

	/**
	 * Sets the hash value.
	 * @param hashValue
	 */
	public void setHashValue(String hashValue) {
		this.hashValue = hashValue;
	}


	/**
	 * Maps the given id to a parameter.
	 * @param id
	 * @return Param
	 */
	public Param getParamFromID(Integer id) {
		// Returns null when no Param with this id was added.
		return idToParam.get(id);
	}
	
	/**
     * Creates the printable string to print the current job.
     * @return textual representation of this job (parameter set)
     */
	public String toString(){
		// hashValue is not part of this text.
		return paramToValue.toString()+" "+prevJob+" "+prevProcess;
	}
}
