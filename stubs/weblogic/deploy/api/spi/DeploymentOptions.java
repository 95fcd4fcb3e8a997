// Stand-in for the WebLogic deploy API (not on Maven Central): the options of a deployment, read by the stand-in
// deployment manager (DomainDeploymentManager).
package weblogic.deploy.api.spi;

public class DeploymentOptions {

	private String name;
	private boolean remote;
	private String stageMode;
	private long timeout;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

	public void setStageMode(String stageMode) {
		this.stageMode = stageMode;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public String toString() {
		return "name=" + name + ", remote=" + remote + ", stageMode=" + stageMode + ", timeout=" + timeout;
	}
}
