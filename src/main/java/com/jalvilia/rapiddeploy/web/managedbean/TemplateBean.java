/*
 * Backs the shared page template with per-view flags: whether the current user has pending
 * approvals or halted jobs, and whether the tutorial prompt and videos should be shown. The
 * approval and job answers are fetched lazily from services and cached on this view-scoped
 * instance, so repeated template evaluations call each service once. The tutorial prompt compares
 * the running manifest version with the version the user last dismissed, and the three tutorial
 * actions update that user state.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;

import jakarta.faces.event.ActionEvent;

import java.io.Serializable;

import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("templateBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class TemplateBean extends AbstractBackingBean implements Serializable {

    private static final long serialVersionUID = -6217323545714319921L;

    private static final Log log = LogFactory.getLog(TemplateBean.class);

    /**
     * Null means the service has not been asked yet; once set, it holds the cached answer for this
     * instance.
     */
    private Boolean currentUserPendingApprovals = null;

    private Boolean currentUserHaltedJobs = null;

    private boolean showTutorialVideos = false;

    /**
     * <p>Construct a new TemplateBean instance.</p>
     */
    public TemplateBean() {
        super();
    }

    @Override
    protected void init() {
        this.setShowTutorialVideos(false);
    }

    public boolean isShowTutorialVideos() {
        return showTutorialVideos;
    }

    public void setShowTutorialVideos(boolean showTutorialVideos) {
        this.showTutorialVideos = showTutorialVideos;
    }

    /**
     * A failing service call is logged and cached as FALSE, so it is not retried and the method
     * answers false from then on.
     */
    public boolean hasCurrentUserPendingApprovals() {
        if (currentUserPendingApprovals == null) {
            try {
                currentUserPendingApprovals = getApprovalService().hasCurrentUserPendingApprovals();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                currentUserPendingApprovals = Boolean.FALSE;
            }
        }

        return currentUserPendingApprovals;
    }

    /**
     * Same lazy caching as hasCurrentUserPendingApprovals, but against the job service.
     */
    public boolean hasCurrentUserHaltedJobs() {
        if (currentUserHaltedJobs == null) {
            try {
                currentUserHaltedJobs = getJobService().hasCurrentUserHaltedJobs();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                currentUserHaltedJobs = Boolean.FALSE;
            }
        }

        return currentUserHaltedJobs;
    }

    /**
     * True only when loadCurrentUser returns a user who is not marked as shown and whose stored
     * tutorial version differs case-sensitively from the manifest Implementation-Version; a stored
     * 2.0 against a running 2.1 shows the prompt, while two nulls count as equal.
     */
    public boolean showTutorialNotification() {
        UserDetail currentUser = getSecurityService().loadCurrentUser();

        if (currentUser != null && !currentUser.isTutorialNotificationShown()) {
            String currentAppVersion = getManifestDetails().get("Implementation-Version");

            if (!Strings.CS.equals(currentAppVersion, currentUser.getTutorialVersion())) {
                return true;
            }
        }

        return false;
    }

    public void goToTutorial(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("goToTutorial");
        }

        // Marking the notification shown hides the prompt on the loaded user object; no
        // user-service update is made here, unlike neverAgainTutorial.
        this.setShowTutorialVideos(true);

        UserDetail currentUser = getSecurityService().loadCurrentUser();

        currentUser.setTutorialNotificationShown(true);
    }

    public void askMeLaterTutorial(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("askMeLaterTutorial");
        }

        UserDetail currentUser = getSecurityService().loadCurrentUser();

        currentUser.setTutorialNotificationShown(true);
    }

    public void neverAgainTutorial(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("neverAgainTutorial");
        }

        try {
            UserDetail currentUser = getSecurityService().loadCurrentUser();
            // Storing the running version makes showTutorialNotification return false until the
            // manifest version changes; a failing lookup or update becomes a faces error message
            // instead of propagating.
            currentUser.setTutorialVersion(getManifestDetails().get("Implementation-Version"));

            getUserService().updateUserPreferences(currentUser);
        } catch (Exception e) {
            this.addErrorMessage("User Preferences Update", e);
        }
    }
}
