package com.jalvilia.rapiddeploy.faces.scope;

import jakarta.faces.context.FacesContext;

import java.util.Map;

import org.springframework.aop.scope.ScopedProxyUtils;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * The Spring scope "view" of the screen beans: one instance per JSF view, kept in the view map of the
 * current view root, so it lives as long as the user stays on the same view.
 */
public class ViewScope implements Scope {

	@Override
	public Object get(String name, ObjectFactory<?> objectFactory) {
		Map<String, Object> viewMap = getViewMap();
		Object bean = viewMap.get(key(name));
		if (bean == null) {
			bean = objectFactory.getObject();
			viewMap.put(key(name), bean);
		}
		return bean;
	}

	@Override
	public Object remove(String name) {
		return getViewMap().remove(key(name));
	}

	/**
	 * A bean is kept under its own name, not its scoped proxy's target name, as Faces keeps the beans of a view: the
	 * project editor beans look up projectEditorBean in the view map.
	 */
	private static String key(String name) {
		return ScopedProxyUtils.isScopedTarget(name) ? ScopedProxyUtils.getOriginalBeanName(name) : name;
	}

	/**
	 * The view map goes with its view; nothing is called back when it does.
	 */
	@Override
	public void registerDestructionCallback(String name, Runnable callback) {
	}

	@Override
	public Object resolveContextualObject(String key) {
		return null;
	}

	@Override
	public String getConversationId() {
		return null;
	}

	private static Map<String, Object> getViewMap() {
		return FacesContext.getCurrentInstance().getViewRoot().getViewMap();
	}
}
