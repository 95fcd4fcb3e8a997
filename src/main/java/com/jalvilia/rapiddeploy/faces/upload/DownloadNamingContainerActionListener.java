/*
 * A naming-container component that also acts as an action listener: when an action fires, it
 * takes the CurrentFile stored under its "value" attribute and hands it to StreamCurrentFile.
 */
package com.jalvilia.rapiddeploy.faces.upload;

import jakarta.faces.component.UINamingContainer;
import jakarta.faces.event.AbortProcessingException;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ActionListener;

import java.util.Map;

public class DownloadNamingContainerActionListener extends UINamingContainer implements ActionListener {

	public String getFamily() {
		return "jakarta.faces.NamingContainer";
	}

	@Override
	public void processAction(final ActionEvent ae) throws AbortProcessingException {
		Map<String, Object> attrs = getAttributes();
		// The cast throws ClassCastException for any other attribute type; if the attribute is
		// missing, null is passed on.
		CurrentFile currentFile = (CurrentFile) attrs.get("value");
		StreamCurrentFile.streamCurrentFile(currentFile);
	}

}
