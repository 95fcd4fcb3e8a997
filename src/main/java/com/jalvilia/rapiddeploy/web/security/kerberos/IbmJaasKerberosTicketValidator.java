/*
 * Validates Kerberos tickets on an IBM JRE by logging a service subject in from a keytab once,
 * then accepting each incoming token under that subject. afterPropertiesSet builds a LoginConfig
 * for the IBM Krb5LoginModule, logs in with the service principal and keeps the result in
 * serviceSubject, so validateTicket must only be called after it. Each validation runs
 * KerberosValidateAction inside Subject.doAs. That action takes the first principal of the current
 * subject, builds accept-only credentials for it, accepts the token in a fresh GSS context and
 * returns the initiator's name. GSS failures surface to callers as BadCredentialsException.
 */
package com.jalvilia.rapiddeploy.web.security.kerberos;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.extensions.kerberos.KerberosTicketValidator;
import org.springframework.util.Assert;

/**
 * An implementation of Kerberos Ticket validation for IBM.<p/>
 */
public class IbmJaasKerberosTicketValidator implements KerberosTicketValidator, InitializingBean {

	/**
	 * The service principal for the service.
	 */
	private String servicePrincipal;

	/**
	 * The location of the keytab.
	 */
	private Resource keyTabLocation;

	/**
	 * The logged in service subject.
	 */
	private Subject serviceSubject;

	/**
	 * Runs with serviceSubject as the access-control subject, so the GSS calls below can use the
	 * keys obtained at login.
	 */
	private class KerberosValidateAction implements PrivilegedExceptionAction<String> {

		// ~ Instance fields

		private final byte[] ticket;

		// ~ Constructors

		/**
		 * Creates instance of class.
		 *
		 * @param ticket A negotiation ticket.
		 */
		public KerberosValidateAction(final byte[] ticket) {

			// Null or empty tokens are rejected here, before doAs runs, so these
			// IllegalArgumentExceptions leave validateTicket as they are rather than as
			// BadCredentialsException.
			Assert.notNull(ticket, "The ticket property is required and must not be null-valued.");
			if (ticket.length == 0) {
				throw new IllegalArgumentException("The ticket property is required and must not be empty.");
			}

			this.ticket = ticket;
		}

		// ~ Methods

		@Override
		public String run() throws Exception {

			final GSSManager manager = GSSManager.getInstance();
			IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("retrieved GSS Manager: ").append(manager).toString());
			final GSSCredential serverCreds = createServerCredentials(manager);
			IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("created serverCredentials: ").append(serverCreds)
			        .toString());
			// A new context is created for each ticket and disposed in the finally block, whether
			// acceptance succeeds or throws.
			final GSSContext context = manager.createContext(serverCreds);
			// helper.debug builds the whole description string even when debug logging is off,
			// because the StringBuilder is evaluated before LOG.debug is called.
			IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("created context: ").append(helper.debug(context))
			        .toString());
			try {
				// The whole ticket is accepted in one call; any reply token is only logged, so if
				// the exchange needs another round the context stays unestablished and the check
				// below fails.
				final byte[] val = context.acceptSecContext(ticket, 0, ticket.length);
				IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("context after accept:").append(context).toString());
				if (val != null) {
					IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("acceptSecContext returned: ").append(
					        Arrays.toString(val)).toString());
				}
				if (!context.isEstablished()) {
					IbmJaasKerberosTicketValidator.LOG.debug("Context is not established");
					// Thrown inside run, so doAs wraps it in PrivilegedActionException, which
					// validateTicket turns into BadCredentialsException.
					throw new GSSException(GSSException.FAILURE, 0, "Context is not established");
				}
				final GSSName srcName = context.getSrcName();
				IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("retrieved srcName: ").append(srcName).toString());
				// Returns the initiator's name as text; for example, a ticket from user@REALM
				// yields "user@REALM".
				return srcName.toString();
			} finally {
				context.dispose();
			}
		}

		private GSSCredential createServerCredentials(final GSSManager manager) throws GSSException {

			final GSSName serverName = createServerName(manager);
			IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("created serverName: ").append(serverName).toString());
			// Credentials are accept-only, have unlimited lifetime, use the SPNEGO mechanism and
			// are bound to the service principal name.
			return manager.createCredential(serverName, GSSCredential.INDEFINITE_LIFETIME,
			        IbmJaasKerberosTicketValidator.SPNEGO_OID, GSSCredential.ACCEPT_ONLY);
		}

		private GSSName createServerName(final GSSManager manager) throws GSSException {

			final String principalName = retrieveServerPrincipalName();
			IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("retrieved principal name: ").append(principalName)
			        .toString());
			// A null name type leaves it to the GSS provider's default to interpret the principal
			// string.
			return manager.createName(principalName, null);
		}

		private String retrieveServerPrincipalName() {

			final AccessControlContext acContext = AccessController.getContext();
			IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("retrieved AccessController context: ").append(
			        acContext).toString());
			// Returns the subject passed to Subject.doAs, which is serviceSubject from
			// afterPropertiesSet.
			final Subject subject = Subject.getSubject(acContext);
			IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("retrieved Subject from AccessController context: ")
			        .append(subject).toString());
			// TODO better implementation required
			final Set<Principal> principals = subject.getPrincipals();
			// Takes the first principal in the set's iteration order; the subject starts with the
			// single KerberosPrincipal for servicePrincipal that afterPropertiesSet adds.
			final Principal p = principals.toArray(new Principal[0])[0];
			IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("retrieved first Principal from subject: ").append(p)
			        .toString());
			return p.getName();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.security.extensions.kerberos.KerberosTicketValidator#validateTicket(byte[])
	 */
	public String validateTicket(final byte[] token) {

		String username = null;
		try {
			// The guard skips building the message when debug logging is off.
			if (IbmJaasKerberosTicketValidator.LOG.isDebugEnabled()) {
				IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("Trying to validate token with ").append(
				        token.length).append(" bytes").toString());
			}
			// One-time use Ticket will be created and destroyed
			// (NOT the initial TGT).
			username = Subject.doAs(serviceSubject, new KerberosValidateAction(token));
			if (IbmJaasKerberosTicketValidator.LOG.isDebugEnabled()) {
				IbmJaasKerberosTicketValidator.LOG.debug(new StringBuilder("Token validated and gave the username: ").append(
				        username).toString());
			}
			return username;
		} catch (final PrivilegedActionException e) {
			// The exception message is logged only when debug logging is enabled; the cause is
			// kept inside the BadCredentialsException either way.
			if (IbmJaasKerberosTicketValidator.LOG.isDebugEnabled()) {
				IbmJaasKerberosTicketValidator.LOG.error(e.getMessage());
			}
			throw new BadCredentialsException("Kerberos validation not succesfull", e);
		}
	}

	/**
	 * @param servicePrincipal the servicePrincipal to set
	 */
	public void setServicePrincipal(final String servicePrincipal) {
		this.servicePrincipal = servicePrincipal;
	}

	/**
	 * @param keyTabLocation the keyTabLocation to set
	 */
	public void setKeyTabLocation(final Resource keyTabLocation) {
		this.keyTabLocation = keyTabLocation;
	}

	/**
	 * Debug flag.
	 */
	private boolean debug = false;

	/**
	 * Sets the debug flag.
	 * 
	 * @param debug debug flag
	 */
	public void setDebug(final boolean debug) {
		this.debug = debug;
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {

		// Both values must be set before login, and the keytab Resource must resolve to a URL
		// because getURL is used below.
		Assert.notNull(servicePrincipal, "servicePrincipal must be specified");
		Assert.notNull(keyTabLocation, "keyTab must be specified");

		// Only a classpath resource triggers this warning; the login still goes ahead with its
		// URL.
		if (keyTabLocation instanceof ClassPathResource) {
			IbmJaasKerberosTicketValidator.LOG.warn("Your keytab is in the classpath. "
			        + "This file needs special protection and shouldn't be in the "
			        + "classpath. JAAS may also not be able to load this file from classpath.");
		}
		// LoginConfig ignores the entry name, so the empty name passed to LoginContext below still
		// receives the keytab entry.
		final LoginConfig loginConfig = new LoginConfig(keyTabLocation.getURL(), servicePrincipal, debug);
		final Set<Principal> princ = new HashSet<Principal>(1);
		princ.add(new KerberosPrincipal(servicePrincipal));
		// The subject is created writable (false) so that the login module can add the credentials
		// it loads; its principal set starts with servicePrincipal.
		final Subject sub = new Subject(false, princ, new HashSet(), new HashSet());
		final LoginContext lc = new LoginContext("", sub, null, loginConfig);
		// A failed login throws LoginException out of afterPropertiesSet, which stops bean
		// initialization and leaves serviceSubject unset.
		lc.login();
		serviceSubject = lc.getSubject();
	}

	/**
	 * Parsed once at class load; createOid turns a malformed id into IllegalArgumentException.
	 */
	private static final Oid SPNEGO_OID = createOid("1.3.6.1.5.5.2");

	private static Oid createOid(final String id) {
		try {
			return new Oid(id);
		} catch (final GSSException e) {
			throw new IllegalArgumentException(new StringBuilder("Provided id string (").append(id).append(") is invalid.")
			        .toString(), e);
		}
	}

	private static final Log LOG = LogFactory.getLog(IbmJaasKerberosTicketValidator.class);

	/**
	 * Formats a context's flags for debug logging; the delegated credential, mechanism and peer
	 * names are appended only when isEstablished is true.
	 */
	private static class IBMJaasKerberosDebugHelper {

		public String debug(final GSSContext ctx) throws GSSException {
			ToStringBuilder tsb = new ToStringBuilder(ctx).append("anonymityState", ctx.getAnonymityState())
			        .append("confState", ctx.getConfState()).append("credDelegState", ctx.getCredDelegState())
			        .append("integState", ctx.getIntegState()).append("mutualAuthState", ctx.getMutualAuthState())
			        .append("replayDetState", ctx.getReplayDetState())
			        .append("sequenceDetState", ctx.getSequenceDetState()).append("isEstablished", ctx.isEstablished())
			        .append("isInitiator", ctx.isInitiator()).append("isProtReady", ctx.isProtReady());
			if (ctx.isEstablished()) {
				tsb = tsb.append("delegCred", ctx.getDelegCred()).append("mech", ctx.getMech())
				        .append("srcName", ctx.getSrcName()).append("targName", ctx.getTargName())
				        .append("isTransferable", ctx.isTransferable());
			}
			return tsb.toString();
		}
	}

	/**
	 * One stateless helper per validator instance, shared by every validation that instance runs.
	 */
	private final IBMJaasKerberosDebugHelper helper = new IBMJaasKerberosDebugHelper();

	/**
	 * A login configuration to be used for Kerberos Authentication.
	 */
	private static class LoginConfig extends Configuration {

		private final String keyTabUrl;

		private final String servicePrincipalName;

		private final boolean debug;

		/**
		 * Creates instance of the class.
		 * 
		 * @param keyTabUrl Key tab URL.
		 * @param servicePrincipalName Service principal name.
		 * @param debug Display debug information.
		 */
		public LoginConfig(final URL keyTabUrl, final String servicePrincipalName, final boolean debug) {
			// Kept in external form, for example a file resource becomes
			// "file:/opt/app/service.keytab", because the login module option takes a string.
			this.keyTabUrl = keyTabUrl.toExternalForm();
			this.servicePrincipalName = servicePrincipalName;
			this.debug = debug;
		}

		@SuppressWarnings("boxing")
		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {

			// Options for the IBM Krb5LoginModule: the keytab URL under useKeytab, the principal,
			// and the acceptor credential type; debug is added only when the flag is true.
			final HashMap<String, Object> options = new HashMap<String, Object>();

			options.put("useKeytab", keyTabUrl);
			options.put("principal", servicePrincipalName);
			options.put("credsType", "acceptor");
			if (debug) {
				options.put("debug", "true");
			}

			// A single REQUIRED entry is returned for any application name passed in.
			return new AppConfigurationEntry[] { new AppConfigurationEntry("com.ibm.security.auth.module.Krb5LoginModule",
			        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
		}

	}
}
