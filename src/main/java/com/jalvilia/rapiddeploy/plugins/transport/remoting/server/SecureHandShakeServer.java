/*
 * Runs the certificate handshake between a client and this server over remoting. secureInvoke
 * reads a command string from the payload map. "exchangeCertificates" stores the client's
 * certificate chain in the server trust store and replies with the server's own chain.
 * "validateCertificates" compares MD5 checksums of the stored certificates with those the client
 * sent. Both commands choose how strictly to check from the server's credentials exchange mode:
 * strict two-way turns on both hostname and chain checks, two-way turns on chain checks, and any
 * other mode turns on neither. Errors, including unknown commands, are returned as exception
 * objects rather than thrown.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.helper.RemotingHelper;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.helper.RemotingPropertiesHelper;
import com.jalvilia.rapiddeploy.utilities.crypto.CertificateHelper;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.InvalidNameException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvocationRequest;
import org.jboss.remoting.ServerInvocationHandler;

public class SecureHandShakeServer extends AbstractAgentService{
    private static final Log log= LogFactory.getLog(SecureHandShakeServer.class);

    @SuppressWarnings("deprecation")
    @Override
    public void setupServer(String locatorURI, String sslLocatorURI) throws Exception {
        super.setupServer(locatorURI,sslLocatorURI);
        ServerInvocationHandler invocationHandler = new RapidDeploySecureHandShakeHandler();
        // The handler is registered after the base setup, under the id clients must name.
        addInvocationHandler(RapidDeploySecureHandShakeHandler.SUBSYSTEM_ID,invocationHandler);
    }


    public static class RapidDeploySecureHandShakeHandler extends SecureServerInvocationHandler{

        public static final String SUBSYSTEM_ID = "RapidDeploySecureHandShakeHandler";

        public Object secureInvoke(InvocationRequest invocation) throws Throwable {
            try{
                // The payload must carry a command. Any other keys depend on which command it
                // names.
                HashMap<String, Object> sendPayload = (HashMap<String, Object>) invocation.getParameter();
                String command = (String) sendPayload.get("command");
                // A null, empty or whitespace-only command is rejected before dispatch.
                if(StringUtils.isBlank(command))
                    return new Exception("ERROR, Atribute command is EMPTY.");
                if(command.equals("validateCertificates"))
                    return validateCertificates(sendPayload);
                if(command.equals("exchangeCertificates"))
                    return exchangeCertificates(sendPayload);
                // Only the two exact, case-sensitive command names shown above are recognised.
                return new Exception("ERROR, Command NOT FOUND.");
            }catch(Exception e){
                log.error("Exception thrown retrieving stream chunk.", e);
                // Exceptions from either command arrive here and are returned as the reply.
                return e;
            }
        }

		@SuppressWarnings("unchecked")
		private Object exchangeCertificates(HashMap<String, Object> sendPayload) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException, InvalidNameException, UnrecoverableKeyException, NoSuchProviderException, InvalidAlgorithmParameterException{
        	String hostname = (String) sendPayload.get("hostname");        	
        	byte[][] encodedCertChain = (byte[][]) sendPayload.get("clientCertChain");
        	List<Certificate> certChain = new ArrayList<Certificate>();
        	// Each encoded entry is decoded in order, so the chain keeps the order the client
        	// sent. A missing clientCertChain fails here.
        	for(byte[] encodedCert : encodedCertChain){
        		certChain.add(RemotingHelper.getCertificate(encodedCert));
        	}
			boolean verifyHostname = RemotingPropertiesHelper.isCredentialsTwoWayStrictMode(RemotingPropertiesHelper.getServerCredentialsExchangeMode());
        	boolean verifyCertChain = RemotingPropertiesHelper.isCredentialsTwoWayStrictMode(RemotingPropertiesHelper.getServerCredentialsExchangeMode()) ||
			RemotingPropertiesHelper.isCredentialsTwoWayMode(RemotingPropertiesHelper.getServerCredentialsExchangeMode());
	        
        	// An empty chain leaves the trust store untouched, but the server's chain is still
        	// verified and returned.
        	if(!certChain.isEmpty()){
	        	Path trustStorePath = Paths.get(RemotingPropertiesHelper.getServerTrustStoreFilePath());
	        	// The current trust store bytes are saved before the change, or null when no file
	        	// exists yet, so a failed check can undo the append.
	        	byte[] previousTrustStore = Files.exists(trustStorePath) ? Files.readAllBytes(trustStorePath) : null;
	        	// The chain is added under the client's hostname, which validateCertificates later
	        	// uses to find the certificate.
	        	RemotingHelper.appendToTrustStore(RemotingPropertiesHelper.getServerTrustStoreFilePath(), RemotingPropertiesHelper.getServerTrustStorePassword(), RemotingPropertiesHelper.getServerTrustStoreType(), hostname, certChain);
	        	try{
	        		RemotingHelper.verifyTrustStore(RemotingPropertiesHelper.getServerTrustStoreFilePath(), RemotingPropertiesHelper.getServerTrustStoreType(), RemotingPropertiesHelper.getServerTrustStorePassword(), hostname, verifyHostname, verifyCertChain);
	        	}catch(Exception e){
	        		// Rollback: the saved bytes are written back, or a file created by the append
	        		// is deleted. The original exception is then rethrown.
	        		if(previousTrustStore != null)
	        			Files.write(trustStorePath, previousTrustStore);
	        		else
	        			Files.deleteIfExists(trustStorePath);
	        		throw e;
	        	}
        	}
        	// The server's own key store is checked against the local hostname with the same
        	// flags, so the server never hands out a chain that would fail its own mode.
        	RemotingHelper.verifyKeyStore(RemotingPropertiesHelper.getServerKeyStoreFilePath(), RemotingPropertiesHelper.getServerKeyStoreType(), RemotingPropertiesHelper.getServerKeyStorePassword(), RemotingPropertiesHelper.getServerKeyAlias(), RemotingPropertiesHelper.getServerKeyPassword(), OsUtils.getHostname(), verifyHostname, verifyCertChain);
        	
        	Certificate[] certificates = RemotingHelper.getCertificateChain(RemotingPropertiesHelper.getServerKeyStoreFilePath(), RemotingPropertiesHelper.getServerKeyStorePassword(), RemotingPropertiesHelper.getServerKeyStoreType(), RemotingPropertiesHelper.getServerKeyAlias());

			// Each certificate's DER encoding is copied into a byte array of arrays, matching the
			// form the client sends in.
			byte[][] encodedCerts = new byte[certificates.length][];
        	for(int i=0;i<certificates.length;i++)
        		encodedCerts[i] = certificates[i].getEncoded();
        	
        	return encodedCerts;
		}

		@SuppressWarnings("unchecked")
		private Object validateCertificates(HashMap<String, Object> sendPayload) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, InvalidAlgorithmParameterException, NoSuchProviderException, InvalidNameException{
			String hostname = (String) sendPayload.get("hostname");
			boolean verifyHostname = RemotingPropertiesHelper.isCredentialsTwoWayStrictMode(RemotingPropertiesHelper.getServerCredentialsExchangeMode());
        	boolean verifyCertChain = RemotingPropertiesHelper.isCredentialsTwoWayStrictMode(RemotingPropertiesHelper.getServerCredentialsExchangeMode()) ||
			RemotingPropertiesHelper.isCredentialsTwoWayMode(RemotingPropertiesHelper.getServerCredentialsExchangeMode());
        	
			// The server certificate is read under the configured key alias and checked against
			// this machine's hostname.
			Certificate serverCert = RemotingHelper.getCertificate(RemotingPropertiesHelper.getServerKeyStoreFilePath(), RemotingPropertiesHelper.getServerKeyStorePassword(), RemotingPropertiesHelper.getServerKeyStoreType(), RemotingPropertiesHelper.getServerKeyAlias(), OsUtils.getHostname(), verifyHostname, verifyCertChain);
			// The client certificate is read from the trust store under the alias equal to the
			// client's hostname, the alias exchangeCertificates stored it under.
			Certificate clientCert = RemotingHelper.getCertificate(RemotingPropertiesHelper.getServerTrustStoreFilePath(), RemotingPropertiesHelper.getServerTrustStorePassword(), RemotingPropertiesHelper.getServerTrustStoreType(), hostname, hostname, verifyHostname, verifyCertChain);
			
			String serverCertMD5Checksum = CertificateHelper.createMD5checksum(serverCert);
			String clientCertMD5Checksum = CertificateHelper.createMD5checksum(clientCert);
			// The payload carries the checksums the client computed for the same two certificates.
			return (serverCertMD5Checksum.equals(sendPayload.get("serverCertMD5Checksum"))) &&
			(clientCertMD5Checksum.equals(sendPayload.get("clientCertMD5Checksum")));
		}
    }
}
