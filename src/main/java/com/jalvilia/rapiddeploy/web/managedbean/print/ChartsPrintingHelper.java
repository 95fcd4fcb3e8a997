/*
 * Static helpers that read chart and table layout attributes from the component that fired an
 * ActionEvent. Attribute keys are built by getTableAttrKey from a base name plus one-based
 * positions. A "data" attribute holds comma-separated type, width and height, and the "table"
 * attribute holds rows, columns and chart count; missing or blank attributes yield null or 0
 * rather than an error.
 */
package com.jalvilia.rapiddeploy.web.managedbean.print;

import static java.lang.Integer.parseInt;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import jakarta.faces.event.ActionEvent;

public class ChartsPrintingHelper {

	private static final String TABLE = "table";
	private static final String TITLE = "header";
	private static final String DATA = "data";
	private static final String MODEL = "model";

	private static final int TYPE_IDX = 0;
	private static final int WIDTH_IDX = 1;
	private static final int HEIGHT_IDX = 2;

	public static String getTitle(ActionEvent event, Integer... pos) {
		return getSafeAttrAsString(event, TITLE, pos);
	}

	/**
	 * Field 0 of the data attribute, e.g. "bar, 400, 300" gives "bar".
	 */
	public static String getType(ActionEvent event, Integer... pos) {
		return getSafeDataAsString(getSafeAttrAsString(event, DATA, pos), TYPE_IDX);
	}

	public static String getModel(ActionEvent event, Integer... pos) {
		return getSafeAttrAsString(event, MODEL, pos);
	}

	/**
	 * Field 1 of the same attribute, so "bar, 400, 300" gives 400; a non-numeric field throws
	 * NumberFormatException.
	 */
	public static Integer getWidth(ActionEvent event, Integer... pos) {
		return getSafeDataAsInteger(getSafeAttrAsString(event, DATA, pos), WIDTH_IDX);
	}

	public static Integer getHeight(ActionEvent event, Integer... pos) {
		return getSafeDataAsInteger(getSafeAttrAsString(event, DATA, pos), HEIGHT_IDX);
	}

	/**
	 * The table key takes no position; "3, 2, 6" gives 3 rows. Fewer fields throw
	 * ArrayIndexOutOfBoundsException and non-numbers NumberFormatException, in all three table
	 * getters.
	 */
	public static int getTableRows(ActionEvent event) {
		String value = getSafeAttrAsString(event, TABLE);
		if (isNotBlank(value)) {
			String[] strings = value.split(",");
			return parseInt(strings[0].trim());
		}
		return 0;
	}

	public static int getTableCols(ActionEvent event) {
		String value = getSafeAttrAsString(event, TABLE);
		if (isNotBlank(value)) {
			String[] strings = value.split(",");
			return parseInt(strings[1].trim());
		}
		return 0;
	}

	public static int getTableCharts(ActionEvent event) {
		String value = getSafeAttrAsString(event, TABLE);
		if (isNotBlank(value)) {
			String[] strings = value.split(",");
			return parseInt(strings[2].trim());
		}
		return 0;
	}

	/**
	 * Non-numeric attribute values throw NumberFormatException instead of returning null.
	 */
	public static Integer getSafeAttrAsInteger(ActionEvent event, String key, Integer... pos) {
		Object attr = event.getComponent().getAttributes().get(getTableAttrKey(key, pos));
		if (attr != null) {
			return Integer.valueOf(attr.toString());
		}
		return null;
	}

	public static String getSafeAttrAsString(ActionEvent event, String key, Integer... pos) {
		Object attr = event.getComponent().getAttributes().get(getTableAttrKey(key, pos));
		if (attr != null) {
			return attr.toString();
		}
		return null;
	}

	// Builds keys such as "data_1_2" from zero-based positions (up to three levels)
	public static String getTableAttrKey(String key, Integer... pos) {
		// For key "data" and pos (0, 1) the result is "data_1_2"; null or empty pos gives the bare
		// key, positions past the third are ignored and a null element fails on unboxing.
		StringBuilder sb = new StringBuilder(key);
		if (pos != null && pos.length > 0) {
			sb.append("_").append(pos[0] + 1);
			if (pos.length > 1) {
				sb.append("_").append(pos[1] + 1);
				if (pos.length > 2) {
					sb.append("_").append(pos[2] + 1);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null when data is blank or has too few comma-separated fields; the chosen field is
	 * trimmed.
	 */
	public static String getSafeDataAsString(String data, int fieldIndex) {
		if (isNotBlank(data)) {
			String[] values = data.split(",");
			if (values.length > fieldIndex) {
				return values[fieldIndex].trim();
			}
		}
		return null;
	}

	public static Integer getSafeDataAsInteger(String data, int fieldIndex) {
		if (isNotBlank(data)) {
			String[] values = data.split(",");
			if (values.length > fieldIndex) {
				return Integer.valueOf(values[fieldIndex].trim());
			}
		}
		return null;
	}


}
