package com.jalvilia.rapiddeploy.service.plugin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;

import jakarta.xml.bind.JAXB;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.ConfigurablePropertyAccessor;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Base of every plugin handler. A handler's data is described by the ui-plugin.xml next to its
 * class or, without one, by the fields of its domain class T; field keys are the domain's field
 * names. The data converts to and from T field by field, with secret values stored encrypted, and
 * is checked as the fields' {@link PluginFieldValidation} says.
 */
public abstract class AbstractPluginHandler<T> implements IPluginFunction, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(AbstractPluginHandler.class);
	private static final String DESCRIPTOR = "ui-plugin.xml";

	private PluginData pluginData;
	private Class<T> domainClass;
	private T domain;
	private Server server;
	private Project project;
	private Resource resource;

	@Override
	public void init() {
		if (pluginData == null) {
			pluginData = createPluginData();
		}
	}

	@Override
	public void init(Server server) {
		this.server = server;
		init();
	}

	@Override
	public void init(Project project) {
		this.project = project;
		init();
	}

	@Override
	public void init(Environment environment) {
		init();
	}

	@Override
	public void init(Project project, Environment environment) {
		init(project);
	}

	@Override
	public void init(Resource resource) {
		this.resource = resource;
		init();
	}

	/**
	 * Starts from the plugin's default data and returns it as the domain object.
	 */
	protected T init(Class<T> clazz) {
		return init(clazz, null);
	}

	/**
	 * Starts from the data the server holds for this plugin, else from the default data.
	 */
	protected T init(Server server, Class<T> clazz) {
		this.server = server;
		return init(clazz, server.getPluginDataFromXml(getPluginName(), getPluginType(), null, false));
	}

	/**
	 * Starts from the data the project holds for this plugin, else from the default data.
	 */
	protected T init(Project project, Class<T> clazz) {
		this.project = project;
		return init(clazz, project.getPluginDataFromXml(getPluginName(), getPluginType(), null, false));
	}

	/**
	 * Starts from the data the resource stores for this plugin, else from the default data.
	 */
	protected T init(Resource resource, Class<T> clazz) {
		this.resource = resource;
		PluginData stored = null;
		IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
		Object content = resourcePlugin == null ? null : resourcePlugin.getResourceManager().read();
		if (content instanceof ProjectPlugins) {
			for (ProjectPlugin projectPlugin : ((ProjectPlugins) content).getProjectPlugins()) {
				if (projectPlugin.getPluginType() == getPluginType() && getPluginName().equals(projectPlugin.getPluginName())) {
					stored = projectPlugin.getData();
				}
			}
		}
		return init(clazz, stored);
	}

	private T init(Class<T> clazz, PluginData stored) {
		domainClass = clazz;
		pluginData = stored != null ? stored : createPluginData();
		domain = newDomain();
		mapPluginDataToObject(clazz, domain);
		return domain;
	}

	/**
	 * The plugin's default data: its ui-plugin.xml or, without one, the fields of the domain class
	 * with the values of a new domain object.
	 */
	private PluginData createPluginData() {
		PluginData data;
		URL descriptor = getClass().getResource(DESCRIPTOR);
		if (descriptor != null) {
			data = JAXB.unmarshal(descriptor, PluginData.class);
		} else {
			data = new PluginData();
			if (domainClass != null) {
				for (Field field : getPluginFields(domainClass)) {
					data.getFields().add(createField(field));
				}
				fill(data, newDomain());
			}
		}
		data.setName(getPluginName());
		data.setDisplayName(getPluginName());
		data.setVersion(getPluginVersion());
		Map<String, String> defaultValues = getDefaultValuesToOverride();
		for (DynamicField field : data.getAllFields()) {
			String regex = getRegexForDefaultValueByFieldKey(field.getFieldKey());
			if (defaultValues != null && defaultValues.containsKey(field.getFieldKey()) && regex != null && field.getFieldValue() != null) {
				field.setFieldValue(field.getFieldValue().replaceAll(regex, Matcher.quoteReplacement(defaultValues.get(field.getFieldKey()))));
			}
		}
		return data;
	}

	private static List<Field> getPluginFields(Class<?> clazz) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static DynamicField createField(Field field) {
		DynamicField dynamicField = new DynamicField();
		dynamicField.setFieldKey(field.getName());
		dynamicField.setLabel(StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(field.getName()), ' ')));
		PluginFieldValidation validation = field.getAnnotation(PluginFieldValidation.class);
		if ((validation != null && validation.type() == PluginFieldValidation.Type.PASSWORD)
				|| field.getName().matches("(?i).*(password|secret|passphrase).*")) {
			dynamicField.setType(DynamicField.Type.SECRET);
		} else if (isBoolean(field)) {
			dynamicField.setType(DynamicField.Type.CHECKONE);
		}
		if (Number.class.isAssignableFrom(field.getType())) {
			dynamicField.setClassType(field.getType().getName());
		}
		return dynamicField;
	}

	private T newDomain() {
		try {
			return domainClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RapidDeployException("Unable to create the plugin domain [" + domainClass.getName() + "]: " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the fields of the data from the fields of the same name of the object.
	 */
	private static void fill(PluginData data, Object object) {
		ConfigurablePropertyAccessor bean = PropertyAccessorFactory.forDirectFieldAccess(object);
		for (DynamicField field : data.getAllFields()) {
			if (bean.isReadableProperty(field.getFieldKey())) {
				Object value = bean.getPropertyValue(field.getFieldKey());
				field.setFieldValue(value == null ? null : value.toString());
			}
		}
	}

	/**
	 * Sets the fields of the object from the fields of the same key of this plugin's data.
	 */
	protected void mapPluginDataToObject(Class<T> clazz, T object) {
		map(getPluginData(), object);
	}

	private void map(PluginData data, Object object) {
		ConfigurablePropertyAccessor bean = PropertyAccessorFactory.forDirectFieldAccess(object);
		for (DynamicField field : data.getAllFields()) {
			if (field.getFieldValue() != null && bean.isWritableProperty(field.getFieldKey())) {
				try {
					bean.setPropertyValue(field.getFieldKey(), field.getFieldValue());
				} catch (BeansException e) {
					log.warn("Plugin [" + getPluginName() + "] field [" + field.getFieldKey() + "] not set: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * The data of a domain object, secret values encrypted.
	 */
	public PluginData convertObjectToPluginData(Object object) {
		PluginData data = createPluginData();
		fill(data, object);
		return PluginServiceHelper.encryptPasswordFields(data);
	}

	/**
	 * The domain object of the data, once the data passes validation.
	 */
	public Object convertPluginDataToObject(PluginData pluginData) throws ValidationException {
		List<Message> messages = validate(pluginData);
		if (Message.hasAnyError(messages)) {
			StringBuilder details = new StringBuilder();
			for (Message message : messages) {
				details.append(message.getDetail()).append(' ');
			}
			throw new ValidationException(details.toString().trim());
		}
		T object = newDomain();
		map(pluginData, object);
		return object;
	}

	@Override
	public List<Message> validate() {
		return validate(getPluginData());
	}

	private List<Message> validate(PluginData data) {
		List<Message> messages = new ArrayList<Message>();
		if (domainClass == null) {
			return messages;
		}
		Map<String, String> values = data.getPluginDataValues();
		for (Field field : getPluginFields(domainClass)) {
			if (!field.isAnnotationPresent(PluginFieldValidation.class) || !values.containsKey(field.getName())) {
				continue;
			}
			String value = values.get(field.getName());
			String problem = null;
			switch (field.getAnnotation(PluginFieldValidation.class).type()) {
				case NOTEMPTY:
					problem = StringUtils.isBlank(value) && !isBoolean(field) ? "must not be empty" : null;
					break;
				case INTEGER:
					problem = StringUtils.isNotBlank(value) && !value.trim().matches("-?\\d+") ? "must be a whole number" : null;
					break;
				case BOOLEAN:
					problem = StringUtils.isNotBlank(value) && !value.matches("(?i)true|false") ? "must be true or false" : null;
					break;
				case URL:
					problem = StringUtils.isNotBlank(value) && !isUrl(value) ? "must be a URL" : null;
					break;
				default:
					break;
			}
			if (problem != null) {
				messages.add(new Message(Severity.ERROR, getPluginName() + " Validation", "Field [" + data.getFieldLabel(field.getName()) + "] " + problem + "."));
			}
		}
		return messages;
	}

	/**
	 * A check box is never empty: unset it means false.
	 */
	private static boolean isBoolean(Field field) {
		return field.getType() == Boolean.class || field.getType() == boolean.class;
	}

	private static boolean isUrl(String value) {
		try {
			new URL(value.trim());
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	@Override
	public PluginData getPluginData() {
		if (pluginData == null) {
			pluginData = createPluginData();
		}
		return pluginData;
	}

	/**
	 * Takes the data and maps it onto the domain object the handler was initialised with.
	 */
	@Override
	public void setPluginData(PluginData pluginData) {
		this.pluginData = pluginData;
		if (domain != null) {
			mapPluginDataToObject(domainClass, domain);
		}
	}

	public void setPluginDataNoMapping(PluginData pluginData) {
		this.pluginData = pluginData;
	}

	public String getIconResourceName() {
		return null;
	}

	public String getThumbnailResourceName() {
		return null;
	}

	@Override
	public InputStream getIcon() {
		return getResourceStream(getIconResourceName());
	}

	@Override
	public InputStream getThumbnail() {
		return getResourceStream(getThumbnailResourceName());
	}

	private InputStream getResourceStream(String name) {
		return name == null ? null : getClass().getClassLoader().getResourceAsStream(name);
	}

	/**
	 * Values that replace, in the default value of the field of the key, the text matched by
	 * {@link #getRegexForDefaultValueByFieldKey(String)}.
	 */
	protected Map<String, String> getDefaultValuesToOverride() {
		return null;
	}

	protected String getRegexForDefaultValueByFieldKey(String fieldKey) {
		return null;
	}

	@Override
	public boolean hasDynamicData() {
		return false;
	}

	@Override
	public Object getDynamicDataByKey(String key) {
		return null;
	}

	@Override
	public boolean isDefaultSelected() {
		return false;
	}

	public Server getServer() {
		return server;
	}

	public Project getProject() {
		return project;
	}

	public Resource getResource() {
		return resource;
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}
}
