package uf.core.jobManagement;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import uf.core.database.entities.Job;
import uf.core.database.entities.JobParamValue;
import uf.ui.perspectives.setup.SetupState;

/**
 * Provides and parser to parse XML data from a job to a file.
 * 
 */
public class ParameterXML {

	public static final String BLANK = "BLANK";

	/**
	 * Generates an XML document containing the job parameters and writes them
	 * to the given filename
	 * 
	 * @param job
	 *            The job whose parameters will be written to the XML file
	 * @param filename
	 *            The file to write the XML data to
	 */
	public static void generateXml(Job job, String filename) {

		// Parameter values come from the process selected in SetupState, not from an argument.
		List<JobParamValue> paramValues = job.getParamValues(SetupState.getInstance().getSelectedProcess().getId());

		// set up document
		Document doc = new Document();

		// generate new XML
		Element root = new Element("parameter");

		// add to document
		doc.setRootElement(root);

		// this will be result for all first jobs
		Element prevJobResult = new Element("prevJobResult");

		// The previous process is used only when the job has a previous job.
		uf.core.database.entities.Process prevProc = SetupState.getInstance().getPreviousProcess();

		// fill parameter xml once with path to previous job's result
		if (job.getPrevJob() != -1) {
			// Reached only when prevJob is not -1; otherwise prevJobResult is written empty, as
			// for all first jobs.
			Job prevJob = Job.get(job.getPrevJob(), prevProc.getId());
			prevJobResult.addContent(prevJob.getResultPath());
		}

		doc.getRootElement().addContent(prevJobResult);

		// add a element for the job's result file
		Element resultFile = new Element("resultFilePrefix");
		// The result path must already be set, which both JobCommitter paths do before calling
		// this method.
		resultFile.addContent(job.getResultPath());

		doc.getRootElement().addContent(resultFile);
		

		// fill parameter xml with parameter data
		for (JobParamValue temp : paramValues) {
			
			// Each parameter name becomes an element name, so JDOM rejects names that are not
			// valid XML names.
			Element newElement = new Element(temp.getParam().getParam_name());
			if (temp.getValue().getValue().equals(BLANK))
				newElement.addContent("");
			else
				newElement.addContent(temp.getValue().getValue());
			doc.getRootElement().addContent(newElement);
		}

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
