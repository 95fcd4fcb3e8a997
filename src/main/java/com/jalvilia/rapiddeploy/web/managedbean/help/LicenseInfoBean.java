/*
 * Request-scoped bean that reads the license and contact properties for the current view locale
 * when it is built, and serves the EULA text from a classpath resource.
 */
package com.jalvilia.rapiddeploy.web.managedbean.help;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import jakarta.faces.context.FacesContext;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("licenseInfoBean")
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LicenseInfoBean extends AbstractBackingBean {

    private static final long serialVersionUID = -6402604369818407102L;
    private static final Log log = LogFactory.getLog(LicenseInfoBean.class);

    private List<EnvironmentProperty> licenseInfoList;
    private List<EnvironmentProperty> contactInfoList;

    /**
     * Runs on each request and needs a current FacesContext with a view root; contact info is read
     * first, so if it fails both lists stay null, while a failure on the license read leaves the
     * contact list set.
     */
    public LicenseInfoBean() {
        try {
            contactInfoList = getSecurityService().getLicenseContactInfo(FacesContext.getCurrentInstance()
                    .getViewRoot().getLocale());
            licenseInfoList = getSecurityService().getLicenseInfo(FacesContext.getCurrentInstance().getViewRoot().getLocale());
        } catch (Exception e) {
            addErrorMessage("License Error", e.getMessage());
        }
    }

    public List<EnvironmentProperty> getLicenseInfoList() {
        return licenseInfoList;
    }

    public void setLicensesInfoList(List<EnvironmentProperty> licenseInfoList) {
        this.licenseInfoList = licenseInfoList;
    }

    public List<EnvironmentProperty> getContactInfoList() {
        return contactInfoList;
    }

    public void setContactInfoList(List<EnvironmentProperty> contactInfoList) {
        this.contactInfoList = contactInfoList;
    }

    @Override
    protected void init() {
    }

    /**
     * Reads the whole resource on every call, decoding it with the platform default charset; an
     * IOException becomes the returned text instead of the EULA.
     */
    public String getJalviLiaEULA() {
        try {
            return IOUtils.toString(getClass().getClassLoader().getResourceAsStream("JalviLia-EULA-subscription"), Charset.defaultCharset());
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
            return "EULA data loading failed, ERROR: " + ex.getMessage();
        }
    }
}
