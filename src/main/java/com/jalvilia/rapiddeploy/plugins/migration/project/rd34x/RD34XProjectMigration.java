/*
 * Migrates a project by finding the orchestration file that contains the initialisation task, then
 * running the inherited migration steps in a fixed order: orchestration, data dictionary,
 * variables, configurations, then save. Each step adds its findings to one shared message list,
 * which is returned. Exceptions are caught and reported as ERROR messages instead of being thrown.
 */
package com.jalvilia.rapiddeploy.plugins.migration.project.rd34x;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.migration.project.AbstractProjectMigrationHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RD34XProjectMigration extends AbstractProjectMigrationHandler<RD34XProjectMigrationDomain> {
	
	private static final long	serialVersionUID	= 9196934531520300722L;
	
	private static final Log	log	= LogFactory.getLog(RD34XProjectMigration.class);
	
	public RD34XProjectMigration() {
		super();
	}
	
	@Override
	public String getPluginName() {
		return "RapidDeploy 3.4.X Project Migration (v" + getPluginVersion() + ")";
	}
	
	@Override
	public List<Message> doMigration() {
		List<Message> msgs = new ArrayList<Message>();
		try {
			File orchestrationFile = super.findOrchestrationFile("com.jalvilia.rapiddeploy.orchestration.tasks.InitialisationTask");
			// A null result means no matching file was found; the method returns at once, so none
			// of the later steps run.
			if (orchestrationFile == null) {
				msgs.add(new Message(Severity.ERROR, "Project Migration", "ERROR: Orchestration file NOT found in project root path!"));
				return msgs;
			}
			// The steps run in order, and saving runs only after all four migration steps have
			// finished.
			super.migrateOrchestration(orchestrationFile, msgs);
			super.migrateDataDictionary(msgs);
			super.migrateVariables(msgs);
			super.migrateConfigurations(msgs);
			super.saveMigration(msgs);
		} catch (RapidDeployException e) {
			log.warn(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Project Migration", "ERROR: " + e.getMessage()));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, "Project Migration", "ERROR: " + e.getMessage()));
		}
		return msgs;
	}
	
}
