package com.jalvilia.rapiddeploy.domain.orchestration;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The orchestration definition as it is read from and written to its XML file.
 */
@XmlType(name = "")
@XmlRootElement(name = "batchDefinition")
public class BatchDefinition extends MvBatchDefinition {

	private static final long serialVersionUID = 5083542880417294826L;

	public static BatchDefinition newInstance(String xml) {
		try {
			return XMLFileToObjectReader.xmlToObject(BatchDefinition.class, xml);
		} catch (Exception e) {
			throw new RapidDeployException("The orchestration definition could not be read: " + e.getMessage(), e);
		}
	}

	public void generateXml(OutputStream os) throws IOException {
		os.write(ObjectToXMLFileWriter.objectToXml(this, true).getBytes(StandardCharsets.UTF_8));
	}
}
