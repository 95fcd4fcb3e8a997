/*
 * Names the component types a section key can match. Each constant carries a value that
 * getComponent looks for in the key, and the same value names the list assignment built for copied
 * sections; for adminServiceSsl the name and value are equal.
 */
package com.jalvilia.rapiddeploy.plugins.products.oracle.weblogic12.templates.cluster;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public enum WebLogicDomainComponent {
		Machine("MachineList"), 
		adminServiceSsl("adminServiceSsl"), 
		ManagedServer("ManagedServerList"),
		ManagedServerSSL("ManagedServerSSL"),
		Cluster("ClusterList"), 
		FileStore("FileStoreList"),
		JDBCStore("JDBCStoreList"),
		JMSServer("JMSServerList"),
		SelfTuning("SelfTuningList"),
		JDBCSystemResource("JDBCSystemResourceList"),
		JMSSystemResource("JMSSystemResourceList"),
		deployableAppList("deployableAppList"),
		SharedLib("SharedLibList"),
		orchestration("orchestration");

		private final String value;

		private WebLogicDomainComponent(final String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static List<WebLogicDomainComponent> getAll() {
			return Arrays.asList(WebLogicDomainComponent.values());
		}

		/**
		 * Returns constant names in declaration order, not the values, e.g. Machine rather than
		 * MachineList.
		 */
		public static String[] getAllAsString() {
			String[] stringRetVals = new String[WebLogicDomainComponent.getAll().size()];
			Iterator<WebLogicDomainComponent> ite = WebLogicDomainComponent.getAll().iterator();

			int i = 0;
			while (ite.hasNext()) {
				stringRetVals[i] = ite.next().toString();
				i++;
			}

			return stringRetVals;
		}
	}
