/*
 * Static JPA metamodel for GroupRole, holding two String attributes and a reference to Group.
 */
package com.jalvilia.rapiddeploy.domain.security;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(GroupRole.class)
public abstract class GroupRole_ {

	public static volatile SingularAttribute<GroupRole, String> groupName;
	public static volatile SingularAttribute<GroupRole, String> roleName;
	public static volatile EntityType<GroupRole> class_;
	/**
	 * group is a single-valued reference to the Group entity, separate from the plain String
	 * groupName.
	 */
	public static volatile SingularAttribute<GroupRole, Group> group;

	public static final String GROUP_NAME = "groupName";
	public static final String ROLE_NAME = "roleName";
	public static final String GROUP = "group";

}
