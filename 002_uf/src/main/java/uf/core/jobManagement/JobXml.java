package uf.core.jobManagement;

import java.io.FileWriter;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import uf.core.util.Options;

/**
 * Provides and XML wrapper for a job. Is used to run a job on the cluster by
 * submitting the constructed XML document as job to the HPC scheduler.
 * 
 */
public class JobXml {

	/**
	 * Used to remember whether an XML document is open or not.
	 */
	private boolean xmlOpen;

	private Document m_XMLdoc;
	private Element m_root;
	private Element m_tasks;

	// Define cluster priority, defaults to AboveNormal
	private static String jobTemplate = "";
	/**
	 * Static, so options loaded by any instance apply to every later document, including
	 * generateXml.
	 */
	private static String priority = "AboveNormal";
	private boolean requestSpecialNodes = false;// TODO: Make this configurable
	private String specialNode = "node07.example";

	/**
	 * Marks the XML document as not open and loads priority and template from
	 * the options.
	 */
	public void JobXML() {
		// This is a plain method that does not run on construction; openXMLTaskList loads the same
		// options.
		xmlOpen = false;

		// An empty clusterPriority keeps the current priority, while an empty template replaces
		// the current one.
		if (Options.getOption("clusterPriority") != null && !Options.getOption("clusterPriority").equals(""))
			priority = Options.getOption("clusterPriority");

		if (Options.getOption("template") != null)
			jobTemplate = Options.getOption("template");
	}

	/**
	 * Sets specific templates.
	 */
	public void setTemplate(String template) {
		// The field is static, so this changes the template for every instance; opening a task
		// list overwrites it when the template option is set.
		jobTemplate = template;
	}

	/**
	 * Opens an XML task list, which is called to create a new job, to which
	 * tasks can be added by calling addTaskToXML
	 */
	public void openXMLTaskList() {
		// Calling this again while a list is open keeps the existing list and its tasks.
		if (!xmlOpen) {
			// tasks
			m_tasks = new Element("Tasks");

			// load cluster priority from options
			if (Options.getOption("clusterPriority") != null && !Options.getOption("clusterPriority").equals(""))
				priority = Options.getOption("clusterPriority");
			if (Options.getOption("template") != null)
				jobTemplate = Options.getOption("template");

			// set xmlOpen to true
			xmlOpen = true;
		}
	}

	/**
	 * Adds a new task to the XML tree, must be called between
	 * openXMLTaskList() and writeXMLTaskListToFile()
	 * 
	 * @param taskName
	 *            The name of the task to be added
	 * @param commandLine
	 *            The command line which runs the task
	 */
	public void addTaskToXML(String taskName, String commandLine) {
		// Without an open list the task is dropped.
		if (xmlOpen) {
			Element task = new Element("Task");
			// Each task is limited to exactly one processor.
			task.setAttribute("MaximumNumberOfProcessors", "1");
			task.setAttribute("MinimumNumberOfProcessors", "1");
			task.setAttribute("Name", taskName);
			task.setAttribute("CommandLine", commandLine);
			m_tasks.addContent(task);
		}
	}

	/**
	 * Writes a formated XML document into a file
	 * 
	 * @param projectName
	 *            The project name
	 * @param jobName
	 *            The job name
	 * @param fileName
	 *            The file to write the XML data to
	 * @param jobPostfix
	 *            A postfix that may be added to distinguish among jobs run
	 *            multiple times (optional)
	 */
	public void writeXMLTaskListToFile(String projectName, String jobName, String fileName, String jobPostfix) {
		// Writes once per open; afterwards xmlOpen is false until openXMLTaskList creates a new
		// Tasks element.
		if (xmlOpen) {
			// generate new XML project
			m_root = new Element("Job");
			m_root.setAttribute("AutoCalculateMax", "true");
			m_root.setAttribute("AutoCalculateMin", "true");
			m_root.setAttribute("Priority", priority);

			// E.g. job name 3_svm_5-12 with postfix run2 becomes 3_svm_5-12_run2.
			String addition = jobPostfix.equals("") ? "" : "_" + jobPostfix;
			m_root.setAttribute("Name", jobName + addition);

			m_root.setAttribute("Project", projectName);
			m_root.setAttribute("JobTemplate", jobTemplate);

			// The flag is false and has no setter, so RequestedNodes is never written.
			if (requestSpecialNodes)
				m_root.setAttribute("RequestedNodes", specialNode);

			m_root.addContent(m_tasks);

			// make XML document formated
			m_XMLdoc = new Document();
			m_XMLdoc.setRootElement(m_root);
			XMLOutputter out = new XMLOutputter(Format.getPrettyFormat().setLineSeparator("\n"));
			try {
				// If output throws, the writer stays open and the error is only printed; the list
				// is closed either way.
				FileWriter writer = new FileWriter(fileName);

				out.output(m_XMLdoc, writer);

				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			xmlOpen = false;
		}
	}

	/**
	 * Generates an XML document containing the given parameters and writes them
	 * to the given filename
	 * 
	 * @param name
	 *            The name of the job in the XML document
	 * @param project
	 *            The name of the project in the XML document
	 * @param commandLine
	 *            The name of the commandLine in the XML document
	 * @param filename
	 *            The file to write the XML data to
	 */
	public static void generateXml(String name, String project, String commandLine, String filename) {
		// set up document
		Document doc = new Document();

		// generate new XML
		Element root = new Element("Job");
		// Uses the static priority and template last loaded by any instance, or the defaults.
		root.setAttribute("Priority", priority);
		root.setAttribute("Name", name);
		root.setAttribute("Project", project);
		root.setAttribute("JobTemplate", jobTemplate);

		// add to document
		doc.setRootElement(root);

		// add task element to root
		Element tasks = new Element("Tasks");
		Element task = new Element("Task");
		task.setAttribute("MaximumNumberOfProcessors", "1");
		task.setAttribute("MinimumNumberOfProcessors", "1");
		task.setAttribute("CommandLine", commandLine);
		tasks.addContent(task);
		root.addContent(tasks);

		// make XML document formated
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat().setLineSeparator("\n"));
		try {
			FileWriter writer = new FileWriter(filename);

			out.output(doc, writer);

			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
