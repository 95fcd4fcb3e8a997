/*
 * Runs once after the bean is built and, over one connection from the data source, reads the
 * highest id in each mapped table and restarts the matching database sequence a fixed step above
 * it. calibrateAll walks the static map in insertion order and hands each sequence, table and
 * column to calibrateOne, which runs a MAX query and then an ALTER SEQUENCE on that same
 * connection. A failure on one table is logged and the loop moves on to the next, while a failure
 * to get the connection skips every table. SQL errors are logged rather than thrown, so they do
 * not stop startup.
 */
package com.jalvilia.rapiddeploy.web.context;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Realigns the Hibernate sequences with the current MAX(id) of their backing
 * tables on startup, so that newly generated ids do not collide with existing
 * rows. Tables that cannot be read are logged and skipped.
 */
@Component
public class SequenceCalibrator {

	private static final Log log = LogFactory.getLog(SequenceCalibrator.class);

	// Sequence name -> {table, id column}.
	private static final Map<String, String[]> SEQUENCE_TO_TABLE;
	static {
		Map<String, String[]> m = new LinkedHashMap<String, String[]>();
		m.put("approval_seq",                     new String[]{"APPROVALS",                 "ID"});
		m.put("approval_decision_seq",            new String[]{"APPROVAL_DECISIONS",        "ID"});
		m.put("deployable_component_sequence",    new String[]{"DEPLOYABLE_COMPONENT",      "ID"});
		m.put("deployment_component_sequence",    new String[]{"DEPLOYMENT_COMPONENT",      "ID"});
		m.put("deployment_plan_sequence",         new String[]{"DEPLOYMENT_PLAN",           "ID"});
		m.put("env_config_pending_change_seq",    new String[]{"ENV_CONFIG_PENDING_CHANGE", "ID"});
		m.put("environments_sequence",            new String[]{"ENVIRONMENTS",              "ID"});
		m.put("environment_property_sequence",    new String[]{"ENVIRONMENT_PROPERTY",      "ID"});
		m.put("event_records_sequence",           new String[]{"EVENT_RECORDS",             "ID"});
		m.put("job_requests_sequence",            new String[]{"JOB_REQUESTS",              "ID"});
		m.put("plugindata_sequence",              new String[]{"PLUGIN_DATA",               "ID"});
		m.put("property_files_seq",               new String[]{"PROPERTY_FILES",            "ID"});
		m.put("snapshot_sequence",                new String[]{"SNAPSHOT",                  "ID"});
		SEQUENCE_TO_TABLE = Collections.unmodifiableMap(m);
	}

	// Headroom added above the current maximum id when restarting a sequence.
	private static final int ALLOCATION_BUFFER = 50;

	private final DataSource dataSource;

	@Inject
	public SequenceCalibrator(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@PostConstruct
	public void calibrateAll() {
		log.info("Calibrating Hibernate sequences against current MAX(id) per table");
		// One connection serves every table, and try-with-resources closes it after the loop or on
		// error.
		try (Connection c = dataSource.getConnection()) {
			for (Map.Entry<String, String[]> entry : SEQUENCE_TO_TABLE.entrySet()) {
				calibrateOne(c, entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
			}
		} catch (SQLException e) {
			log.warn("Sequence calibration aborted before completing: " + e.getMessage(), e);
		}
	}

	private void calibrateOne(Connection c, String sequence, String table, String idColumn) {
		int max;
		// COALESCE turns the NULL that MAX returns on an empty table into 0, which the check below
		// treats as nothing to do.
		try (Statement s = c.createStatement();
		     ResultSet rs = s.executeQuery(
		             "SELECT COALESCE(MAX(" + idColumn + "), 0) FROM " + table)) {
			if (!rs.next()) {
				log.debug("Sequence " + sequence + ": no result from MAX(" + idColumn +
				          ") on " + table + ", skipping");
				return;
			}
			max = rs.getInt(1);
		} catch (SQLException e) {
			log.warn("Sequence " + sequence + ": cannot read MAX(" + idColumn +
			         ") from " + table + " \u2014 " + e.getMessage());
			return;
		}
		// Zero covers an empty table as well as one whose ids are all zero or below; in both cases
		// the sequence is left untouched.
		if (max <= 0) {
			log.debug("Sequence " + sequence + ": " + table +
			          " is empty, no calibration needed");
			return;
		}
		// For example a MAX(ID) of 120 gives RESTART WITH 170, leaving 50 ids free above the
		// highest existing row.
		int restart = max + ALLOCATION_BUFFER;
		try (Statement s = c.createStatement()) {
			s.execute("ALTER SEQUENCE " + sequence + " RESTART WITH " + restart);
			log.info("Calibrated " + sequence + " -> RESTART WITH " + restart +
			         " (MAX(" + table + "." + idColumn + ") = " + max + ")");
		} catch (SQLException e) {
			log.warn("Sequence " + sequence + ": ALTER SEQUENCE failed \u2014 " + e.getMessage());
		}
	}
}
