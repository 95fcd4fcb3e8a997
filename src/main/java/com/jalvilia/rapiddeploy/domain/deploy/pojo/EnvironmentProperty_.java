/*
 * Metamodel for EnvironmentProperty, giving typed Criteria access to its attributes and string
 * constants for the same names. It extends no other metamodel, so every attribute, including id,
 * is declared here.
 */
package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.file.PropertyFile;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(EnvironmentProperty.class)
public abstract class EnvironmentProperty_ {

	public static volatile SingularAttribute<EnvironmentProperty, Server> server;
	public static volatile SingularAttribute<EnvironmentProperty, Environment> environment;
	/**
	 * Leads from a property to its PropertyFile. PropertyFile_.environmentProperties goes the
	 * other way, from a file to a list of EnvironmentProperty.
	 */
	public static volatile SingularAttribute<EnvironmentProperty, PropertyFile> propertyFile;
	public static volatile SingularAttribute<EnvironmentProperty, Integer> id;
	public static volatile EntityType<EnvironmentProperty> class_;
	public static volatile SingularAttribute<EnvironmentProperty, String> value;
	/**
	 * key and value are plain String paths, so a lookup by key is a cb.equal on
	 * root.get(EnvironmentProperty_.key).
	 */
	public static volatile SingularAttribute<EnvironmentProperty, String> key;

	public static final String SERVER = "server";
	public static final String ENVIRONMENT = "environment";
	public static final String PROPERTY_FILE = "propertyFile";
	public static final String ID = "id";
	public static final String VALUE = "value";
	public static final String KEY = "key";

}
