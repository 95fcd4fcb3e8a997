// Stand-in for the WebLogic deploy API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package weblogic.deploy.api.spi;

public class DeploymentOptions {

	public void setName(String name) {
	}

	public void setRemote(boolean remote) {
	}

	public void setStageMode(String stageMode) {
	}

	public void setTimeout(long timeout) {
	}
}
