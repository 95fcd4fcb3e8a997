package com.jalvilia.rapiddeploy.repository.jpa;

import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;

/**
 * Data-access contract over a JPA EntityManager in which every failure surfaces as a Spring
 * DataAccessException rather than a raw persistence exception.
 */
public interface JpaOperations {

    /**
     * Execute the specified action assuming that the result object is a
     * general find collection.  This can be used to supply an implementation
     * of the JpaCallback that does its own search criteria conditions.
     * @throws org.springframework.dao.DataAccessException
     */
    public abstract List<?> executeFind(JpaCallback<?> action) throws DataAccessException;

    /**
     * Execute the specified action assuming that the result object is a
     * general result object.
     * @throws org.springframework.dao.DataAccessException
     */
    public abstract <T> T execute(JpaCallback<T> action) throws DataAccessException;

    /**
     * Retrieve an object of the specified type that uses the supplied primary
     *     key.
     * @throws org.springframework.dao.DataAccessException
     */
    public abstract <T> T find(Class<T> entityClass, Object primaryKey) throws DataAccessException;

    /**
     * Synchronize the persistence context with the database.
     *
     * @throws org.springframework.dao.DataAccessException
     */
    public abstract void flush() throws DataAccessException;

    /**
     * Make an instance managed and persistent.
     *
     * @param entity - entity instance.
     * @throws IllegalArgumentException - if the instance is not an entity.
     * @throws org.springframework.dao.DataAccessException
     */
    public abstract void persist(Object entity) throws DataAccessException;

    /**
     * Refresh the state of the instance from the database, overwriting
     * changes made to the entity, if any.
     *
     * @param entity - entity instance.
     * @throws org.springframework.dao.DataAccessException
     */
    public abstract void refresh(Object entity) throws DataAccessException;

    /**
     * Remove the entity instance.
     *
     * @param entity - entity instance.
     * @throws IllegalArgumentException - if the instance is not an entity.
     * @throws org.springframework.dao.DataAccessException
     */
    public abstract void remove(Object entity) throws DataAccessException;

    /**
     * If the given instance is a detached entity instance, merge all the
     * state of the detached instance into a managed instance with the same
     * identity.
     * <p/>
     * An application should always use the instance returned by this method
     * if multiple calls to the merge method are made for the same entity instance.
     *
     * @param entity - entity instance.
     * @return the managed instance that the state was merged to.
     * @throws org.springframework.dao.DataAccessException
     */
    public abstract <T> T merge(T entity) throws DataAccessException;

    /**
     * Determine whether the instance is managed by this entity manager.
     *
     * @return true if the instance is managed by this entity manager
     *         and false otherwise.
     * @throws org.springframework.dao.DataAccessException
     */
    public abstract boolean contains(Object entity) throws DataAccessException;

    /**
     * Return a reference to an entity instance with the specified type
     * and primary key.
     * <p/>
     * This method can be used when it is only necessary to set the relationship
     * between two objects.
     *
     * @param primaryKey - primary key.
     * @return the entity reference
     * @throws org.springframework.dao.DataAccessException
     */
    public abstract <T> T getReference(Class<T> entityClass, Object primaryKey) throws DataAccessException;

    /**
     * Find all of the objects that match the specified query statement.
     */
    public abstract List<?> find(final String queryString) throws DataAccessException;

    /**
     * Find all of the objects that match the specified query
     * statement with the specified values bound to parameters of the query.
     */
    public abstract List<?> find(final String queryString, final Object... params) throws DataAccessException;


    /**
     * Find objects that match the named parameters of the specified query.
     */
    public abstract List<?> findByNamedParams(final String queryString, final Map<String, ?> paramMap) throws DataAccessException;

    /**
     * Find all of the objects that match the specified named query.
     */
    public abstract List<?> findByNamedQuery(final String queryName) throws DataAccessException;

    /**
     * Find all of the objects that match the specified named query
     * with the specified values bound to parameters of the query.
     */
    public abstract List<?> findByNamedQuery(final String queryName, final Object... params) throws DataAccessException;

    /**
     * Find objects that match the named parameters of the specified named query.
     */
    public abstract List<?> findByNamedQueryAndNamedParams(final String queryName, final Map<String, ?> paramMap
    ) throws DataAccessException;
}
