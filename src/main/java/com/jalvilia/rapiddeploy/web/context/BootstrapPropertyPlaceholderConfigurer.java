package com.jalvilia.rapiddeploy.web.context;

import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Extension to {@link PropertySourcesPlaceholderConfigurer} that ensures an external properties file specified by the
 * system property "rapiddeploy.properties" is also added to the merged properties. This allows to load a
 * configuration file from $MV_HOME outside the classpath.
 *
 * <p>After loading, a known XA datasource class name in {@code rapiddeploy.datasource.classname} is transparently
 * rewritten to its non-XA equivalent, logging a WARNING so the operator knows the properties file is stale. A non-XA
 * or unknown class name is left unchanged (no warning, no effect).
 */
public class BootstrapPropertyPlaceholderConfigurer extends PropertySourcesPlaceholderConfigurer {

    private static final Log log = LogFactory.getLog(BootstrapPropertyPlaceholderConfigurer.class);

    /** The property key we transparently rewrite. */
    private static final String DATASOURCE_CLASSNAME_KEY = "rapiddeploy.datasource.classname";

    /**
     * XA datasource class -> non-XA equivalent mapping.
     *
     * <p>Unknown classes have no automatic mapping; the rewrite is a no-op for those.
     */
    private static final java.util.Map<String, String> XA_TO_NON_XA = java.util.Map.of(
            "oracle.jdbc.xa.client.OracleXADataSource", "oracle.jdbc.pool.OracleDataSource",
            "com.ibm.db2.jcc.DB2XADataSource", "com.ibm.db2.jcc.DB2SimpleDataSource",
            "org.hsqldb.jdbc.pool.JDBCXADataSource", "org.hsqldb.jdbc.JDBCDataSource");

    /**
     * Merges the default properties with any properties in an external file.
     */
    @Override
    protected Properties mergeProperties() throws IOException {
        // Properties from the configured locations come first; the external file is applied on top
        // with putAll, so any key it defines overrides the bundled value.
        Properties merged = super.mergeProperties();
        String externalFile = System.getProperty("rapiddeploy.properties");
        if (externalFile != null) {
            // A relative path in the system property is resolved against the JVM working
            // directory, not against MV_HOME.
            Properties external = PropertyCache.loadProperties(new File(externalFile));
            merged.putAll(external);
        }
        // The rewrite runs after the external merge so that a stale XA class name coming from the
        // external file is also caught.
        rewriteXaDataSourceClassname(merged);
        return merged;
    }

    /**
     * If the merged properties carry a known XA datasource class name, rewrite the
     * {@code rapiddeploy.datasource.classname} property to its non-XA equivalent and emit a one-line WARNING.
     * No-op for already-correct non-XA values and for unknown class names.
     */
    private static void rewriteXaDataSourceClassname(Properties props) {
        String configured = props.getProperty(DATASOURCE_CLASSNAME_KEY);
        if (configured == null || configured.isEmpty()) {
            return;
        }
        // The lookup is an exact, case-sensitive match; a value with surrounding whitespace or a
        // subclass name is not mapped and passes through unchanged.
        String nonXa = XA_TO_NON_XA.get(configured);
        if (nonXa == null) {
            return;
        }
        log.warn("rapiddeploy.datasource.classname is set to '" + configured
                + "', an XA datasource class shipped with RapidDeploy 5.1.x. "
                + "Bitronix XA was removed in 5.2.x \u2014 using non-XA equivalent '" + nonXa
                + "' at runtime. Please update $MV_HOME/bin/rapiddeploy.properties to set "
                + "rapiddeploy.datasource.classname=" + nonXa + " so this warning stops on every startup "
                + "(mvcloud-update.sh 5.2.x+ does this automatically on supported upgrades).");
        // Only the in-memory merged properties change; the file on disk keeps the XA name, so this
        // warning repeats on every startup until it is edited.
        props.setProperty(DATASOURCE_CLASSNAME_KEY, nonXa);
    }
}
