/*
 * Version 11 handler; overrides nothing, so DefaultBarHandler's behaviour applies unchanged.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.barhandler.impl;

import java.util.Properties;

public class ACE11BarHandler extends DefaultBarHandler {
	
	public ACE11BarHandler(Properties props) {
		super(props);
	}	

}
