/*
 * A view-scoped JSF backing bean that lists the plugins installed as jars in the library
 * directories and the plugins offered by an update-site listing, and turns user actions into
 * plugin install, upgrade and uninstall requests. init scans local jars right away, then starts a
 * daemon thread that fetches the remote list into the shared plugins list. That thread sets
 * pluginsLoaded and notifies waiters under the plugins monitor, and onTabChangeListener blocks on
 * the same monitor until loading finishes. getAvailablePluginList compares the fetched entries
 * against installedPluginList. The upload, download and uninstall actions read selectedProperty,
 * which must be set first.
 */
package com.jalvilia.rapiddeploy.web.managedbean.help;

import com.jalvilia.rapiddeploy.domain.common.PluginRegistry;
import com.jalvilia.rapiddeploy.domain.control.OperationType;
import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployPlugin;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.io.UrlHelper;
import com.jalvilia.rapiddeploy.utilities.maven.MavenUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.versioning.Version;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.validator.ValidatorException;
import jakarta.servlet.ServletContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * Registered as downloadInfoBean in the scope named "view" through a class-based proxy, so the
 * fields below persist for as long as that scope keeps the instance.
 */
@Component("downloadInfoBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DownloadInfoBean extends AbstractBackingBean {
	private static final Log log = LogFactory.getLog(DownloadInfoBean.class);

	private static final long serialVersionUID = -6402604369818407102L;
	private ArrayListLazyDataModel<PluginRegistry> installedPluginLazyModel;
	private ArrayListLazyDataModel<PluginRegistry> availablePluginLazyModel;
	/**
	 * Filled by init from the library directories and may become null when MV_HOME is not set.
	 * getAvailablePluginList sets the newer flag on its entries.
	 */
	private ArrayList<PluginRegistry> installedPluginList = new ArrayList<>();
	private PluginRegistry selectedProperty;
	/**
	 * Shared between the background loader thread and request threads. It is also the monitor that
	 * guards pluginsLoaded and its wait/notify handshake.
	 */
	private ArrayList<PluginRegistry> plugins = new ArrayList<>();
	/**
	 * Set to true by the loader thread inside the plugins monitor even when loading failed, so
	 * waiters in onTabChangeListener are released after any outcome. While false, init starts a
	 * loader.
	 */
	private boolean pluginsLoaded = false;
    /**
     * Read once when the class loads. pluginList treats a value without "://" as a local file
     * path.
     */
    public static final String RAPIDDEPLOY_UPDATE_SITE = PropertyCache.getProperty("rapiddeploy.update.site");
	public static final String RAPIDDEPLOY_UPDATE_SITE_USERNAME = PropertyCache
			.getProperty("rapiddeploy.update.site.username");
	/**
	 * pluginList passes this value through EncryptionUtils.decryptValue before using it for Maven
	 * repository authentication.
	 */
	public static final String RAPIDDEPLOY_UPDATE_SITE_PASSWORD = PropertyCache
			.getProperty("rapiddeploy.update.site.password");
	public static final String JMX_PORT = PropertyCache.getProperty("rapiddeploy.jmx.port");
	private UploadedFile uploadedFile;
	/**
	 * Version of the running application. An available plugin whose version equals it is marked
	 * recommended.
	 */
	private final String currentVersion;
	/**
	 * Password entered for re-authentication. It is copied into the cloned user sent with each
	 * install request and cleared by init and reset.
	 */
	private String password = "";
	/**
	 * Web application root, resolved in the constructor. It is null when the container returns no
	 * real path for WEB-INF/web.xml.
	 */
	private String appPath;
	private boolean purgePluginData = false;
	/**
	 * Supplies the proxy host, port, user and password for the update-site connection and for each
	 * MavenUtils repository client.
	 */
	private GlobalConfig globalConfig = new GlobalConfig();




	/**
	 * Needs an active FacesContext, because it reads the ServletContext from the current external
	 * context. The application directory is two levels above web.xml: for /srv/app/WEB-INF/web.xml
	 * the parent is WEB-INF, and its parent /srv/app becomes appPath.
	 */
	public DownloadInfoBean() {
		currentVersion = getAppVersion();

		ServletContext sc = (ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext();
		// getRealPath returns null when the resource has no filesystem path, so checking first
		// avoids building a File from null.
		if (sc.getRealPath("WEB-INF/web.xml") == null) {
			appPath = null;
			return;
		}

		File path = new File(sc.getRealPath("WEB-INF/web.xml"));
		appPath = path.getParentFile().getParentFile().getAbsolutePath();
	}

	/**
	 * Also called from reset after completed actions. It rescans installed jars on every call, but
	 * starts the remote loader only while pluginsLoaded is false.
	 */
	@Override
	protected void init() {
		/** Current LoggedIn userPass */
		password = "";


		// Installed plugins
		try {
			// A failure here is logged and leaves installedPluginList holding its previous value.
			installedPluginList = findPluginsPhysicallyInstalled();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		// Available plugins
		if (pluginsLoaded == false) {
			// The fetch runs on its own thread so page rendering does not wait on the network.
			// Request threads synchronize with it through the plugins monitor.
			Thread loadingThread = new Thread(new Runnable() {
				public void run() {
					List<PluginRegistry> pluginList = null;
					try {
						pluginList = pluginList(RAPIDDEPLOY_UPDATE_SITE);
					} catch (Throwable e) {
						log.error(e.getMessage(), e);
						PluginRegistry noPlugins = new PluginRegistry();
						noPlugins.setName("Retrieve plugins failed - Check internet connection");
						// When a cause exists, the root cause message is used as the description
						// instead of the outer message.
						if (e.getCause() != null)
							noPlugins.setDescription(ExceptionUtils.getRootCauseMessage(e));
						else
							noPlugins.setDescription(e.getMessage());
						pluginList = new ArrayList<>();
						pluginList.add(noPlugins);
					} finally {
						if (log.isDebugEnabled()) {
							log.debug("Current version: " + currentVersion);
						}
						if (log.isDebugEnabled()) {
							log.debug("Application Directory: " + getAppPath());
						}
						// Publishing the list, setting the flag and notifying all happen in one
						// monitor, so a waiter woken in onTabChangeListener sees both the data and
						// pluginsLoaded as true.
						synchronized (plugins) {
							if (pluginList != null)
								plugins.addAll(pluginList);
							pluginsLoaded = true;
							plugins.notifyAll();
						}
					}
				}
			}, "Plugins-Downloader");
			// A daemon thread, so a pending fetch does not keep the JVM alive.
			loadingThread.setDaemon(true);
			loadingThread.start();
		}

		// Clearing both lazy models makes their getters rebuild them from the refreshed lists on
		// next access.
		setInstalledPluginLazyModel(null);
		setAvailablePluginLazyModel(null);
	}//init

	/**
	 * Holds the plugins monitor for the whole pass, so it cannot interleave with the loader
	 * publishing. Matching is by substring: an installed file name /lib/foo-plugin-1.2.jar matches
	 * an available entry named foo-plugin. For installed 1.2 and available 1.2 the entry is found
	 * and omitted. For available 1.3 the entry is kept and the installed one is marked newer.
	 */
	private List<PluginRegistry> getAvailablePluginList() {
		List<PluginRegistry> availablePluginList = new ArrayList<>();
		synchronized (plugins) {
			for (PluginRegistry availablePlugin : plugins) {
				if (availablePlugin != null) {
					try {
						boolean found = false;
						boolean newer = false;
						int idx = 0;
						// With a null or empty installed list, every non-null available entry is
						// kept and nothing is flagged newer.
						if (CollectionUtils.isNotEmpty(installedPluginList)) {
							for (PluginRegistry installedPlugin : installedPluginList) {
								if (installedPlugin != null) {
									if (Strings.CS.contains(installedPlugin.getFileName(), availablePlugin.getName())
											&& Version.equals(installedPlugin.getVersion(),
													availablePlugin.getVersion())) {
										found = true;
									}
									if (Strings.CS.contains(installedPlugin.getFileName(), availablePlugin.getName())
											&& Version.compareTo(installedPlugin.getVersion(),
													availablePlugin.getVersion()) < 0) {
										newer = true;
										// Records the position of the last matching installed
										// entry with a lower version, so its newer flag can be set
										// after the inner loop.
										idx = installedPluginList.indexOf(installedPlugin);
									}
								}
							}
						}
						// Recomputed on every call by comparing against the running application's
						// version.
						availablePlugin.setRecommended(
								Version.compareTo(availablePlugin.getVersion(), new Version(currentVersion)) == 0);
						if (!found)
							availablePluginList.add(availablePlugin);
						if (newer) {
							installedPluginList.get(idx).setNewer(true);
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						addErrorMessage("Retrieve Available Plugins", e);
					}
				} else {
					log.warn("Retrieve Available Plugins, Available plugin is NULL!");
				}
			}
			return availablePluginList;
		}
	}//getAvailablePluginList

	/**
	 * Returns null, not an empty list, when MV_HOME is unset, after adding an error message. Every
	 * jar in each library directory is checked with findInstalledPlugin, and jars for which it
	 * returns null are skipped. Details then come from getPluginsFromFile through
	 * PluginRegistry.getData.
	 */
	private ArrayList<PluginRegistry> findPluginsPhysicallyInstalled() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("No plugins found! - findPluginsPhysicallyInstalled");
		}
		ArrayList<PluginRegistry> pluginRegistry = new ArrayList<>();

		if (OsUtils.getMvHome() == null) {
			addErrorMessage("Load Plugin:", "MV_HOME property is not set.");
			return null;
		}

		// Traverse the libDirs looking for plugin jars
		List<RapidDeployPlugin> installedPlugins = new ArrayList<>();
		for (String libDir : RapidDeployFileServices.getLibDirs()) {
			for (File pluginJarFile : FileServices.listFiles(new File(libDir), "*.jar", "")) {
				RapidDeployPlugin plugin = PluginServiceHelper.findInstalledPlugin(pluginJarFile);
				if (plugin != null) {
					installedPlugins.add(plugin);
				}
			}
		}

		// Now that we have a list of the installed plugins, lets get some more information on them
		for (RapidDeployPlugin plugin : installedPlugins) {
			PluginRegistry registry = new PluginRegistry();
			try {
				registry = PluginRegistry.getData(plugin, registry,
						getPluginService().getPluginsFromFile(plugin.getPluginJarFile()));
				pluginRegistry.add(registry);
			} catch (RapidDeployException e) {
				log.warn(e.getMessage());
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return pluginRegistry;
	}//findPluginsPhysicallyInstalled

	public void setInstalledPluginLazyModel(ArrayListLazyDataModel<PluginRegistry> installedPluginLazyModel) {
		this.installedPluginLazyModel = installedPluginLazyModel;
	}

	/**
	 * Built lazily from installedPluginList on the first access after init cleared it. When the
	 * list is null, an empty model is built.
	 */
	public ArrayListLazyDataModel<PluginRegistry> getInstalledPluginLazyModel() {
		if (installedPluginLazyModel == null) {
			if (installedPluginList != null) {
				installedPluginLazyModel = new ArrayListLazyDataModel<>("download-info-installed-plugins",
						installedPluginList);
			} else {
				installedPluginLazyModel = new ArrayListLazyDataModel<>("download-info-installed-plugins");
			}
		}
		return installedPluginLazyModel;
	}//getInstalledPluginLazyModel

	public void setAvailablePluginLazyModel(ArrayListLazyDataModel<PluginRegistry> availablePluginLazyModel) {
		this.availablePluginLazyModel = availablePluginLazyModel;
	}

	/**
	 * Before the loader has finished, this returns an empty model rather than blocking the render.
	 * That empty model stays cached until onTabChangeListener or init replaces it.
	 */
	public ArrayListLazyDataModel<PluginRegistry> getAvailablePluginLazyModel() {
		if (availablePluginLazyModel == null) {
			if (pluginsLoaded) {
				availablePluginLazyModel = new ArrayListLazyDataModel<>("download-info-available-plugins",
						getAvailablePluginList());
			} else {
				availablePluginLazyModel = new ArrayListLazyDataModel<>("download-info-available-plugins",
						new ArrayList<PluginRegistry>());
			}
		}
		return availablePluginLazyModel;
	}//getAvailablePluginLazyModel

	/**
	 * Blocks the request thread until pluginsLoaded is true, and the loop guards against spurious
	 * wakeups. wait releases the monitor so the loader can enter and publish. The nested
	 * getAvailablePluginList call re-enters the same monitor, which Java's reentrant locking
	 * allows.
	 */
	public void onTabChangeListener(TabChangeEvent<?> event) {
		synchronized (plugins) {
			try {
				while (!pluginsLoaded) {
					plugins.wait();
				}
				setAvailablePluginLazyModel(new ArrayListLazyDataModel<>("download-info-available-plugins",
						getAvailablePluginList()));
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
				setAvailablePluginLazyModel(new ArrayListLazyDataModel<>("download-info-available-plugins",
						new ArrayList<>()));
			}
		}
	}//onTabChangeListener

	public PluginRegistry getSelectedProperty() {
		return selectedProperty;
	}//getSelectedProperty

	/**
	 * With debug logging enabled, the argument must not be null, because its name is logged.
	 */
	public void setSelectedProperty(PluginRegistry selectedProperty) {
		if (log.isDebugEnabled()) {
			log.debug("setSelectedProperty: " + selectedProperty.getName());
		}
		this.selectedProperty = selectedProperty;
	}//setSelectedProperty

	public boolean isPurgePluginData() {
		return purgePluginData;
	}

	public void setPurgePluginData(boolean purgePluginData) {
		this.purgePluginData = purgePluginData;
	}

	/**
	 * Runs up to three removal steps chosen by flags on selectedProperty. isCopy deletes the
	 * copied file under the library directory, isPlugin uninstalls or deletes the jar, and isUnzip
	 * deletes the unpacked plugin directory. Errors inside those steps are reported, but execution
	 * continues to the later steps and the closing info message. Only an exception reaching the
	 * outer catch, such as MV_HOME being unset for an unzip plugin, returns before reset.
	 */
	public void uninstallPluginActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("uninstallPluginActionListener");
		}

		try {

			if (selectedProperty.isCopy()) {
				File newFile = new File(
						RapidDeployFileServices.LIB_DIR_PROP + File.separatorChar + selectedProperty.getFileName());
				try {
					FileServices.delete(newFile, true);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					addErrorMessage("Uninstall Plugin", "Plugin [" + getSelectedProperty().getName()
							+ "] uninstall failed, Error: " + e.getMessage());
				}
			}

			if (selectedProperty.isPlugin()) {
				if (log.isDebugEnabled()) {
					log.debug("uninstallPluginActionListener for type: plugin: " + selectedProperty.getFileName());
				}
				File newFile = new File(selectedProperty.getFileName());
				// Made writable for all users, not only the owner, before removal.
				newFile.setWritable(true, false);

				try {
					// Only files recognised as plugin jars are touched. If findInstalledPlugin
					// cannot resolve one, it is deleted directly instead of going through
					// uninstallPlugin.
					if (RapidDeployFileServices.isPluginJarFile(newFile)) {
						RapidDeployPlugin plugin = PluginServiceHelper.findInstalledPlugin(newFile);
						if (plugin != null) {
							PluginServiceHelper.uninstallPlugin(plugin);
						} else {
							FileServices.delete(newFile, true);
						}
					}

				} catch (Exception e) {
					log.error(e.getMessage(), e);
					addErrorMessage("Uninstall Plugin", "Plugin [" + getSelectedProperty().getName()
							+ "] uninstall failed, Error: " + e.getMessage());
				}
			}

			if (selectedProperty.isUnzip()) {
				// Without MV_HOME, the message gives the expected location in the platform's
				// variable syntax, for example %MV_HOME%/plugins/name/1.0 on Windows or
				// $MV_HOME/plugins/name/1.0 elsewhere.
				if (OsUtils.getMvHome() == null) {
					if (OsUtils.isWindows()) {
						throw new Exception("System property MV_HOME is not set. Please manually uninstall the plugin package which"
								+ " should be here: " + FilenameUtils
								.separatorsToUnix("%MV_HOME%/plugins/" + selectedProperty.getName() + "/" + selectedProperty.getVersion())
								+ ".  Please use \"-DMV_HOME=<directory_to_mv_home>\" on the command line when starting the RapidDeploy server.");
					} else {
						throw new Exception("System property MV_HOME is not set. Please manually uninstall the plugin package which"
								+ " should be here: " + FilenameUtils
								.separatorsToUnix("$MV_HOME/plugins/" + selectedProperty.getName() + "/" + selectedProperty.getVersion())
								+ ".  Please use \"-DMV_HOME=<directory_to_mv_home>\" on the command line when starting the RapidDeploy server.");
					}
				}

				try {
					// A failure here is reported only as a warning, and the uninstall still
					// reaches the success message.
					FileServices.delete(new File(selectedProperty.getPluginsDirNoVersion()), true);
				} catch (Exception e) {
					log.warn(e.getMessage(), e);
					addWarningMessage("Uninstall Plugin", "Plugin [" + getSelectedProperty().getName()
							+ "] uninstall could not delete: " + selectedProperty.getPluginsDirNoVersion() + ", Error: " + e.getMessage());
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Uninstall Plugin", "Plugin [" + getSelectedProperty().getName()
					+ "] uninstall failed, Error: " + e.getMessage());
			return;
		}
		addInfoMessage("Uninstall Plugin",
				"Plugin [" + getSelectedProperty().getName() + "] was uninstalled successfully.");
		reset();
	}//uninstallPluginActionListener

	/**
	 * For an installed entry flagged newer that has an id, selectedProperty is swapped for the
	 * matching available entry, keeping the installed id, so the request targets the remote
	 * version. When several versions share the name, the last match in the list wins. The request
	 * is then submitted, and the bean is reset whatever the outcome.
	 */
	public void downloadPluginActionListener(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("downloadPluginActionListener");
		}

		if (selectedProperty.isNewer() && selectedProperty.getId() != null) {
			for (PluginRegistry newPluginVersion : getAvailablePluginList()) {
				if (newPluginVersion.getName().equals(selectedProperty.getName())) {
					newPluginVersion.setId(selectedProperty.getId());
					selectedProperty = newPluginVersion;
				}
			}
		}

		// The request receives a clone of the current user, and the password is set on the clone.
		takeDownloadAsDeploymentRequest(getCurrentUser().clone());
		reset();

	}//downloadPluginActionListener

	/**
	 * Reads a pipe-separated listing with one plugin per line: repository URL, Maven artifact
	 * coordinates, install data. Blank lines and lines starting with # are skipped. One MavenUtils
	 * client is created per distinct repository URL. Each listed artifact is then queried on its
	 * own daemon thread, and every version found becomes one entry named by the artifact's
	 * classifier.
	 */
	private ArrayList<PluginRegistry> pluginList(String downloadListUrl) throws Exception {
		// A path such as /opt/site/plugins.txt becomes file:/opt/site/plugins.txt so it can be
		// opened as a URL.
		if (downloadListUrl.indexOf("://") < 0) {
			downloadListUrl = "file:" + downloadListUrl;
		}
		log.info("URL is: " + downloadListUrl);
		URI uri = new URI(downloadListUrl);
		URL dUrl = uri.toURL();
		URLConnection con = UrlHelper.getConnection(
				UrlHelper.getProxy(globalConfig.getProxyHost(),
						globalConfig.getProxyPort()),
				dUrl, globalConfig.getProxyUser(),
				globalConfig.getProxyPassword());
		// getResponseCode sends the HTTP request, and the code is only logged. For an error
		// status, HttpURLConnection.getInputStream throws an IOException that propagates to the
		// caller.
		if (con instanceof HttpURLConnection) {
			log.info("Response Code is: " + ((HttpURLConnection) con).getResponseCode());
		}
		int contentLength = con.getContentLength();
		log.info("Content length is: " + contentLength);
		BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String line;
		Map<String, MavenUtils> mavenUtilsMap = new HashMap<>();
		// This local list shadows the field, so the monitor used below is separate from the one
		// init's loader uses.
		final ArrayList<PluginRegistry> plugins = new ArrayList<>();
		try {
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() < 1 || line.startsWith("#")) {
					continue;
				}
				// A line with fewer than three fields throws ArrayIndexOutOfBoundsException. That
				// aborts the whole listing and reaches the loader's Throwable handler.
				String[] pluginLine = line.split("\\|");
				String pluginRepoUrl = pluginLine[0].trim();
				String pluginArtifactId = pluginLine[1].trim();
				String installData = pluginLine[2].trim();

				final PluginRegistry plugin = new PluginRegistry();
				plugin.setUrl(pluginRepoUrl);
				plugin.setWebAppDir(getAppPath());
				// The artifact coordinates travel in the description field and are read back by
				// the worker threads.
				plugin.setDescription(pluginArtifactId);
				plugin.setInstallData(installData);
				plugins.add(plugin);

				// Keyed by repository URL, so entries from the same repository share one client
				// with its authentication and proxy settings.
				MavenUtils mavenUtils = mavenUtilsMap.get(plugin.getUrl());
				if (mavenUtils == null) {
					mavenUtils = new MavenUtils(OsUtils.getTmpDir(), plugin.getUrl());
					String sitePassword = EncryptionUtils.decryptValue(RAPIDDEPLOY_UPDATE_SITE_PASSWORD);
					mavenUtils.setRemoteRepositoryAuthentication(RAPIDDEPLOY_UPDATE_SITE_USERNAME, sitePassword);
					mavenUtils.setProxy(globalConfig.getProxyHost(), globalConfig.getProxyPort(), globalConfig.getProxyUser(), globalConfig.getProxyPassword());
					mavenUtilsMap.put(plugin.getUrl(), mavenUtils);
				}
			}
		} finally {
			// Closed in finally so the stream is released even if parsing throws.
			br.close();
		}

		final ArrayList<PluginRegistry> availablePlugins = new ArrayList<>();
		// Iterates a copy because workers remove entries from plugins while this loop is still
		// starting threads.
		for (final PluginRegistry plugin : new ArrayList<>(plugins)) {
			Thread mavenLoadingThread = new Thread(new Runnable() {
				public void run() {
					try {
						final MavenUtils mavenUtils = mavenUtilsMap.get(plugin.getUrl());
						List<org.eclipse.aether.version.Version> versions = mavenUtils.list(plugin.getDescription());
						DefaultArtifact artifact = new DefaultArtifact(plugin.getDescription());
						for (org.eclipse.aether.version.Version version : versions) {
							PluginRegistry availablePlugin = new PluginRegistry();
							// The classifier from the coordinates becomes the plugin name, which
							// getAvailablePluginList matches against installed file names.
							availablePlugin.setName(artifact.getClassifier());
							availablePlugin.setUrl(plugin.getUrl());
							availablePlugin.setWebAppDir(getAppPath());
							availablePlugin.setVersion(new Version(version.toString()));
							availablePlugin.setDescription(plugin.getDescription());
							availablePlugin.setInstallData(plugin.getInstallData());

							synchronized (availablePlugins) {
								availablePlugins.add(availablePlugin);
							}
						}
					} catch (Exception e) {
						PluginRegistry availablePlugin = new PluginRegistry();
						availablePlugin.setName("Retrieve Artifact classifier failed.");
						availablePlugin.setDescription(e.getMessage());
						availablePlugin.setVersion(new Version("0.0.0"));
						availablePlugin.setRecommended(false);

						synchronized (availablePlugins) {
							availablePlugins.add(availablePlugin);
						}
					}
					// Removal and notify happen in the monitor the caller waits on. Removing even
					// after a failure lets the list empty so the caller returns.
					synchronized (plugins) {
						plugins.remove(plugin);
						plugins.notify();
					}
				}
			}, "Maven-Loader");
			mavenLoadingThread.setDaemon(true);
			mavenLoadingThread.start();
		}
		try {
			// Waits until every worker has removed its entry. Checking isEmpty before each wait
			// covers workers that finished before this thread took the lock. An interrupt ends the
			// wait early and returns whatever has been collected.
			for (; ; ) {
				synchronized (plugins) {
					if (plugins.isEmpty()) {
						return availablePlugins;
					}
					plugins.wait();
				}
			}
		} catch (final Exception e1) {
			log.warn(e1.getMessage(), e1);
		}

		return availablePlugins;

	}//pluginList

	/**
	 * Reruns init, which rescans installed jars and clears both table models, then clears the
	 * password and replaces the selection with an empty PluginRegistry.
	 */
	public void reset() {
		init();
		password = "";
		selectedProperty = new PluginRegistry();
	}//reset

	public String getPassword() {
		log.debug("getPassword");
		return password;
	}//getPassword

	public void setPassword(String password) {
		log.debug("setPassword");
		this.password = password;
	}//setPassword

	/**
	 * Authenticates the current username with the entered value through the authentication
	 * manager. Any AuthenticationException becomes a ValidatorException, so the form shows the
	 * re-enter message and the JSF action is not invoked.
	 */
	public void validatePassword(FacesContext context, UIComponent component, Object value) {
		try {
			getAuthenticationManager()
					.authenticate(new UsernamePasswordAuthenticationToken(getCurrentUsername(), value));
		} catch (AuthenticationException e) {
			throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
					"Password Authentication Failure", "Please re-enter your user password."));
		}
	}//validatePassword

	/**
	 * Checks in order: a non-empty file, a supported extension, and then that the library and
	 * plugin directories exist and are readable and writable. Each failed check adds one message
	 * and returns. The file is then written to the temp directory, its metadata is read into
	 * selectedProperty, and an upload request is submitted before reset.
	 */
	public void upload() {
		if (log.isDebugEnabled()) {
			log.debug("upload");
		}
		if (getUploadedFile() == null || StringUtils.isBlank(getUploadedFile().getFileName())
				|| getUploadedFile().getSize() == 0) {
			addErrorMessage("Install Plugin:", "Uploaded file is empty!!");
			return;
		}

		// Strip any path sent along with the file name
		String fileName = new File(getUploadedFile().getFileName().trim()).getName();
		fileName = fileName.substring(FilenameUtils.separatorsToUnix(fileName).lastIndexOf("/") + 1);
		if (log.isDebugEnabled()) {
			log.debug("Upload file: " + fileName);
		}
		String fileExtension = FilenameUtils.getExtension(fileName);
		// Case-insensitive, so Plugin.JAR passes. A name without an extension gives an empty
		// string and is rejected.
		if (!fileExtension.matches("(?i)(jar|zip|war|ear)")) {
			addErrorMessage("Install Plugin:", "Plugin extension is not supported.");
			return;
		}

		File libDir = new File(RapidDeployFileServices.LIB_DIR_PROP);
		if (!libDir.exists()) {
			addErrorMessage("Install Plugin:", "Libraries directory [" + libDir + "] does not exist.");
			return;
		}
		if (!libDir.canRead() || !libDir.canWrite()) {
			addErrorMessage("Install Plugin:", "Libraries directory [" + libDir
					+ "] does not have read/write permissions.");
			return;
		}

		File pluginDir = new File(RapidDeployFileServices.PLUGIN_DIR_PROP);
		if (!pluginDir.exists()) {
			addErrorMessage("Install Plugin:", "Plugins directory [" + pluginDir + "] does not exist.");
			return;
		}
		if (!pluginDir.canRead() || !pluginDir.canWrite()) {
			addErrorMessage("Install Plugin:", "Plugins directory [" + pluginDir
					+ "] does not have read/write permissions.");
			return;
		}

		File upldLoc = new File(OsUtils.getTmpDir() + OsUtils.getFileSep() + fileName);
		if (log.isDebugEnabled()) {
			log.debug("Copy plugin to upload location: " + upldLoc.getAbsolutePath());
		}
		try {
			FileServices.writeStreamToFile(upldLoc, getUploadedFile().getInputStream());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			addErrorMessage("Install Plugin:",
					"Upload to temp Location [" + upldLoc + "] cannot be written. Error: " + e.getMessage());
			return;
		} finally {
			// The upload's own storage is deleted whether or not the copy succeeded.
			try {
				getUploadedFile().delete();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}

		if (selectedProperty == null) {
			if (log.isDebugEnabled()) {
				log.debug("Init Registry");
			}
			selectedProperty = new PluginRegistry();
		}

		if (!upldLoc.exists()) {
			addErrorMessage("Install Plugin:", "The file: " + upldLoc.getAbsolutePath() + " was not found!");
			return;
		}
		try {
			// A zip takes its name from the base file name with an empty version, so
			// tools-bundle.zip becomes tools-bundle. Other types are read as plugin archives for
			// their metadata.
			if (fileExtension.equalsIgnoreCase(ArchiveType.zip.toString())) {
				selectedProperty.setName(FilenameUtils.getBaseName(upldLoc.getAbsolutePath()));
				selectedProperty.setDescription(FilenameUtils.getName(upldLoc.getAbsolutePath()));
				selectedProperty.setVersion(new Version(""));
			} else {
				selectedProperty = PluginRegistry.getData(new RapidDeployPlugin(upldLoc), selectedProperty,
						getPluginService().getPluginsFromFile(upldLoc));
			}
		} catch (RapidDeployException e) {
			log.warn(e.getMessage());
			addErrorMessage("Install Plugin:", "Error reading the plugin manifest file, Error:  "
					+ e.getMessage());
			return;
		} catch (FileNotFoundException e) {
			log.error("Error reading the plugin manifest file: ", e);
			addErrorMessage("Install Plugin:",
					"Error reading the plugin manifest file, The file could not be " + "found.");
			return;
		} catch (IOException e) {
			log.error("Error reading the plugin manifest file: ", e);
			addErrorMessage("Install Plugin:", "Error reading the plugin manifest file, Error: " + e.getMessage());
			return;
		}

		// Overrides fields that getData may have set, so an upload always carries this description
		// and the temp file path as its file name.
		selectedProperty.setNewer(false);
		selectedProperty.setAuthenticationRequired(false);
		selectedProperty.setDescription("User defined upload");
		selectedProperty.setFileName(upldLoc.getAbsolutePath());
		selectedProperty.setUrl(RAPIDDEPLOY_UPDATE_SITE);
		selectedProperty.setWebAppDir(getAppPath());

		// If we have got here with no errors the upload has been successful
		addInfoMessage("Install Plugin:", "Plugin [" + fileName + "] was uploaded successfully.");
		takeUploadAsDeploymentRequest(getCurrentUser().clone());
		reset();
	}//upload

	/**
	 * Uses the local hostname, whereas the download path uses the repository host. It returns true
	 * even when convertMessagesAndReturn reports false.
	 */
	private boolean takeUploadAsDeploymentRequest(UserDetail user) {
		if (log.isDebugEnabled()) {
			log.debug("takeUploadAsDeploymentRequest");
		}
		try {
			user.setPassword(password);
			if (convertMessagesAndReturn(getJobService().requestPluginInstallation(OsUtils.getHostname(), user,
					getSelectedProperty(), OperationType.upload))) {
				addInfoMessage("Install Plugin:", "Plugin [" + getSelectedProperty().getName()
						+ "] install Requested. Please see previous other jobs panel for further info.");
			}
			return true;
		} catch (Exception e) {
			log.error("Upload Request Failed", e);
			addErrorMessage("Install Plugin:", "Installation Request Failed, Error: " + e.getMessage());
			return false;
		}
	}//takeUploadAsDeploymentRequest

	private boolean takeDownloadAsDeploymentRequest(UserDetail user) {
		if (log.isDebugEnabled()) {
			log.debug("takeDownloadAsDeploymentRequest");
		}
		try {
			user.setPassword(password);
			// The host of the plugin's repository URL is sent with the request. A malformed or
			// null URL ends in the catch below.
			String hostname = new URI(getSelectedProperty().getUrl()).toURL().getHost();
			if (convertMessagesAndReturn(getJobService().requestPluginInstallation(hostname, user,
					getSelectedProperty(), OperationType.download))) {
				addInfoMessage("Install Plugin:", "Plugin [" + getSelectedProperty().getName()
						+ "] install Requested. Please see previous other jobs panel for further info.");
			}
			return true;
		} catch (Exception e) {
			log.error("Download Request Failed", e);
			addErrorMessage("Install Plugin:", "Installation Request Failed, Error: " + e.getMessage());
			return false;
		}

	}//takeDownloadAsDeploymentRequest

	public UploadedFile getUploadedFile() {
		return uploadedFile;
	}//getUploadedFile

	public void setUploadedFile(UploadedFile uploadedFile) {
		this.uploadedFile = uploadedFile;
	}//setUploadedFile

	public String getAppPath() {
		return appPath;
	}//getAppPath


	/**
	 * Delegates to the migration service with the purge flag chosen in the view and converts the
	 * returned messages for display.
	 */
	public void upgradeAllPlugins(ActionEvent event) {
		convertMessages(getMigrationService().upgradeAllPlugins(isPurgePluginData()));
	}//upgradeAllPlugins
}
