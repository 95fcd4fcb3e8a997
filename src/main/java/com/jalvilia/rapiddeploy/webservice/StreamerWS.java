/*
 * Serves binary and text downloads over REST: plugin jars, deployment package archives, snapshot
 * zips, classpath and plugin images, and job logs, plus an upload endpoint for snapshot files.
 * Image endpoints need no login and fall back to bundled placeholder images. The package, snapshot
 * and job log endpoints go through withAuthenticatedDownload, which logs in with the Authorization
 * header when one is sent, checks that a user is logged in, runs the request body and logs out
 * again. Each of these then checks its own permission before reading any file. Snapshot uploads
 * are authenticated differently: the token must decrypt to the id of a job that is currently
 * executing.
 */
package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.snapshot.ISnapshot;
import com.jalvilia.rapiddeploy.domain.tool.WebServiceEncrypter;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotService;
import com.jalvilia.rapiddeploy.utilities.config.JarInputStream;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.web.security.SecurityUtil;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * REST WS handlers for binary artifacts such as thumbnails, jar files and
 * archives.
 */
@RestController
@RequestMapping("/streamer")
public class StreamerWS extends AbstractWebService {

	/**
	 * Entry name searched inside a plugin jar; getImageStreamFromJar compares it
	 * case-insensitively against every entry name.
	 */
	private static final String PLUGIN_IMAGE_TYPE_THUMBNAIL = "image/pluginThumbnail.png";
	private static final String IMAGE_PNG = "image/png";
	private static final Log log = LogFactory.getLog(StreamerWS.class);

	/**
	 * Looked up by name in getPackage to find the artifact repository that holds the project's
	 * packages.
	 */
	@Inject
	protected ProjectService projectService;

	@Inject
	protected ServerService serverService;

	/**
	 * Resolves the executing job's environment in uploadSnapshot, whose snapshots path is the only
	 * allowed upload destination.
	 */
	@Inject
	protected EnvironmentService environmentService;

	/**
	 * Finds snapshots by id for download and records uploaded snapshot files.
	 */
	@Inject
	protected SnapshotService snapshotService;

	/**
	 * Loads job requests for log streaming and lists executing jobs to authenticate snapshot
	 * uploads.
	 */
	@Inject
	protected JobService jobService;

	/**
	 * Download a plugin jar file from the lib directory.
	 */
	@GetMapping(value = "plugins/{jarFileName}", produces = "application/java-archive")
	public ResponseEntity<?> getPluginJar(@PathVariable("jarFileName") String jarFileName) {
		if (StringUtils.isNotEmpty(jarFileName)) {
			try {
				// Drops the version suffix between the last '-' and the extension, e.g.
				// "my-plugin-2.0.jar" becomes "my-plugin" + ".jar" = "my-plugin.jar". A name with
				// no '-' makes substring(0, -1) throw, which the catch turns into a 500.
				String pluginFileName = jarFileName.substring(0, jarFileName.lastIndexOf('-'))
						+ jarFileName.substring(jarFileName.lastIndexOf('.'));
				// The file is looked up under RapidDeployFileServices.LIB_DIR_PROP joined with the
				// platform separator.
				File pluginFile = new File(RapidDeployFileServices.LIB_DIR_PROP + File.separator + pluginFileName);
				if (!pluginFile.exists()) {
					return ResponseEntity.status(HttpStatus.BAD_REQUEST)
							.body(pluginFileName + " plugin file not found in lib dir or plugin dir.");
				}
				return ResponseEntity.ok(readBytesAndClose(pluginFile));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return ResponseEntity.internalServerError().build();
			}
		}
		// An empty jar name gives 204 rather than an error.
		return ResponseEntity.noContent().build();
	}

	/**
	 * Download a deployment package artifact from the artifact repository
	 * (if authorized).
	 */
	@GetMapping(value = "package/{projectName}/{packageFileName}", produces = "application/octet-stream")
	public ResponseEntity<?> getPackage(
			@RequestHeader(value = "Authorization", required = false) String authorization,
			@PathVariable("projectName") String projectName, @PathVariable("packageFileName") String packageFileName) {
		if (StringUtils.isBlank(projectName) || StringUtils.isBlank(packageFileName)) {
			return ResponseEntity.noContent().build();
		}
		// The permission check, project lookup and archive read all run inside the wrapper, so the
		// token login is still in effect while they run and is logged out afterwards.
		return withAuthenticatedDownload(authorization, new Callable<ResponseEntity<?>>() {
			@Override
			public ResponseEntity<?> call() throws Exception {
				if (!isCurrentUserAllowedToDownloadPackage(projectName)) {
					return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
				}
				Project project;
				try {
					// An unknown project name surfaces as EmptyResultDataAccessException, which is
					// turned into 404 here instead of the wrapper's generic 500.
					project = projectService.loadProjectByName(projectName, false, false, false);
				} catch (EmptyResultDataAccessException e) {
					return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
				}
				IPluginArtifact repositoryHandler = ArtifactRepositoryHandlerFactory
						.getArtifactRepositoryType(project);
				// Every package the repository lists is scanned. The first one whose toString()
				// equals the requested file name exactly is downloaded into a local archive and
				// streamed with that archive's own file name.
				List<DeploymentPackage> packages = repositoryHandler.listDeploymentPackages(false);
				for (DeploymentPackage pkg : packages) {
					if (pkg.toString().equals(packageFileName)) {
						File archiveFile = new File(repositoryHandler.downloadArchive(pkg));
						return ResponseEntity.ok()
								.header("content-disposition", "attachment; filename = " + archiveFile.getName())
								.body(readBytesAndClose(archiveFile));
					}
				}
				// A known project with no matching package gives 204, not 404.
				return ResponseEntity.noContent().build();
			}
		});
	}

	/**
	 * Download a snapshot content file as zip (if authorized).
	 */
	@GetMapping(value = "snapshot/{id}/{fileName}", produces = "application/octet-stream")
	public ResponseEntity<?> getSnapshot(
			@RequestHeader(value = "Authorization", required = false) String authorization,
			@PathVariable("id") String id, @PathVariable("fileName") String fileName) {
		if (StringUtils.isBlank(id)) {
			return ResponseEntity.noContent().build();
		}
		final Integer snapshotId;
		try {
			// The id is parsed before authentication, so a non-numeric id gives 400 without a
			// login attempt.
			snapshotId = Integer.valueOf(id);
		} catch (NumberFormatException e) {
			return ResponseEntity.badRequest().build();
		}
		return withAuthenticatedDownload(authorization, new Callable<ResponseEntity<?>>() {
			@Override
			public ResponseEntity<?> call() throws Exception {
				if (!isCurrentUserAllowedToDownloadSnapshot()) {
					return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
				}
				ISnapshot snapshot;
				try {
					snapshot = snapshotService.findById(snapshotId, true);
				} catch (EmptyResultDataAccessException e) {
					return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
				}
				// Both a thrown EmptyResultDataAccessException and a null result map to 404.
				if (snapshot == null) {
					return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
				}
				// The stored path has no extension; the zip sits beside it, e.g. path "/snaps/s1"
				// is read from "/snaps/s1.zip". The fileName path variable only sets the name
				// offered to the client and falls back to the zip's own name when blank.
				File zipFile = new File(snapshot.getFilePath() + ".zip");
				return ResponseEntity.ok()
						.header("content-disposition", "attachment; filename = "
								+ (StringUtils.isNotBlank(fileName) ? fileName : zipFile.getName()))
						.body(readBytesAndClose(zipFile));
			}
		});
	}

	/**
	 * Retrieve an image from a resource.
	 */
	@GetMapping(value = "resource/image/{resourceName:.*}", produces = IMAGE_PNG)
	public ResponseEntity<?> getResourceImage(@PathVariable("resourceName") String resourceName) {
		// Only names ending in a common image extension (checked in lower case, so ".PNG" also
		// matches) are read from the classpath. Anything else, or a name that resolves to no
		// resource, falls through to 204.
		if (StringUtils.isNotEmpty(resourceName) && StringUtils.endsWithAny(resourceName.toLowerCase(), ".png", ".gif",
				".jpg", ".jpeg", ".ico", ".bmp")) {
			try {
				InputStream rsrcIS = getClass().getClassLoader().getResourceAsStream(resourceName);
				if (rsrcIS != null) {
					return ResponseEntity.ok(readBytesAndClose(rsrcIS));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return ResponseEntity.internalServerError().build();
			}
		}
		return ResponseEntity.noContent().build();
	}

	/**
	 * Retrieve an image from a jar file or from the webapp resources when the
	 * image was not found.
	 */
	@GetMapping(value = "jarfile/thumbnailOrFile/{filename}/{defaultFile}", produces = IMAGE_PNG)
	public ResponseEntity<?> getThumbnailPluginByPathOrFile(@PathVariable("filename") String filename,
			@PathVariable("defaultFile") String defaultFile) {
		try {
			if (StringUtils.isNotEmpty(filename)) {
				// A null result means neither the plugin jar nor any loaded plugin matched, so the
				// caller-chosen defaultFile is served from the web application's
				// /resources/app/images/ folder.
				ResponseEntity<?> icon = getJarThumbnail(filename);
				if (icon != null) {
					return icon;
				} else {
					return ResponseEntity.ok(this.readBytesAndClose(req.getSession().getServletContext()
							.getResourceAsStream("/resources/app/images/" + defaultFile)));
				}
			} else {
				// An empty filename skips the plugin lookup and serves the bundled 16-pixel
				// placeholder.
				return ResponseEntity.ok(readBytesAndClose(
						this.getClass().getClassLoader().getResourceAsStream("image/no_image_16.png")));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return ResponseEntity.internalServerError().build();
		}
	}

	/**
	 * Retrieve an image from a jar file or use a default when missing.
	 */
	@GetMapping(value = "jarfile/thumbnail/{filename}", produces = IMAGE_PNG)
	public ResponseEntity<?> getThumbnailPluginByPath(@PathVariable("filename") String filename) {
		try {
			if (StringUtils.isNotEmpty(filename)) {
				ResponseEntity<?> icon = getJarThumbnail(filename);
				if (icon != null) {
					return icon;
				}
			}
			// Reached both for an empty filename and when getJarThumbnail finds nothing; unlike
			// the OrFile variant, the fallback is always the same placeholder.
			return ResponseEntity
					.ok(readBytesAndClose(getClass().getClassLoader().getResourceAsStream("image/no_image_16.png")));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return ResponseEntity.internalServerError().build();
		}
	}

	/**
	 * Retrieve an image from a jar file, or null when the jar or the image is
	 * missing or unreadable.
	 */
	private ResponseEntity<?> getImageStreamFromJar(String jarName, String imageName) {
		File pluginFile = new File(RapidDeployFileServices.LIB_DIR_PROP + File.separator + jarName);
		if (pluginFile.exists()) {
			JarFile jarFile = null;
			JarInputStream jarStream = null;
			try {
				// The jar is opened twice: JarInputStream walks the entry names in order, while
				// JarFile gives random access to the matching entry's bytes.
				jarFile = new JarFile(pluginFile);
				jarStream = new JarInputStream(new FileInputStream(pluginFile));
				JarEntry e = (JarEntry) jarStream.getNextEntry();
				while (e != null) {
					if (imageName.equalsIgnoreCase(e.getName())) {
						// The entry's bytes are read inside the return expression, before the
						// finally block closes both jar handles, so closing never cuts off the
						// body.
						return ResponseEntity.ok()
								.header("Content-Disposition", "attachment; filename=" + jarName + ".zip")
								.body(readBytesAndClose(jarFile.getInputStream(e)));
					}
					e = (JarEntry) jarStream.getNextEntry();
				}
			} catch (Exception e) {
				// unreadable jar: treated as no image
			} finally {
				// Runs on every path, including the early return with a found image, so neither
				// handle stays open.
				IOUtils.closeQuietly(jarFile);
				IOUtils.closeQuietly(jarStream);
			}
		}
		// Null instead of an error response lets getJarThumbnail try the loaded plugins next.
		return null;
	}

	/**
	 * Retrieve the plugin thumbnail from the plugin jar, or from the loaded plugin
	 * whose code source matches the file name.
	 */
	private ResponseEntity<?> getJarThumbnail(String filename) throws IOException {
		// The lib-directory jar is tried first; loaded plugins are searched only when that yields
		// nothing.
		ResponseEntity<?> response = getImageStreamFromJar(filename, PLUGIN_IMAGE_TYPE_THUMBNAIL);
		if (response != null)
			return response;

		IPluginService pluginService = PluginServiceFactory.createPluginService();
		if (pluginService != null) {
			Iterator<IPluginFunction> plugins = pluginService.getPlugins();
			if (plugins != null) {
				while (plugins.hasNext()) {
					IPluginFunction plugin = plugins.next();
					if (plugin != null) {
						String name = null;
						try {
							// A plugin matches when the file name of its class's code source
							// location equals the requested name. The path is URL-decoded first so
							// that, e.g., "%20" in a jar path compares as a space. If decoding
							// throws UnsupportedEncodingException, the raw path is compared
							// instead.
							name = new File(URLDecoder
									.decode(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().getPath()))
									.getName();
						} catch (UnsupportedEncodingException e) {
							name = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().getPath())
									.getName();
						}
						if (name.equals(filename)) {
							InputStream rsrcIS = plugin.getThumbnail();

							// A matched plugin without a thumbnail gets the 16-pixel placeholder.
							// Null is returned only if that bundled resource is also missing.
							if (rsrcIS == null)
								rsrcIS = getClass().getClassLoader().getResourceAsStream("image/no_image_16.png");

							if (rsrcIS != null)
								return ResponseEntity.ok(readBytesAndClose(rsrcIS));
							else
								return null;
						}
					}
				}
			}
		}
		// No jar entry and no matching plugin: callers decide the fallback image.
		return null;
	}

	/**
	 * Retrieve the plugin thumbnail, a default image when the plugin has none, or
	 * the "no plugin" image when the plugin is not found.
	 */
	@GetMapping(value = "thumbnail/plugin/{type}/{id}", produces = IMAGE_PNG)
	public ResponseEntity<?> getThumbnailPlugin(@PathVariable("type") String type, @PathVariable("id") String id) {
		if (StringUtils.isNotEmpty(type) && StringUtils.isNotEmpty(id)) {
			try {
				IPluginService pluginService = PluginServiceFactory.createPluginService();
				// Any exception from creating the plugin service or from the lookup is caught
				// below and reported as 500.
				IPluginFunction plugin = pluginService.findPluginByTypeAndData(type, id);
				InputStream rsrcIS = null;
				// A found plugin without a thumbnail gets the generic placeholder, while an
				// unknown type and id pair gets the distinct "no plugin" image. The client can
				// therefore tell the two cases apart.
				if (plugin != null) {
					rsrcIS = plugin.getThumbnail();
					if (rsrcIS == null) {
						rsrcIS = getClass().getClassLoader().getResourceAsStream("image/no_image_16.png");
					}
				} else {
					rsrcIS = getClass().getClassLoader().getResourceAsStream("image/no_plugin.gif");
				}
				if (rsrcIS != null) {
					return ResponseEntity.ok(readBytesAndClose(rsrcIS));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return ResponseEntity.internalServerError().build();
			}
		}
		return ResponseEntity.noContent().build();
	}

	/**
	 * Retrieve the plugin icon, a default image when the plugin has none, or the
	 * "no plugin" image when the plugin is not found.
	 */
	@GetMapping(value = "icon/plugin/{pluginName}", produces = IMAGE_PNG)
	public ResponseEntity<?> getIconThumbnailPlugin(@PathVariable("pluginName") String pluginName) {
		if (StringUtils.isNotEmpty(pluginName)) {
			try {
				IPluginService pluginService = PluginServiceFactory.createPluginService();
				// The name arrives URL-encoded in the path and is decoded before lookup. The
				// fallbacks mirror getThumbnailPlugin but use the 64-pixel placeholder for plugins
				// that have no icon.
				IPluginFunction plugin = pluginService.getPluginByName(URLDecoder.decode(pluginName));
				InputStream rsrcIS = null;
				if (plugin != null) {
					rsrcIS = plugin.getIcon();
					if (rsrcIS == null) {
						rsrcIS = getClass().getClassLoader().getResourceAsStream("image/no_image_64.png");
					}
				} else {
					rsrcIS = getClass().getClassLoader().getResourceAsStream("image/no_plugin.gif");
				}
				if (rsrcIS != null) {
					return ResponseEntity.ok(readBytesAndClose(rsrcIS));
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return ResponseEntity.internalServerError().build();
			}
		}
		return ResponseEntity.noContent().build();
	}

	/**
	 * Stream a job's log file content as text (job owner or job log permission).
	 */
	@GetMapping(value = "deployment/log/{id}", produces = MediaType.TEXT_PLAIN_VALUE)
	public ResponseEntity<?> getDeploymentLog(
			@RequestHeader(value = "Authorization", required = false) String authorization,
			@PathVariable("id") String id) {
		// Both log endpoints share one implementation; only the title passed on for message
		// conversion differs.
		return streamJobLog(authorization, id, "getDeploymentLog");
	}

	/**
	 * Stream a job's log file content as text (job owner or job log permission).
	 */
	@GetMapping(value = "job/log/{id}", produces = MediaType.TEXT_PLAIN_VALUE)
	public ResponseEntity<?> getJobLog(
			@RequestHeader(value = "Authorization", required = false) String authorization,
			@PathVariable("id") String id) {
		return streamJobLog(authorization, id, "getJobLog");
	}

	/**
	 * Stream a job log (job owner or job log permission), falling back to the
	 * collected messages when no log stream is available.
	 */
	private ResponseEntity<?> streamJobLog(String authorization, String id, String title) {
		if (StringUtils.isBlank(id)) {
			return ResponseEntity.noContent().build();
		}
		final Integer jobId;
		try {
			// A malformed id gives 400 before any login is attempted.
			jobId = Integer.valueOf(id);
		} catch (NumberFormatException e) {
			return ResponseEntity.badRequest().build();
		}
		return withAuthenticatedDownload(authorization, new Callable<ResponseEntity<?>>() {
			@Override
			public ResponseEntity<?> call() throws Exception {
				JobRequest job;
				try {
					job = jobService.loadRequest(jobId);
				} catch (EmptyResultDataAccessException e) {
					return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
				}
				if (job == null) {
					return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
				}
				// Existence is checked before permission, so an unknown id gives 404 even to a
				// user without the job log permission.
				if (!isCurrentUserAllowedToReadJobLog(job)) {
					return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
				}
				List<Message> msgs = new ArrayList<>();
				// The messages list is handed to the service and is used only when no log stream
				// comes back; it is then converted into the response under the given title.
				InputStream is = jobService.retrieveJobLogStream(msgs, jobId);
				if (is != null) {
					return ResponseEntity.ok(readBytesAndClose(is));
				}
				return convertMessages(title, msgs);
			}
		});
	}

	/**
	 * Run the given download body with optional token based authentication and
	 * convert the result back into a ResponseEntity.
	 */
	private ResponseEntity<?> withAuthenticatedDownload(String authorization, Callable<ResponseEntity<?>> body) {
		// Without a header, the request relies on a session that is already logged in. In that
		// case logout is skipped, so the session user stays logged in.
		boolean tokenLogin = StringUtils.isNotBlank(authorization);
		try {
			if (tokenLogin) {
				login(authorization);
			}
			if (!SecurityUtil.isUserLoggedIn()) {
				// Checked after the optional token login, so a failed or missing login gives 401
				// before the body runs.
				return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
			}
			return body.call();
		} catch (ResponseStatusException e) {
			// Rethrown so Spring reports the status carried by the exception rather than a generic
			// 500.
			throw e;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return ResponseEntity.internalServerError().build();
		} finally {
			// Logs out only a user that this call logged in, and does so after the body has
			// produced its response.
			if (tokenLogin) {
				logout();
			}
		}
	}

	private boolean isCurrentUserAllowedToDownloadPackage(String projectName) {
		// Either the download or the package compare permission for the project grants access; no
		// environment type is passed.
		if (isAuthorized(loadCurrentUser(), projectName, null, Permissions.PROJECT_DOWNLOAD.getId())
				|| isAuthorized(loadCurrentUser(), projectName, null, Permissions.PROJECT_PKG_COMPARE.getId())) {
			return true;
		}
		return false;
	}

	private boolean isCurrentUserAllowedToDownloadSnapshot() {
		// Snapshot downloads need the snapshot compare permission, checked without any project or
		// environment.
		return isAuthorized(loadCurrentUser(), null, null, Permissions.RESOURCES_SNAPSHOT_COMPARE.getId());
	}

	/**
	 * The job owner may always read the job log; anyone else needs the job log
	 * permission for the job's project and environment type.
	 */
	private boolean isCurrentUserAllowedToReadJobLog(JobRequest job) {
		String currentUser = SecurityUtil.getLoggedInUserName();
		// The owner comparison is exact and case-sensitive. A null logged-in name skips it and
		// falls through to the permission check for the job's project and environment type.
		if (currentUser != null && currentUser.equals(job.getUserName())) {
			return true;
		}
		return isAuthorized(loadCurrentUser(), JobRequest.getProjectName(job), JobRequest.getEnvTypeName(job),
				Permissions.JOB_GET_LOG.getId());
	}

	/**
	 * Upload snapshot file into a directory in the RapidDeploy Server.
	 *
	 * @param authorization the "Authorization" header token
	 * @return If success, it will give a success message, else it will give an
	 * error
	 */
	@PutMapping(value = "uploadSnapshot", consumes = MediaType.APPLICATION_OCTET_STREAM_VALUE)
	public ResponseEntity<?> uploadSnapshot(@RequestHeader("Authorization") String authorization,
			@RequestParam(value = "targetFile", required = false) String targetFilePath, File file) throws Exception {
		String[] loginDetails = null;
		try {
			// The decoded token must have at least two parts; only the second is used, as the
			// encrypted job id.
			loginDetails = WebServiceEncrypter.decode(authorization);
		} catch (Exception e) {
			throw new ResponseStatusException(HttpStatus.NOT_ACCEPTABLE,
					"Failed to decode authorisation token for the following reason: "
							+ ExceptionUtils.getRootCauseMessage(e));
		}
		DeploymentJobRequest criteria = new DeploymentJobRequest();
		// Only jobs currently in EXECUTING status can authenticate an upload.
		criteria.setStatus(JobStatus.EXECUTING);
		if (loginDetails != null && loginDetails.length > 1) {
			Collection<JobRequest> list = jobService.listByCriteria(criteria);
			for (JobRequest job : list) {
				// The token must decrypt to the id of an executing job
				String decryptedJobId = EncryptionUtils.decryptValue(JobRequest.getApplicationName(job)
						+ JobRequest.getServerDisplayName(job) + JobRequest.getEnvironmentName(job), loginDetails[1]);
				if (decryptedJobId.equals(String.valueOf(job.getId()))) {
					Environment environment = environmentService
							.loadEnvironmentByDisplayNameAndServerName(JobRequest.getEnvironmentName(job),
									JobRequest.getServerDisplayName(job), false);
					if (environment != null) {
						// Only the last path segment of the requested target is kept, and it is
						// placed under the environment's snapshots path. For example, snapshots
						// path "/data/snaps" and target "/tmp/run/snap1" give "/data/snaps/snap1".
						targetFilePath = environment.getSnapshotsPath()
								+ targetFilePath.substring(targetFilePath.lastIndexOf("/"));
					}
					// Rejects a missing environment and any resolved target outside the snapshots
					// directory before anything is written.
					if (environment == null
							|| !isWithinDirectory(new File(targetFilePath), environment.getSnapshotsPath())) {
						throw new ResponseStatusException(HttpStatus.NOT_ACCEPTABLE,
								"Failed to upload snapshot for the following reason: Invalid target file");
					}
					log.debug("Source snapshot file: " + file.getAbsolutePath());
					log.debug("Target snapshot file: " + targetFilePath);
					// The upload is copied to its destination before the temporary file is deleted
					// and the snapshot is recorded. An exception during the copy therefore leaves
					// the source in place and no record is created.
					FileServices.copy(file, new File(targetFilePath), false);
					file.delete();
					snapshotService.insertSnapshot(environment, targetFilePath);
					return ResponseEntity.ok("Snapshot saved in server successfully!");
				}
			}
		}
		// Also reached when the token has fewer than two parts or matches no executing job.
		throw new ResponseStatusException(HttpStatus.NOT_ACCEPTABLE,
				"Failed to upload snapshot for the following reason: Invalid job authentication");
	}

	private static boolean isWithinDirectory(File target, String directory) throws IOException {
		if (StringUtils.isBlank(directory)) {
			return false;
		}
		// Canonical paths resolve ".." segments and symbolic links before comparison.
		String dir = new File(directory).getCanonicalPath();
		// The trailing separator stops a sibling prefix from matching: "/data/snaps2/x" is not
		// under "/data/snaps", and the directory itself is not accepted as a target either.
		return target.getCanonicalPath().startsWith(dir + File.separator);
	}

	/*
	 * Log the submitted stats without further processing
	 */
	@PutMapping(value = "rdstats/{fileName}", consumes = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<?> telemetryMock(@PathVariable("fileName") String fileName, @RequestBody String body) {
		try {
			// The body is only logged at info level and the file name is ignored; any valid
			// request gets 200.
			log.info(body);
			return ResponseEntity.ok().build();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Web service error");
		}
	}

}
