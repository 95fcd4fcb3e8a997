/*
 * Builds a de-duplicated list of deployment packages for a project by scanning a local store
 * directory and then the build stores of remote servers reached through JBossRemotingTransport
 * handlers. listDeploymentPackages resets the shared packages map and fills it in a fixed order:
 * local directory, then repository servers, then build servers. addDeploymentPackage keeps only
 * the first entry per package name. For promotion-store listings, build servers are skipped, and a
 * remote file is kept only when that server's downloaded manifest marks it as passed. The
 * collected values are sorted with NaturalOrderComparator and reversed before being returned.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.remoting.remotefile;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransport;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.utilities.bean.NaturalOrderComparator;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentDeploymentPackageRemoteFileReader {
	private final static Log log = LogFactory.getLog(AgentDeploymentPackageRemoteFileReader.class);
	/**
	 * Keyed by package name, which is the file name without its extension. Every call on this
	 * instance shares it, and it is cleared at the start of each listing.
	 */
	private final Map<String, DeploymentPackage> packages = new HashMap<String, DeploymentPackage>();
	/**
	 * Must match the whole name, and the extension list is case-sensitive. The greedy first group
	 * makes "app.1.war" split at its last dot.
	 */
	private final Pattern pattern = Pattern.compile("(.*)\\.(tar|zip|jar|war|ear|rar)");
	private final ServerService serverService;

	public AgentDeploymentPackageRemoteFileReader(ServerService serverService) {
		this.serverService = serverService;
	}

	public List<DeploymentPackage> listDeploymentPackages(String projectName, AgentRemoteFileDomain remoteFileDomain, boolean isFromPromotionStore) {
		if (log.isDebugEnabled()) {
			log.debug("Listing deployment packages from all sources");
		}

		// Without this reset, packages from an earlier listing, possibly made with the other
		// promotion flag, would appear in this result.
		packages.clear();
		// The local scan runs first, so its entries win over remote ones with the same package
		// name. The flag picks the promotion store or the build store here, while both remote
		// calls pass the build store as the manifest location.
		getDeploymentPackagesFromLocalFileSystem(projectName, remoteFileDomain.getDeploymentPackageSearchString(), isFromPromotionStore ? remoteFileDomain
				.getPromotionStore() : remoteFileDomain.getBuildStore(), isFromPromotionStore);
		getDeploymentPackagesFromRemoteServers(projectName, remoteFileDomain.getDeploymentPackageSearchString(), remoteFileDomain.getBuildStore(),
				remoteFileDomain.getRepositoryServers(), isFromPromotionStore, false);
		getDeploymentPackagesFromRemoteServers(projectName, remoteFileDomain.getDeploymentPackageSearchString(), remoteFileDomain.getBuildStore(),
				remoteFileDomain.getBuildServers(), isFromPromotionStore, true);

		ArrayList<DeploymentPackage> list = new ArrayList<DeploymentPackage>(packages.values());
		Collections.sort(list, new NaturalOrderComparator());
		// Returns the list in the reverse of the comparator's order, so whatever it ranks last
		// comes first.
		Collections.reverse(list);

		if (log.isDebugEnabled()) {
			log.debug("Listing deployment packages from all sources - complete");
		}

		return list;
	}

	private void getDeploymentPackagesFromLocalFileSystem(String projectName, String deploymentPackageSearchString, String buildStore,
			boolean isFromPromotionStore) {

		if (log.isDebugEnabled()) {
			log.debug("getDeploymentPackagesFromLocalFileSystem");
		}

		// new File throws NullPointerException if the chosen store path is null.
		File buildStoreDirectory = new File(buildStore);

		// A missing or unreadable directory aborts the whole listing, so no remote server is
		// queried.
		if (!buildStoreDirectory.canRead()) {
			throw new IllegalArgumentException("Project configuration error for project '" + projectName + "'. " + "The build/promotion store directory '" + buildStoreDirectory.getAbsolutePath()
					+ "' is not a valid directory. " + "Please check your project build/promotion store directories.");
		}

		if (log.isDebugEnabled()) {
			log.debug("Listing deployment packages from local filesystem for: " + projectName + " at path " + buildStoreDirectory.getAbsolutePath());
		}

		// Only names accepted by FileListFilter get here, and addDeploymentPackage then applies
		// the archive pattern on top.
		for (File deployFile : buildStoreDirectory.listFiles(new FileListFilter(deploymentPackageSearchString))) {
			addDeploymentPackage(deployFile.getName(), isFromPromotionStore);
		}
	}

	private void getDeploymentPackagesFromRemoteServers(String projectName, String deploymentPackageSearchString, String localBuildStore, String remoteServers,
			boolean isFromPromotionStore, boolean isFromBuildServer) {
		if (log.isDebugEnabled()) {
			log.debug("getDeploymentPackagesFromRemoteServers: " + remoteServers);
		}

		// For promotion listings the build-server pass contributes nothing.
		if (isFromPromotionStore && isFromBuildServer) {
			return;
		}

		for (JBossRemotingTransport handler : AgentRemoteFile.getHandlers(remoteServers, serverService)) {
			List<String> manifestContents = null;

			// Download Manifest if getting packages that are in the Promotion Store
			if (isFromPromotionStore && !isFromBuildServer) {
				// Fetched once per server and left null for build-store listings. Later, a null
				// manifest counts as an empty list, so that server adds nothing.
				manifestContents = AgentRemoteFile.downloadAndReadManifest(handler, localBuildStore);
			}

			Server server = handler.getServer();

			if (log.isDebugEnabled()) {
				log.debug("Listing deployment packages from remote filesystem for: " + projectName + " at path " + server.getBuildStore() + " on server " + server.getDisplayname());
			}

			List<String> fileNames = null;

			// Tries hostnames in turn until one returns a non-null list. A RapidDeployException is
			// logged and the next hostname is tried, so fileNames stays null only if every
			// hostname failed or returned null.
			for (String hostname : ServerHostnameHelper.getHostnames(server, true)) {
				try {
					fileNames = handler.listFiles(hostname, server.getBuildStore(), deploymentPackageSearchString);
					if (fileNames != null) {
						break;
					}
				} catch (RapidDeployException e) {
					log.warn("Error listing files from remote server: " + server.getDisplayname() + " - hostname: " + hostname + " - " + e.getMessage());
				}
			}

			if (fileNames != null) {
				for (String fileName : fileNames) {
					// If Promotion Store, add only Passed Package and found in Promotion Manifest
					if (isFromPromotionStore) {
						// A file qualifies when a non-blank line starts with its name and the
						// line's third space-separated token parses as true. For example,
						// "app-2.war x true" adds app-2.war, while "app-2.war x false" or a
						// two-token line does not.
						for (String line : manifestContents != null ? manifestContents : Collections.<String> emptyList()) {
							if (StringUtils.isNotBlank(line) && line.startsWith(fileName)) {
								String[] vals = line.split(" ");
								if (vals.length > 2 && Boolean.parseBoolean(vals[2])) {
									addDeploymentPackage(fileName, isFromPromotionStore);
								}
							}
						}
					}

					// Otherwise - add all packages that match
					else {
						addDeploymentPackage(fileName, isFromPromotionStore);
					}
				}
			}
		}
	}

	private void addDeploymentPackage(String filename, boolean isFromPromotionStore) {
		if (StringUtils.isBlank(filename)) {
			return;
		}

		if (!pattern.matcher(filename).matches()) {
			return;
		}

		// For "app-2.war" this gives packageName "app-2" and extension "war".
		String packageName = filename.substring(0, filename.lastIndexOf("."));
		// ArchiveType needs a constant spelled exactly like the extension, or valueOf throws
		// IllegalArgumentException.
		ArchiveType type = ArchiveType.valueOf(filename.substring(filename.lastIndexOf(".") + 1));

		if (log.isDebugEnabled()) {
			log.debug("Got type: " + type.toString() + ", Package: " + packageName);
		}

		DeploymentPackage deploymentPackage = new DeploymentPackage(packageName, type, isFromPromotionStore);

		// The first occurrence wins, and later sources with the same package name are dropped
		// rather than merged.
		if (!packages.containsKey(deploymentPackage.getPackagename())) {
			if (log.isDebugEnabled()) {
				log.debug("Found file " + filename);
			}
			packages.put(deploymentPackage.getPackagename(), deploymentPackage);
		}
	}
}
