/*
 * Holds the parameters for one SSH connection: credentials, key file, known-hosts path, host,
 * port, timeout and retry policy. It is normally created through the nested builder. Callers chain
 * the builder's methods, each storing one value, then call build, which hands the builder to the
 * constructor to copy every field across. Any value never set on the builder stays null in the
 * built object, including the boxed Integer and Boolean fields, so readers must allow for null
 * rather than zero or false.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.helper;

public class SshConnectionSettings {
	private String username, password, passphrase, identityfile, knownhosts, host;
	/**
	 * These are boxed types, so an unset value is null, and unboxing one to a primitive without a
	 * check throws NullPointerException.
	 */
	private Integer port, timeout, numberOfRetries, timeBetweenRetriesInSeconds;
	private Boolean retryFailedConnection;

	/**
	 * Reads the builder's private fields directly, which Java allows because the builder is nested
	 * in this class. The result is a snapshot: later calls on the builder reassign the builder's
	 * fields and do not change this object.
	 */
	public SshConnectionSettings(SshConnectionSettingsBuilder sshConnectionSettingsBuilder) {
		this.username = sshConnectionSettingsBuilder.username;
		this.password = sshConnectionSettingsBuilder.password;
		this.passphrase = sshConnectionSettingsBuilder.passphrase;
		this.identityfile = sshConnectionSettingsBuilder.identityfile;
		this.knownhosts = sshConnectionSettingsBuilder.knownhosts;
		this.host = sshConnectionSettingsBuilder.host;
		this.port = sshConnectionSettingsBuilder.port;
		this.timeout = sshConnectionSettingsBuilder.timeout;
		this.retryFailedConnection = sshConnectionSettingsBuilder.retryFailedConnection;
		this.numberOfRetries = sshConnectionSettingsBuilder.numberOfRetries;
		this.timeBetweenRetriesInSeconds = sshConnectionSettingsBuilder.timeBetweenRetriesInSeconds;
	}
	
	public String getUsername() {
		return username;
	}
	
	/**
	 * Settings stay mutable after build, so every holder of a shared instance sees a change made
	 * through these setters.
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPassphrase() {
		return passphrase;
	}
	
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
	
	public String getIdentityfile() {
		return identityfile;
	}
	
	public void setIdentityfile(String identityfile) {
		this.identityfile = identityfile;
	}
	
	public String getKnownhosts() {
		return knownhosts;
	}
	
	public void setKnownhosts(String knownhosts) {
		this.knownhosts = knownhosts;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public Integer getPort() {
		return port;
	}
	
	public void setPort(Integer port) {
		this.port = port;
	}
	
	public Integer getTimeout() {
		return timeout;
	}
	
	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}
	
	public Boolean getRetryFailedConnection() {
		return retryFailedConnection;
	}
	
	public void setRetryFailedConnection(Boolean retryFailedConnection) {
		this.retryFailedConnection = retryFailedConnection;
	}
	
	public Integer getNumberOfRetries() {
		return numberOfRetries;
	}
	
	public void setNumberOfRetries(Integer numberOfRetries) {
		this.numberOfRetries = numberOfRetries;
	}
	
	public Integer getTimeBetweenRetriesInSeconds() {
		return timeBetweenRetriesInSeconds;
	}
	
	public void setTimeBetweenRetriesInSeconds(Integer timeBetweenRetriesInSeconds) {
		this.timeBetweenRetriesInSeconds = timeBetweenRetriesInSeconds;
	}

	/**
	 * Every field starts null and nothing is validated, so build succeeds even with no host or
	 * username set.
	 */
	public static class SshConnectionSettingsBuilder {
		private String username, password, passphrase, identityfile, knownhosts, host;
		private Integer port, timeout, numberOfRetries, timeBetweenRetriesInSeconds;
		private Boolean retryFailedConnection;

		/**
		 * Each of these methods overwrites any earlier value and returns this builder, so calls
		 * chain and the last call for a field wins.
		 */
		public SshConnectionSettingsBuilder username(String username) {
			this.username = username;
			return this;
		}
		
		public SshConnectionSettingsBuilder password(String password) {
			this.password = password;
			return this;
		}
		
		public SshConnectionSettingsBuilder passphrase(String passphrase) {
			this.passphrase = passphrase;
			return this;
		}
		
		public SshConnectionSettingsBuilder identityfile(String identityfile) {
			this.identityfile = identityfile;
			return this;
		}
		
		public SshConnectionSettingsBuilder knownhosts(String knownhosts) {
			this.knownhosts = knownhosts;
			return this;
		}
		
		public SshConnectionSettingsBuilder host(String host) {
			this.host = host;
			return this;
		}
		
		public SshConnectionSettingsBuilder port(Integer port) {
			this.port = port;
			return this;
		}
		
		public SshConnectionSettingsBuilder timeout(Integer timeout) {
			this.timeout = timeout;
			return this;
		}
		
		public SshConnectionSettingsBuilder retryFailedConnection(Boolean retryFailedConnection) {
			this.retryFailedConnection = retryFailedConnection;
			return this;
		}
		
		public SshConnectionSettingsBuilder numberOfRetries(Integer numberOfRetries) {
			this.numberOfRetries = numberOfRetries;
			return this;
		}
		
		public SshConnectionSettingsBuilder timeBetweenRetriesInSeconds(Integer timeBetweenRetriesInSeconds) {
			this.timeBetweenRetriesInSeconds = timeBetweenRetriesInSeconds;
			return this;
		}

		/**
		 * Copies credentials, known hosts, host, port and timeout from existing settings but turns
		 * off reconnection. For example, a source with retry enabled, 3 retries and 5 seconds
		 * between them yields false, 0 and 0 here. Values set on this builder before the call are
		 * overwritten, and later calls can still change them.
		 */
		public SshConnectionSettingsBuilder copySshConnectionSettingsWithoutReconnection(SshConnectionSettings sshConnectionSettings) {
			this.username = sshConnectionSettings.getUsername();
			this.password = sshConnectionSettings.getPassword();
			this.passphrase = sshConnectionSettings.getPassphrase();
			this.identityfile = sshConnectionSettings.getIdentityfile();
			this.knownhosts = sshConnectionSettings.getKnownhosts();
			this.host = sshConnectionSettings.getHost();
			this.port = sshConnectionSettings.getPort();
			this.timeout = sshConnectionSettings.getTimeout();
			// Set explicitly rather than left null, so these three fields hold false and 0 after
			// the copy, unlike on a fresh builder.
			this.retryFailedConnection = false;
			this.numberOfRetries = 0;
			this.timeBetweenRetriesInSeconds = 0;
			return this;
		}
		
		/**
		 * Each call creates a new settings object, so one builder can yield several independent
		 * snapshots.
		 */
		public SshConnectionSettings build() {
			return new SshConnectionSettings(this);
		}
	}
}
