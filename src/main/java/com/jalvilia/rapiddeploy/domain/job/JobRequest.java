package com.jalvilia.rapiddeploy.domain.job;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Lob;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * A job run by the server (deployment, pipeline, promotion, package creation, plugin installation or
 * system operation). Its status is stored as the JobStatus value.
 */
@Entity
@Table(name = "JOB_REQUESTS")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "JOB_CLASS")
@XmlAccessorType(XmlAccessType.FIELD)
public class JobRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Separates the server display name from the host name in a node name.
	 */
	private static final String NODE_NAME_SEPARATOR = ".";

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "job_requests_sequence")
	@SequenceGenerator(name = "job_requests_sequence", sequenceName = "job_requests_sequence", allocationSize = 1)
	private Integer id;

	private Integer status;

	@Temporal(TemporalType.TIMESTAMP)
	private Date requestDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date scheduledDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date startDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date endDate;

	private String userName;

	private String authUserName;

	@Temporal(TemporalType.TIMESTAMP)
	private Date authDate;

	@Column(length = 2000)
	private String note;

	@XmlTransient
	@Lob
	private JobData jobData;

	private String logfile;

	private String cronValue;

	@Temporal(TemporalType.TIMESTAMP)
	private Date cronEndDate;

	private Float progressValue;

	private Boolean manualExecution;

	private Integer manualTimeout;

	private Integer parentJobId;

	private Boolean continueOnFailure;

	private Boolean continueOnTimeout;

	private transient Approval approval;

	public static String createNodeName(String serverDisplayName, String serverHostName) {
		return serverDisplayName + NODE_NAME_SEPARATOR + serverHostName;
	}

	public static String getNodeName(JobRequest request) {
		if (request instanceof DeploymentJobRequest) {
			return ((DeploymentJobRequest) request).getNodeName();
		}
		return request instanceof PluginJobRequest ? ((PluginJobRequest) request).getHostName() : null;
	}

	public static String getServerDisplayName(JobRequest request) {
		return StringUtils.substringBefore(getNodeName(request), NODE_NAME_SEPARATOR);
	}

	public static String getServerHostName(JobRequest request) {
		return StringUtils.substringAfter(getNodeName(request), NODE_NAME_SEPARATOR);
	}

	public static String getProjectName(JobRequest request) {
		if (request instanceof DeploymentJobRequest) {
			return ((DeploymentJobRequest) request).getProjectName();
		}
		if (request instanceof PromoteJobRequest) {
			return ((PromoteJobRequest) request).getProjectName();
		}
		if (request instanceof PackageCreationJobRequest) {
			return ((PackageCreationJobRequest) request).getProjectName();
		}
		return request instanceof PipelineJobRequest ? ((PipelineJobRequest) request).getJobPlanName() : null;
	}

	public static String getEnvironmentName(JobRequest request) {
		return request instanceof DeploymentJobRequest ? ((DeploymentJobRequest) request).getEnvironmentName() : null;
	}

	public static String getApplicationName(JobRequest request) {
		return request instanceof DeploymentJobRequest ? ((DeploymentJobRequest) request).getApplicationName() : null;
	}

	public static String getEnvTypeName(JobRequest request) {
		return request instanceof DeploymentJobRequest ? ((DeploymentJobRequest) request).getEnvTypeName() : null;
	}

	public static String getVersion(JobRequest request) {
		if (request instanceof DeploymentJobRequest) {
			return ((DeploymentJobRequest) request).getVersion();
		}
		if (request instanceof PromoteJobRequest) {
			return ((PromoteJobRequest) request).getVersion();
		}
		return request instanceof PackageCreationJobRequest ? ((PackageCreationJobRequest) request).getVersion() : null;
	}

	/**
	 * The kind of job in capitals, e.g. DEPLOYMENT for a DeploymentJobRequest.
	 */
	public String getJobType() {
		return StringUtils.removeEnd(getClass().getSimpleName(), "JobRequest").toUpperCase();
	}

	/**
	 * What the job works on, in parts separated by " - ".
	 */
	public String getDescription() {
		return getJobType();
	}

	/**
	 * A copy of the request to store as a new job.
	 */
	public JobRequest newCopy() {
		JobRequest copy = DeepCopy.copy(this);
		copy.id = null;
		return copy;
	}

	public String getRequestDateAsString() {
		return requestDate != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(requestDate) : "";
	}

	public JobStatus getStatus() {
		return status != null ? JobStatus.getStatus(status) : null;
	}

	public void setStatus(JobStatus status) {
		this.status = status != null ? status.getValue() : null;
	}

	public Integer getId() {
		return id;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public Date getScheduledDate() {
		return scheduledDate;
	}

	public void setScheduledDate(Date scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAuthUserName() {
		return authUserName;
	}

	public void setAuthUserName(String authUserName) {
		this.authUserName = authUserName;
	}

	public Date getAuthDate() {
		return authDate;
	}

	public void setAuthDate(Date authDate) {
		this.authDate = authDate;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public JobData getJobData() {
		return jobData;
	}

	public void setJobData(JobData jobData) {
		this.jobData = jobData;
	}

	public String getLogfile() {
		return logfile;
	}

	public void setLogfile(String logfile) {
		this.logfile = logfile;
	}

	public String getCronValue() {
		return cronValue;
	}

	public void setCronValue(String cronValue) {
		this.cronValue = cronValue;
	}

	public Date getCronEndDate() {
		return cronEndDate;
	}

	public void setCronEndDate(Date cronEndDate) {
		this.cronEndDate = cronEndDate;
	}

	public Float getProgressValue() {
		return progressValue;
	}

	public void setProgressValue(Float progressValue) {
		this.progressValue = progressValue;
	}

	public Boolean getManualExecution() {
		return manualExecution;
	}

	public void setManualExecution(Boolean manualExecution) {
		this.manualExecution = manualExecution;
	}

	public Integer getManualTimeout() {
		return manualTimeout;
	}

	public void setManualTimeout(Integer manualTimeout) {
		this.manualTimeout = manualTimeout;
	}

	public Integer getParentJobId() {
		return parentJobId;
	}

	public void setParentJobId(Integer parentJobId) {
		this.parentJobId = parentJobId;
	}

	public Boolean getContinueOnFailure() {
		return continueOnFailure;
	}

	public void setContinueOnFailure(Boolean continueOnFailure) {
		this.continueOnFailure = continueOnFailure;
	}

	public Boolean getContinueOnTimeout() {
		return continueOnTimeout;
	}

	public void setContinueOnTimeout(Boolean continueOnTimeout) {
		this.continueOnTimeout = continueOnTimeout;
	}

	public Approval getApproval() {
		return approval;
	}

	public void setApproval(Approval approval) {
		this.approval = approval;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + id + " " + getDescription() + "]";
	}
}
