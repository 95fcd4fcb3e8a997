/*
 * Builds the files a WMQ plugin template places in a user's project: a template.wmq configuration,
 * optionally an orchestration file, and a template.mqsc under each requested subfolder.
 * getConfigurationFiles loads the base template, then pluginDataTranslation walks the plugin
 * data's sections recursively through handleSection. That walk appends create and deploy
 * fragments, picks an orchestration template, strips placeholders for empty fields and hands the
 * other values to populateDictionaryData. The buffers and flags below are instance state filled
 * during that walk and read afterwards, so the translation has to finish before any file content
 * is produced. Subclasses supply every template stream.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.templates;

import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.template.AbstractTemplateHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement
public abstract class WmqTemplate extends AbstractTemplateHandler<String> implements IPluginTemplate
{
	private static final long serialVersionUID = 298566003136121814L;
	private static final Log log = LogFactory.getLog(WmqTemplate.class);
	private StringBuffer wmqFileData = new StringBuffer();
	private StringBuffer orchestrationData = new StringBuffer();
	/**
	 * Template.mqsc text: each enabled deploy section appends to it, and the same text is written
	 * under every subfolder.
	 */
	private final StringBuffer wmqTemplateMQSCFileData = new StringBuffer();
	/**
	 * Set by an orchestration section and cleared again when the chosen type is "Already Created".
	 */
	private boolean needsOrchestration = false;
	private boolean createSubFolders = false;
	private String rootFolder;
	/**
	 * Raw comma-split FOLDERS_TO_INCLUDE value; it is assigned together with createSubFolders, so
	 * it is non-null whenever that flag is true.
	 */
	private String[] subFolders;


	public PluginType getPluginType()
	{
		return PluginType.template;
	}

	@Override
	public void init()
	{
		super.init();
	}

	/**
	 * gets the configuration file to be placed in the user's project.
	 *
	 * @return the configuration file to be placed in the user's project.
	 */
	public Map<File, InputStream> getConfigurationFiles() throws IOException
	{
		// The configuration text restarts from the base template on each call; section fragments
		// are appended to this buffer later.
		this.wmqFileData =  new StringBuffer(FileServices.streamToString(getTemplateFile()));

		final Map<File, InputStream> configuration = new HashMap<File, InputStream>();

		// This must run before the filter and the writes below, because it fills wmqFileData,
		// orchestrationData, the flags and the folder settings.
		pluginDataTranslation();
		// A create value not given (left out, or not left in template.wmq) has no dictionary entry: its task entry is dropped.
		for (String key : new String[] {"QMGR_DESCRIPTION", "QMGR_DEAD_LETTER_QUEUE", "QMGR_LISTENER_PORT"}) {
			// A key counts as absent when its placeholder was already stripped from wmqFileData or
			// it has no field value. For QMGR_LISTENER_PORT, the regex deletes an element such as
			// <entry key="p">@@QMGR_LISTENER_PORT@@</entry> together with the whitespace before
			// it.
			if (wmqFileData.indexOf("@@" + key + "@@") < 0 || getPluginData().getFieldValue(key) == null) {
				orchestrationData = new StringBuffer(orchestrationData.toString().replaceAll("\\s*<entry [^>]*>@@" + key + "@@</entry>", ""));
			}
		}

		final String orchestrationFilePath = ProjectFilesHelper.getOrchestrationFilePath(getProject());
		if(log.isDebugEnabled())
			log.debug("needsOrchstration: " + needsOrchestration + " Project: " + getProject());
		// The orchestration file is added only when a section asked for one and both the project
		// and its orchestration path resolve.
		if (needsOrchestration && getProject() != null && orchestrationFilePath != null)
		{
			if(log.isDebugEnabled())
				log.debug("Adding orchestration file to project.");
			configuration.put(new File(orchestrationFilePath), FileServices.stringToStream(orchestrationData.toString()));
		}

		final String projectRoot = ProjectFilesHelper.getProjectRoot(getProject());
		// The configuration file that the orchestration's deployment task reads.
		configuration.put(new File(projectRoot + File.separatorChar + "wmq" + File.separatorChar + "template.wmq"), FileServices.stringToStream(wmqFileData.toString()));
		if(log.isDebugEnabled())
			log.debug("createSubFolders: " + createSubFolders + " Project: " + getProject());
		if (createSubFolders && getProject() != null && projectRoot != null)
		{
			if(log.isDebugEnabled())
				log.debug("Adding subfolders to the project.");

			// Subfolder names are trimmed when the path is built, so "a, b" yields folders "a" and
			// "b".
			for(String subfolder : subFolders)
			{
				//If this project doesn't have the root folder add a dummy file so that the root folder gets created
				final String MqscBaseDirectory = projectRoot + File.separatorChar + "wmq" + File.separatorChar + "mqsc";
				// The trailing separator lets the dummy file name below be appended directly,
				// placing the file inside the root folder.
				final String MqscRootDirectory = MqscBaseDirectory + File.separatorChar + rootFolder + File.separatorChar;
				assertWithinDirectory(new File(MqscBaseDirectory), new File(MqscRootDirectory));
				// This checks the real file system, so a root folder that already exists gets no
				// dummy file.
				if(!new File(MqscRootDirectory).isDirectory())
				{
					configuration.put(new File(MqscRootDirectory + ".mvdummyfile"), FileServices.stringToStream("DummyFileCreatedByJalviLia"));
				}

				final String subFolderAndTemplateFilePath = MqscRootDirectory + subfolder.trim() + File.separatorChar + "template.mqsc";
				// A subfolder such as "../x" resolves outside the root folder, and the IOException
				// it triggers ends the whole method without returning any files.
				assertWithinDirectory(new File(MqscRootDirectory), new File(subFolderAndTemplateFilePath));
				log.debug("Adding subfolder and template file: " + subFolderAndTemplateFilePath);
				configuration.put(new File(subFolderAndTemplateFilePath), FileServices.stringToStream(wmqTemplateMQSCFileData.toString()));
			}
		}

		return configuration;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparison. Appending the separator
	 * keeps "/base2" from passing as inside "/base". The base path itself is accepted.
	 */
	private static void assertWithinDirectory(File baseDirectory, File target) throws IOException
	{
		final String basePath = baseDirectory.getCanonicalPath();
		final String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
			throw new IOException("Path " + target.getPath() + " is outside of " + baseDirectory.getPath());
	}

	/**
	 * Walks Plugin Data and parses the tree substituting in values per field
	 */
	private void pluginDataTranslation()
	{
		final PluginData pluginData = super.getPluginData();

		if (log.isDebugEnabled() && pluginData.getFields() != null)
		{
			// Log all top level fields
			for (DynamicField field : pluginData.getFields())
			{
				log.debug(field.getFieldKey());
				log.debug(field.getFieldValue());
			}
		}

		// Passed unchanged to every section and subsection, so populateDictionaryData always
		// receives null here.
		String fieldConcatenator = null;

		if (pluginData.getSections() != null)
		{
			for (PluginTemplateSection pluginTemplateSection : pluginData.getSections())
			{
				handleSection(pluginTemplateSection, fieldConcatenator);
			}
		}
	}

	private void handleSection(PluginTemplateSection pluginTemplateSection, String fieldConcatenator)
	{
		log.debug("=========================================================");
		log.debug("Section:         " + pluginTemplateSection.getSectionKey());
		log.debug("Section Header:  " + pluginTemplateSection.getHeader());
		log.debug("Section Parent:  " + pluginTemplateSection.getParentSectionKey());
		log.debug("Section Enabled: " + pluginTemplateSection.isEnabled());

		if (!pluginTemplateSection.isEnabled())
			return;

		// Section keys are matched by substring, so a single section can trigger several of the
		// branches below.
		if (pluginTemplateSection.getSectionKey().contains("deployQueueManager"))
		{
			populateWmqDeployQmgrFileProvider();

			if(pluginTemplateSection.getFields() != null)
			{
				for (DynamicField field : pluginTemplateSection.getFields())
				{
					log.debug("   Field Key:     " + field.getFieldKey());
					log.debug("   Field Value:   " + field.getFieldValue());

					if(field.getFieldKey().equals("ROOT_FOLDER"))
						rootFolder = field.getFieldValue();
					if(field.getFieldKey().equals("FOLDERS_TO_INCLUDE"))
					{
						// No trimming happens here; surrounding spaces are removed only when each
						// path is built.
						subFolders = field.getFieldValue().split(",");
						createSubFolders = true;
					}
				}
			}
		}

		if (pluginTemplateSection.getSectionKey().contains("QMGR_CREATE_FLAG"))
			populateWmqCreateQmgrFileProvider();

		//Pick the orchestration template from the first createOrchestrationOfType field
		if (pluginTemplateSection.getSectionKey().contains("orchestration"))
		{
			//An orchestration section means an orchestration file is needed unless it was already created
			needsOrchestration = true;

			if(pluginTemplateSection.getFields() != null)
			{
				for (DynamicField field : pluginTemplateSection.getFields())
				{
					log.debug("   Field Key:     " + field.getFieldKey());
					log.debug("   Field Value:   " + field.getFieldValue());

					// Only the first createOrchestrationOfType field is used. A value matching
					// none of the four options leaves orchestrationData unchanged while
					// needsOrchestration stays true.
					if(field.getFieldKey().equals("createOrchestrationOfType"))
					{
						if (field.getFieldValue().equals("Already Created"))
							needsOrchestration = false;
						if (field.getFieldValue().equals("Create Queue Manager Only"))
							populateOrchestrationFileProvider(getCreateQueueManagerOnlyOrchestrationTemplateFile());
						if (field.getFieldValue().equals("Deploy to Queue Manager Only"))
							populateOrchestrationFileProvider(getDeployQueueManagerOnlyOrchestrationTemplateFile());
						if (field.getFieldValue().equals("Create and Deploy to Queue Manager"))
							populateOrchestrationFileProvider(getCreateAndDeployOrchestrationTemplateFile());
						break;
					}
				}
			}
		}

		// Every field of the section is processed here, including those already handled above such
		// as ROOT_FOLDER.
		if (pluginTemplateSection.getFields() != null)
		{
			for (DynamicField field : pluginTemplateSection.getFields())
			{
				log.debug("   Field Key:     " + field.getFieldKey());
				log.debug("   Field Concat:  " + fieldConcatenator);
				log.debug("   Field Value:   " + field.getFieldValue());

				// If they selected none or left the value empty, remove the entry from the mqsc
				if (field.getFieldValue().equalsIgnoreCase("null") || field.getFieldValue().equalsIgnoreCase("none") || field.getFieldValue().isEmpty())
					removeEntryFromWmqFile(field.getFieldKey());

				//If it has a value, it is not null/none/not empty and it is not the create orchestration type, then populate the dictionary data
				if (!(field.getFieldValue().equalsIgnoreCase("null") || field.getFieldValue().equalsIgnoreCase("none") || field.getFieldValue().isEmpty()) && !field.getFieldKey().equalsIgnoreCase("createOrchestrationOfType"))
				{
					populateDictionaryData(field.getFieldKey(), field.getFieldValue(), fieldConcatenator);
				}
			}
		}

		// Subsections are visited only after their parent's own fields, and the early return above
		// skips the subsections of a disabled section.
		if (pluginTemplateSection.getSections() != null)
		{
			for (PluginTemplateSection pluginTemplateSubSection : pluginTemplateSection.getSections())
			{
				handleSection(pluginTemplateSubSection, fieldConcatenator);
			}
		}
		fieldConcatenator = null;
	}

	private void removeEntryFromWmqFile(final String fieldKey)
	{
		log.debug("   Removing DictionaryEntry   :     @@" + fieldKey + "@@");
		log.debug("   String To Search :     " + wmqFileData.toString());
		int start = wmqFileData.indexOf("@@" + fieldKey + "@@");
		// Adding 4 covers the two "@@" pairs. For key "PORT" found at index 10, characters 10 to
		// 17 ("@@PORT@@") are removed.
		int end = start + fieldKey.length() + 4;
		// Only the first occurrence is removed, and a missing placeholder leaves the text as it is.
		if (start >= 0)
			wmqFileData = wmqFileData.replace(start, end, "");
		log.debug("   Updated String   :     " + wmqFileData.toString());
	}


	/**
	 * The create-queue-manager fragment goes at the end of the current configuration text. On an
	 * IOException, the fragment is logged and skipped.
	 */
	private void populateWmqCreateQmgrFileProvider()
	{
		String wmqCrtQmgrData = null;

		try
		{
			wmqCrtQmgrData = FileServices.streamToString(getWmqCreateQmgrFile());
			wmqFileData.append(wmqCrtQmgrData);
		} catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Both template reads share one try block, so when the deploy fragment fails, the
	 * template.mqsc text is not read either.
	 */
	private void populateWmqDeployQmgrFileProvider()
	{
		String wmqDeployQmgrData = null;
		String wmqTemplateMQSCData = null;

		try
		{
			wmqDeployQmgrData = FileServices.streamToString(getWmqDeployQmgrFile());
			wmqFileData.append(wmqDeployQmgrData);

			wmqTemplateMQSCData = FileServices.streamToString(getWmqTemplateMqscFile());
			wmqTemplateMQSCFileData.append(wmqTemplateMQSCData);
		} catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * The buffer is replaced rather than appended, so the orchestration template chosen last is
	 * the one written.
	 */
	private void populateOrchestrationFileProvider(InputStream stream)
	{
		if(log.isDebugEnabled())
			log.debug("populateOrchestrationFileProvider");
		String sectionData = null;

		try
		{
			sectionData = FileServices.streamToString(stream);
			orchestrationData = new StringBuffer(sectionData);
		} catch (IOException e)
		{
			IOUtils.closeQuietly(stream);
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Each getter supplies one template stream, and each call site reads the stream fully into a
	 * string.
	 */
	protected abstract InputStream getTemplateFile();

	protected abstract InputStream getWmqCreateQmgrFile();

	protected abstract InputStream getWmqDeployQmgrFile();

	protected abstract InputStream getCreateQueueManagerOnlyOrchestrationTemplateFile();

	protected abstract InputStream getDeployQueueManagerOnlyOrchestrationTemplateFile();

	protected abstract InputStream getCreateAndDeployOrchestrationTemplateFile();

	protected abstract InputStream getWmqTemplateMqscFile();

}
