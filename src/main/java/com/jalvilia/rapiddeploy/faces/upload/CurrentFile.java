package com.jalvilia.rapiddeploy.faces.upload;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;

import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.io.IOUtils;

/**
 * A file uploaded with a request, or offered for download: its name, content type and content.
 */
public class CurrentFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String contentType;
	private byte[] content;

	/**
	 * Reads the part at once, since its stream is readable only until the parser moves on.
	 */
	public static CurrentFile fromFileItemStream(FileItemStream item) {
		CurrentFile currentFile = new CurrentFile();
		currentFile.setName(item.getName());
		currentFile.setContentType(item.getContentType());
		try {
			currentFile.setContent(IOUtils.toByteArray(item.openStream()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return currentFile;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
}
