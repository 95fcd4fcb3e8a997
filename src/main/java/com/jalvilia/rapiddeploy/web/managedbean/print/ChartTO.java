package com.jalvilia.rapiddeploy.web.managedbean.print;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * One chart of the print layout: its type, its model (the chart's JSON as the dashboard built it)
 * and its size in pixels.
 */
public class ChartTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String model;
	private Integer width;
	private Integer height;

	/** A chart is printed only with its model and a size. */
	public void validate() {
		if (StringUtils.isBlank(model) || width == null || height == null) {
			throw new RapidDeployException("The " + type + " chart has no model or no size to print.");
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}
}
