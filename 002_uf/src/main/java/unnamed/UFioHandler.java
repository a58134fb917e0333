package unnamed;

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
 * A handler for retrieving parameters from parameterFile.xml and storing results for the use within the Ultimate Framework.
 *
 */
public class UFioHandler {

	// HashMap<ParameterName, ArrayList<ParameterValues>> containing all parameter values for the current variation
	private static HashMap<String, ArrayList<String>> options;

	// Has the class been initialized / has the storeResults() method already been invoked?
	private static boolean isIntialized = false, resultsStored = false;

	private UFioHandler(){}

	/* -----------------------------------------------------------------------------------------------------
	 * loadParamValuesFromXML(String XMLFile)
	 * loads parameters from specified XML-file
	 * ---------------------------------------------------------------------------------------------------*/
	public static void loadParamValuesFromXML(String XMLFile) throws XMLStreamException, FileNotFoundException{
		// The map is reused across loads, so loading again adds values to the existing lists
		// instead of replacing them.
		if(options==null) options = new HashMap<String, ArrayList<String>>();

		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Turns off external entity resolution, so entity references in the file are not fetched.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = factory.createXMLStreamReader(new FileInputStream(XMLFile));
		String name = "";
		String text = "";
		
		System.out.println(XMLFile);

		// Moves to the root element so it is not itself stored as a parameter.
		reader.nextTag();

		while(reader.hasNext()){
			reader.next();
			if(reader.isStartElement()){
				name = reader.getLocalName().toLowerCase();			// normalizing parameter name
				// getElementText needs text-only content; an element with child elements makes the
				// reader throw XMLStreamException.
				text = reader.getElementText();						// parameter value
				// Repeated names keep every value in file order, and getParameterValue returns the
				// last one.
				if(options.containsKey(name))						// parameter instance is already existing -> add value to list of values (History of value changes)
					options.get(name).add(text);					// the HashMap contains a parameter value list for the given parameter
				else{												// no parameter instance existing -> create a new one and add the value
					ArrayList<String> newEntry = new ArrayList<String>();
					newEntry.add(text);
					options.put(name, newEntry);					// adds the parameter list entry
				}
			}
		}
		isIntialized = true;
	}
	
	/* -----------------------------------------------------------------------------------------------------
	 * getParameterValue(String parameterName)
	 * returns a parameter value to a given parameter name
	 * ---------------------------------------------------------------------------------------------------*/
	public static String getParameterValue(String parameterName){
		// Returns null until a load has completed.
		if(!isIntialized){
			System.err.println("The UFioHandler class has not been initialized. Please call UFioHandler.loadOptionsFromXML(...) before reading Options.");
			return null;
		}
		parameterName = parameterName.toLowerCase();
		
		if(options.containsKey(parameterName)){
			ArrayList<String> list = options.get(parameterName);
			int lastPosition = list.size()-1;
			return list.get(lastPosition);											// returns only the last parameter
		}else{
			System.err.println("The given parameter.xml did not contain a parameterization for "+parameterName+"."
								+" Please check for correct spelling and configuration inside the Ultimate Framework process.");
			return null;
		}
	}
	
	public static void storeResults(HashMap<String, Double> ObjFctNameValuePairs, String additionalData) throws IOException{
		
		// A second call throws before anything is written. The flag is set before the file is
		// opened, so a failed write still blocks later calls.
		if(resultsStored) try {
			throw new IOException("Results have already been written. Only first store...() call will have any effect");
		} catch (IOException e) {
			throw e;
		} 
		resultsStored = true;

		//retrieve resultFilepath
		String fileName = UFioHandler.getParameterValue("resultFile");
		boolean networkfileName = false;

		// Network path: "\\srv\share\r.txt" becomes "srv/share/r.txt", and then "//srv/share/r.txt"
		// again below; a local "C:\out\r.txt" ends as "C:/out/r.txt".
		if(fileName.startsWith("\\\\") || fileName.startsWith("//")){
			fileName = fileName.substring(2);
			networkfileName = true;
		}
		fileName = fileName.replace("\\", "/");
		if(networkfileName)
			fileName = "//" + fileName;

		File myFile = new File(fileName);
		// FileWriter replaces any existing file and uses the platform's default encoding.
		FileWriter outputFile = new FileWriter(myFile);

		// Always ten decimals with '.', whatever the locale: 2.5 is written as "2.5000000000".
		DecimalFormat df = new DecimalFormat("0.0000000000");
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(symbols);

		if(ObjFctNameValuePairs != null)
			for(String name : ObjFctNameValuePairs.keySet())			// key set for result names
				outputFile.write("@result;" + name + ";" + df.format(ObjFctNameValuePairs.get(name)) + "\n");

		if(additionalData != null){
			outputFile.write("\n@data\n");
			outputFile.write(additionalData);
		}

		outputFile.flush();
		outputFile.close();
	}

	
	/* -----------------------------------------------------------------------------------------------------
	 * getPreceedingProcessData()		
	 * returns the String containing the data line(s) of the preceding step in the workflow
	 * ---------------------------------------------------------------------------------------------------*/
	public static String getPreceedingProcessData(){
	
		String previousResultFile = UFioHandler.getParameterValue("prevJobResult");
		String result = "";
		
		try {
			// Open the result file of the previous job
			DataInputStream in = new DataInputStream(new FileInputStream(previousResultFile));
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;

			line = br.readLine();
			// Skips everything up to the "@data" marker; if the marker is absent, the result stays
			// empty.
			while(line != null && !line.equals("@data")){				// Jump to the data section of the previous result
					line = br.readLine();									
			}

			line = br.readLine();				// 1st data line
			// Joins the data lines with "\n" and adds no trailing newline.
			while (line != null)   {
				result += line;
				line = br.readLine();	
				if(line != null) 
					result += "\n";				// additionally add a newline added at all lines but the last 
			}
		} catch (Exception e){
			// Errors are only printed; whatever was read so far, possibly "", is returned.
			e.printStackTrace();
		}
		
		return result;
	}
}
