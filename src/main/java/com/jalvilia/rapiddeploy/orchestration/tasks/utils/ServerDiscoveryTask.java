package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;

import java.util.Map;

/**
 * The task of the discovery orchestration that a transport runs on a target host: it sets the
 * operating system of this host (product) and its version on the job's "server" (the agent sends
 * the server in; the SSH runner has none, so a new one is made) and logs the server as
 * "SERIALIZED XML&gt;&gt;...&lt;&lt;SERIALIZED XML", which the SSH discovery reads from the output.
 *
 * <pre>
 *     &lt;task name="Discover server" class="com.jalvilia.rapiddeploy.orchestration.tasks.utils.ServerDiscoveryTask"/&gt;
 * </pre>
 */
public class ServerDiscoveryTask extends AbstractDeploymentTask {

	@Override
	public void runTask(Map<String, Object> jobParameters) throws Throwable {
		Server server = getJobParams().get("server") instanceof Server ? (Server) getJobParams().get("server") : new Server();
		server.setProduct(getOsType().toString());
		server.setVersion(OsUtils.getOsVersion());
		getJobParams().put("server", server);
		getLog().info("SERIALIZED XML>>" + ObjectToXMLFileWriter.objectToXml(server) + "<<SERIALIZED XML");
	}

	private static OsType getOsType() {
		if (OsUtils.isWindows()) {
			return OsType.WINDOWS;
		} else if (OsUtils.isMac()) {
			return OsType.MAC;
		} else if (OsUtils.isLinux()) {
			return OsType.LINUX;
		} else if (OsUtils.isAix()) {
			return OsType.AIX;
		} else if (OsUtils.isSolaris()) {
			return OsType.SOLARIS;
		} else if (OsUtils.isHP()) {
			return OsType.HPUX;
		} else if (OsUtils.isUnix()) {
			return OsType.UNIX;
		}
		return OsType.OTHER;
	}
}
