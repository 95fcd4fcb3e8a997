/*
 * Static JPA metamodel for JobPlan, giving typed attribute handles and matching name constants for
 * criteria queries.
 */
package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(JobPlan.class)
public abstract class JobPlan_ {

	/**
	 * The JPA provider fills these volatile fields when the persistence unit starts, so they are
	 * null before then.
	 */
	public static volatile SingularAttribute<JobPlan, String> securityName;
	public static volatile SingularAttribute<JobPlan, String> name;
	public static volatile SingularAttribute<JobPlan, String> description;
	public static volatile SingularAttribute<JobPlan, String> planData;
	public static volatile SingularAttribute<JobPlan, Integer> id;
	public static volatile EntityType<JobPlan> class_;

	/**
	 * String names of the same attributes, for example root.get(JobPlan_.NAME), which are usable
	 * before the metamodel is filled.
	 */
	public static final String SECURITY_NAME = "securityName";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String PLAN_DATA = "planData";
	public static final String ID = "id";

}
