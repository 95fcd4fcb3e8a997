package com.jalvilia.rapiddeploy.domain.deploy;

import java.io.Serializable;

/**
 * The criteria of the operations tree views.
 */
public class ViewFilter implements Serializable {
	private static final long serialVersionUID = 1L;
}
