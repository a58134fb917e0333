package common;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Singleton for autocreating input and output files/folders for the University User Framework
 *
 */
public class UFioHandler {
	
	/**
	 * HashMap for storing the read options. Maps from option name to an ArrayList<String>.
	 * Each ArrayList may contain multiple values for each option.
	 * The getter method thus always takes the last option value since this overwrites earlier
	 * occurrences of the same option
	 */
	private static HashMap<String, ArrayList<String>> options;
	
	/**
	 * true if the loadParamValuesFromXML(...) method has completed
	 */
	private static boolean isIntialized = false;
	
	/**
	 * true if the store(...) methods have already been called
	 */
	private static boolean resultsStored = false;

	/**
	 * All state is static, so no instance is ever needed.
	 */
	private UFioHandler(){
		//empty private constructor to avoid outside calls... (this is a singleton)
	}

	/**
	 * Reads out the parameter.xml file given as program call parameter
	 * 
	 * After this the getter methods can be used to retrieve the parameterization
	 * and the store() and getPreceedingProgramData() methods can automatically store to
	 * and read from the Framework
	 * 
	 * If no parameter.xml is given or an incorrect syntax, the whole program will fail
	 * 
	 * @param XMLFile The parameter.xml's path as given by main(...) of the program
	 * @throws IOException on errors accessing the XML file
	 * @throws XMLStreamException parsing errors
	 */
	public static void loadParamValuesFromXML(String[] XMLFile) throws XMLStreamException, IOException{
		//input checks
		if(options == null)
		{
			// Options survive between calls. Loading twice appends values, and the getter takes
			// the last one.
			options = new HashMap<String, ArrayList<String>>();
		}

		String XMLFileMerged = "";
		//join the arguments again, since a path containing spaces is split into several arguments
		for (String part : XMLFile) XMLFileMerged += " " + part;
		// This drops the leading space added by the loop. With no arguments the path is empty.
		XMLFileMerged = XMLFileMerged.replaceFirst(" ", "");
		//create an empty file if it does not exist as given
		InputStream in = null;
		URI xmlUri = escapePath(XMLFileMerged);
		File f = new File(xmlUri);
		if(f.exists()){
			in = new FileInputStream(f);
		} else {
			// A missing file is created empty. It then has no root element, so parsing fails at
			// nextTag.
			f.createNewFile();
			in = new FileInputStream(f);
		}

		XMLInputFactory factory = XMLInputFactory.newInstance();
		//do not resolve DTDs or external entities
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = factory.createXMLStreamReader(in);
		// This skips to the root element, so the root itself is never stored as an option.
		reader.nextTag(); //enter configuration root element
		//read parameters into memory
		while (reader.hasNext()){
			reader.next();
			if (reader.isStartElement()) {
				// Names are lowercased here and in the getter, which makes lookups
				// case-insensitive.
				String name  = reader.getLocalName().toLowerCase();
				// getElementText only accepts text content, so parameters must be flat elements
				// without children.
				String text = reader.getElementText();
				
				// Repeated names keep their values in document order.
				if(options.containsKey(name)){
					options.get(name).add(text);
				} else {
					ArrayList<String> newEntry = new ArrayList<String>();
					newEntry.add(text);
					options.put(name, newEntry);
				}
			}
		}
		// This is only reached after a full parse. After a failure, every getter returns null.
		isIntialized = true;
	}
	
	/**
	 * This method returns the parameterization for an experiment.
	 * 
	 * Since optimizers often make use of multiple runs of algorithms, they actually
	 * might explore broader search spaces than originally intended by the user.
	 * Therefore, multiple occurences of the same option might occur.
	 * In this case, the last occurrence "overwrites" earlier occurrences of the SAME option
	 * 
	 * @param parameterName which name of an option to look for in the parameter.xml
	 * @return the last value given for the option, or null if not initialized or not present
	 */
	public static String getParameterValue(String parameterName){
		if(!isIntialized){
			System.err.println("The UFioHandler class has not been initialized. Please call UFioHandler.loadOptionsFromXML(...) before reading Options.");
			return null;
		}
		
		parameterName = parameterName.toLowerCase();
		
		if(options.containsKey(parameterName)){
			ArrayList<String> list = options.get(parameterName);
			// The last occurrence in the document wins.
			int lastPosition = list.size() -1; //the last entry is used
			return list.get(lastPosition);
		} else {
			System.err.println("The given parameter.xml did not contain a parameterization for "+parameterName+". Please check for correct spelling and configuration inside the Ultimate Framework program.");
			return null;
		}
	}

	/**
	 * Stores desired objetive function values and actual data in file as configured in by the parameter.xml:
	 * 
	 * 
	 * @param ObjFctNameValuePairs should include all objective function values with their desired name configured in the Framework
	 * @param additionalData Further data e.g. DataMining models that can be reused by the Ultimate Framework and later programs
	 * @throws IOException if results have already been stored or writing fails
	 */
	public static void storeResults(HashMap<String, Double> ObjFctNameValuePairs, String additionalData) throws IOException{	
		//input checks
		if(resultsStored){
			// The flag is set before writing. A write that fails still blocks any later store.
			throw new IOException("Results have already been written. Only first store...() call will have any effect");
		} else {
			resultsStored = true;
		}
		
		String fileName = getParameterValue("resultFilePrefix");
		File myFile = new File(escapePath(fileName));
		// An existing result file is overwritten.
		FileWriter outputFile = new FileWriter(myFile);
		// Ten fraction digits are written, so 0.5 becomes "0.5000000000".
		DecimalFormat df = new DecimalFormat ( "0.0000000000" );
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.'); //enforce a dot as decimal separator within all languages
		df.setDecimalFormatSymbols(symbols);
		if(ObjFctNameValuePairs != null)
		{
			// HashMap order is unspecified, so readers must not rely on the order of the result
			// lines.
			for(String name: ObjFctNameValuePairs.keySet()){
				outputFile.write("@result;" + name+ ';' + df.format(ObjFctNameValuePairs.get(name))+ '\n');
			}
		}
		if(additionalData != null){
			// The marker must stay exactly "@data". getPreceedingProgramData reads only the lines
			// after it.
			outputFile.write("\n@data\n");
			outputFile.write(additionalData);
		}
		outputFile.flush();
		outputFile.close();
	}
	
	/**
	 * this method retrieves the data the preceeding program (HLPP/LLP) returns 
	 * 
	 * the preceeding program's result file is configured in the parameter.xml of the current program
	 * 
	 * all lines following the "@data" line are returned as one string, separated by line breaks
	 * 
	 * Notice: elevated usage of file operations may cause runtime and therefore efficiency problems.
	 * 				Please minimize call of this method if possible / considered HighCost
	 * 
	 * @return the data of the preceeding program, or an empty string on errors
	 */
	public static String getPreceedingProgramData(){
		String previousResultFile = getParameterValue("prevJobResult");
		String result = "";
		try{
			// Open the result file of the preceeding program
			DataInputStream in = new DataInputStream(new FileInputStream(previousResultFile));
		     BufferedReader br = new BufferedReader(new InputStreamReader(in));
		     String line;
			     //read all results
			     line = br.readLine();
			     // If the file has no "@data" line, the result is an empty string.
			     while(line != null && !line.equals("@data"))
			     {
			    	 line = br.readLine();
			     }
			     //till EOF read all data
			     line = br.readLine();
			     while (line != null)   {
			       result += line;
			       line = br.readLine();
			       // Lines are joined with '\n', with no trailing line break.
			       if(line!= null){result += '\n';}
			     }
		}catch (Exception e){//Catch exception if any
			  // Any failure, including a missing prevJobResult, returns whatever was read so far,
			  // possibly empty.
			  e.printStackTrace();
		}
		return result;
	}

	private static URI escapePath(String path) {
		// Backslashes become slashes so Windows paths form a valid URI.
		path = path.replace("\\", "/");
		try {
			// Only spaces are encoded. If the result is not a valid URI, null is returned.
			return new URI("file:///" + path.replace(" ", "%20"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}
}
