/*
 * Resolves the SSL key, keystore, truststore, credentials-mode and login settings for the remoting
 * transport, on both the server and client side, each from a named property with a built-in
 * fallback. Every getter reads its value lazily through PropertyCache on first use and stores it
 * in a static field. Afterwards it returns that field, so the first successful call fixes the
 * value for as long as the class is loaded. Password getters pass the raw property through
 * EnvironmentProperty together with the matching key alias or username, which makes them call the
 * alias or username getter first. The mode predicates compare a mode string, typically one
 * returned by the mode getters, against the known exchange modes.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.helper;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper for obtaining Remoting properties
 */
public class RemotingPropertiesHelper {
    // General
    public static final String SSL_TRANSPORT_PREFIX = "ssl";
    /**
     * SSL_BISOCKET_TRANSPORT is exactly SSL_TRANSPORT_PREFIX joined to BISOCKET_TRANSPORT, so the
     * two must be kept in step if either is renamed.
     */
    public static final String BISOCKET_TRANSPORT = "bisocket";
    public static final String SSL_BISOCKET_TRANSPORT = "sslbisocket";

    // Credentials exchange mode
    public static final String CREDENTIALS_DEFAULT_SELECTION = "default";
    /**
     * These mode names are matched ignoring case by the isCredentials...Mode predicates below;
     * CREDENTIALS_DEFAULT_SELECTION has no predicate of its own here.
     */
    private static final String CREDENTIALS_MANUAL_MODE = "manual";
    private static final String CREDENTIALS_TWO_WAY_MODE = "two-way";
    private static final String CREDENTIALS_TWO_WAY_STRICT_MODE = "two-way-strict";
    private final static String CREDENTIALS_AUTO_MODE = "auto";

    // Default SSL properties
    private final static String DEFAULT_REMOTING_SSL_PATH = OsUtils.getMvHome() + File.separator + "remoting" +
            File.separator + "ssl" + File.separator;

    /**
     * Server-side fallbacks, used only when the matching property is missing or empty; the file
     * paths append a file name to DEFAULT_REMOTING_SSL_PATH, which already ends in a separator.
     */
    private final static String DEFAULT_SERVER_KEY_ALIAS = "remoting";
    private final static String DEFAULT_SERVER_KEY_PWD = "S3RV3R";
    private final static String DEFAULT_SERVER_KEYSTORE_FILE_PATH = DEFAULT_REMOTING_SSL_PATH + ".remoting-keystore";
    private final static String DEFAULT_SERVER_KEYSTORE_PWD = "remoting-server";
    private final static String DEFAULT_SERVER_KEYSTORE_TYPE = "JCEKS";
    private final static String DEFAULT_SERVER_TRUSTSTORE_FILE_PATH = DEFAULT_REMOTING_SSL_PATH + ".remoting-truststore";
    private final static String DEFAULT_SERVER_TRUSTSTORE_PWD = "remoting-server";
    private final static String DEFAULT_SERVER_TRUSTSTORE_TYPE = "JCEKS";
    /**
     * Equal to CREDENTIALS_AUTO_MODE, so with no configured server mode
     * isCredentialsAutoMode(getServerCredentialsExchangeMode()) returns true.
     */
    private final static String DEFAULT_SERVER_CREDENTIALS_MODE = "auto";

    /**
     * Client-side fallbacks; the client store files have names different from the server ones, so
     * both sides can keep their stores in the same default directory.
     */
    private final static String DEFAULT_CLIENT_KEY_ALIAS = "remoting";
    private final static String DEFAULT_CLIENT_KEY_PWD = "CL13N7";
    private final static String DEFAULT_CLIENT_KEYSTORE_FILE_PATH = DEFAULT_REMOTING_SSL_PATH + ".rapiddeploy-keystore";
    private final static String DEFAULT_CLIENT_KEYSTORE_PWD = "remoting-client";
    private final static String DEFAULT_CLIENT_KEYSTORE_TYPE = "JCEKS";
    private final static String DEFAULT_CLIENT_TRUSTSTORE_FILE_PATH = DEFAULT_REMOTING_SSL_PATH + ".rapiddeploy-truststore";
    private final static String DEFAULT_CLIENT_TRUSTSTORE_PWD = "remoting-client";
    private final static String DEFAULT_CLIENT_TRUSTSTORE_TYPE = "JCEKS";
    private final static String DEFAULT_CLIENT_CREDENTIALS_MODE = "auto";


    /**
     * Resolved server values, null until the matching getter first runs; a getter reloads while
     * its field is empty, and since every server fallback is a non-empty constant, one call leaves
     * the field set for good.
     */
    private static String serverKeyAlias = null;
    private static String serverKeyPassword = null;
    private static String serverKeyStoreFilePath = null;
    private static String serverKeyStorePassword = null;
    private static String serverKeyStoreType = null;
    private static String serverTrustStoreFilePath = null;
    private static String serverTrustStorePassword = null;
    private static String serverTrustStoreType = null;
    private static String serverCredentialsExchangeMode = null;

    /**
     * Resolved client values, cached the same way, except that clientPassword uses null rather
     * than emptiness as its "not yet loaded" marker.
     */
    private static String clientKeyAlias = null;
    private static String clientKeyPassword = null;
    private static String clientKeyStoreFilePath = null;
    private static String clientKeyStorePassword = null;
    private static String clientKeyStoreType = null;
    private static String clientTrustStoreFilePath = null;
    private static String clientTrustStorePassword = null;
    private static String clientTrustStoreType = null;
    private static String clientCredentialsExchangeMode = null;
    private static String clientUsername = null;
    private static String clientPassword = null;

    /**
     * StringUtils.isEmpty treats null and "" alike, so an empty property value falls through to
     * the default alias just as a missing one does.
     */
    public static String getServerKeyAlias() {
        if (StringUtils.isEmpty(serverKeyAlias)) {
            serverKeyAlias = PropertyCache.getProperty("rapiddeploy.security.remoting.server.alias");

            if (StringUtils.isEmpty(serverKeyAlias)) {
                serverKeyAlias = DEFAULT_SERVER_KEY_ALIAS;
            }
        }

        return serverKeyAlias;
    }

    /**
     * The raw property value is wrapped in EnvironmentProperty keyed by the server alias and the
     * getValue result is cached; calling getServerKeyAlias here also fills the alias cache. If
     * getValue yields null or empty, the default key password is used instead.
     */
    public static String getServerKeyPassword() {
        if (StringUtils.isEmpty(serverKeyPassword)) {
            String keyPassword = PropertyCache.getProperty("rapiddeploy.security.remoting.server.privatekey.password");

            serverKeyPassword = new EnvironmentProperty(getServerKeyAlias(), keyPassword).getValue();

            if (StringUtils.isEmpty(serverKeyPassword)) {
                serverKeyPassword = DEFAULT_SERVER_KEY_PWD;
            }
        }

        return serverKeyPassword;
    }

    /**
     * The configured path is returned as is, relative or absolute; no check is made here that the
     * file exists.
     */
    public static String getServerKeyStoreFilePath() {
        if (StringUtils.isEmpty(serverKeyStoreFilePath)) {
            serverKeyStoreFilePath = PropertyCache.getProperty("rapiddeploy.security.remoting.server.keystore.file.path");

            if (StringUtils.isEmpty(serverKeyStoreFilePath)) {
                serverKeyStoreFilePath = DEFAULT_SERVER_KEYSTORE_FILE_PATH;
            }
        }

        return serverKeyStoreFilePath;
    }

    public static String getServerKeyStorePassword() {
        if (StringUtils.isEmpty(serverKeyStorePassword)) {
            String keyStorePassword = PropertyCache.getProperty("rapiddeploy.security.remoting.server.keystore.password");

            // Keyed by the same server alias as the private key password, so all three server
            // passwords go through EnvironmentProperty with one alias.
            serverKeyStorePassword = new EnvironmentProperty(getServerKeyAlias(), keyStorePassword).getValue();

            if (StringUtils.isEmpty(serverKeyStorePassword)) {
                serverKeyStorePassword = DEFAULT_SERVER_KEYSTORE_PWD;
            }
        }

        return serverKeyStorePassword;
    }

    /**
     * The value is cached but not validated: any non-empty property string is returned as the
     * store type, and JCEKS is used only when none is set.
     */
    public static String getServerKeyStoreType() {
        if (StringUtils.isEmpty(serverKeyStoreType)) {
            serverKeyStoreType = PropertyCache.getProperty("rapiddeploy.security.remoting.server.keystore.type");

            if (StringUtils.isEmpty(serverKeyStoreType)) {
                serverKeyStoreType = DEFAULT_SERVER_KEYSTORE_TYPE;
            }
        }

        return serverKeyStoreType;
    }

    public static String getServerTrustStoreFilePath() {
        if (StringUtils.isEmpty(serverTrustStoreFilePath)) {
            serverTrustStoreFilePath = PropertyCache.getProperty("rapiddeploy.security.remoting.server.truststore.file.path");

            if (StringUtils.isEmpty(serverTrustStoreFilePath)) {
                serverTrustStoreFilePath = DEFAULT_SERVER_TRUSTSTORE_FILE_PATH;
            }
        }

        return serverTrustStoreFilePath;
    }

    public static String getServerTrustStorePassword() {
        if (StringUtils.isEmpty(serverTrustStorePassword)) {
            String trustStorePassword = PropertyCache.getProperty("rapiddeploy.security.remoting.server.truststore.password");

            serverTrustStorePassword = new EnvironmentProperty(getServerKeyAlias(), trustStorePassword).getValue();

            if (StringUtils.isEmpty(serverTrustStorePassword)) {
                serverTrustStorePassword = DEFAULT_SERVER_TRUSTSTORE_PWD;
            }
        }

        return serverTrustStorePassword;
    }

    public static String getServerTrustStoreType() {
        if (StringUtils.isEmpty(serverTrustStoreType)) {
            serverTrustStoreType = PropertyCache.getProperty("rapiddeploy.security.remoting.server.truststore.type");

            if (StringUtils.isEmpty(serverTrustStoreType)) {
                serverTrustStoreType = DEFAULT_SERVER_TRUSTSTORE_TYPE;
            }
        }

        return serverTrustStoreType;
    }

    /**
     * Returns the configured string without checking it against the known modes; an unknown value
     * such as "none" makes all four isCredentials...Mode predicates return false.
     */
    public static String getServerCredentialsExchangeMode() {
        if (StringUtils.isEmpty(serverCredentialsExchangeMode)) {
            serverCredentialsExchangeMode = PropertyCache.getProperty("rapiddeploy.security.remoting.server.credentials.mode");

            if (StringUtils.isEmpty(serverCredentialsExchangeMode)) {
                serverCredentialsExchangeMode = DEFAULT_SERVER_CREDENTIALS_MODE;
            }
        }

        return serverCredentialsExchangeMode;
    }


    /**
     * Client getters mirror the server ones but read the client.* property names and fall back to
     * the client defaults.
     */
    public static String getClientKeyAlias() {
        if (StringUtils.isEmpty(clientKeyAlias)) {
            clientKeyAlias = PropertyCache.getProperty("rapiddeploy.security.remoting.client.alias");

            if (StringUtils.isEmpty(clientKeyAlias)) {
                clientKeyAlias = DEFAULT_CLIENT_KEY_ALIAS;
            }
        }

        return clientKeyAlias;
    }

    public static String getClientKeyPassword() {
        if (StringUtils.isEmpty(clientKeyPassword)) {
            String keyPassword = PropertyCache.getProperty("rapiddeploy.security.remoting.client.privatekey.password");

            // Client passwords are keyed by the client alias, never the server alias, so client
            // and server lookups stay independent.
            clientKeyPassword = new EnvironmentProperty(getClientKeyAlias(), keyPassword).getValue();

            if (StringUtils.isEmpty(clientKeyPassword)) {
                clientKeyPassword = DEFAULT_CLIENT_KEY_PWD;
            }
        }

        return clientKeyPassword;
    }

    public static String getClientKeyStoreFilePath() {
        if (StringUtils.isEmpty(clientKeyStoreFilePath)) {
            clientKeyStoreFilePath = PropertyCache.getProperty("rapiddeploy.security.remoting.client.keystore.file.path");

            if (StringUtils.isEmpty(clientKeyStoreFilePath)) {
                clientKeyStoreFilePath = DEFAULT_CLIENT_KEYSTORE_FILE_PATH;
            }
        }

        return clientKeyStoreFilePath;
    }

    public static String getClientKeyStorePassword() {
        if (StringUtils.isEmpty(clientKeyStorePassword)) {
            String keyStorePassword = PropertyCache.getProperty("rapiddeploy.security.remoting.client.keystore.password");

            clientKeyStorePassword = new EnvironmentProperty(getClientKeyAlias(), keyStorePassword).getValue();

            if (StringUtils.isEmpty(clientKeyStorePassword)) {
                clientKeyStorePassword = DEFAULT_CLIENT_KEYSTORE_PWD;
            }
        }

        return clientKeyStorePassword;
    }

    public static String getClientKeyStoreType() {
        if (StringUtils.isEmpty(clientKeyStoreType)) {
            clientKeyStoreType = PropertyCache.getProperty("rapiddeploy.security.remoting.client.keystore.type");

            if (StringUtils.isEmpty(clientKeyStoreType)) {
                clientKeyStoreType = DEFAULT_CLIENT_KEYSTORE_TYPE;
            }
        }

        return clientKeyStoreType;
    }

    public static String getClientTrustStoreFilePath() {
        if (StringUtils.isEmpty(clientTrustStoreFilePath)) {
            clientTrustStoreFilePath = PropertyCache.getProperty("rapiddeploy.security.remoting.client.truststore.file.path");

            if (StringUtils.isEmpty(clientTrustStoreFilePath)) {
                clientTrustStoreFilePath = DEFAULT_CLIENT_TRUSTSTORE_FILE_PATH;
            }
        }

        return clientTrustStoreFilePath;
    }

    public static String getClientTrustStorePassword() {
        if (StringUtils.isEmpty(clientTrustStorePassword)) {
            String trustStorePassword = PropertyCache.getProperty("rapiddeploy.security.remoting.client.truststore.password");

            // The truststore password also uses the client key alias as its EnvironmentProperty
            // key, not a truststore-specific name.
            clientTrustStorePassword = new EnvironmentProperty(getClientKeyAlias(), trustStorePassword).getValue();

            if (StringUtils.isEmpty(clientTrustStorePassword)) {
                clientTrustStorePassword = DEFAULT_CLIENT_TRUSTSTORE_PWD;
            }
        }

        return clientTrustStorePassword;
    }

    public static String getClientTrustStoreType() {
        if (StringUtils.isEmpty(clientTrustStoreType)) {
            clientTrustStoreType = PropertyCache.getProperty("rapiddeploy.security.remoting.client.truststore.type");

            if (StringUtils.isEmpty(clientTrustStoreType)) {
                clientTrustStoreType = DEFAULT_CLIENT_TRUSTSTORE_TYPE;
            }
        }

        return clientTrustStoreType;
    }

    public static String getClientCredentialsExchangeMode() {
        if (StringUtils.isEmpty(clientCredentialsExchangeMode)) {
            clientCredentialsExchangeMode = PropertyCache.getProperty("rapiddeploy.security.remoting.client.credentials.mode");

            if (StringUtils.isEmpty(clientCredentialsExchangeMode)) {
                clientCredentialsExchangeMode = DEFAULT_CLIENT_CREDENTIALS_MODE;
            }
        }

        return clientCredentialsExchangeMode;
    }


    /**
     * Falls back to the user name reported by OsUtils when no username property is set; if that
     * result is empty too, the next call tries the property again.
     */
    public static String getClientUsername() {
        if (StringUtils.isEmpty(clientUsername)) {
            clientUsername = PropertyCache.getProperty("rapiddeploy.security.remoting.username");

            if (StringUtils.isEmpty(clientUsername)) {
                clientUsername = OsUtils.getUserName();
            }
        }

        return clientUsername;
    }

    /**
     * Unlike the other getters this tests for null, not emptiness, and stores "" when no password
     * property is set, so the lookup runs only once. Example: property missing, clientPassword
     * becomes "", the method returns null; later calls skip the lookup because "" is not null and
     * still return null.
     */
    public static String getClientPassword() {
        if (clientPassword == null) {
            String password = PropertyCache.getProperty("rapiddeploy.security.remoting.password");

            // getClientUsername is called only when a password is present, and its result serves
            // as the EnvironmentProperty key.
            clientPassword = (StringUtils.isNotEmpty(password)) ?
                    new EnvironmentProperty(getClientUsername(), password).getValue() :
                    "";
        }

        // Empty is turned back into null, so callers see null both when no password is configured
        // and when EnvironmentProperty produced an empty value.
        return (StringUtils.isNotEmpty(clientPassword)) ?
                clientPassword :
                null;
    }


    /**
     * Null-safe and case-insensitive: null gives false, while "AUTO" or "Auto" gives true.
     */
    public static boolean isCredentialsAutoMode(String credentialsExchangeMode) {
        return credentialsExchangeMode != null && credentialsExchangeMode.equalsIgnoreCase(CREDENTIALS_AUTO_MODE);
    }

    public static boolean isCredentialsManualMode(String credentialsExchangeMode) {
        return credentialsExchangeMode != null && credentialsExchangeMode.equalsIgnoreCase(CREDENTIALS_MANUAL_MODE);
    }

    /**
     * Whole-string match only, so "two-way-strict" does not count as two-way mode; each mode has
     * its own predicate, and a caller must test both to accept either two-way variant.
     */
    public static boolean isCredentialsTwoWayMode(String credentialsExchangeMode) {
        return credentialsExchangeMode != null && credentialsExchangeMode.equalsIgnoreCase(CREDENTIALS_TWO_WAY_MODE);
    }

    public static boolean isCredentialsTwoWayStrictMode(String credentialsExchangeMode) {
        return credentialsExchangeMode != null && credentialsExchangeMode.equalsIgnoreCase(CREDENTIALS_TWO_WAY_STRICT_MODE);
    }
}
