package uf.core.util;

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
 * Static-only holder for parameters read from an XML file. It also writes one result file per run
 * and reads the data block of the previous job's result file.
 */
public class UFioHandler {

	private static HashMap<String, ArrayList<String>> options;
	private static boolean isIntialized = false;
	private static boolean resultsStored = false;
	
	private UFioHandler(){
		//so that no objects of this class can be instantiated
	}
	
	/**
	 * The parts are joined with single spaces, which rebuilds a path that was split on spaces into
	 * several arguments. Calling this again adds to the options already loaded instead of
	 * replacing them.
	 */
	public static void loadParamValuesFromXML(String[] XMLFile) throws XMLStreamException, IOException {
		if (options == null)
			options = new HashMap<String, ArrayList<String>>();
		
		String XMLFileMerged = "";
		for (String part: XMLFile)
			XMLFileMerged = XMLFileMerged + " " + part;
		
		// Removes the space the loop puts before the first part: {"C:\My", "Dir\p.xml"} becomes
		// "C:\My Dir\p.xml".
		XMLFileMerged = XMLFileMerged.replaceFirst(" ", "");
		
		InputStream in = null;
		URI xmlUri = escapePath(XMLFileMerged);
		
		File f = new File(xmlUri);
		if(f.exists()) { 
		    in = new FileInputStream(f);
		} else {
			f.createNewFile();
			in = new FileInputStream(f);
		}
		
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities are switched off, so references to outside resources are not resolved
		// while parsing.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader  reader = factory.createXMLStreamReader(in);
		
		reader.nextTag(); // Advance to the root element

		// Every start element below the root is recorded under its lowercased local name.
		// getElementText reads up to the matching end tag, so these elements must hold text only.
		// A repeated name appends, keeping all values in document order.
		while(reader.hasNext()) {
			reader.next();
			if (reader.isStartElement()) {
				String name = reader.getLocalName().toLowerCase();
				String text = reader.getElementText();
				if (options.containsKey(name))
					options.get(name).add(text);
				else {
					ArrayList<String> newEntry = new ArrayList<String>();
					newEntry.add(text);
					options.put(name, newEntry);
				}
			}
		}
		
		isIntialized = true;
	}

	
	/**
	 * Names match case-insensitively, and the last value read for a name wins. Returns null, with
	 * a message on stderr, when nothing was loaded or the name is absent.
	 */
	public static String getParameterValue(String parameterName) {
		if (!isIntialized){
			System.err.println("The UFioHandler class has not been initialized. Please call UFioHandler.loadOptionsFromXML(...) before reading Options.");
			return null;
		}
		parameterName = parameterName.toLowerCase();
		if (options.containsKey(parameterName)) {
			ArrayList<String> list = options.get(parameterName);			
			int lastPosition = list.size() - 1;
			return list.get(lastPosition);
		} else {
			System.err.println("The given parameter.xml did not contain a parameterization for " + parameterName + ". Please check for correct spelling and configuration inside the Ultimate Framework program.");
			return null;
		}
	}

	/**
	 * Stores the result values in the path given by the "resultFilePrefix"
	 * parameter. Only the first call to any of the storeResult...() methods will have an actual effect. 
	 * If a method is called repeatedly an IOException will be thrown.
	 * 
	 * @param ObjFctNameValuePairs HashMap where all objective function names are mapped to their described values
	 * @throws IOException 
	 */
	public static void storeResults(HashMap<String, Double> ObjFctNameValuePairs, String additionalData) throws IOException{
		if (resultsStored){
			IOException e = new IOException("Results have already been written. Only first store...() call will have any effect");
			throw e;
		}
		// The flag is set before anything is written, so a failed write still blocks later calls.
		resultsStored = true;

		String fileName = getParameterValue("resultFilePrefix");
		File myFile = new File(escapePath(fileName));

		FileWriter outputFile = new FileWriter(myFile);
		// Ten fixed decimals with '.' as separator whatever the locale, so 0.5 becomes
		// "0.5000000000". Lines come out in HashMap order, not insertion order.
		DecimalFormat df = new DecimalFormat("0.0000000000");
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(symbols);

		if (ObjFctNameValuePairs != null)
			for (String name: ObjFctNameValuePairs.keySet()){
				outputFile.write("@result;" + name + ";" + df.format(ObjFctNameValuePairs.get(name)) + "\n");
			}
		
		if (additionalData != null){
			// "@data" on a line of its own is the marker getPreceedingProgramData looks for.
			outputFile.write("\n@data\n");
			outputFile.write(additionalData);
		}
		
		outputFile.flush();
		outputFile.close();
	}

	/**
	 * Will read and return the data stored after the "@data" marker in the
	 * result file of the previous job (given by the "prevJobResult" parameter).
	 * 
	 * @return All data stored at this position by the last program as one big chunk of data
	 */
	public static String getPreceedingProgramData(){
		// Returns everything after the first line equal to "@data", joined with "\n" and with no
		// trailing newline. Returns "" when there is no marker or the file cannot be read; in the
		// read-error case only a stack trace is printed.
		String previousResultFile = UFioHandler.getParameterValue("prevJobResult");
		String result = "";
		try{
			FileInputStream fstream = new FileInputStream(previousResultFile);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String strLine;

			//Read File Line By Line
			strLine = br.readLine();
			while (strLine != null && !strLine.equals("@data")){
				strLine = br.readLine();
			}
			strLine = br.readLine(); // Get the first line after that @data
			while (strLine != null){
				result += strLine;
				strLine = br.readLine();
				if (strLine != null)
					result += "\n";
			}
		}catch (Exception e){//Catch exception if any
			e.printStackTrace();
		}
		
		return result;
	}

	private static URI escapePath(String path) {
		path = path.replace("\\", "/");
		
		try {
			return new URI("file:///" + path.replace(" ", "%20"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
