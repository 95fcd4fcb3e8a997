/*
 * Converts text between JSON and YAML as chosen by the mode parameter, and stores the result in
 * the job parameters under the key named by outputParameter. Both converters pass the data through
 * a Map, using SnakeYAML and org.json for parsing and printing.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

/**
 *RD-task to convert a yaml into an JSON or JSON into an YAML.
 *The result is stored in the job parameter named by outputParameter.
 */

public class YamlConverterTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(YamlConverterTask.class);
	
    @Override
	protected Log getLog() {
		return log;
    }
    
	
	public YamlConverterTask() {
		getRequiredTaskParams().add("input"					);
        getRequiredTaskParams().add("outputParameter"       );
        
        getRequiredTaskParams().add("mode"             		);  //supported Modes are JsonToYaml and YamlToJson
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (!hasRequiredTaskParams())
			;
		
		String input = getTaskParameterAsString("input");
		String outputParameter = getTaskParameterAsString("outputParameter");
		String modeAsString = getTaskParameterAsString("mode");
		
		if (StringUtils.isBlank(input)) throw new RapidDeployException("The input may not be empty.");
		
		// valueOf is case-sensitive and matches constant names, so "yamltojson" throws
		// IllegalArgumentException and a null mode throws NullPointerException.
		syncMode mode = syncMode.valueOf(modeAsString);
		
		String output = new String(); 

		switch(mode){
		case JsonToYaml:
			output = convertJsonToYaml (input);
			break;
		case YamlToJson:
			output = convertYamlToJson (input);
			break;
		default: 
			break;
		}
	
		getJobParams().put(outputParameter, output);
		getLog().info("outputParameter is >" + output + "<");
	}
	

	/**
	 * The YAML must have a mapping at the top; a list or scalar fails the cast with
	 * ClassCastException. The JSON is printed indented four spaces per level.
	 */
	private static String convertYamlToJson(String yamlString){
		 
		Yaml yaml = new Yaml();
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) yaml.load(yamlString);
		JSONObject jsonObject = new JSONObject(map);
		return jsonObject.toString(4);

	}

	/**
	 * The input must be a JSON object, since a top-level array fails in the JSONObject
	 * constructor; SnakeYAML then loads the printed JSON into plain maps and lists before dumping
	 * them as YAML.
	 */
	private static String convertJsonToYaml(String jsonString){
		 
		JSONObject json = new JSONObject(jsonString); 
		 
		Yaml yaml = new Yaml();
		String prettyJSONString = json.toString(4);
		// the YAML parser reads the JSON text directly, JSON being valid YAML
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) yaml.load(prettyJSONString);
		
		return yaml.dump(map);
	}

	
	private enum syncMode {
		JsonToYaml("JsonToYaml"), 
		YamlToJson("YamlToJson");

		private final String value;

		syncMode(final String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}

		public static List<syncMode> getAll() {
			return Arrays.asList(syncMode.values());
		}

		/**
		 * Fills the array in declaration order with the enum names, giving {"JsonToYaml",
		 * "YamlToJson"}.
		 */
		public static String[] getAllAsString() {
			String[] stringRetVals = new String[YamlConverterTask.syncMode.getAll().size()];
			Iterator<syncMode> ite = YamlConverterTask.syncMode.getAll().iterator();
			int i = 0;
			while (ite.hasNext()) {
				stringRetVals[i] = ite.next().toString();
				i++;
			}
			return stringRetVals;
		}
	}

	/**
	 * outputParameter is reported as ignored in replacement; runTask uses its text as the result
	 * key.
	 */
	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList(new String[]{"outputParameter"});
	}


}
