package com.jalvilia.rapiddeploy.web.security.kerberos;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Configures Kerberos debugging and krb5.conf location.
 * <p>
 * Sets the JVM system properties for Kerberos debug output (IBM or Sun JRE) and for an
 * explicit krb5 configuration file.
 */
public class GlobalJaasKerberosConfig implements BeanPostProcessor, InitializingBean {

    private boolean debug = false;

    /**
     * Explicit krb5 configuration file location.
     */
    private String krbConfLocation;

    /** {@inheritDoc} */
    public void afterPropertiesSet() throws Exception {

        // These are JVM-wide system properties, so they apply to every Kerberos login in the
        // process. With debug false, any debug property already set is left untouched.
        if (this.debug) {

            // IBM JREs read a different debug property name, so only the one matching the running
            // JRE is set.
            if (OsUtils.isIbmJre()) {
                System.setProperty("com.ibm.security.krb5.Krb5Debug", "all");
            }
            else {
                System.setProperty("sun.security.krb5.debug", "true");
            }
        }

        // A null or empty location leaves java.security.krb5.conf as it was.
        if (StringUtils.isNotEmpty(this.krbConfLocation)) {
            System.setProperty("java.security.krb5.conf", this.krbConfLocation);
        }
    }

    /**
     * Set the debug flag.
     * 
     * @param debug Sets the debug flag.
     */
    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    /**
     * Set the explicit krb5 configuration file.
     * 
     * @param krbConfLocation Sets the krb5 configuration location.
     */
    public void setKrbConfLocation(final String krbConfLocation) {
        this.krbConfLocation = krbConfLocation;
    }

    /** {@inheritDoc} */
    public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
        // Every bean is returned unchanged. The post-processor role only makes Spring create this
        // bean ahead of ordinary beans, so the properties above are set before those beans
        // initialize.
        return bean;
    }

    /** {@inheritDoc} */
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) throws BeansException {
        return bean;
    }

}
