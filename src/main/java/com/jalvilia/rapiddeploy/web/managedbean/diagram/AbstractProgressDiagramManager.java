package com.jalvilia.rapiddeploy.web.managedbean.diagram;

import com.jalvilia.rapiddeploy.domain.job.JobData;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.web.model.JobRequestLazyDataModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.primefaces.model.diagram.DefaultDiagramModel;
import org.primefaces.model.diagram.Element;

/**
 * Holds job progress state and builds the diagram lazily; a new job state marks the model for
 * rebuilding on the next read.
 */
public abstract class AbstractProgressDiagramManager implements Serializable {
	private static final long serialVersionUID = 4657376557023409883L;
	private DefaultDiagramModel model;
	private boolean resetModel = false;
	private String target = "";
	private float progressValue = 0;
	private JobStatus jobStatus = JobStatus.UNKNOWN;
	private JobData jobData = new JobData();
	private List<ProgressMonitor> progressMonitors = new ArrayList<ProgressMonitor>();

	/**
	 * A null progress value is stored as 0 so the float field never gets a null.
	 */
	public void setJobState(final JobRequestLazyDataModel.JobState jobState) {
		setResetModel(true);
		setTarget(jobState.getTarget());
		if (jobState.getProgressValue() != null) {
			setProgressValue(jobState.getProgressValue());
		} else {
			setProgressValue(0);
		}
		setJobStatus(jobState.getStatus());
		setJobData(jobState.getJobData());
		setProgressMonitors(jobState.getProgressMonitors());
	}

	public boolean isResetModel() {
		return resetModel;
	}

	public void setResetModel(final boolean resetModel) {
		this.resetModel = resetModel;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(final String target) {
		this.target = target;
	}

	public float getProgressValue() {
		return progressValue;
	}

	public void setProgressValue(final float progressValue) {
		this.progressValue = progressValue;
	}

	public List<ProgressMonitor> getProgressMonitors() {
		return progressMonitors;
	}

	public void setProgressMonitors(final List<ProgressMonitor> progressMonitors) {
		// Null or empty clears the current list in place instead of storing null, so the getter
		// never returns null for this case. A non-empty list is stored as given, not copied.
		if (CollectionUtils.isEmpty(progressMonitors)) {
			this.progressMonitors.clear();
		} else {
			this.progressMonitors = progressMonitors;
		}

	}

	public JobData getJobData() {
		return jobData;
	}

	public void setJobData(final JobData jobData) {
		this.jobData = jobData;
	}

	public JobStatus getJobStatus() {
		// A null status set through the setter is reported as UNKNOWN.
		if (this.jobStatus != null) {
			return this.jobStatus;
		}
		return JobStatus.UNKNOWN;
	}

	public void setJobStatus(final JobStatus status) {
		this.jobStatus = status;
	}

	public void setModel(final DefaultDiagramModel model) {
		this.model = model;

	}

	/**
	 * The model is built at most once per reset: a new model or a pending reset runs
	 * generateModel, and the flag is cleared before generation so later calls reuse the model.
	 */
	public DefaultDiagramModel getModel() {
		if (model == null) {
			model = new DefaultDiagramModel();
			setResetModel(true);
		}

		if (isResetModel()) {
			setResetModel(false);

			generateModel(model);
		}

		return model;
	}

	/**
	 * Create diagram for the get model method when it is called
	 * 
	 * @param model to use for diagram
	 */
	protected abstract void generateModel(final DefaultDiagramModel model);

	public abstract float getHeight();

	/**
	 * Rebuilds the class list without every copy of the given class, e.g. "node active node" minus
	 * "node" gives " active". The result keeps a leading space.
	 */
	protected void removeStyleClass(final Object data, final String styleClass) {
		final List<Element> elements = findElements(data);
		if (CollectionUtils.isNotEmpty(elements)) {
			for (Element element : elements) {
				final StringBuilder styleClasses = new StringBuilder();
				if (StringUtils.isNotBlank(element.getStyleClass())) {
					for (String string : element.getStyleClass().split("\\s+")) {
						if (StringUtils.isNotBlank(string)) {
							if (!string.equals(styleClass)) {
								styleClasses.append(" ").append(string);
							}
						}
					}
				}
				element.setStyleClass(styleClasses.toString());
			}
		}
	}

	/**
	 * Adds the style to the elements matching the data object.
	 * <p>
	 * The style is NOT added on elements which do not have a data object of the type indicated.
	 * 
	 * @param data used to find elements
	 * @param styleClass the style to add
	 * @param elementDataClazz element data classes to match
	 */
	protected void addStyleClass(final Object data, final String styleClass, final Class<?>... elementDataClazz) {
		// With classes given, elements whose data matches none of them are skipped; elements with
		// null data are still styled.
		final List<Element> elements = findElements(data);
		if (CollectionUtils.isNotEmpty(elements)) {
			for (Element element : elements) {

				// check if must be a specific type
				if (elementDataClazz != null && elementDataClazz.length > 0 && element != null
						&& element.getData() != null) {

					boolean found = false;
					for (final Class<?> clazz : elementDataClazz) {
						if (clazz.isAssignableFrom(element.getData().getClass())) {
							found = true;
							break;
						}
					}
					// did not match a class. skip to next loop
					if (!found) {
						continue;
					}
				}

				// Any existing copy is dropped first so the class is appended once, e.g. "a b"
				// plus "a" gives " b a". A blank class only normalizes spacing.
				final StringBuilder styleClasses = new StringBuilder();
				if (StringUtils.isNotBlank(element.getStyleClass())) {
					for (String string : element.getStyleClass().split("\\s+")) {
						if (StringUtils.isNotBlank(string)) {
							if (!string.equals(styleClass)) {
								styleClasses.append(" ").append(string);
							}
						}
					}
				}

				if (StringUtils.isNotBlank(styleClass)) {
					styleClasses.append(" ").append(styleClass);
				}
				element.setStyleClass(styleClasses.toString());
			}
		}
	}

	/**
	 * Finds all diagram elements that are associated to the given data
	 * 
	 * @param data object to use for matching
	 * @return list of diagram elements matching the data
	 */
	protected abstract List<Element> findElements(final Object data);
}
