/*
 * Exposes the Long id attribute of the mapped superclass; subclass metamodels inherit it, so
 * Approval_.id resolves to this field.
 */
package com.jalvilia.rapiddeploy.domain;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RapidDeployObject.class)
public abstract class RapidDeployObject_ {

	/**
	 * Null until the persistence provider fills it at startup.
	 */
	public static volatile SingularAttribute<RapidDeployObject, Long> id;
	public static volatile MappedSuperclassType<RapidDeployObject> class_;

	public static final String ID = "id";

}

/**
 * Static Metamodel for the {@link RapidDeployObject} mapped superclass.
 *
 * @see com.jalvilia.rapiddeploy.domain.RapidDeployObject
 */
