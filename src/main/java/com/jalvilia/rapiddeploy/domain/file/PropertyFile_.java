/*
 * Metamodel for PropertyFile, covering one collection attribute and several single-valued ones.
 * The provider assigns the attribute fields at startup, and the constants give the same names for
 * string-based paths.
 */
package com.jalvilia.rapiddeploy.domain.file;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(PropertyFile.class)
public abstract class PropertyFile_ {

	/**
	 * This is a ListAttribute rather than a SingularAttribute, so it is reached with
	 * root.join(PropertyFile_.environmentProperties). That join yields a ListJoin<PropertyFile,
	 * EnvironmentProperty>, whose rows can then be filtered with EnvironmentProperty_.key or
	 * EnvironmentProperty_.value.
	 */
	public static volatile ListAttribute<PropertyFile, EnvironmentProperty> environmentProperties;
	/**
	 * environmentName, serverName and applicationName are held as strings, while project is an
	 * association typed Project. Only project can be joined.
	 */
	public static volatile SingularAttribute<PropertyFile, String> environmentName;
	public static volatile SingularAttribute<PropertyFile, Date> lastChanged;
	public static volatile SingularAttribute<PropertyFile, String> filePath;
	public static volatile SingularAttribute<PropertyFile, Project> project;
	/**
	 * checkSum and lastChanged are ordinary String and Date paths and can be compared directly in
	 * predicates.
	 */
	public static volatile SingularAttribute<PropertyFile, String> checkSum;
	public static volatile SingularAttribute<PropertyFile, String> serverName;
	public static volatile SingularAttribute<PropertyFile, Integer> id;
	public static volatile EntityType<PropertyFile> class_;
	public static volatile SingularAttribute<PropertyFile, String> applicationName;

	public static final String ENVIRONMENT_PROPERTIES = "environmentProperties";
	public static final String ENVIRONMENT_NAME = "environmentName";
	public static final String LAST_CHANGED = "lastChanged";
	public static final String FILE_PATH = "filePath";
	public static final String PROJECT = "project";
	public static final String CHECK_SUM = "checkSum";
	public static final String SERVER_NAME = "serverName";
	public static final String ID = "id";
	public static final String APPLICATION_NAME = "applicationName";

}
