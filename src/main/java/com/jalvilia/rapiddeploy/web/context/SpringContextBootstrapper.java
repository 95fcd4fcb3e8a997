/*
 * Gathers Spring configuration locations from its own settings and from every
 * ConfigLocationProvider bean in the context, then sets them on that context and refreshes it.
 * Locations set directly come first and provider locations follow. Exact duplicates are dropped,
 * and first-seen order is kept. init depends on setApplicationContext having already stored the
 * context, which Spring does before running @PostConstruct methods.
 */
package com.jalvilia.rapiddeploy.web.context;

import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractRefreshableConfigApplicationContext;

public class SpringContextBootstrapper implements ApplicationContextAware {

    protected String[] configLocations;
    protected AbstractRefreshableConfigApplicationContext context;
	private static final Log log = LogFactory.getLog(SpringContextBootstrapper.class);

    @PostConstruct
    public void init() throws Exception {
    	Set<String> configs = new LinkedHashSet<>();
    	if (configLocations != null) {
	    	for (String s : configLocations) { 
	    		configs.add(s);
	    	}
    	}
    	for (ConfigLocationProvider p : context.getBeansOfType(ConfigLocationProvider.class).values()) {
    		String[] sp = p.getConfigLocations();
    		if (sp != null) {
	        	for (String s : sp ) {
	        		// resolve a single ${key} placeholder from the property cache
	        		if (s.contains("${") && s.substring(s.indexOf("${")).contains("}")) {
	        			// Only the first ${...} in a string is resolved: for
	        			// "classpath:${env}/beans.xml" the key is "env", and every "${env}" in
	        			// that string is swapped for its cached value.
	        			String propKey = s.substring(s.indexOf("${") + 2);
	        			propKey = propKey.substring(0, propKey.indexOf("}"));
	        			s = s.replace("${" + propKey + "}", PropertyCache.getProperty(propKey)); 
	        		}
	        		configs.add(s);
	        	}
    		}
    	}
    	String[] locs = 
    		new ArrayList<String>( configs ).toArray( new String[configs.size()] ); 
    	
    	for (String  loc : locs) {
    		log.info("Loading: " +  loc);
    	}
    	
        context.setConfigLocations(locs);
        context.refresh();
        
    }

    public void setConfigLocation(String configLocation) {
        // A comma-separated value such as "a.xml, b.xml" becomes ["a.xml", "b.xml"], with each
        // part trimmed.
        String[] bits = configLocation.split("\\,");
        for (int i = 0; i < bits.length; i++) {
            bits[i] = bits[i].trim();
        }
        configLocations = bits;
    }

    public void setConfigLocations(String[] configLocations) {
        this.configLocations = configLocations;
    }

    public void setApplicationContext(ApplicationContext context) throws BeansException {
        // The cast throws ClassCastException unless the context is refreshable, since init needs
        // its setConfigLocations and refresh.
        this.context = (AbstractRefreshableConfigApplicationContext) context;
    }
}
