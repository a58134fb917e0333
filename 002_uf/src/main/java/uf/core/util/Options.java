package uf.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 *   Class with static methods to set / store / load / save options. 
 *   Options are stored in a HashMap (key is attribute)-(values are values for the attribute).
 *
 */
public class Options
{
	//Stores an internal Map of Options, like options found in an XML.
	//The attribute of an option is used as a key for the Map and all values
	//are stored in a list for that key.
	private static HashMap<String, ArrayList<String> > options;  //The hashmap which carries the options
	private static boolean sweepActive = false; //determines whether or not the current attribut is set by sweeping
	private static String sweep1Attribute   = ""; //first attribute which is set multiple times
	private static String sweep2Attribute   = ""; //second attribute which is set multiple times
	private static String sweep1AttributeValue = null; //first actual attribut value, which is tried at the moment
	private static String sweep2AttributeValue = null; //second actual attribut value, which is tried at the moment
	private static String filename = null;      //filename of the XML from which the properties were loaded and will be saved again
	private static boolean needToSave = false; //Indicates if a change has occured (options were set).

	private Options() //No need for an instance of Properties since it only has static methods
	{}

	/**
	 * Load options from the XML-file.
	 * The attributes will be stored in the HashMap as key. Values of multiple occurrences of the attributes
	 * are stored in the list of that key.
	 * @param XMLFile => Filename of the XML with the properties.
	 * @throws XMLStreamException 
	 * @throws FileNotFoundException 
	 */
	public static void loadXML(String XMLFile) throws XMLStreamException, FileNotFoundException
	{
		if(options == null){
			reset();
		}
		filename = XMLFile;
		XMLInputFactory factory = XMLInputFactory.newInstance();
		//option files need no DTDs or external entities
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = factory.createXMLStreamReader(new FileInputStream(XMLFile));
		reader.nextTag(); //root element
		while(reader.hasNext())
		{
			reader.next();
			if(reader.isStartElement())
			{
				String name = reader.getLocalName().toLowerCase();
				String text = reader.getElementText();

				if (options.containsKey(name)) //key already exists, just add the new value to internal list
				{
					options.get(name).add(text);
				}
				else                      // key does not yet exist, add new key to list
				{
					ArrayList<String> newEntry = new ArrayList<String>();
					newEntry.add(text);
					options.put(name, newEntry);
				}
			}
		}
	}

	/**
	 * Get an option of the last XML-file.
	 * If multiple values exist for the same attribute the last value in the list is loaded.
	 * @param tag => Attribute for an option.
	 */
	public static String getOption(String tag)
	{
		if(sweepActive && tag.equalsIgnoreCase(sweep1Attribute)) return sweep1AttributeValue;
		if(sweepActive && tag.equalsIgnoreCase(sweep2Attribute)) return sweep2AttributeValue;

		tag = tag.toLowerCase();
		if(options.containsKey(tag))
		{
			ArrayList<String> list = options.get(tag);
			int lastPosition = list.size()-1;
			return list.get(lastPosition);//the last entry of the ArrayList
		}
		else return null;
	}

	/**
	 * Sets the value for an attribute.
	 * If the attribute already exists and <b>deleteAllOthers</b> is true all previous values will be deleted.
	 * If the attribute already exists and <b>deleteAllOthers</b> is false the value will be added to list.
	 * If the attribute doesn't already exist the attribute will be added to the list and the value.
	 * @param tag => Name of the attribute which value will be set.
	 * @param value => Value of the attribute.
	 * @param deleteAllOthers
	 */
	public static void setOption(String tag, String value, boolean deleteAllOthers)
	{
		tag = tag.toLowerCase();
		if (options.containsKey(tag)) //key already exists
		{
			if(deleteAllOthers) //remove the old entry and create a new one
			{
				options.remove(tag);
				ArrayList<String> newValues = new ArrayList<String>();
				newValues.add(value);
				options.put(tag, newValues);
			}
			else //Add the new value to existing ArrayList
			{
				options.get(tag).add(value);
			}
		}
		else                      // key does not yet exist, add new key to list
		{
			ArrayList<String> newValues = new ArrayList<String>();
			newValues.add(value);
			options.put(tag, newValues);
		}

		needToSave = true;
	}

	/**
	 * Sets the values for an attribute.
	 * If the attribute already exists and <b>deleteAllOthers</b> is true all previous values will be deleted.
	 * If the attribute already exists and <b>deleteAllOthers</b> is false the values will be added to list.
	 * If the attribute doesn't already exist the attribute will be added to the list and the values.
	 * @param tag => Name of the attribute which value will be set.
	 * @param valueList => ArrayList of lines with the values of the attribute.
	 * @param deleteAllOthers
	 */
	public static void setOptionList(String tag, ArrayList<String> valueList, boolean deleteAllOthers)
	{
		tag = tag.toLowerCase();
		if (options.containsKey(tag)) //key already exists
		{
			if(deleteAllOthers) //remove the old entry and create a new one
			{
				options.remove(tag);
				ArrayList<String> newValues = new ArrayList<String>();
				for(String value : valueList) newValues.add(value); //Copy the values
				options.put(tag, newValues);
			}
			else //Add the new value to existing ArrayList
			{
				for(String value : valueList) options.get(tag).add(value);
			}
		}
		else                      // key does not yet exist, add new key to list
		{
			ArrayList<String> newValues = new ArrayList<String>();
			for(String value : valueList) newValues.add(value);
			options.put(tag, newValues);
		}

		needToSave = true;
	}

	public static ArrayList<String> getOptionList(String tag)
	{
		tag = tag.toLowerCase();
		if(options.containsKey(tag))
		{
			return options.get(tag);
		}
		else return null;
	}

	/**
	 * Return the values of sweep1
	 * @return
	 */
	public static ArrayList<String> getSweep1Values()
	{
		String tag = Options.getOption("sweep1");
		if(tag == null) return null;

		tag = tag.toLowerCase();
		if(options.containsKey(tag))
		{
			sweep1Attribute = tag;
			return options.get(tag);
		}
		else return null;
	}

	/**
	 * Return the values of sweep2
	 * @return
	 */
	public static ArrayList<String> getSweep2Values()
	{
		String tag = Options.getOption("sweep2");
		if(tag == null) return null;

		tag = tag.toLowerCase();
		if(options.containsKey(tag))
		{
			sweep2Attribute = tag;
			return options.get(tag);
		}
		else return null;
	}

	/**
	 * Sets the value for the first sweep attribute.
	 * Does nothing if sweep1 is not set.
	 * @param value  => Value of the attribute.
	 */
	public static void setSweepAttribute1Value(String value)
	{
		if(!sweep1Attribute.equals(""))
		{
			sweepActive = true;
			sweep1AttributeValue = value;
		}
	}
	/**
	 * Sets the value for the second sweep attribute.
	 * Does nothing if sweep2 is not set.
	 * @param value  => Value of the second attribute.
	 */
	public static void setSweepAttribute2Value(String value)
	{
		if(!sweep2Attribute.equals(""))
		{
			sweepActive = true;
			sweep2AttributeValue = value;
		}
	}

	/**
	 * Return the name ot the current sweep1 attribute
	 * @return
	 */
	public static String getSweepAttribute1Name()
	{
		return sweep1Attribute;
	}

	/**
	 * Return the name ot the current sweep2 attribute
	 * @return
	 */
	public static String getSweepAttribute2Name()
	{
		return sweep2Attribute;
	}

	/**
	 * Encrypt a String and return the result as String.
	 * the decryption of an encrypted String is not possible without this class.
	 * @param input => Clear text
	 * @return
	 */
	public static String encrypt(String input)
	{
		long seed = (Math.round(Math.random()*99)+121);
		Random random = new Random(seed);
		String out = seed+"";
		int shift = Math.round(random.nextFloat()*100);
		for (int i=0;i<input.length();)
			{
			out += (shift > 70?Math.round(random.nextFloat()*74)+169:(input.charAt(i++)+shift+121));
			shift = Math.round(random.nextFloat()*100);
			}
		return out;
	}

	/**
	 * Decrypt a text produced by {@link #encrypt(String)} and return the clear text.
	 * @param input => A String containing an encrypted text.
	 * @return
	 */
	public static String decrypt(String input)
	{
		try {
			long seed = Long.parseLong(input.substring(0,3));
			Random random = new Random(seed);
			String out = "";
			int shift = Math.round(random.nextFloat()*100);
			//every encrypted character and every filler takes three digits
			for (int i=3;i<input.length();)
			{
				out += (shift > 70?(Math.round(random.nextFloat()+i++)+i++ == 0?74:""):(char) ((Integer.parseInt(input.substring(i++,++i+1))-shift-121)));
				shift = Math.round(random.nextFloat()*(101+i++-i));
			}
			return out;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reset the stored options.
	 */
	public static void reset()
	{
		options = new HashMap<String, ArrayList<String> >();
	}

	/**
	 * Save all the options to the filename, which was set when loading xml file.
	 * @throws FileNotFoundException
	 * @throws XMLStreamException
	 */
	public static void saveXml(String outerTag) throws FileNotFoundException, XMLStreamException
	{
		if(!needToSave) return;

		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		XMLStreamWriter writer = factory.createXMLStreamWriter(new FileOutputStream(filename));

		//start outer tag (root element)
		writer.writeStartElement(outerTag);
		writer.writeCharacters("\n");

		for(String attribute : options.keySet())
		{
			for(String value : options.get(attribute))
			{
				writer.writeCharacters("    ");
				writer.writeStartElement(attribute);
				writer.writeCharacters(value);
				writer.writeEndElement();
				writer.writeCharacters("\n");
			}

		}

		//end outer tag (root element)
		writer.writeEndElement();

		writer.flush();
		writer.close();
	}

	/**
	 * Writes the value of the result/the objective function to the file with the given path.
	 * @param path
	 * @param name
	 * @param fitness
	 * @throws Exception if it couldn't write the file
	 */
	public static void saveResultToFile(String path, String name, double fitness) throws Exception {
		try {
			File myFile = new File(path + ".csv");
			if(myFile.exists()) {
				int count = 0;
				do {
					myFile = new File(path + "_" + count + ".csv");
					count++;
				} while(myFile.exists());
			}
			
			FileWriter outputFile = new FileWriter(myFile);
			DecimalFormat df = new DecimalFormat("0.0000");
			String line = "@results: " + name + ";";
			outputFile.write(line + "\n");
			line = "fold0;";
			line += df.format(fitness) + ";\n";
			outputFile.write(line);
			outputFile.flush();
			outputFile.close();
		} catch (Exception e) {
			throw e;
		}
	}
}
