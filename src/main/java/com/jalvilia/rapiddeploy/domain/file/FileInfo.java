package com.jalvilia.rapiddeploy.domain.file;

import java.io.Serializable;
import java.util.Date;

/**
 * What a transport found out about a file on a target; size, change date and checksum are only set
 * when asked for.
 */
public class FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String path;
	private boolean exist;
	private Long size;
	private Date lastChanged;
	private String checkSum;

	public FileInfo(String path) {
		this.path = path;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public void setLastChanged(Date lastChanged) {
		this.lastChanged = lastChanged;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	public boolean isExist() {
		return exist;
	}

	public Long getSize() {
		return size;
	}

	public Date getLastChanged() {
		return lastChanged;
	}

	public String getCheckSum() {
		return checkSum;
	}
}
