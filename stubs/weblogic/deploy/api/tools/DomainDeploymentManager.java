// Stand-in for a WebLogic domain's deployment manager (not available here). The domain is the one whose home
// DOMAIN_HOME names (system property or environment variable): its config/config.xml gives the domain name, the
// targets (servers and clusters) and the applications already deployed. The domain and its applications are then
// kept in memory: deployments change them, nothing is written back. Every operation completes at once.
package weblogic.deploy.api.tools;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.shared.ActionType;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.DConfigBeanVersionType;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.exceptions.InvalidModuleException;
import javax.enterprise.deploy.spi.status.ClientConfiguration;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressEvent;
import javax.enterprise.deploy.spi.status.ProgressListener;
import javax.enterprise.deploy.spi.status.ProgressObject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import weblogic.deploy.api.spi.DeploymentOptions;
import weblogic.deploy.api.spi.WebLogicDeploymentManager;

public class DomainDeploymentManager implements WebLogicDeploymentManager {

	private static final Map<String, DomainDeploymentManager> DOMAINS = new HashMap<String, DomainDeploymentManager>();

	private final String domain;
	private final Map<String, Server> targets = new LinkedHashMap<String, Server>();
	private final List<Module> modules = new ArrayList<Module>();
	private Locale locale = Locale.getDefault();
	private DConfigBeanVersionType dConfigBeanVersion = DConfigBeanVersionType.V5;

	static class Server implements Target {
		final String name;
		final String description;

		Server(String name, String description) {
			this.name = name;
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	static class Module implements TargetModuleID {
		final Target target;
		final String name;
		final ModuleType type;
		String source;
		boolean running;

		Module(Target target, String name, ModuleType type, String source) {
			this.target = target;
			this.name = name;
			this.type = type;
			this.source = source;
		}

		public Target getTarget() {
			return target;
		}

		public String getModuleID() {
			return name;
		}

		public String getWebURL() {
			return type == ModuleType.WAR ? "/" + name : null;
		}

		public TargetModuleID getParentTargetModuleID() {
			return null;
		}

		public TargetModuleID[] getChildTargetModuleID() {
			return null;
		}

		@Override
		public String toString() {
			return name + "@" + target.getName() + (running ? " (running)" : "") + " from " + source;
		}
	}

	/** A finished operation: its status and the modules it dealt with. */
	static class Progress implements ProgressObject, DeploymentStatus {
		final CommandType command;
		final StateType state;
		final String message;
		final TargetModuleID[] modules;

		Progress(CommandType command, StateType state, String message, List<? extends TargetModuleID> modules) {
			this.command = command;
			this.state = state;
			this.message = message;
			this.modules = modules.toArray(new TargetModuleID[0]);
		}

		public DeploymentStatus getDeploymentStatus() {
			return this;
		}

		public TargetModuleID[] getResultTargetModuleIDs() {
			return modules;
		}

		public ClientConfiguration getClientConfiguration(TargetModuleID id) {
			return null;
		}

		public boolean isCancelSupported() {
			return false;
		}

		public void cancel() {
		}

		public boolean isStopSupported() {
			return false;
		}

		public void stop() {
		}

		/** The operation has ended already, so a new listener hears its end at once. */
		public void addProgressListener(ProgressListener listener) {
			listener.handleProgressEvent(new ProgressEvent(this, modules.length > 0 ? modules[0] : null, this));
		}

		public void removeProgressListener(ProgressListener listener) {
		}

		public StateType getState() {
			return state;
		}

		public CommandType getCommand() {
			return command;
		}

		public ActionType getAction() {
			return ActionType.EXECUTE;
		}

		public String getMessage() {
			return message;
		}

		public boolean isCompleted() {
			return state == StateType.COMPLETED;
		}

		public boolean isFailed() {
			return state == StateType.FAILED;
		}

		public boolean isRunning() {
			return state == StateType.RUNNING;
		}
	}

	static synchronized DomainDeploymentManager connect(String url) throws DeploymentManagerCreationException {
		String home = System.getProperty("DOMAIN_HOME", System.getenv("DOMAIN_HOME"));
		File config = new File(home == null ? "" : home, "config" + File.separator + "config.xml");
		if (home == null || !config.isFile()) {
			throw new DeploymentManagerCreationException("No domain to connect to at " + url + ": DOMAIN_HOME [" + home
					+ "] holds no config/config.xml");
		}
		DomainDeploymentManager manager = DOMAINS.get(config.getAbsolutePath());
		if (manager == null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				manager = new DomainDeploymentManager(factory.newDocumentBuilder().parse(config).getDocumentElement());
			} catch (Exception e) {
				throw new DeploymentManagerCreationException("Cannot read the domain configuration " + config + ": " + e);
			}
			DOMAINS.put(config.getAbsolutePath(), manager);
		}
		return manager;
	}

	private DomainDeploymentManager(Element domainElement) {
		this.domain = text(domainElement, "name");
		for (Element element : children(domainElement)) {
			if ("server".equals(element.getLocalName()) || "cluster".equals(element.getLocalName())) {
				targets.put(text(element, "name"), new Server(text(element, "name"), element.getLocalName()));
			}
		}
		for (Element element : children(domainElement)) {
			if ("app-deployment".equals(element.getLocalName())) {
				String source = text(element, "source-path");
				for (String target : text(element, "target").split(",")) {
					if (targets.containsKey(target.trim())) {
						Module module = new Module(targets.get(target.trim()), text(element, "name"), moduleType(source), source);
						module.running = true;
						modules.add(module);
					}
				}
			}
		}
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static String text(Element element, String childName) {
		for (Element child : children(element)) {
			if (childName.equals(child.getLocalName())) {
				return child.getTextContent().trim();
			}
		}
		return "";
	}

	private static ModuleType moduleType(String source) {
		String extension = source.substring(source.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (extension) {
		case "ear":
			return ModuleType.EAR;
		case "war":
			return ModuleType.WAR;
		case "rar":
			return ModuleType.RAR;
		default:
			return ModuleType.EJB;
		}
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public Target[] getTargets() {
		return targets.values().toArray(new Target[0]);
	}

	@Override
	public TargetModuleID[] getAvailableModules(ModuleType type, Target[] on) {
		return select(type, on, null);
	}

	@Override
	public TargetModuleID[] getRunningModules(ModuleType type, Target[] on) {
		return select(type, on, Boolean.TRUE);
	}

	@Override
	public TargetModuleID[] getNonRunningModules(ModuleType type, Target[] on) {
		return select(type, on, Boolean.FALSE);
	}

	/** The modules of a type on the given targets, null when there are none. */
	private TargetModuleID[] select(ModuleType type, Target[] on, Boolean running) {
		List<TargetModuleID> selected = new ArrayList<TargetModuleID>();
		for (Module module : modules) {
			if (module.type == type && List.of(on).contains(module.target) && (running == null || running == module.running)) {
				selected.add(module);
			}
		}
		return selected.isEmpty() ? null : selected.toArray(new TargetModuleID[0]);
	}

	@Override
	public ProgressObject distribute(Target[] on, File archive, File plan, DeploymentOptions options) {
		if (!archive.isFile()) {
			return new Progress(CommandType.DISTRIBUTE, StateType.FAILED, "Archive not found: " + archive, List.of());
		}
		String name = options != null && options.getName() != null ? options.getName() : archive.getName().replaceAll("\\.[^.]*$", "");
		List<Module> distributed = new ArrayList<Module>();
		for (Target target : on) {
			Module module = find(name, target);
			if (module == null) {
				module = new Module(target, name, moduleType(archive.getName()), archive.getAbsolutePath());
				modules.add(module);
			}
			module.source = archive.getAbsolutePath();
			distributed.add(module);
		}
		return new Progress(CommandType.DISTRIBUTE, StateType.COMPLETED, "Distributed " + name + " to " + List.of(on), distributed);
	}

	@Override
	public ProgressObject deploy(Target[] on, File archive, File plan, DeploymentOptions options) {
		Progress distributed = (Progress) distribute(on, archive, plan, options);
		return distributed.isFailed() ? distributed : start(distributed.modules);
	}

	@Override
	public ProgressObject activate(TargetModuleID[] ids, File archive, File plan, DeploymentOptions options) {
		return start(ids);
	}

	@Override
	public ProgressObject distribute(Target[] on, File archive, File plan) {
		return distribute(on, archive, plan, null);
	}

	@Override
	public ProgressObject distribute(Target[] on, InputStream archive, InputStream plan) {
		return new Progress(CommandType.DISTRIBUTE, StateType.FAILED, "The stand-in domain deploys archive files only", List.of());
	}

	@Override
	public ProgressObject distribute(Target[] on, ModuleType type, InputStream archive, InputStream plan) {
		return distribute(on, archive, plan);
	}

	@Override
	public ProgressObject start(TargetModuleID[] ids) {
		return setRunning(CommandType.START, ids, true);
	}

	@Override
	public ProgressObject stop(TargetModuleID[] ids) {
		return setRunning(CommandType.STOP, ids, false);
	}

	private ProgressObject setRunning(CommandType command, TargetModuleID[] ids, boolean running) {
		List<Module> changed = new ArrayList<Module>();
		for (TargetModuleID id : ids) {
			Module module = find(id.getModuleID(), id.getTarget());
			if (module == null) {
				return new Progress(command, StateType.FAILED, "Not deployed: " + id, changed);
			}
			module.running = running;
			changed.add(module);
		}
		return new Progress(command, StateType.COMPLETED, command + " " + changed, changed);
	}

	@Override
	public ProgressObject undeploy(TargetModuleID[] ids) {
		List<Module> removed = new ArrayList<Module>();
		for (TargetModuleID id : ids) {
			Module module = find(id.getModuleID(), id.getTarget());
			if (module == null) {
				return new Progress(CommandType.UNDEPLOY, StateType.FAILED, "Not deployed: " + id, removed);
			}
			modules.remove(module);
			removed.add(module);
		}
		return new Progress(CommandType.UNDEPLOY, StateType.COMPLETED, "Undeployed " + removed, removed);
	}

	@Override
	public boolean isRedeploySupported() {
		return true;
	}

	@Override
	public ProgressObject redeploy(TargetModuleID[] ids, File archive, File plan) {
		if (!archive.isFile()) {
			return new Progress(CommandType.REDEPLOY, StateType.FAILED, "Archive not found: " + archive, List.of());
		}
		List<Module> redeployed = new ArrayList<Module>();
		for (TargetModuleID id : ids) {
			Module module = find(id.getModuleID(), id.getTarget());
			if (module == null) {
				return new Progress(CommandType.REDEPLOY, StateType.FAILED, "Not deployed: " + id, redeployed);
			}
			module.source = archive.getAbsolutePath();
			redeployed.add(module);
		}
		return new Progress(CommandType.REDEPLOY, StateType.COMPLETED, "Redeployed " + redeployed, redeployed);
	}

	@Override
	public ProgressObject redeploy(TargetModuleID[] ids, InputStream archive, InputStream plan) {
		return new Progress(CommandType.REDEPLOY, StateType.FAILED, "The stand-in domain deploys archive files only", List.of());
	}

	private Module find(String name, Target target) {
		for (Module module : modules) {
			if (module.name.equals(name) && module.target.getName().equals(target.getName())) {
				return module;
			}
		}
		return null;
	}

	@Override
	public DeploymentConfiguration createConfiguration(DeployableObject object) throws InvalidModuleException {
		throw new InvalidModuleException("The stand-in domain keeps no deployment configurations");
	}

	@Override
	public void release() {
	}

	@Override
	public Locale getDefaultLocale() {
		return Locale.getDefault();
	}

	@Override
	public Locale getCurrentLocale() {
		return locale;
	}

	@Override
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	@Override
	public Locale[] getSupportedLocales() {
		return new Locale[] { locale };
	}

	@Override
	public boolean isLocaleSupported(Locale locale) {
		return this.locale.equals(locale);
	}

	@Override
	public DConfigBeanVersionType getDConfigBeanVersion() {
		return dConfigBeanVersion;
	}

	@Override
	public boolean isDConfigBeanVersionSupported(DConfigBeanVersionType version) {
		return true;
	}

	@Override
	public void setDConfigBeanVersion(DConfigBeanVersionType version) {
		this.dConfigBeanVersion = version;
	}
}
