/*
 * Builds JPA Criteria queries for property file records and runs them through the base class
 * helpers. Lookups match a project by its name and a file by its absolute path, and list results
 * come oldest last-change first. Purging reuses findAll and deleteById and filters in memory,
 * while update loads, changes and saves one record by id.
 */
package com.jalvilia.rapiddeploy.repository.file.impl;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Project_;
import com.jalvilia.rapiddeploy.domain.file.PropertyFile;
import com.jalvilia.rapiddeploy.domain.file.PropertyFile_;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.file.PropertyFileRepository;

import jakarta.inject.Named;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.File;
import java.util.Date;
import java.util.List;

@Named( "propertyFileRepository" )
public class PropertyFileRepositoryImpl extends JpaBaseImpl<PropertyFile> implements PropertyFileRepository
{

	private static final long serialVersionUID = 1343957010208765589L;

	@Override
	public PropertyFile loadPropertyFileByNameAndProject( File file, Project project )
	{
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<PropertyFile> query = builder.createQuery( PropertyFile.class );
		Root<PropertyFile> propertyFile = query.from( PropertyFile.class );
		// The left fetch join loads each file's project in the same query, so callers can read it
		// without a second lookup.
		propertyFile.fetch( PropertyFile_.project, JoinType.LEFT);
		Order order = builder.asc( propertyFile.get( PropertyFile_.lastChanged ) );

		// Both the stored path and the project name must match exactly; a relative File such as
		// conf/app.properties is first resolved against the working directory by getAbsolutePath.
		Predicate condition =
	            builder.and(
	                builder.equal( propertyFile.get( PropertyFile_.filePath ), file.getAbsolutePath() ),
	                builder.equal( propertyFile.get( PropertyFile_.project ).get( Project_.name ), project.getName() )
	            );
		query.select( propertyFile ).where( condition ).orderBy( order );
		return doInJpaForSingleResult( query );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<PropertyFile> loadPropertyFilesByProject( Project project )
	{
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<PropertyFile> query = builder.createQuery( PropertyFile.class );
		Root<PropertyFile> propertyFile = query.from( PropertyFile.class );
		propertyFile.fetch( PropertyFile_.project, JoinType.LEFT);
		Order order = builder.asc( propertyFile.get( PropertyFile_.lastChanged ) );

		// Only the argument's name is used, so any Project object carrying the same name selects
		// the same files.
		Predicate condition = builder.equal( propertyFile.get( PropertyFile_.project ).get( Project_.name ), project.getName() );
		query.select( propertyFile ).where( condition ).orderBy( order );

		return doInJpaForList( query );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Long countAll()
	{
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<Long> countCriteria = builder.createQuery( Long.class );
		Root<PropertyFile> entityRoot = countCriteria.from( PropertyFile.class );
		// Rows with a null id are left out of the count, and the query yields a single Long.
		Predicate condition = builder.isNotNull(
				entityRoot.get( PropertyFile_.id ) );
		countCriteria.select(
				builder.count(entityRoot) ).where( condition );

		return doInJpaGetSingleResult( countCriteria );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void purgePropertyFiles( Date retentionDate )
	{
		// Deletes one record at a time. For a retention date of 1 March, a file last changed on 28
		// February is removed, while one changed exactly at the retention instant is kept because
		// before is strict.
		for ( PropertyFile propertyFile : findAll() )
		{
			// Null entries and records without a last-change date are never deleted; a null
			// retentionDate makes before throw once a dated record is reached.
			if ( ( null != propertyFile ) && ( null != propertyFile.getLastChanged() ) 
					&& ( propertyFile.getLastChanged().before( retentionDate ) ) )
			{
				deleteById( propertyFile.getId() );
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<PropertyFile> findAll()
	{
		CriteriaBuilder builder = getCriteriaBuilder();
		CriteriaQuery<PropertyFile> query = builder.createQuery( PropertyFile.class );
		Root<PropertyFile> propertyFile = query.from( PropertyFile.class );
		Order order = builder.asc( propertyFile.get( PropertyFile_.lastChanged ) );
		query.select( propertyFile ).orderBy( order );

		return doInJpaForList( query );
	}

    @Override
    public void update( Integer id, String checkSum )
    {
        // Only the checksum changes; the record is loaded by id and written back through the base
        // class save.
        PropertyFile propertyFile = super.findById( id );
        propertyFile.setCheckSum( checkSum );
        super.save(propertyFile);
    }
}
