package com.jalvilia.rapiddeploy.utilities.io;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.io.Serializable;

/**
 * Deep copies of serializable object graphs, made by serialising and reading them back.
 */
public class DeepCopy {

	private static final Log log = LogFactory.getLog(DeepCopy.class);

	@SuppressWarnings("unchecked")
	public static <T> T copy(T object) {
		if (object == null) {
			return null;
		}
		if (!(object instanceof Serializable)) {
			throw new RapidDeployException("Cannot copy " + object.getClass().getName() + ": it is not serializable.");
		}
		try {
			return (T) SerializationUtils.clone((Serializable) object);
		} catch (SerializationException e) {
			throw new RapidDeployException("Cannot copy " + object.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	/** As copy, but a failure is logged and gives null. */
	public static <T> T copyQuietly(T object) {
		try {
			return copy(object);
		} catch (RapidDeployException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
}
