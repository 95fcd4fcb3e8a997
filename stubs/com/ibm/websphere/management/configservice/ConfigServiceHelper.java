// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.configservice;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.ObjectName;

public class ConfigServiceHelper {

	public static ConfigDataId getConfigDataId(ObjectName objectName) {
		String id = ObjectName.unquote(objectName.getKeyProperty("_Websphere_Config_Data_Id"));
		return new ConfigDataId(id.substring(0, id.indexOf('|')), id.substring(id.indexOf('|') + 1));
	}

	public static String getConfigDataType(ObjectName objectName) {
		return objectName.getKeyProperty("_Websphere_Config_Data_Type");
	}

	public static String getDisplayName(ObjectName objectName) {
		return ObjectName.unquote(objectName.getKeyProperty("_Websphere_Config_Data_Display_Name"));
	}

	public static Object getAttributeValue(AttributeList attrList, String attrName) throws AttributeNotFoundException {
		for (Object object : attrList) {
			if (((Attribute) object).getName().equals(attrName)) {
				return ((Attribute) object).getValue();
			}
		}
		throw new AttributeNotFoundException(attrName);
	}

	public static void removeAttribute(AttributeList attrList, String attrName) {
		attrList.removeIf(object -> ((Attribute) object).getName().equals(attrName));
	}
}
