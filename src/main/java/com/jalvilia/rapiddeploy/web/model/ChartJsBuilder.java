package com.jalvilia.rapiddeploy.web.model;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.primefaces.shaded.json.JSONArray;
import org.primefaces.shaded.json.JSONObject;

/**
 * Builds Chart.js configuration JSON strings from plain lists of labels and
 * values. No rendering happens here; the page renders the returned configuration
 * via Chart.js.
 * 
 * <p>Colors are passed in as comma separated hex (RGB) strings, with or without
 * a leading #.</p>
 */
public final class ChartJsBuilder {

	private static final String[] DEFAULT_PALETTE = { "#42A5F5", "#66BB6A",
			"#FFA726", "#EF5350", "#AB47BC", "#26C6DA", "#FFEE58", "#8D6E63",
			"#78909C", "#EC407A" };

	private ChartJsBuilder() {
	}

	/** Single-series bar chart (vertical, or horizontal when horizontal=true). */
	public static String bar(String title, List<String> labels,
	        List<? extends Number> values, String bgColors, boolean horizontal, boolean animate) {
		JSONObject dataset = new JSONObject();
		// One value per label; Chart.js pairs data and labels by position.
		dataset.put("data", new JSONArray(values));
		// A single color string is used as is; a comma separated list is not split here.
		dataset.put("backgroundColor", hex(bgColors));
		JSONObject options = baseOptions(title, null, animate);
		if (horizontal) {
			options.put("indexAxis", "y");
		}
		return config("bar", data(labels, dataset), options).toString();
	}

	/** Stacked bar chart with one dataset per series label. */
	public static String stackedBar(String title, List<String> labels,
	        List<String> seriesLabels, List<? extends List<? extends Number>> seriesData,
	        String colors, boolean animate) {
		// Series cycle through the colors, so with 2 colors and 3 series the third reuses the
		// first color.
		String[] bgColors = colors(colors);
		JSONArray datasets = new JSONArray();
		// seriesData must hold at least as many lists as seriesLabels, or get(i) throws.
		for (int i = 0; i < seriesLabels.size(); i++) {
			JSONObject ds = new JSONObject();
			ds.put("label", seriesLabels.get(i));
			ds.put("data", new JSONArray(seriesData.get(i)));
			ds.put("backgroundColor", bgColors[i % bgColors.length]);
			datasets.put(ds);
		}
		JSONObject data = new JSONObject();
		data.put("labels", new JSONArray(labels));
		data.put("datasets", datasets);
		JSONObject options = baseOptions(title, "top", animate);
		options.put("scales", new JSONObject()
		        .put("x", new JSONObject().put("stacked", true))
		        .put("y", new JSONObject().put("stacked", true)));
		return config("bar", data, options).toString();
	}

	/** Single-series line chart. */
	public static String line(String title, List<String> labels,
	        List<? extends Number> values, boolean animate) {
		String color = "#0080FF";
		JSONObject dataset = new JSONObject();
		dataset.put("data", new JSONArray(values));
		dataset.put("borderColor", color);
		dataset.put("backgroundColor", color);
		dataset.put("fill", false);
		dataset.put("tension", 0.1);
		return config("line", data(labels, dataset), baseOptions(title, null, animate)).toString();
	}

	/** Pie chart; uses the default palette when no colors are given. */
	public static String pie(String title, List<String> labels,
	        List<? extends Number> values, String colors, String legendPosition, boolean animate) {
		// Blank colors fall back to the ten color default palette.
		String[] bgColors = StringUtils.isNotBlank(colors) ? colors(colors) : DEFAULT_PALETTE;
		JSONArray bg = new JSONArray();
		// One color per label, cycling the palette: with 10 colors, label 11 reuses the first.
		for (int i = 0; i < labels.size(); i++) {
			bg.put(bgColors[i % bgColors.length]);
		}
		JSONObject dataset = new JSONObject();
		dataset.put("data", new JSONArray(values));
		dataset.put("backgroundColor", bg);
		JSONObject options = baseOptions(title, legendPosition(legendPosition), animate);
		
		// If every value is zero, show a "No data" subtitle.
		boolean allZero = true;
		// Null values are skipped, so a list of only nulls and zeros counts as all zero; an empty
		// list does too.
		for (Number v : values) {
			if (v != null && v.doubleValue() != 0) {
				allZero = false;
				break;
			}
		}
		if (allZero) {
			options.getJSONObject("plugins").put("subtitle",
			    new JSONObject().put("display", true).put("text", "No data")
			        .put("font", new JSONObject().put("size", 13)));
		}
		
		return config("pie", data(labels, dataset), options).toString();
	}

	/**
	 * Semi-circular gauge: a value ring and a color-banded ring. The value ring
	 * takes the color of the band the value falls in, found by comparing the value
	 * against the band stops in ticks.
	 */
	public static String gauge(String title, String label, double value,
	        double[] ticks, String bandColors) {
		// ticks must be non empty and ascending, and bandColors non null, or the lookups below
		// fail.
		String[] bandColorArray = colors(bandColors);

		double max = ticks[ticks.length - 1];
		// The value is clamped to 0..max, for example value 130 with max 100 shows as 100.
		double displayPercent = Math.max(0, Math.min(value, max));

		// The color is whichever band the value falls in; otherwise the last band.
		String valueColor = bandColorArray[bandColorArray.length - 1];
		for (int i = 0; i < ticks.length; i++) {
			// Picks the first band whose upper stop is at or above the value, for example ticks
			// {50,80,100} and value 65 gives the second color.
			if (displayPercent <= ticks[i]) {
				valueColor = bandColorArray[i % bandColorArray.length];
				break;
			}
		}

		JSONObject valueDataset = new JSONObject();
		// The value ring is the value plus the grey remainder up to max, so its segments always
		// sum to max.
		valueDataset.put("data", new JSONArray(new double[] { displayPercent, max - displayPercent }));
		valueDataset.put("backgroundColor", new JSONArray(new String[] { valueColor, "#e8e8e8" }));
		valueDataset.put("borderWidth", 0);

		// Derive the bands from the ticks (widths between successive stops).
		JSONArray bandData = new JSONArray();
		JSONArray bandBg = new JSONArray();
		double previousStop = 0;
		for (int i = 0; i < ticks.length; i++) {
			// Band widths are differences between stops, for example ticks {50,80,100} give widths
			// 50, 30 and 20.
			bandData.put(ticks[i] - previousStop);
			bandBg.put(bandColorArray[i % bandColorArray.length]);
			previousStop = ticks[i];
		}
		JSONObject bandDataset = new JSONObject();
		bandDataset.put("data", bandData);
		bandDataset.put("backgroundColor", bandBg);
		bandDataset.put("borderWidth", 0);
		// The thinner weight draws the band ring narrower than the value ring.
		bandDataset.put("weight", 0.4);

		JSONObject data = new JSONObject();
		data.put("datasets", new JSONArray().put(valueDataset).put(bandDataset));

		JSONObject options = baseOptions(title, null,true);
		// Rotating by -90 and drawing 180 degrees makes the doughnut a semicircle opening
		// downward.
		options.put("rotation", -90);
		options.put("circumference", 180);
		options.put("cutout", "55%");
		
		// Tooltips are disabled; the value is shown in the subtitle instead.
		options.getJSONObject("plugins").put("tooltip", new JSONObject().put("enabled", false));

		// Large, bold value label shown as the subtitle.
		options.getJSONObject("plugins").put("subtitle",
		    new JSONObject().put("display", true).put("text", label)
		        .put("font", new JSONObject().put("size", 16).put("weight", "bold")));

		return config("doughnut", data, options).toString();
	}

	// ------------------------------------------------------------------ helpers

	private static JSONObject config(String type, JSONObject data, JSONObject options) {
		JSONObject config = new JSONObject();
		config.put("type", type);
		config.put("data", data);
		config.put("options", options);
		return config;
	}

	private static JSONObject data(List<String> labels, JSONObject dataset) {
		JSONObject data = new JSONObject();
		data.put("labels", new JSONArray(labels));
		data.put("datasets", new JSONArray().put(dataset));
		return data;
	}

	private static JSONObject baseOptions(String title, String legendPosition, boolean animate) {
		JSONObject plugins = new JSONObject();
		JSONObject legend = new JSONObject();
		// A blank position hides the legend entirely.
		if (StringUtils.isBlank(legendPosition)) {
			legend.put("display", false);
		} else {
			legend.put("position", legendPosition);
		}
		plugins.put("legend", legend);
		// The title is displayed only when non blank; a null title becomes empty text.
		plugins.put("title", new JSONObject().put("display", StringUtils.isNotBlank(title))
		        .put("text", StringUtils.defaultString(title)));

		JSONObject options = new JSONObject();
		options.put("plugins", plugins);
		options.put("responsive", true);
		// Turning off aspect ratio lets the chart fill its container's size.
		options.put("maintainAspectRatio", false);
		// Disable the draw animation when not animating.
		if (!animate) {
			options.put("animation", false);
		}
		return options;
	}

	/** Maps a JQPlot legend placement (ne/nw/se/sw/...) to a Chart.js legend position. */
	private static String legendPosition(String jqplotPlacement) {
		if (StringUtils.isBlank(jqplotPlacement)) {
			return null;
		}
		switch (jqplotPlacement.toLowerCase()) {
			case "ne":
			case "e":
			case "se":
				return "right";
			case "nw":
			case "w":
			case "sw":
				return "left";
			case "s":
				return "bottom";
			default:
				// Anything unrecognised, including "n", maps to top.
				return "top";
		}
	}

	/** Converts a comma separated hex color list into a #RRGGBB array. */
	private static String[] colors(String colorList) {
		// colorList must not be null; an empty string yields one "#" entry.
		String[] raw = colorList.split(",");
		String[] result = new String[raw.length];
		for (int i = 0; i < raw.length; i++) {
			result[i] = hex(raw[i]);
		}
		return result;
	}

	private static String hex(String color) {
		String c = color.trim();
		return c.startsWith("#") ? c : ("#" + c);
	}

}
