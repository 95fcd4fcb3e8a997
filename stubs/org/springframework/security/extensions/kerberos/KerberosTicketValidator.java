// Stand-in for the Spring Security Kerberos extension 1.0 milestone API (not on Maven Central): compile-time surface only.
package org.springframework.security.extensions.kerberos;

public interface KerberosTicketValidator {

	String validateTicket(byte[] token);
}
