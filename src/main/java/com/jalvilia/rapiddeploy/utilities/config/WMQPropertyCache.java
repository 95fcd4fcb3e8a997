package com.jalvilia.rapiddeploy.utilities.config;

/**
 * The IBM MQ settings (keys {@code rapiddeploy.wmq.*}), read from the program's properties.
 */
public class WMQPropertyCache extends PropertyCache {
}
