package com.jalvilia.rapiddeploy.utilities.maven;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositoryException;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.deployment.DeployRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.installation.InstallRequest;
import org.eclipse.aether.repository.Authentication;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.Proxy;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.util.repository.AuthenticationBuilder;
import org.eclipse.aether.version.Version;

/**
 * Resolves, installs and deploys artifacts with the Maven resolver, between a local repository and one
 * remote repository. An artifact identifier is groupId:artifactId[:extension[:classifier]] (the
 * extension defaults to jar); a version is appended to it as in Maven coordinates.
 */
public class MavenUtils {

	private static final Log log = LogFactory.getLog(MavenUtils.class);

	private final RepositorySystem system;
	private final DefaultRepositorySystemSession session;
	private final String remoteUrl;
	private String username;
	private String password;
	private Proxy proxy;
	private String proxyUsername;
	private String proxyPassword;

	public MavenUtils(String localRepository, String remoteRepositoryUrl) {
		this.system = new RepositorySystemSupplier().get();
		this.session = MavenRepositorySystemUtils.newSession();
		this.session.setSystemProperties(System.getProperties());
		this.session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, new LocalRepository(localRepository)));
		this.remoteUrl = remoteRepositoryUrl;
	}

	public void setRemoteRepositoryAuthentication(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/** Reaches the remote repository through the HTTP proxy host:port, logging in when a user is given. */
	public void setProxy(String host, Integer port, String username, String password) {
		if (StringUtils.isBlank(host)) {
			proxy = null;
			return;
		}
		proxyUsername = StringUtils.isBlank(username) ? null : username;
		proxyPassword = password;
		Authentication proxyAuthentication = StringUtils.isBlank(username) ? null
				: new AuthenticationBuilder().addUsername(username).addPassword(password).build();
		proxy = new Proxy(Proxy.TYPE_HTTP, host, port != null ? port : 80, proxyAuthentication);
	}

	/** The artifactId part of an artifact identifier. */
	public static String getArtifactId(String identifier) {
		String[] parts = StringUtils.split(identifier, ':');
		if (parts.length < 2) {
			throw new RapidDeployException("Not an artifact identifier (groupId:artifactId): " + identifier);
		}
		return parts[1];
	}

	/** Resolves the artifact of full coordinates (identifier:version) into the local repository; returns its path. */
	public String resolve(String coordinates) {
		try {
			Artifact artifact = system.resolveArtifact(session, new ArtifactRequest(new DefaultArtifact(coordinates), remotes(), null))
					.getArtifact();
			log.info("Resolved " + artifact + " to " + artifact.getFile());
			return artifact.getFile().getAbsolutePath();
		} catch (RepositoryException | IllegalArgumentException e) {
			throw new RapidDeployException("Cannot resolve " + coordinates + " from " + remoteUrl + ": " + e.getMessage(), e);
		}
	}

	public String resolve(String identifier, String version) {
		return resolve(identifier + ":" + version);
	}

	/** Resolves the artifact's runtime dependencies, with theirs, into the local repository. */
	public void resolveDependencies(String identifier, String version) {
		try {
			CollectRequest collect = new CollectRequest(new Dependency(new DefaultArtifact(identifier + ":" + version), "runtime"), remotes());
			system.resolveDependencies(session, new DependencyRequest(collect, null)).getArtifactResults()
					.forEach(result -> log.info("Resolved " + result.getArtifact() + " to " + result.getArtifact().getFile()));
		} catch (RepositoryException | IllegalArgumentException e) {
			throw new RapidDeployException("Cannot resolve the dependencies of " + identifier + ":" + version + ": " + e.getMessage(), e);
		}
	}

	/** The versions of the artifact that the remote and local repositories hold, oldest first. */
	public List<Version> list(String identifier) {
		try {
			return system.resolveVersionRange(session, new VersionRangeRequest(new DefaultArtifact(identifier + ":[0,)"), remotes(), null))
					.getVersions();
		} catch (RepositoryException | IllegalArgumentException e) {
			throw new RapidDeployException("Cannot list the versions of " + identifier + " in " + remoteUrl + ": " + e.getMessage(), e);
		}
	}

	/** Installs the file as the artifact's version into the local repository; returns the installed file. */
	public File install(String identifier, String version, File file) {
		Artifact artifact = new DefaultArtifact(identifier + ":" + version).setFile(file);
		try {
			system.install(session, new InstallRequest().addArtifact(artifact));
		} catch (RepositoryException e) {
			throw new RapidDeployException("Cannot install " + artifact + ": " + e.getMessage(), e);
		}
		return new File(session.getLocalRepository().getBasedir(), session.getLocalRepositoryManager().getPathForLocalArtifact(artifact));
	}

	/** Uploads the file as the artifact's version to the remote repository. */
	public void deploy(String identifier, String version, File file) {
		Artifact artifact = new DefaultArtifact(identifier + ":" + version).setFile(file);
		try {
			system.deploy(session, new DeployRequest().addArtifact(artifact).setRepository(remote()));
		} catch (RepositoryException e) {
			throw new RapidDeployException("Cannot deploy " + artifact + " to " + remoteUrl + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Deletes the artifact's version from the local repository and, when fromRemote is true, from the
	 * remote one too (an HTTP DELETE of its directory, as repository managers accept).
	 */
	public void delete(String identifier, String version, Boolean fromRemote) {
		Artifact artifact = new DefaultArtifact(identifier + ":" + version);
		String path = session.getLocalRepositoryManager().getPathForLocalArtifact(artifact);
		File versionDir = new File(session.getLocalRepository().getBasedir(), path).getParentFile();
		FileServices.delete(versionDir);
		if (Boolean.TRUE.equals(fromRemote)) {
			String url = StringUtils.removeEnd(remoteUrl, "/") + "/" + new File(path).getParent().replace(File.separatorChar, '/') + "/";
			try {
				java.net.Proxy httpProxy = proxy == null ? java.net.Proxy.NO_PROXY
						: new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort()));
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(httpProxy);
				connection.setRequestMethod("DELETE");
				if (proxy != null && proxyUsername != null) {
					connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder()
							.encodeToString((proxyUsername + ":" + StringUtils.defaultString(proxyPassword)).getBytes(StandardCharsets.UTF_8)));
				}
				if (username != null) {
					connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
							.encodeToString((username + ":" + StringUtils.defaultString(password)).getBytes(StandardCharsets.UTF_8)));
				}
				int status = connection.getResponseCode();
				if (status >= 400 && status != HttpURLConnection.HTTP_NOT_FOUND) {
					throw new RapidDeployException("Cannot delete " + url + ": HTTP " + status);
				}
			} catch (IOException e) {
				throw new RapidDeployException("Cannot delete " + url + ": " + e.getMessage(), e);
			}
		}
	}

	private RemoteRepository remote() {
		Authentication authentication = username == null ? null
				: new AuthenticationBuilder().addUsername(username).addPassword(password).build();
		return new RemoteRepository.Builder("remote", "default", remoteUrl).setAuthentication(authentication).setProxy(proxy).build();
	}

	private List<RemoteRepository> remotes() {
		return StringUtils.isBlank(remoteUrl) ? Collections.<RemoteRepository>emptyList() : Collections.singletonList(remote());
	}
}
