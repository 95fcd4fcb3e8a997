/*
 * Implements job plan storage with JPA Criteria queries and one bulk JPQL delete, each run through
 * the base class helpers. Name lookups compare the exact name; the one-argument findByName calls
 * the two-argument form with false, and checkPlanName calls it with true and turns any hit into a
 * UniqueNameException. findBySecuriyNames returns plans open to everyone plus those whose security
 * name is listed.
 */
package com.jalvilia.rapiddeploy.repository.jobplan.impl;

import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan_;
import com.jalvilia.rapiddeploy.exceptions.UniqueNameException;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.jobplan.JobPlanRepository;

import jakarta.inject.Named;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("jobPlanRepository")
public class JobPlanRepositoryImpl extends JpaBaseImpl<JobPlan> implements JobPlanRepository
{

	private static final long serialVersionUID = -1065013118013277771L;

	private static final Log log = LogFactory.getLog( JobPlanRepositoryImpl.class );
	
	@Override
	public void insertPlan( JobPlan jobPlan ) throws UniqueNameException
	{
		// Delegates to the inherited insert with the plan unchanged.
		insert( jobPlan );
	}

	@Override
	public List<JobPlan> findAll()
	{
		CriteriaQuery<JobPlan> query = getCriteriaBuilder().createQuery( JobPlan.class );
		// Results are gathered through the set helper and copied into a new ArrayList, so the list
		// order is that of the returned set.
		return new ArrayList<JobPlan>( doInJpaForSet( query.select( query.from( JobPlan.class ) ).distinct( false ) ) );
	}

	@Override
	public List<JobPlan> findBySecuriyNames( final List<String> securityNames )
	{
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<JobPlan> query = builder.createQuery( JobPlan.class );
		Root<JobPlan> jobPlan = query.from( JobPlan.class );

		query.select(jobPlan);

		// A plan matches when its security name is null, blank after trimming, or one of the given
		// names; for the names [ops], plans named "  " or "ops" match and one named "dev" does
		// not.
		query.where(
				builder.or(
						builder.isNull(jobPlan.get( JobPlan_.securityName )),
						builder.equal(builder.trim(jobPlan.get(JobPlan_.securityName)), ""),
						jobPlan.get( JobPlan_.securityName ).in(securityNames)));
		return doInJpaForList( query );

	}

    @Override
	public void purgeJobPlans( Date forDate )
	{
		// The debug checks avoid building the log strings when debug logging is off.
		if( log.isDebugEnabled() ){
			log.debug( "Removing archive records older than: " + forDate );
		}
		TypedQuery<JobPlan> query = 
				super.createTypedQuery( "DELETE FROM JobPlan ss WHERE ss.collectionDate < :date", forDate );
		int records = doInJpaExecuteUpdate( query );
		if( log.isDebugEnabled() ){
			log.debug( "Removed: " + records + " records" );
		}	
	}
    
	@Override
	public JobPlan findByName( final String jobPlanName )
    {
	    return findByName( jobPlanName , false );
	}

	@Override
    public List<JobPlan> findManyByName( final String jobPlanName )
    {
        CriteriaBuilder builder = getCriteriaBuilder();
        CriteriaQuery<JobPlan> query = builder.createQuery( JobPlan.class );
        Root<JobPlan> jobPlan = query.from( JobPlan.class );
        // Unlike findByName, every plan with exactly this name is returned, so duplicates all
        // appear in the list.
        query.select( jobPlan ).where( builder.equal( jobPlan.get( JobPlan_.name ), jobPlanName ) );
        return doInJpaForList( query );
    }

	@Override
    public JobPlan findByName( final String jobPlanName, final boolean noUniqueResultException )
    {
        CriteriaBuilder builder = getCriteriaBuilder();
        CriteriaQuery<JobPlan> query = builder.createQuery( JobPlan.class );
        Root<JobPlan> jobPlan = query.from( JobPlan.class );
        query.select( jobPlan ).where( builder.equal( jobPlan.get( JobPlan_.name ), jobPlanName ) );
        // The flag is passed unchanged to the base first-result helper, which decides how several
        // matches or none are handled.
        return doInJpaForFirstResult( query, noUniqueResultException );
    }

	@Override
    public JobPlan findByNameAndUser( final String jobPlanName, final String username,
            final boolean noUniqueResultException )
    {
        CriteriaBuilder builder = getCriteriaBuilder();
        CriteriaQuery<JobPlan> query = builder.createQuery( JobPlan.class );
        Root<JobPlan> jobPlan = query.from( JobPlan.class );
        // Both the name and the security name must equal the arguments, so a plan with a null
        // security name never matches a non-null username here.
        query.select( jobPlan ).where(
                builder.and( builder.equal( jobPlan.get( JobPlan_.name ), jobPlanName ),
                        builder.equal( jobPlan.get( JobPlan_.securityName ), username ) ) );
        return doInJpaForFirstResult( query, noUniqueResultException );
    }

	@Override
    public void checkPlanName( final String jobPlanName ) throws UniqueNameException
    {
        // For the name nightly, a found plan produces the message "The name: nightly already
        // exists."; no match lets the call return normally.
        JobPlan dp = findByName( jobPlanName, true );
        if( dp!= null ) {
            throw new UniqueNameException( "The name: " + jobPlanName + " already exists." );
        }
    }

}
