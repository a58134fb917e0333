package uf.core.util;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

import uf.Activator;

/**
 *   Class with some small helper tools
 *
 */
public class Tools
{
	public static final char    OS_DELIMITER = isLinux() ? '/' : '\\';   //Delimiter of system (System dependent)
	public static final char    OS_CP_CONCAT = isLinux() ? ':' : ';';    //classpath-concatener (System dependent)
	public static final String SYSTEM_FONT    = Display.getDefault().getSystemFont().toString();
	public static final String[] runnerLibs   = {"UFRunner.jar", "guava-r07.jar", "jdom.jar", "mysql-connector-java-5.1.13-bin.jar", "org.eclipse.equinox.common.jar", "org.eclipse.swt.win32.jar", "sqlite-jdbc-3.7.2.jar"};

	/**
	 * Returns the absolute path for relative paths used in plugin.<br>
	 * If a absolute path is given it is just returned.<br>
	 * If a relative path is given the method returns the absolute path of the relative path.
	 * @param relativePath => Path used in the plugin
	 * @return => String: absolute path of the path used in the plugin
	 */
	public static String getAbsolutePath(String relativePath)
	{
		final Activator activator = Activator.getDefault();
		Bundle bundle = activator.getBundle();

		Path path = new Path(relativePath);
		if (path.isAbsolute()) return path.toString();

		final URL url = FileLocator.find(bundle, path, Collections.EMPTY_MAP);
		URL fileUrl = null;
		if (url == null) return null;

		try {
			fileUrl = FileLocator.toFileURL(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		File file = new File(fileUrl.getPath());
		return file.getAbsolutePath();
	}

	/**
	 * Returns the {@link DecimalFormat}.
	 * The {@link DecimalFormat} will have a US locale formatting.
	 * @return => NumberFormat: The default {@link DecimalFormat}
	 */
	public static DecimalFormat getFormat()
	{
		Locale l = new Locale("en", "US");
		NumberFormat nf = NumberFormat.getNumberInstance(l);
		DecimalFormat df = (DecimalFormat) nf;
		df.applyPattern("#.#########");
		return df;
	}

	/**
	 * Returns true if operating system is linux.
	 * @return
	 */
	public static boolean isLinux()
	{
		return System.getProperty("os.name").toLowerCase().equals("linux");
	}

	/**
	 * Returns true if operating system is windows.
	 * @return
	 */
	public static boolean isWindows()
	{
		return System.getProperty("os.name").toLowerCase().contains("windows");
	}

	/**
	 * Returns the language of the system running this plugin.
	 * @return => String: the current lanugage of the system
	 */
	public static String getSystemLanguage()
	{
		return System.getProperty("user.language");
	}

	/**
	 * Returns true, if MySQL is used as database
	 * @return
	 */
	public static boolean isMySQL(){
		boolean back = false;
		String dbType = "";

		if(Options.getOption("dbtype")!= null)
			dbType = Options.getOption("dbtype");

		back = dbType.contains("mysql");

		return back;
	}





	/**
	 * Returns an ArrayList that holds all elements from the two given ArrayLists
	 * (it's alright if there are doppelgangers)
	 * @param one
	 * @param two
	 */
	public static <T> ArrayList<T> unionArrayLists( ArrayList<T> one, ArrayList<T> two ){

		HashSet<T> result = new HashSet<T>();

		result.addAll(one);
		result.addAll(two);

		return new ArrayList<T>(result);

	}

	/**
	 * returns a list with elements of subClass
	 * no, this is not a joke, you'll really need this to cast List types :-)
	 * @param clazz
	 * @param c
	 * @return
	 */
	public static <T> List<T> castList(Class<? extends T> clazz, Collection<?> c) {
		List<T> r = new ArrayList<T>(c.size());
		for(Object o: c)
			r.add(clazz.cast(o));
		return r;
	}

	/**
	 * Returns the UNC to netDrive if there is any, otherwise null.
	 * @param netDrive, eg. m: or Q:
	 * @return the UNC String if there is one, otherwise null
	 * @throws IOException
	 */
	public static String getUNC(String netDrive) throws IOException
	{
		Process p = Runtime.getRuntime().exec("net use " + netDrive);
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String s = null;
		String unc = null;
		while ((s = in.readLine()) != null)
		//Remotename         \\Server\Share
		{
			if(s.startsWith("Remotename"))
			{
				unc = s.substring(12).trim();
			}
		}
		return unc;
	}

	public static String getJobStatusFromCluster(Integer jobID)
	{
		String cluster = "";
		if(Options.getOption("cluster") != null)
			cluster = Options.getOption("cluster");
		String command = "job view " + jobID + " /scheduler:" + cluster;
		String result = "";
		try{
			Runtime r = Runtime.getRuntime();
			Process p = r.exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				if(inputLine.contains("State"))
				{
					result = inputLine;
				}
			}
			in.close();
		}
		catch(Exception e)
		{
			System.out.println(e);
		}

		// Without a State line (e.g. the command failed) the status is empty.
		String[] split = result.split(" : ");
		String status = split.length > 1 ? split[1].trim() : "";

		return status;
	}

	public static String getUserDomain()
	{
		String result = "";
		try{
			Runtime r = Runtime.getRuntime();
			Process p = r.exec("cmd.exe /C echo %USERDOMAIN%");
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				result = inputLine;
			}
			in.close();
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		return result + "\\";
	}

	public static String getJobIdFromString(String s)
	{
		if(s == null)
			return null;
		if(s.equals(""))
			return null;
		//get jobid from line like: Job has been submitted. ID: 123456.multi
		int first = s.indexOf(":");
		int last = s.lastIndexOf(".");
		String id = "blubber";
		if(first >= 0 && last >= 0)
		{
			id = s.substring(first+2, last);
			try{
				Integer.parseInt(id);
			}
			catch(NumberFormatException e)
			{
				return null;
			}
			return id;
		}
		return null;
	}

	/**
	 * The scheduler's job submit with the given account, as one argument a value, so no quote or
	 * space in a value is read by a shell; its output goes to redirectOutput + "Output.txt" and
	 * "Error.txt". The scheduler takes the password only as its /password: argument.
	 */
	public static ProcessBuilder createJobSubmitWithGivenUserAndPass(String username, String password, String cluster, String template, String jobFile, String redirectOutput)
	{
		String domain = getUserDomain();
		ProcessBuilder command = new ProcessBuilder("job", "submit", "/user:" + domain + username, "/password:" + password,
				"/jobfile:" + jobFile, "/jobtemplate:" + template, "/scheduler:" + cluster);
		command.redirectOutput(new File(redirectOutput + "Output.txt"));
		command.redirectError(new File(redirectOutput + "Error.txt"));
		return command;
	}

	public static String[] parseOutputFromSubmitCommand(String filename)
	{
		String[] value = new String[2]; //[0] = success?, [1] = jobid/error-message
		value[0] = "";
		value[1] = "";
		ArrayList<String> outputFile = new ArrayList<String>();
		ArrayList<String> errorFile = new ArrayList<String>();

		try
		{
			//read output
			String strLine="";
			FileInputStream fstream = new FileInputStream(filename + "Output.txt");
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			while ((strLine = br.readLine()) != null)
			{
				outputFile.add(strLine);
			}

			in.close();
		}
		catch (Exception e)
		{//Catch exception if any
			System.err.println("Error: " + e.getMessage());
		}

		try
		{
			//read error output
			String strLine="";
			FileInputStream fstream = new FileInputStream(filename + "Error.txt");
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			while ((strLine = br.readLine()) != null)
			{
				errorFile.add(strLine);
			}

			in.close();
		}
		catch (Exception e)
		{//Catch exception if any
			System.err.println("Error: " + e.getMessage());
		}

		boolean readError = true;
		for( int i = 0 ; i < outputFile.size(); i++)
		{
			if(outputFile.get(i).contains("Job has been submitted")){
				value[0] = "true";
				readError = false;
				value[1] = getJobIdFromString(outputFile.get(i));
				break;
			}
		}
		if(readError)
		{
			for (int i = 0 ; i < outputFile.size(); i++)
			{
				value[0] = "false";
				value[1] = outputFile.get(i);
				break;
			}
		}
		return value;
	}



	/**
	 * 
	 * @param address
	 * @param howMany
	 * @param monitor
	 * @return Returns the number of ping echos.
	 */
	public static int ping(String address, int howMany, IProgressMonitor monitor)
	{
		int count = 0;

		if(monitor != null)
		{
			monitor.setTaskName("Executing ping: " + address);
			monitor.subTask("Pings send: " + count + "/" + howMany);
		}

		String lang = Tools.getSystemLanguage();
		String pingResult = "";
		String pingCmd = "";
		String keyWord = "";
		String timeout = "";
		if(Tools.isLinux())
		{
			pingCmd = "ping -c " + howMany + " " + address;
			keyWord = "bytes from";
			timeout = "blubberblubber";
		}
		else if(Tools.isWindows())
		{
			pingCmd = "ping " + address;
			if(lang.equals("de")){
				keyWord = "Antwort";
				timeout = "Anforderung";
			}
			else if(lang.equals("en")){
				keyWord = "Reply";
				timeout = "timed out";
			}
		}
		try{
			Runtime r = Runtime.getRuntime();
			Process p = r.exec(pingCmd);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				if(inputLine.contains(keyWord) || inputLine.contains(timeout))
				{
					if(monitor != null) //update monitor
					{
						monitor.worked(1);//update monitor
						monitor.subTask("Pings send: " + (++count) + "/" + howMany);
					}
				}
				//add current Line to the result of the ping
				pingResult += inputLine;
			}
			in.close();
		}
		catch(Exception e)
		{
			System.out.println(e);
		}

		int received = 0;

		if(Tools.isLinux())
		{
			int pos = pingResult.lastIndexOf("received");
			if(pos!=-1)
			{
				String temp = pingResult.substring(pos-2,pos-1);
				received = Integer.parseInt(temp);
			}
		}
		else if(Tools.isWindows())
		{
			int pos = -1;
			if(lang.equals("en")){
				pos = pingResult.lastIndexOf("Lost");
			}
			else if(lang.equals("de")){
				pos = pingResult.lastIndexOf("Verloren");
			}
			if(pos!=-1)
			{
				String temp = pingResult.substring(pos-3,pos-2);
				received = Integer.parseInt(temp);
			}
		}
		return received;
	}

	/**
	 * Checks if the string can be parsed to a double.
	 * @param s
	 * @return
	 */
	public static boolean isReal(String s)
	{
		try
		{
			Double.parseDouble(s);
		}
		catch (NumberFormatException nfe) { return false; }
		return true;
	}

	/**
	 * Checks if string can be parsed to an int.
	 * @param s => String
	 * @return => true if the string contains a number.
	 */
	public static boolean isInteger(String s)
	{
		return s.matches("[+-]?([1-9][0-9]*)|0*");
	}

	/**
	 * Returns a Color based on the given integer, which represents a color that can be called via Display.getCurrent().getSystemColor(int).<br>
	 * For a list of possible integers look at the constants in SWT.java.
	 * 
	 * @param color => int: An integer representing a color, that can be called via Display.getCurrent().getSystemColor(int). Example: SWT.COLOR_GREEN
	 * @return => Color: The color of the given integer, based on the current display. (Mind that the color of the odd flavored os can vary from this method!)
	 */
	public static Color getColor(int color)
	{
		org.eclipse.swt.graphics.Color resultColor = Display.getCurrent().getSystemColor(color);
		return new Color(resultColor.getRed(),resultColor.getGreen(),resultColor.getBlue());
	}

	/**
	 * Converts the given org.eclipse.swt.graphics.RGB to a java.awt.Color
	 * 
	 * @param color => RGB: A color of type org.eclipse.swt.graphics.RGB
	 * @return => Color: The same color as {@link Color}
	 */
	public static Color convertToColor(RGB color)
	{
		return new Color(color.red,color.green,color.blue);
	}

	/**
	 * Converts the given java.awt.Color to org.eclipse.swt.graphics.Color
	 * 
	 * @param color => Color: A color of type java.awt.Color
	 * @return => Color: The same color as org.eclipse.swt.graphics.Color
	 */
	public static org.eclipse.swt.graphics.Color convertToSWTColor(Color color)
	{
		return new org.eclipse.swt.graphics.Color(null, color.getRed(),color.getGreen(),color.getBlue());
	}

	public static String getRunnerString()
	{
		String result = "";
		String sharedFolder = Options.getOption("sharedFolder");
		sharedFolder = sharedFolder + OS_DELIMITER;
		sharedFolder = sharedFolder.replace(" ", "\" \"");
		for(int current = 0; current < runnerLibs.length; current++)
		{
			if(current < runnerLibs.length -1)
				result += sharedFolder + runnerLibs[current] + OS_CP_CONCAT; 
			else
				result += sharedFolder + runnerLibs[current];
		}
		return result;
	}

	public static String getDateFromVersionNumber(String versionNumber){
		long dateLong = Long.parseLong(versionNumber);
		DateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		String formattedDate = f.format(new Date(dateLong));
		return formattedDate;
	}

	public static int nthIndexOf(String string, String token, int index)
	{
		int j = 0;
		for (int i = 0; i < index; i++) {
			j = string.indexOf(token, j + 1);
			if (j == -1) break;
		}
		return j;
	}

	public static String quotePath(String path){
		boolean networkPath = false;

		if(path.startsWith("\\\\") || path.startsWith("//"))
		{
			path = path.substring(2);
			networkPath = true;
		}



		//surround every path segment with quotes
		path = path.replace("\\", "/");
		path = path.replace("/", "\"/\"");
		path = path + "\"";
		if(networkPath){
			path = "\\\\\"" + path;
		}
		else path = path.replaceFirst("\"", "");
		return path;
	}

	public static final void copyInputStream(InputStream in, OutputStream out)
	throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		while((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);

		in.close();
		out.close();
	}

	public static final void unzip(String filepath, String destPath) {
		try {
			ZipFile zipFile = new ZipFile(filepath);
			Enumeration<? extends ZipEntry > entries = zipFile.entries();
			ZipEntry entry;

			while(entries.hasMoreElements()) {
				entry = entries.nextElement();
				if(entry.isDirectory()) {
					//means it's a folder
					System.err.println("Extracting directory: " + entry.getName());
					entryTarget(destPath, entry.getName()).mkdir();
					continue;
				}
				System.err.println("Extracting file: " + entry.getName());
				File target = entryTarget(destPath, entry.getName());
				copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(target)));
			}
			zipFile.close();
		} catch (IOException ioe) {
			Tools.logToFile(ioe.getMessage());
			System.err.println("Unhandled exception:");
			ioe.printStackTrace();
			return;
		}

	}

	private static File entryTarget(String destPath, String entryName) throws IOException
	{
		File base = new File(destPath + "/").getCanonicalFile();
		File target = new File(destPath + "/" + entryName).getCanonicalFile();
		if(!target.toPath().startsWith(base.toPath()))
			throw new IOException("Zip entry is outside of the target directory: " + entryName);
		return target;
	}

	public static void logToFile(String logmsg)
	{
		FileWriter fstream;
		try {
			fstream = new FileWriter(getAbsolutePath("log.txt"));
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(logmsg+"\n");
			out.close();
		} catch (Exception e) {
			//Catch exception if any
			System.err.println("Error: " + e.getMessage());
		}

	}

}
