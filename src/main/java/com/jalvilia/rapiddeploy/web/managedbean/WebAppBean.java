/*
 * Supplies application-wide footer and session data to views: the running version from the
 * manifest, turned into a download link when a newer release is reported, and localized license
 * and expiration text built from security-service lists with message-bundle patterns. Session
 * timeout values are read once from the property cache into static fields when the class loads and
 * are exposed as strings. Two request-bound actions keep an HTTP session present and record the
 * client timezone offset from a request parameter. The license getters log any failure and return
 * an empty string.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.servlet.http.HttpServletRequest;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * WebApp Bean
 */
@Component("webAppBean")
public class WebAppBean extends AbstractBackingBean {
    private static final long serialVersionUID = 7150180898323400286L;

    protected static final Log log = LogFactory.getLog(WebAppBean.class);

    /**
     * The HTTP session timeout property name.
     */
    private static final String HTTP_SESSION_TIMEOUT_PARAM = "rapiddeploy.http.session.timeout";

    /**
     * The login session timeout property name.
     */
    private static final String LOGIN_SESSION_TIMEOUT_PARAM = "rapiddeploy.login.session.timeout";

    /**
     * The login session timeout countdown property name.
     */
    private static final String LOGIN_SESSION_TIMEOUT_COUNTDOWN_PARAM = "rapiddeploy.login.session.timeout.countdown";

    /**
     * The HTTP session timeout property value in seconds.
     */
    public static final Number httpSessionTimeout = PropertyCache.getPropertyAsNumber(HTTP_SESSION_TIMEOUT_PARAM, 36000);

    /**
     * The login session timeout property value in seconds.
     */
    public static final Number loginSessionTimeout = PropertyCache.getPropertyAsNumber(LOGIN_SESSION_TIMEOUT_PARAM, 900);

    /**
     * The login session timeout countdown property value in seconds.
     */
    public static Number loginSessionTimeoutCountdown = PropertyCache.getPropertyAsNumber(LOGIN_SESSION_TIMEOUT_COUNTDOWN_PARAM,
            120);

    /**
     * <p>
     * Construct a new WebAppBean instance.
     * </p>
     */
    public WebAppBean() {
        super();
    }

    @Override
    protected void init() {
    }

    /**
     * Get the Web Application Version.
     *
     * @return the version
     */
    public String getVersion() {
        Map<String, String> manifestDetails = getManifestDetails();

        // With release notifications enabled and a newer release reported, the result is an HTML
        // anchor opening the configured download URL in a new tab, showing the version and a
        // notice; otherwise it is the bare Implementation-Version, null if the manifest lacks it.
        if (getGlobalConfig().isReleasesNotificationEnabled()) {
            Date releaseDate = getReleaseDate(manifestDetails);

            if (getSecurityService().hasNewReleaseAvailable(manifestDetails, releaseDate)) {
                return "<a style=\"color:blue;\" href=\"" + getGlobalConfig().getReleaseDownloadURL()
                        + "\" target=\"_blank\" rel=\"noopener noreferrer\">" + manifestDetails.get("Implementation-Version")
                        + " [New Version Available]</a>";
            }
        }

        return manifestDetails.get("Implementation-Version");
    }

    /**
     * Get the License short info.
     *
     * @return the License short info
     */
    @SuppressWarnings("unchecked")
    public String getLicenseShortInfo() {
        try {
            // The list is used directly as positional pattern arguments: builtin licenses format
            // it as returned, other licenses get one extra argument appended before formatting.
            List<Object> shortInfo = getSecurityService().getLicenseShortInfo();

            if (getSecurityService().isCommunityLicense() || getSecurityService().isJalviLiaCloudLicense()) {
                MessageFormat mf = new MessageFormat(FacesUtils.getBundleKey("msg", "app.footer.license.builtin.info"),
                        FacesContext.getCurrentInstance().getViewRoot().getLocale());

                return mf.format(shortInfo.toArray());
            } else {
                UserDetail currentUser = this.getCurrentUser();

                if (currentUser != null && currentUser.getActiveNodes() != null) {
                    // The active node count, or a dash when it is unknown, becomes the last
                    // pattern argument.
                    shortInfo.add(currentUser.getActiveNodes());
                } else {
                    shortInfo.add("-");
                }

                // The fifth argument picks the wording: digits only, such as 10, select the
                // allowed-nodes pattern, and any other text selects the unlimited pattern.
                if (NumberUtils.isDigits(shortInfo.get(4).toString())) {
                    return new MessageFormat(FacesUtils.getBundleKey("msg", "app.footer.license.info.allowed.nodes"),
                            FacesContext.getCurrentInstance().getViewRoot().getLocale()).format(shortInfo.toArray());
                } else {
                    return new MessageFormat(FacesUtils.getBundleKey("msg", "app.footer.license.info.unlimited.nodes"),
                            FacesContext.getCurrentInstance().getViewRoot().getLocale()).format(shortInfo.toArray());
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);

            // Any failure, including a missing FacesContext or a list shorter than expected,
            // yields an empty footer string.
            return "";
        }
    }

    /**
     * Get the License expiration info.
     *
     * @return the License expiration info
     */
    public String getLicenseExpirationInfo() {
        try {
            List<Object> expirtationInfo = getSecurityService().getLicenseExpirationInfo();

            // CollectionUtils.isEmpty also covers a null list, so both cases produce no text.
            if (CollectionUtils.isEmpty(expirtationInfo)) {
                return "";
            }

            Date now = new Date();
            String bundleKey = "app.footer.license.expire";
            // Element 0 is an optional node count and element 1 the expiration date; other types
            // raise ClassCastException, which the catch below turns into an empty string.
            Integer nodesToExpire = (Integer) expirtationInfo.get(0);
            Date expirationDate = (Date) expirtationInfo.get(1);
            Calendar cal = Calendar.getInstance();

            // Three bands pick the key: expiry within 48 hours uses .48hs, within a month uses
            // .month, and a later expiry keeps the base key. For an expiry 10 days away, now plus
            // 2 days is before it and now plus 1 month is after it, giving
            // app.footer.license.expire.month.
            cal.add(Calendar.DAY_OF_YEAR, 2);

            if (cal.getTime().before(expirationDate)) {
                cal.setTime(now);
                cal.add(Calendar.MONTH, 1);

                if (cal.getTime().after(expirationDate)) {
                    bundleKey += ".month";
                }
            } else {
                bundleKey += ".48hs";
            }

            // The first argument reads like [5 Nodes] when a count exists and is empty otherwise;
            // the second is the date, rendered by the pattern with the view locale.
            return new MessageFormat(FacesUtils.getBundleKey("msg", bundleKey),
                    FacesContext.getCurrentInstance().getViewRoot().getLocale()).format(new Object[] {
                            nodesToExpire != null ? "[" + nodesToExpire + " Nodes]" : "", expirationDate });
        } catch (Exception e) {
            log.error(e.getMessage(), e);

            return "";
        }
    }

    @Override
    public String toString() {
        return "WebAppBean [manifestDetails=" + this.getManifestDetails() + "]";
    }

    /**
     * Get the login session timeout value in seconds.
     *
     * @return the login session timeout value in seconds
     */
    public String getLoginSessionTimeout() {
        return loginSessionTimeout.toString();
    }

    /**
     * Get the login session timeout countdown value in seconds.
     *
     * @return the login session timeout countdown value in seconds
     */
    public String getLoginSessionTimeoutCountdown() {
        return loginSessionTimeoutCountdown.toString();
    }

    /**
     * Keep HTTP Session Alive
     */
    public void keepSessionAlive() {
        ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest()).getSession();
    }

    /**
     * Client Timezone updated.
     *
     * @param event the action event
     */
    public void updateClientTz(ActionEvent event) {
        // NumberUtils.toInt returns 0 for a missing or non-numeric tzOffset, so an absent
        // parameter records 0, while -120 is stored as -120.
        setClientTzOffset(NumberUtils.toInt(
                FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("tzOffset")));
    }
}
