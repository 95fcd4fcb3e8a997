/*
 * Serves a view-scoped page of event records that are loaded page by page through an
 * EventRecordLazyDataModel. The selected record drives deletion, the key used in messages and the
 * log download. create and update only post a warning and return false, while delete removes the
 * selected record through the event record service. getDownloadFile checks the record's log path
 * and wraps it in streamed content that opens the file only when it is read. getAllStatuses and
 * getAllTypes build filter options that begin with a blank Select entry.
 */
package com.jalvilia.rapiddeploy.web.managedbean.event;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.EventRecordLazyDataModel;

import jakarta.faces.model.SelectItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.util.Callbacks;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Managed bean that lists event records and lets their log files be downloaded.
 */

@Component("viewEventsAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ViewEventsAdminBean extends AbstractCrudBackingBean<EventRecord, EventRecord> {
    private static final long serialVersionUID = -6402604369818407102L;
    private static final Log log = LogFactory.getLog(ViewEventsAdminBean.class);

    /**
     * Kept in a field and rebuilt by getDownloadFile; a failed lookup leaves it null.
     */
    private StreamedContent downloadFile = null;

    public ViewEventsAdminBean() {
        super();

        // The lazy model is set in the constructor, so it already exists before init runs and
        // before the page first asks for rows.
        setLazyPropertyModel(new EventRecordLazyDataModel("view-events-admin-event-records"));
    }

    @Override
    protected void init() {
        reset();

        // Objects are restored from the session only when a currentRequest entry is present;
        // otherwise the view starts with the empty record from reset.
        if (this.getSessionMap().get("currentRequest") != null) {
            this.getRequiredObjectsFromSessionAndClear();
        }
    }

    /********************************************************************************
     * Accessor/Modifier
     ********************************************************************************/
    public EventRecord getSelectedEventRecord() {
        return this.getSelectedProperty();
    }

    public void setSelectedEventRecord(final EventRecord eventRecord) {
        setSelectedProperty(eventRecord);
    }

    @Override
    public void reset() {
        // An empty EventRecord is stored instead of null, so getSelectedPropertyKey returns an ID
        // text even when nothing has been chosen.
        setSelectedProperty(new EventRecord());
    }

    @Override
    public boolean create() {
        addWarningMessage("Failed",
                "The object: " + getSelectedPropertyType() + " with Key: " +
                        getSelectedPropertyKey() + " cannot be copied.");
        return false;
    }

    @Override
    public boolean update() {
        addWarningMessage("Failed",
                "The object: " + getSelectedPropertyType() + " with Key: " +
                        getSelectedPropertyKey() + " cannot be edited.");

        return false;
    }

    @Override
    public boolean delete() {
        final EventRecord eventRecord = this.getSelectedProperty();

        // No null check or catch is done here: a null selection is passed to the service as it is,
        // and any exception from removeEvent reaches the caller.
        this.getEventRecordService().removeEvent(eventRecord);

        // true is returned whenever removeEvent returns normally.
        return true;

    }

    @Override
    public String redirectToDetailForm() {
        return null;
    }

    @Override
    public void setTitle() {
        // not implemented
    }

    @Override
    public String getTitle() {
        return "Deployment Requests";
    }

    @Override
    public EventRecord setAdditionalObjectParams(final EventRecord selectedProperty,
                                                 final boolean restoredFromSession) {
        return selectedProperty;
    }

    /**
     * @return StreamedContent
     */
    public StreamedContent getDownloadFile() {
        log.debug("getFile");
        // The field is cleared first so that every failure branch below returns null and never the
        // content from an earlier call.
        downloadFile = null;

        if (this.getSelectedProperty() != null) {
            if (this.getSelectedProperty().getLogfile() != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Retrieve log file: >" + this.getSelectedProperty().getLogfile() + "<");
                }

                final File checkfile = new File(this.getSelectedProperty().getLogfile());

                // A path that cannot be read at this moment only adds a warning, and the method
                // returns null.
                if (!checkfile.canRead()) {
                    this.addWarningMessage("Log file not available",
                            "The file may have been moved or removed. " +
                                    this.getSelectedProperty().getLogfile());
                } else {
                    try {
                        // The supplier opens a new stream only when the content is downloaded. The
                        // lambda is cast to an intersection type so it is Serializable, which a
                        // view-scoped bean's state requires.
                        final String logfile = this.getSelectedProperty().getLogfile();

                        // The download name is the full stored log path, and the content type is
                        // text/html whatever the file holds.
                        downloadFile = DefaultStreamedContent.builder().contentType("text/html")
                                .name(this.getSelectedProperty().getLogfile())
                                .stream((Callbacks.SerializableSupplier<InputStream> & Serializable) () -> openLogfile(logfile))
                                .build();
                    } catch (final UncheckedIOException e) {
                        log.error(e);
                        this.addErrorMessage("Log file not available", "Could not get file: " + e.getMessage());
                    }
                }
            } else {
                log.error("No log entry in the deployment request record.");
                this.addErrorMessage("Log file not available", "No log entry in the deployment request record.");
            }
        } else {
            log.error("No selected property.");
            this.addErrorMessage("Log file not available", "No selected property.");
        }

        return downloadFile;
    }

    /**
     * java.util.function suppliers cannot throw checked exceptions, so a missing file is rethrown
     * wrapped in UncheckedIOException.
     */
    private static InputStream openLogfile(final String logfile) {
        try {
            return new FileInputStream(new File(logfile));
        } catch (final FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param file StreamedContent
     */
    public void setDownloadFile(final StreamedContent file) {
        this.downloadFile = file;
    }

    /**
     * @return SelectItem
     */
    public SelectItem[] getAllStatuses() {
        // One slot more than there are statuses, for the Select entry: three statuses give an
        // array of four, with statuses at indexes 1 to 3.
        final SelectItem[] options = new SelectItem[JobStatus.getAll().size() + 1];

        options[0] = new SelectItem("", "Select");

        int i = 0;
        for (final JobStatus status : JobStatus.getAll()) {
            // The value is the status's getValue while the label uses toString.
            options[i + 1] = new SelectItem(status.getValue(), status.toString());
            ++i;
        }

        return options;
    }

    /**
     * @return SelectItem
     */
    public SelectItem[] getAllTypes() {
        final SelectItem[] options = new SelectItem[EventRecord.Type.getAll().size() + 1];

        options[0] = new SelectItem("", "Select");

        // Labels here use the enum constant's name() rather than toString, unlike getAllStatuses.
        for (int i = 0; i < EventRecord.Type.getAll().size(); ++i) {
            options[i + 1] = new SelectItem(
                    EventRecord.Type.getAll().get(i).getValue(),
                    EventRecord.Type.getAll().get(i).name());
        }

        return options;
    }

    @Override
    public String getSelectedPropertyType() {
        return "Event Record";
    }

    @Override
    public String getSelectedPropertyKey() {
        // null is returned only when no record is selected; a record with id 42 gives ID=42.
        String result = null;

        if (this.getSelectedProperty() != null) {
            result = "ID=" + String.valueOf(this.getSelectedProperty().getId());
        }

        return result;
    }
}
