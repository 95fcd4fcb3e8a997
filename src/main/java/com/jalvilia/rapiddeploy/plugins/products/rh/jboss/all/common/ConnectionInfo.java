/*
 * Exposes what a client needs to reach a server: port, port offset, host address and an
 * authentication callback handler.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common;

import java.net.InetAddress;

import javax.security.auth.callback.CallbackHandler;

public interface ConnectionInfo {

    Integer getPort();

    Integer getPortOffset();

    InetAddress getHostAddress();

    CallbackHandler getCallbackHandler();

}
