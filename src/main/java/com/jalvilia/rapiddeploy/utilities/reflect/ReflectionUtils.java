package com.jalvilia.rapiddeploy.utilities.reflect;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classes, instances and bean properties found by name.
 */
public class ReflectionUtils {

	private static final Log log = LogFactory.getLog(ReflectionUtils.class);

	/** The class of that name, from the thread's context class loader (or this class's). */
	public static Class<?> getClassWithName(String className) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return Class.forName(className, true, loader != null ? loader : ReflectionUtils.class.getClassLoader());
	}

	/** A new instance of the named class made by its no-argument constructor; quietly gives null on failure. */
	public static Object createInstanceOfType(String className, boolean quietly) {
		try {
			return getClassWithName(className).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
				| InvocationTargetException e) {
			if (quietly) {
				log.debug("Cannot create a " + className + ": " + e);
				return null;
			}
			throw new RapidDeployException("Cannot create a " + className + ": " + e, e);
		}
	}

	/** The value of the bean property (through its getter). */
	public static Object getBeanValue(Object bean, String property) {
		try {
			return PropertyUtils.getProperty(bean, property);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new RapidDeployException("Cannot read " + property + " of " + bean.getClass().getName() + ": " + e, e);
		}
	}

	public static boolean isPublicStaticFinal(Field field) {
		int modifiers = field.getModifiers();
		return Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers);
	}
}
