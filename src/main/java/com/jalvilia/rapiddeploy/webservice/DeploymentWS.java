/*
 * Exposes deployment, package, job and job plan operations as REST endpoints under /deployment.
 * Each endpoint wraps its work in a Callable and hands it to the inherited callService (for lists
 * of messages) or callObjectService (for ready-made responses), together with the Authorization
 * header and an action name. The deployment runs build optional transport credentials, resolve the
 * named server's hostnames and request one deployment per hostname, and all of those requests add
 * to one shared message list. Package endpoints forward a project, package name and archive type
 * to the package service, job listings wrap job requests in XML/JSON container objects, and job
 * plan endpoints run, list and fetch plans.
 */
package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequests;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.QueuedJob;
import com.jalvilia.rapiddeploy.domain.job.QueuedJobs;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlans;
import com.jalvilia.rapiddeploy.domain.jobplan.xml.XmlJobPlan;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentPromotionService;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.InputStreamResource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST service provider for web service calls related to Deployment & Jobs.
 */
@RestController
@RequestMapping("/deployment")
public class DeploymentWS extends AbstractWebService
{
	/**
	 * Used only to load the target server by display name so that its hostnames can be enumerated
	 * before deployments are requested.
	 */
	@Inject
	protected ServerService				serverService;

	/**
	 * Backs every job operation here: requesting deployments, listing current and previous jobs,
	 * resuming, cancelling, streaming logs and showing job details.
	 */
	@Inject
	protected JobService				jobService;

	@Inject
	protected JobPlanService			jobPlanService;

	/**
	 * Receives the project and package details from the list, create and delete endpoints.
	 */
	@Inject
	protected DeploymentPackageService	deploymentPackageService;

	@Inject
	protected EnvironmentPromotionService	environmentPromotionService;

	/**
	 * Details	: Run Deployment job
	 * @param authorization
	 * @param projectName
	 * @param serverName
	 * @param environmentName
	 * @param applicationName
	 * @param packageName
	 * @param parentJobId
	 * @param returnLogFile	Optional
	 * @param userName
	 * @param passwordEncrypted
	 * @param keyFilePath
	 * @param keyPassPhraseEncrypted
	 * @param encryptionKey		Optional
	 * @param note
	 * @return
	 */
	@PutMapping("{projectName}/runjob/deploy/{serverName}/{environmentName}/{applicationName}")
	public ResponseEntity<?> runDeploymentJob(@RequestHeader("Authorization") String authorization,
		@PathVariable("projectName") String projectName,
		@PathVariable("serverName") String serverName,
		@PathVariable("environmentName") String environmentName,
		@PathVariable("applicationName") String applicationName,
		@RequestParam(value = "packageName", required = false) String packageName,
		@RequestParam(value = "parentJobId", required = false) String parentJobId,
		@RequestParam(value = "returnLogFile", required = false) Boolean returnLogFile,
		@RequestParam(value = "userName", required = false) String userName,
		@RequestParam(value = "passwordEncrypted", required = false) String passwordEncrypted,
		@RequestParam(value = "keyFilePath", required = false) String keyFilePath,
		@RequestParam(value = "keyPassPhraseEncrypted", required = false) String keyPassPhraseEncrypted,
		@RequestParam(value = "encryptionKey", required = false) String encryptionKey,
		@RequestParam(value = "note", required = false) String note,
		@RequestParam(value = "allowFailedPkg", required = false) String allowFailedPkg,
		@RequestParam(value = "latestConfig", required = false) String latestConfig,
		@RequestParam(value = "dictionaryItem", required = false) List<String> dictionaryItems)
	{
		return callService(authorization, "runJob", new Callable<List<Message>>()
		{

			@Override
			public List<Message> call() throws Exception
			{
				// Each dictionary item is split at its first '=', so "db.url=jdbc:x=1" becomes key
				// "db.url" with value "jdbc:x=1", and "=v" becomes an empty key. Items without '='
				// are silently dropped, and an absent parameter leaves the list empty rather than
				// null.
				List<EnvironmentProperty> dataDictionaryProperties = new ArrayList<EnvironmentProperty>();
				if (dictionaryItems != null)
				{
					for (String dictionaryItem : dictionaryItems)
					{
						if (dictionaryItem.contains("=")) {
							EnvironmentProperty dictProp = new EnvironmentProperty(
								dictionaryItem.substring(0, dictionaryItem.indexOf("=")),
								dictionaryItem.substring(dictionaryItem.indexOf("=") + 1));
							dataDictionaryProperties.add(dictProp);
						}
					}
				}
				// Credentials exist only when a non-blank userName is given; otherwise null is
				// passed on and any encrypted password or passphrase is ignored. Each secret is
				// decrypted with the same encryptionKey, and only when that secret was supplied
				// non-blank.
				TransportCredentials transportCredentials = null;
				if (StringUtils.isNotBlank(userName))
				{
					transportCredentials = new TransportCredentials(userName, null, keyFilePath, null);
					if (StringUtils.isNotBlank(passwordEncrypted))
					{
						transportCredentials.setPassword(EncryptionUtils.decryptValue(encryptionKey, passwordEncrypted));
					}
					if (StringUtils.isNotBlank(keyPassPhraseEncrypted))
					{
						transportCredentials.setKeyFilePassPhrase(EncryptionUtils.decryptValue(encryptionKey, keyPassPhraseEncrypted));
					}
				}
				
				List<Message> msgs = new ArrayList<Message>();
				// One deployment is requested per hostname of the server, and every call appends
				// to the same msgs list, so the response collects the messages from all hosts. If
				// the helper yields no hostnames, nothing is requested and an empty list is
				// returned.
				Server server = serverService.loadServerByDisplayname(serverName, false, false);
				for(String hostname : ServerHostnameHelper.getHostnames(server, false))
				{
					jobService.requestDeployment(projectName, serverName, hostname, environmentName, applicationName, packageName, getParentJobId(parentJobId), false, false, null, false, BooleanUtils.getSafeValue(allowFailedPkg), BooleanUtils.getSafeValue(latestConfig), dataDictionaryProperties, transportCredentials, note, msgs, BooleanUtils.getSafeValue(returnLogFile));					
				}

				return msgs;

			}
		});
	}

	/**
	 * Older route that carries an instance segment: the instance is joined to the environment with
	 * a dot, so environment "PROD" and instance "A" are requested as "PROD.A". It takes no
	 * dictionary items and passes null in their place.
	 */
	@Deprecated
	@PutMapping("{projectName}/runjob/deploy/{serverName}/{environmentName}/{instanceName}/{applicationName}")
	public ResponseEntity<?> runJobInstanceCompatible(@RequestHeader("Authorization") String authorization,
		@PathVariable("projectName") String projectName, @PathVariable("serverName") String serverName,
		@PathVariable("environmentName") String environmentName, @PathVariable("instanceName") String instanceName,
		@PathVariable("applicationName") String applicationName, @RequestParam(value = "packageName", required = false) String packageName,
		@RequestParam(value = "parentJobId", required = false) String parentJobId, @RequestParam(value = "returnLogFile", required = false) Boolean returnLogFile,
		@RequestParam(value = "userName", required = false) String userName, @RequestParam(value = "passwordEncrypted", required = false) String passwordEncrypted,
		@RequestParam(value = "keyFilePath", required = false) String keyFilePath, @RequestParam(value = "keyPassPhraseEncrypted", required = false) String keyPassPhraseEncrypted,
		@RequestParam(value = "encryptionKey", required = false) String encryptionKey, @RequestParam(value = "note", required = false) String note,
		@RequestParam(value = "allowFailedPkg", required = false) String allowFailedPkg, @RequestParam(value = "latestConfig", required = false) String latestConfig)
	{
		return callService(authorization, "runJob", new Callable<List<Message>>()
		{
			@Override
			public List<Message> call() throws Exception
			{

				// Same credential rules as the newer deploy endpoint: built only for a non-blank
				// userName, with each secret decrypted only if present.
				TransportCredentials transportCredentials = null;
				if (StringUtils.isNotBlank(userName))
				{
					transportCredentials = new TransportCredentials(userName, null, keyFilePath, null);
					if (StringUtils.isNotBlank(passwordEncrypted))
					{
						transportCredentials.setPassword(EncryptionUtils.decryptValue(encryptionKey, passwordEncrypted));
					}
					if (StringUtils.isNotBlank(keyPassPhraseEncrypted))
					{
						transportCredentials.setKeyFilePassPhrase(EncryptionUtils.decryptValue(encryptionKey, keyPassPhraseEncrypted));
					}
				}
				
				List<Message> msgs = new ArrayList<Message>();
				Server server = serverService.loadServerByDisplayname(serverName, false, false);
				// Per-hostname fan-out into one shared message list, as in runDeploymentJob.
				for(String hostname : ServerHostnameHelper.getHostnames(server, false))
				{
					jobService.requestDeployment(projectName, serverName, hostname, environmentName + "." + instanceName, applicationName, packageName, getParentJobId(parentJobId), false, false, null, false, BooleanUtils.getSafeValue(allowFailedPkg), BooleanUtils.getSafeValue(latestConfig), null, transportCredentials, note, msgs, BooleanUtils.getSafeValue(returnLogFile));
				}

				return msgs;
			}
		});
	}

	/**
	 * Turns the optional parentJobId parameter into an Integer, returning null for anything that
	 * does not parse. For example "42" gives 42, while null, "" and " 42" give null, because
	 * Integer.valueOf does not trim and its exception is swallowed here.
	 */
	private Integer getParentJobId(String parentJobId)
	{
		Integer prev = null;
		try
		{
			prev = Integer.valueOf(parentJobId);
		}
		catch (Exception e)
		{
			// continue
		}
		return prev;
	}

	/**
	 * Lists packages filtered by server and environment; the overload below passes null for both
	 * to list the project's packages without those filters.
	 */
	@GetMapping("{projectName}/package/list/{server}/{environment}")
	public ResponseEntity<?> listDeploymentPackage(@RequestHeader("Authorization") String authorization,
		@PathVariable("projectName") String projectName,
		@PathVariable("server") String server,
		@PathVariable("environment") String environment)
	{
		return callService(authorization, "listDeploymentPackage", new Callable<List<Message>>()
		{
			@Override
			public List<Message> call() throws Exception
			{
				return deploymentPackageService.fetchDeploymentPackages(projectName, server, environment);
			}
		});
	}

	@GetMapping("{projectName}/package/list")
	public ResponseEntity<?> listDeploymentPackage(@RequestHeader("Authorization") String authorization,
		@PathVariable("projectName") String projectName)
	{
		return callService(authorization, "listDeploymentPackage", new Callable<List<Message>>()
		{
			@Override
			public List<Message> call() throws Exception
			{
				return deploymentPackageService.fetchDeploymentPackages(projectName, null, null);
			}
		});
	}

	@PutMapping("{projectName}/package/create")
	public ResponseEntity<?> createDeploymentPackage(@RequestHeader("Authorization") String authorization, @PathVariable("projectName") String projectName,
		@RequestParam(value = "packageName", required = false) String packageName,
		@RequestParam(value = "archiveExtension", required = false) String archiveExtension,
		@RequestParam(value = "archiveExension", required = false) String archiveExension)
	{
		// the misspelled "archiveExension" parameter is only used when "archiveExtension" is empty
		String finalExtension;
		// The extension falls back to the second parameter only when the first is empty and the
		// second is not. So ("war", "ear") gives "war", (null, "ear") gives "ear", and (null,
		// null) gives null, which ArchiveType.getType then receives as is.
		if (StringUtils.isNotEmpty(archiveExtension) || StringUtils.isEmpty(archiveExension))
		{
			finalExtension = archiveExtension;
		}
		else
		{
			finalExtension = archiveExension;
		}
		return callService(authorization, "createDeploymentPackage", new Callable<List<Message>>()
		{
			@Override
			public List<Message> call() throws Exception
			{
				// The package is built with its third constructor argument fixed to false, the
				// same position the delete endpoint fills from its live flag.
				return deploymentPackageService.createDeploymentPackage(projectName, new DeploymentPackage(packageName, ArchiveType.getType(finalExtension), false));
			}
		});
	}

	@DeleteMapping("{projectName}/package/delete")
	public ResponseEntity<?> deleteDeploymentPackage(@RequestHeader("Authorization") String authorization, @PathVariable("projectName") String projectName,
		@RequestParam(value = "packageName", required = false) String packageName, @RequestParam(value = "archiveExtension", required = false) String archiveExtension,
		@RequestParam(value = "live", required = false) Boolean live)
	{
		return callService(authorization, "deleteDeploymentPackage", new Callable<List<Message>>()
		{
			@Override
			public List<Message> call() throws Exception
			{
				// Unlike create, delete reads only archiveExtension and has no fallback to the
				// alternative spelling. The live flag goes through BooleanUtils.getSafeValue
				// because it may be absent.
				return deploymentPackageService
					.deleteDeploymentPackage(projectName, new DeploymentPackage(packageName, ArchiveType.getType(archiveExtension), BooleanUtils.getSafeValue(live)));
			}
		});
	}

	/**
	 * Lists jobs from listAllCurrentJobs; the running and halted endpoints below follow the same
	 * pattern with narrower service queries. Each JobRequest is wrapped in a QueuedJob, and the
	 * list is wrapped in a QueuedJobs container so it can be rendered as XML or JSON.
	 */
	@GetMapping(value = "list/jobs/executing", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<?> listExecutingJobs(@RequestHeader("Authorization") String authorization) throws Exception
	{
		return callObjectService(authorization, "listExecutingJobs", new Callable<ResponseEntity<?>>()
		{
			@Override
			public ResponseEntity<?> call() throws Exception
			{
				List<QueuedJob> list = new ArrayList<QueuedJob>();
				for (JobRequest jobRequest : jobService.listAllCurrentJobs())
				{
					list.add(new QueuedJob(jobRequest));
				}
				return ResponseEntity.ok(new QueuedJobs(list));
			}
		});
	}

	@GetMapping(value = "list/jobs/running", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<?> listRunningJobs(@RequestHeader("Authorization") String authorization) throws Exception
	{
		return callObjectService(authorization, "listRunningJobs", new Callable<ResponseEntity<?>>()
		{
			@Override
			public ResponseEntity<?> call() throws Exception
			{
				List<QueuedJob> list = new ArrayList<QueuedJob>();
				for (JobRequest jobRequest : jobService.listCurrentRunningJobs())
				{
					list.add(new QueuedJob(jobRequest));
				}
				return ResponseEntity.ok(new QueuedJobs(list));
			}
		});
	}

	@GetMapping(value = "list/jobs/halted", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<?> listHaltedJobs(@RequestHeader("Authorization") String authorization) throws Exception
	{
		return callObjectService(authorization, "listRunningJobs", new Callable<ResponseEntity<?>>()
		{
			@Override
			public ResponseEntity<?> call() throws Exception
			{
				List<QueuedJob> list = new ArrayList<QueuedJob>();
				for (JobRequest jobRequest : jobService.listCurrentHaltedJobs())
				{
					list.add(new QueuedJob(jobRequest));
				}
				return ResponseEntity.ok(new QueuedJobs(list));
			}
		});
	}

	/**
	 * The job id stays a String in the path and is parsed inside the callable, so a non-numeric id
	 * makes Integer.parseInt throw before the job service is reached.
	 */
	@PutMapping("resumejob/{executingJobId}")
	public ResponseEntity<?> resumeHaltedJob(@RequestHeader("Authorization") String authorization, @PathVariable("executingJobId") String executingJobId)
	{
		return callService(authorization, "resumeHaltedJob", new Callable<List<Message>>()
		{
			@Override
			public List<Message> call() throws Exception
			{
				return jobService.resumeJob(Integer.parseInt(executingJobId));
			}
		});
	}

	@PutMapping("cancel/currentjob/{executingJobId}")
	public ResponseEntity<?> cancelCurrentJob(@RequestHeader("Authorization") String authorization, @PathVariable("executingJobId") String executingJobId)
	{
		return callService(authorization, "cancelCurrentJob", new Callable<List<Message>>()
		{
			@Override
			public List<Message> call() throws Exception
			{
				// The cancellation is passed the username of the user returned by loadCurrentUser,
				// together with the parsed job id.
				UserDetail user = loadCurrentUser();
				return jobService.cancelJob(user.getUsername(), Integer.parseInt(executingJobId));
			}
		});
	}

	@GetMapping(value = "showlog/job/{id}", produces = "text/html")
	public ResponseEntity<?> showJobLog(@RequestHeader("Authorization") String authorization, @PathVariable("id") String id) throws Exception
	{

		// The message list is created outside the callable so the job service can record why no
		// log stream was available. That list is converted into the response only when the stream
		// is null.
		final List<Message> msgs = new ArrayList<Message>();
		return callObjectService(authorization, "showJobLog", new Callable<ResponseEntity<?>>()
		{
			@Override
			public ResponseEntity<?> call() throws Exception
			{
				InputStream in = jobService.retrieveJobLogStream(msgs, Integer.valueOf(id));

				if (in != null)
				{
					// When a stream exists, it is returned unread as the response body, declared
					// as text/html by this mapping.
					return ResponseEntity.ok(new InputStreamResource(in));
				}
				else
				{
					return convertMessages("showJobLog", msgs);
				}
			}
		});
	}
	
	/**
	 * Older route kept alongside list/jobs/previousDeployment with identical behaviour. All four
	 * filters are optional and passed through unchanged, possibly null.
	 */
	@Deprecated
	@GetMapping(value = "list/jobs/previousCodeDeploy", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<?> listPreviousCodeDeployJobs(@RequestHeader("Authorization") String authorization,
		@RequestParam(value = "projectName", required = false) String projectName, @RequestParam(value = "serverName", required = false) String serverName,
		@RequestParam(value = "environmentName", required = false) String environmentName, @RequestParam(value = "applicationName", required = false) String applicationName)
		throws Exception
	{
		return callObjectService(authorization, "listPreviousCodeDeployJobs", new Callable<ResponseEntity<?>>()
		{
			@Override
			public ResponseEntity<?> call() throws Exception
			{
				Collection<JobRequest> jobs = jobService.listPreviousJobs(projectName, serverName, environmentName, applicationName);
				List<DeploymentJobRequest> deploymentJobs = new ArrayList<DeploymentJobRequest>();
				// Previous jobs may include other JobRequest types; only DeploymentJobRequest
				// instances are kept, so other kinds of job never appear in this response.
				for (JobRequest jobRequest : jobs)
				{
					if(jobRequest instanceof DeploymentJobRequest) {
						deploymentJobs.add((DeploymentJobRequest)jobRequest);
					}
				}
				return ResponseEntity.ok(new DeploymentJobRequests(deploymentJobs));
			}
		});
	}

	@GetMapping(value = "list/jobs/previousDeployment", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<?> listPreviousDeploymentJobs(@RequestHeader("Authorization") String authorization,
		@RequestParam(value = "projectName", required = false) String projectName, @RequestParam(value = "serverName", required = false) String serverName,
		@RequestParam(value = "environmentName", required = false) String environmentName, @RequestParam(value = "applicationName", required = false) String applicationName)
		throws Exception
	{
		return callObjectService(authorization, "previousDeploymentJobs", new Callable<ResponseEntity<?>>()
		{
			@Override
			public ResponseEntity<?> call() throws Exception
			{
				// Same filtering as the older endpoint: only deployment job requests reach the
				// DeploymentJobRequests container.
				Collection<JobRequest> jobs = jobService.listPreviousJobs(projectName, serverName, environmentName, applicationName);
				List<DeploymentJobRequest> deploymentJobs = new ArrayList<DeploymentJobRequest>();
				for (JobRequest jobRequest : jobs)
				{
					if(jobRequest instanceof DeploymentJobRequest) {
						deploymentJobs.add((DeploymentJobRequest)jobRequest);
					}
				}
				return ResponseEntity.ok(new DeploymentJobRequests(deploymentJobs));
			}
		});
	}

	@GetMapping("display/job/{id}")
	public ResponseEntity<?> displayJobDetails(@RequestHeader("Authorization") String authorization, @PathVariable("id") String id)
	{
		return callService(authorization, "displayJobDetails", new Callable<List<Message>>()
		{
			@Override
			public List<Message> call() throws Exception
			{
				// Integer.valueOf throws on a non-numeric id, so the job service is called only
				// with a parsed number.
				return jobService.displayJobDetails(Integer.valueOf(id));
			}
		});
	}

	@PutMapping("jobPlan/run/{id}")
	public ResponseEntity<?> startJobPlan(@RequestHeader("Authorization") String authorization,
		@PathVariable("id") String id,
		@RequestParam(value = "parentJobId", required = false) String parentJobId)
	{
		return callService(authorization, "startJobPlan", new Callable<List<Message>>()
		{
			@Override
			public List<Message> call() throws Exception
			{
				// Unlike the deployment endpoints, parentJobId is passed on as the raw, possibly
				// null string rather than through getParentJobId. The plan is started with a fixed
				// note naming the REST call.
				return jobPlanService.runJobPlan(Integer.valueOf(id), "JobPlan has been started by the Rest Service Call", parentJobId);
			}
		});
	}

	@GetMapping(value = "jobPlan/list", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<?> listJobPlans(@RequestHeader("Authorization") String authorization) throws Exception
	{
		return callObjectService(authorization, "listJobPlans", new Callable<ResponseEntity<?>>()
		{
			@Override
			public ResponseEntity<?> call() throws Exception
			{
				// Only the plans returned by findMyPlans are listed, wrapped in a JobPlans
				// container for XML or JSON output.
				return ResponseEntity.ok(new JobPlans(jobPlanService.findMyPlans()));
			}
		});
	}

	/**
	 * Here the id is bound as an Integer by Spring, so a non-numeric value fails at binding,
	 * before callObjectService runs.
	 */
	@GetMapping(value = "jobPlan/{id}", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<?> getJobPlan(@RequestHeader("Authorization") String authorization, @PathVariable("id") Integer id) throws Exception
	{
		return callObjectService(authorization, "getJobPlan", new Callable<ResponseEntity<?>>()
		{
			@Override
			public ResponseEntity<?> call() throws Exception
			{
				JobPlan jobPlan = jobPlanService.findMyPlanById(id);

				// A missing plan is reported by throwing EmptyResultDataAccessException with an
				// expected size of 1, instead of returning an empty body.
				if (jobPlan == null)
				{
					throw new EmptyResultDataAccessException("Job plan [" + id + "] was not found.", 1);
				}

				// The response combines the plan with the data from fetchJobPlanData, called with
				// true, into one XmlJobPlan.
				return ResponseEntity.ok(new XmlJobPlan(jobPlan, jobPlanService.fetchJobPlanData(jobPlan, true)));
			}
		});
	}
}
