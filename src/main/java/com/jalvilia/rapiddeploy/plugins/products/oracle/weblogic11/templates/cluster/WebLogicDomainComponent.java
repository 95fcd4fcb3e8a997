/*
 * Lists the domain component kinds recognised in section keys. Each constant's value is both the
 * substring getComponent looks for in a key and the Python list variable name getSectionList
 * writes, while the constant's name plus a numeric suffix forms each list element.
 */
package com.jalvilia.rapiddeploy.plugins.products.oracle.weblogic11.templates.cluster;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public enum WebLogicDomainComponent {

	Machine("MachineList"),
	adminServiceSsl( "adminServiceSsl"  ),
	ManagedServer( "ManagedServerList"  ),
	ManagedServerSSL( "ManagedServerSSL"  ),
	Cluster( "ClusterList"  ),
	FileStore( "FileStoreList"  ),
	JDBCStore( "JDBCStoreList"  ),
	JMSServer( "JMSServerList"  ),
	SelfTuning( "SelfTuningList"  ),
	JDBCSystemResource( "JDBCSystemResourceList"  ),
	JMSSystemResource( "JMSSystemResourceList"  ),
	deployableAppList( "deployableAppList"  ),
	SharedLib( "SharedLibList"  ),
	orchestration( "orchestration"  );
	
	private final String value;

	WebLogicDomainComponent(final String value) {
		this.value = value;
	}

	public String getValue() { return value;  }
	
	public static List<WebLogicDomainComponent> getAll() {
		return Arrays.asList(WebLogicDomainComponent.values());
	}
	
	/**
	 * Names come from toString in declaration order, which here are the constant names, not their
	 * values.
	 */
	public static String[] getAllAsString() {
		
		String[] stringRetVals = new String[getAll().size()];
		
		Iterator<WebLogicDomainComponent> ite = getAll().iterator();
		
		int i = 0;
		while (ite.hasNext()) {
			
			stringRetVals[i] = ite.next().toString();
			i++;
		}
		
		return stringRetVals;
	}
}
