package com.jalvilia.rapiddeploy.domain.security;

import com.jalvilia.rapiddeploy.domain.deploy.Project;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for Group, filled in by the persistence provider at startup.
 */
@StaticMetamodel(Group.class)
public abstract class Group_ {

	public static volatile SingularAttribute<Group, String> name;
	public static volatile SingularAttribute<Group, String> description;
	public static volatile SingularAttribute<Group, Boolean> enabled;
	public static volatile SingularAttribute<Group, SourceType> sourceType;
	public static volatile SetAttribute<Group, UserDetail> users;
	public static volatile SetAttribute<Group, GroupRole> roles;
	public static volatile SetAttribute<Group, Project> projects;
	public static volatile EntityType<Group> class_;

	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String ENABLED = "enabled";
	public static final String SOURCE_TYPE = "sourceType";
	public static final String USERS = "users";
	public static final String ROLES = "roles";
	public static final String PROJECTS = "projects";

}
