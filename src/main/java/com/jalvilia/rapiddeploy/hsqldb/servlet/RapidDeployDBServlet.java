/*
 * Runs an HSQLDB server through the DatabaseManager from DatabaseManager.getInstance() and serves
 * a control page for it. init loads a properties file from the classpath, builds a DatabaseConfig
 * from it, then initializes and starts the manager. destroy shuts the manager down if it is
 * running and deregisters JDBC drivers. Each GET or POST runs at most one command named by the cmd
 * parameter, splits the returned messages into info and error HTML strings, stores them with the
 * server state in a bean, and forwards to main.jsp.
 */
package com.jalvilia.rapiddeploy.hsqldb.servlet;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.hsqldb.DatabaseConfig;
import com.jalvilia.rapiddeploy.hsqldb.DatabaseConstants;
import com.jalvilia.rapiddeploy.hsqldb.DatabaseManager;
import com.jalvilia.rapiddeploy.utilities.config.PropertyUtils;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class RapidDeployDBServlet extends HttpServlet {

	private static final String HSQLDB_SERVER_ADDRESS = "hsqldb.server.address";
	private static final String HSQLDB_SERVER_PORT = "hsqldb.server.port";
	private static final String HSQLDB_SERVER_DATABASE = "hsqldb.server.database";
	private static final String HSQLDB_SERVER_DBNAME = "hsqldb.server.dbname";
	private static final String HSQLDB_SERVER_DEVELPOMENT = "hsqldb.server.development";
	private static final String HSQLDB_SERVER_USER = "hsqldb.server.user";
	private static final String HSQLDB_SERVER_PWD = "hsqldb.server.pwd";
	private static final String HSQLDB_PROPERTIES_FILE_NAME = "hsqldb.properties.file.name";
	private static final String DEFAULT_PROPERTIES_FILE_NAME = "hsqldb.properties";
	private static final String JSP_MAIN = "main.jsp";
	private static final String KEY_BEAN = "bean";
	private static final String KEY_CMD = "cmd";
	private static final String CMD_CLEAR = "clear";
	private static final String CMD_RESTORE = "restore";
	private static final String CMD_BACKUP = "backup";
	private static final String CMD_STOP = "stop";
	private static final String CMD_START = "start";
	private static final String CMD_COMPACT = "compact";
	private static final String CMD_SHUTDOWN = "shutdown";
	private static final String BR = "<br>";
	
	private static final long serialVersionUID = 1168191481364227599L;
	
	/**
	 * Set once in the constructor; init, destroy and every request act through this one object.
	 */
	private DatabaseManager manager;
	
	public RapidDeployDBServlet() {
		this.manager = DatabaseManager.getInstance();
	}

	@Override
	public void init() throws ServletException {
		super.init();
		try {
			
			Properties properties = new Properties();
			// The resource name comes from the init parameter, or hsqldb.properties when that is
			// absent or blank. A missing resource or a read failure is caught below and rethrown
			// as ServletException, so the servlet fails to initialize.
			properties.load(this.getClass().getClassLoader().getResourceAsStream(this.getInitParameter(HSQLDB_PROPERTIES_FILE_NAME, DEFAULT_PROPERTIES_FILE_NAME)));
			
			DatabaseConfig config = new DatabaseConfig();
			config.setDevelopment(PropertyUtils.getBoolean(HSQLDB_SERVER_DEVELPOMENT,	DatabaseConstants.DEFAULT_SERVER_DEVELOPMENT,	properties));
			config.setDbname(PropertyUtils.getString(HSQLDB_SERVER_DBNAME, "rapiddeploy", properties));
			config.setDatabase(PropertyUtils.getString(HSQLDB_SERVER_DATABASE, "RapidDeployDB", properties));
			config.setAddress(PropertyUtils.getString(HSQLDB_SERVER_ADDRESS, "127.0.0.1", properties));
			config.setPort(PropertyUtils.getString(HSQLDB_SERVER_PORT, "9001", properties));
			config.setUser(PropertyUtils.getString(HSQLDB_SERVER_USER, "sa", properties));
			config.setPassword(PropertyUtils.getString(HSQLDB_SERVER_PWD, "sa", properties));
			
			// init must come before start so the manager has its config; doGet later reads the
			// same config back through getConfig.
			this.manager.init(config);
			this.manager.start();
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
	}
	
	@Override
	public void destroy() {
		try {
			// Only a started manager is shut down. Because cleanDrivers is in the same try, an
			// exception from shutdown skips driver deregistration and is only logged.
			if (this.manager.isStarted()) {
				this.manager.shutdown();
			}
			this.cleanDrivers();
		} catch (Exception e) {
			this.log(e.getMessage(), e);
		} finally {
			super.destroy();
		}
	}

	/**
	 * Deregisters every JDBC driver currently registered with the
	 * DriverManager, logging each one.
	 */
	private void cleanDrivers() {
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		// Guards against a null enumeration or null entries so one bad value cannot abort the
		// loop.
		if (drivers != null) {
			while (drivers.hasMoreElements()) {
				Driver driver = drivers.nextElement();
				if (driver != null) {
					try {
						// A failure on one driver is logged, and the loop moves on to the rest.
						DriverManager.deregisterDriver(driver);
						super.log(String.format("deregistering jdbc driver: %s", driver));
					} catch (SQLException e) {
						super.log(String.format("Error deregistering driver %s", driver), e);
					}
				}
			}
		}
	}
  
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		 
		// The bean takes the config now, but its state is set only after the command runs, so the
		// page shows the result of the command.
		DatabaseBean bean = new DatabaseBean(this.manager.getConfig());
		List<Message> msgs = new ArrayList<>();
		// Commands match case-insensitively. A missing or unknown cmd runs nothing and only
		// renders the current state. Both stop and shutdown call manager.shutdown(), and clear
		// calls install().
		String cmd = request.getParameter(KEY_CMD);
		if (cmd != null) {
			if (cmd.equalsIgnoreCase(CMD_START)) {
				msgs.addAll(manager.start());
			} else if (cmd.equalsIgnoreCase(CMD_STOP)) {
				msgs.addAll(manager.shutdown());
			}else if (cmd.equalsIgnoreCase(CMD_BACKUP)) {
				msgs.addAll(manager.backup());
			} else if (cmd.equalsIgnoreCase(CMD_RESTORE)) {
				msgs.addAll(manager.restore());
			} else if (cmd.equalsIgnoreCase(CMD_CLEAR)) {
				msgs.addAll(this.manager.install());
			} else if (cmd.equalsIgnoreCase(CMD_COMPACT)) {
				msgs.addAll(this.manager.compact());
			} else if (cmd.equalsIgnoreCase(CMD_SHUTDOWN)) {
				msgs.addAll(this.manager.shutdown());
			}
		}
		bean.setState(this.manager.getStateDescriptor());
		bean.setInfo(this.createInfoLog(msgs));
		bean.setError(this.createErrorLog(msgs));
		request.setAttribute(KEY_BEAN, bean);
		RequestDispatcher rd = request.getRequestDispatcher(JSP_MAIN);
		rd.forward(request, response);
	}
 
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST is handled exactly like GET, so a command can come from either method.
		this.doGet(req, resp);
	}
	
	private String getInitParameter(String name, String defaultValue) {
		final String value = super.getInitParameter(name);
		// A whitespace-only value counts as absent, e.g. "  " yields the default. A non-blank
		// value is returned untrimmed.
		return (value != null && !value.trim().isEmpty()) ? value : defaultValue;
	}

	/**
	 * Appends each non-error message detail followed by <br>, keeping list order. With no messages
	 * it returns an empty string.
	 */
	private String createInfoLog(List<Message> msgs) {
		StringBuilder sb = new StringBuilder();
		for (Message msg : msgs) {
			if (!msg.isError()) {
				sb.append(msg.getDetail()).append(BR);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Mirrors createInfoLog, but keeps only the messages flagged as errors, so each message lands
	 * in exactly one of the two strings.
	 */
	private String createErrorLog(List<Message> msgs) {
		StringBuilder sb = new StringBuilder();
		for (Message msg : msgs) {
			if (msg.isError()) {
				sb.append(msg.getDetail()).append(BR);
			}
		}
		return sb.toString();
	}	 
}
