package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;

/**
 * Answers the management connection's authentication with the given user and password. Without a
 * user the default name is kept, so that the server's local authentication can take over.
 */
public class ClientCallbackHandler implements CallbackHandler {

	private final String username;
	private final String password;

	public ClientCallbackHandler(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof RealmCallback) {
				RealmCallback realm = (RealmCallback) callback;
				realm.setText(realm.getDefaultText());
			} else if (callback instanceof NameCallback) {
				NameCallback name = (NameCallback) callback;
				name.setName(username != null ? username : name.getDefaultName());
			} else if (callback instanceof PasswordCallback) {
				if (password != null) {
					((PasswordCallback) callback).setPassword(password.toCharArray());
				}
			} else {
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
