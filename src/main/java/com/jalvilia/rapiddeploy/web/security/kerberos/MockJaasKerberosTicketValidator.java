package com.jalvilia.rapiddeploy.web.security.kerberos;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.security.extensions.kerberos.KerberosTicketValidator;

/**
 * Mock ticket validator that ignores the SPNEGO token.<br/>
 * <p/>
 * Callers get a return value of <code>username@hostname</code> built from the local
 * operating system user and host, or just <code>username</code> if the host name
 * cannot be resolved.
 */
public class MockJaasKerberosTicketValidator implements KerberosTicketValidator, InitializingBean {

    private String servicePrincipal;
    private Resource keyTabLocation;

    private boolean debug = false;

    private static final Log log = LogFactory.getLog(MockJaasKerberosTicketValidator.class);

    /**
     * Creates instance of class.
     */
    public MockJaasKerberosTicketValidator() {

    }


    /* (non-Javadoc)
     * @see org.springframework.security.extensions.kerberos.KerberosTicketValidator#validateTicket(byte[])
     */
    public String validateTicket(byte[] token) {

        // The token is never read, so any value, even null, yields the local identity and no
        // Kerberos exchange takes place.
        try {

            // Built from the process owner and the local host; for example, user "deploy" on host
            // "build01" gives "deploy@build01".
            return OsUtils.getUserName() + "@" + OsUtils.getHostname();
        }
        catch (UnknownHostException e) {

            // When the host cannot be resolved, the result is the bare user name with no "@" part,
            // so callers must accept both forms.
            return OsUtils.getUserName();
        }
    }


    /**
     * @return the servicePrincipal
     */
    public String getServicePrincipal() {
        return servicePrincipal;
    }


    /**
     * @param servicePrincipal the servicePrincipal to set
     */
    public void setServicePrincipal(String servicePrincipal) {
        this.servicePrincipal = servicePrincipal;
    }


    /**
     * @return the keyTabLocation
     */
    public Resource getKeyTabLocation() {
        return keyTabLocation;
    }


    /**
     * @param keyTabLocation the keyTabLocation to set
     */
    public void setKeyTabLocation(Resource keyTabLocation) {
        this.keyTabLocation = keyTabLocation;
    }


    /**
     * @return the debug
     */
    public boolean isDebug() {
        return debug;
    }


    /**
     * @param debug the debug to set
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }


    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {

        if (log.isDebugEnabled()) {

            log.debug("afterPropertiesSet");
        }
    }
}
