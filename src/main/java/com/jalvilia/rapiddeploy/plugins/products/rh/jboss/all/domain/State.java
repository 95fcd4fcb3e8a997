package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain;

/**
 * One step of a CLI helper: it does its work and names the step that follows, null at the end.
 */
public interface State {

	State execute();
}
