package com.jalvilia.rapiddeploy.faces.upload;

import jakarta.faces.FacesException;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends a file as the response of the current Faces request, as an attachment, and ends the request.
 */
public class StreamCurrentFile {

	public static void streamCurrentFile(CurrentFile currentFile) {
		FacesContext fc = FacesContext.getCurrentInstance();
		ExternalContext ec = fc.getExternalContext();
		byte[] content = currentFile.getContent() != null ? currentFile.getContent() : new byte[0];
		ec.responseReset();
		ec.setResponseContentType(currentFile.getContentType() != null ? currentFile.getContentType() : "application/octet-stream");
		ec.setResponseContentLength(content.length);
		ec.setResponseHeader("Content-Disposition", "attachment; filename=\"" + currentFile.getName() + "\"");
		try (OutputStream out = ec.getResponseOutputStream()) {
			out.write(content);
		} catch (IOException e) {
			throw new FacesException(e);
		}
		fc.responseComplete();
	}
}
