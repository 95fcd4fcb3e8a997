/*
 * A Date set to the moment Spring creates the bean. Request scope makes a new one per request, so
 * each page gets its request time.
 */
package com.jalvilia.rapiddeploy.web.managedbean.util;

import java.io.Serializable;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("currentDate")
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CurrentDate extends Date implements Serializable {
    private static final long serialVersionUID = -5207454822114156875L;
}
