/*
 * Declares the storage operations for job plans: insert, save and delete, listing, lookups by name
 * or by name and owner, a name uniqueness check, security-name filtering and purging by date.
 * Exceptions thrown from its methods do not roll back the transaction.
 */
package com.jalvilia.rapiddeploy.repository.jobplan;

import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional( noRollbackFor =
{
		Exception.class
} )
public interface JobPlanRepository extends JpaBase<JobPlan>
{

	void insertPlan( JobPlan jobPlan ) throws UniqueNameException;

    @Override
    JobPlan insert(JobPlan jobPlan);

    @Override
    void deleteById(Object id);

    @Override
    JobPlan save(JobPlan jobPlan);

	/**
     * {@inheritDoc}
     */
    @Override
	List<JobPlan> findAll();

	List<JobPlan> findManyByName( String jobPlanName );
	
	void purgeJobPlans( Date date );
	
	// Throws UniqueNameException when a plan with the given name already exists.
	void checkPlanName( final String jobPlanName ) throws UniqueNameException;

    JobPlan findByName(String name);

    JobPlan findByName(String name, boolean useResult);

    // The last argument is passed through to the base class first-result helper.
    JobPlan findByNameAndUser(String jobPlanName, String username, boolean noUniqueResultException);

    List<JobPlan> findBySecuriyNames(List<String> securityNames);
}
