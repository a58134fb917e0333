import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A wrapper class to easily read process configurations and store results.
 * 
 * This class provides a set of static methods to read process parameters
 * from a parameters xml file and to write the results of a job.
 *
 */
public class UFioHandler {
	
	/**
	 * Private constructor because all methods are static
	 */
	private UFioHandler(){}
	
	/**
	 * Keeps every value seen for each lower-cased name, in document order.
	 */
	private static HashMap<String, ArrayList<String>> options;
	private static boolean isIntialized = false, resultsStored = false;
	
	/**
	 * This method should be the very first call inside the main function
	 * of your custom job class. It read's the parameters xml file; every element
	 * becomes a parameter named by its lower-cased local name.
	 * 
	 * @param parameterXMLPath The path to the parameters.xml
	 * @throws XMLStreamException If the parameter.xml can not be read properly
	 * @throws FileNotFoundException If the parameter.xml can not be found at the specified location
	 */
	public static void loadParamValuesFromXML(String parameterXMLPath) throws XMLStreamException, FileNotFoundException{
		// The map survives repeated loads, so a second file appends values, and the later ones are
		// returned.
		if(options==null){
			options = new HashMap<String, ArrayList<String>>();
		}
		
		XMLInputFactory inFactory = XMLInputFactory.newInstance();
		XMLStreamReader xmlReader = inFactory.createXMLStreamReader(new FileInputStream(parameterXMLPath));
		System.out.println(parameterXMLPath);
		// Moves to the root element, so the first next() steps past it and the root itself is
		// never stored as a parameter.
		xmlReader.nextTag();
		while (xmlReader.hasNext()) {
			xmlReader.next();
			//do something in the xml read => get parameters of interest
			if(xmlReader.isStartElement()){
				String localName = xmlReader.getLocalName().toLowerCase();
				// getElementText accepts text-only elements and throws on nested child elements,
				// so parameters must be flat children of the root.
				String localValue = xmlReader.getElementText();
				if(options.containsKey(localName)){
					options.get(localName).add(localValue);
				}else{
					ArrayList<String> list = new ArrayList<String>();
					list.add(localValue);
					options.put(localName, list);
				}
			}
		}
		isIntialized = true;
	}
	
	/**
	 * This method reads the value of the specified parameter
	 * 
	 * @param parameterName A string identifying the parameter you are looking for
	 * @return A string with the value for the parameter or null if no such parameter exists
	 */
	public static String getParameterValue(String parameterName){
		if(!isIntialized){
			System.err.println("The UFioHandler class has not been initialized. Please call UFioHandler.loadOptionsFromXML(...) before reading Options.");
			return null;
		}
		// Keys were lower-cased on load, so lookup ignores case.
		parameterName = parameterName.toLowerCase();
		if(options.containsKey(parameterName)){
			ArrayList<String> optionList = options.get(parameterName);
			// When a name occurs more than once, the last occurrence wins.
			String option = optionList.get(optionList.size()-1);
			return option;
		}else{
			System.err.println("The given parameter.xml did not contain a parameterization for "
					+parameterName+". Please check for correct spelling and configuration "
					+ "inside the Ultimate Framework process.");
			return null;
		}
	}
	
	/**
	 * This method consumes the results of the current Jobs computation by writing them into
	 * a file specified by the corresponding entry inside the paramters.xml of the job. You may only 
	 * call one of the "store..." methods of this class once per job.
	 * 
	 * @param results A HashMap containing keys describing the results and their corresponding values 
	 * @param otherData A string object which will be inserted into the second part of the result file,
	 * no assumptions are made about the format and it is solely the job implementations responsibility
	 * to provide it in a format readable for other jobs as well
	 * @throws IOException If results were already stored or the result file can not be written
	 */
	public static void storeResults(HashMap<String, Double> results, String otherData) throws IOException{
		if(resultsStored)
			throw new IOException("Results have already been written. Only first store...() call will have any effect");
		// Set before any writing, so even if the write fails, later calls still throw.
		resultsStored = true;
		String resultFileName = getParameterValue("resultFile");
		boolean uncPath = false;
		//A UNC path prefix is stripped here and recreated below
		if(resultFileName.startsWith("\\\\")||resultFileName.startsWith("//")){
			uncPath = true;
			resultFileName = resultFileName.substring(2);
		}
		// "\\\\srv\\dir\\r.txt" becomes "//srv/dir/r.txt", and "C:\\out\\r.txt" becomes "C:/out/r.txt".
		resultFileName = resultFileName.replace("\\", "/");
		if(uncPath)
			resultFileName = "//"+resultFileName;
		
		File resultFile = new File(resultFileName);
		FileWriter writer = new FileWriter(resultFile);
		
		// Ten decimal places, e.g. 0.5 is written as 0.5000000000. Line order follows HashMap
		// order and is not fixed.
		DecimalFormat df = new DecimalFormat("0.0000000000");
		//Make sure using a dot as seperator char
		DecimalFormatSymbols dfCfg = new DecimalFormatSymbols();
		dfCfg.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfCfg);
		
		if(results!=null){
			for(String key: results.keySet()){
				writer.write("@result;" + key+ ";" + df.format(results.get(key))+"\n");
			}
		}
		if(otherData!=null){
			// This "@data" marker line is what getPreceedingProcessData searches for.
			writer.write("\n@data\n");
			writer.write(otherData);
		}
		writer.flush();
		writer.close();
	}
	
	
	/**
	 * This method provides the data generated by the previous process
	 * 
	 * @return All data from the previous process that was stored with the storeResults(...) method
	 */
	public static String getPreceedingProcessData(){
		// Returns the text after the first line that is exactly "@data", or "" if there is none or
		// reading fails early.
		String prevResultFile = getParameterValue("prevJobResult");
		String data = "";
		try {
			FileInputStream fstream = new FileInputStream(prevResultFile);
			DataInputStream inStream = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
            String line = br.readLine();
            while(!(line==null||line.equals("@data"))){
            	line = br.readLine();
            }
            //If we encounter the break line, copy the rest into the data string
            line = br.readLine();
            while(line!=null){
            	data+=line;
            	line = br.readLine();
            	// Lines are joined with "\n" without a trailing one, so stored "a\nb\n" reads back
            	// as "a\nb".
            	if(line!=null)
            		data+="\n";
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;	
	}
}
