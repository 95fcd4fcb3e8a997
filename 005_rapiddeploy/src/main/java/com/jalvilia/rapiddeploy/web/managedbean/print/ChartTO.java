package com.jalvilia.rapiddeploy.web.managedbean.print;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * One chart of the charts print layout: its type, its model (as the screen rendered it) and its size.
 */
public class ChartTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String model;
	private Integer width;
	private Integer height;

	/**
	 * A chart can be printed only with its type, its model and its size.
	 */
	public void validate() {
		if (StringUtils.isBlank(type) || StringUtils.isBlank(model) || width == null || height == null) {
			throw new RapidDeployException("The chart to print needs a type, a model, a width and a height: " + type + ", " + model + ", "
					+ width + ", " + height);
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
