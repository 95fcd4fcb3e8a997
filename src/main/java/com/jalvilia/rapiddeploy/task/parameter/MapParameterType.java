package com.jalvilia.rapiddeploy.task.parameter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.parameter.AbstractParameterType;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Used to provide a map key value pair parameter.
 */
public class MapParameterType extends AbstractParameterType {

	private static final long serialVersionUID = 4569718679056980121L;

	private String key;
	private String value;
	private Map<String, String> map = new TreeMap<>();

	@Override
	public void init(final Parameter parameter, final MvTask task, final Collection<DictionaryEntry> dictionaryEntries) {
		super.init(parameter, task, dictionaryEntries);
		// A blank value is normalised to an empty JSON object so parsing succeeds.
		if (StringUtils.isBlank(getParameterValue())) {
			setParameterValue("{}");
		}
		try {
			// Any malformed JSON fails initialisation with RapidDeployException; values are
			// deserialised as read, so non-string JSON values are kept as they are.
			map = new ObjectMapper().readValue(getParameterValue(), TreeMap.class);
		} catch (Exception e) {
			throw new RapidDeployException("Unable to load the parameter of type map.", e);
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(final Map<String, String> map) {
		this.map = map;
	}

	@Override
	public boolean isConfigurable() {
		return false;
	}
	
	/**
	 * Add a new map entry to the parameter.
	 */
	public void addParameterEntry() {
		// Key and value come from the bound fields; afterwards they are reset to "" so the input
		// fields clear, and the JSON value is rewritten from the whole map.
		map.put(key, value);
		JSONObject json = new JSONObject(map);
		setParameterValue(json.toString());
		key = "";
		value = "";
	}

	/**
	 * Remove a map entry from the parameter.
	 * @param entryKey - the entry key used to delete the selected map entry.
	 */
	public void removeParameterEntry(final String entryKey) {
		map.remove(entryKey);
		JSONObject json = new JSONObject(map);
		setParameterValue(json.toString());
	}
	
	/**
	 * Each update adds the current key/value pair as an entry when a key is set.
	 */
	@Override
	public void updateParameters(){
		if (StringUtils.isNotEmpty(key)) {
			addParameterEntry();
		}
	}

}
