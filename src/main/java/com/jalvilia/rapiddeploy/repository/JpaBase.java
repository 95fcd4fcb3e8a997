/*
 * Declares the generic persistence contract for an entity type T that the admin repositories
 * extend. It covers writes with an audit flag, lookups by id, counting and paging, queries built
 * from text with parameters, and runners grouped by the shape of their result. Queries come either
 * from the create* methods, with setQueryParams binding their values, or from a JPA CriteriaQuery
 * the caller builds. The doInJpa* methods then run them; EnvironmentRepositoryImpl, for example,
 * builds criteria and passes them to doInJpaForList or doInJpaForSingleResult.
 */
package com.jalvilia.rapiddeploy.repository;

import com.jalvilia.rapiddeploy.repository.jpa.JpaTemplate;

import jakarta.persistence.Query;
import jakarta.persistence.Tuple;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaQuery;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SortOrder;

import org.springframework.transaction.annotation.Transactional;

/**
 * With noRollbackFor set to Exception, Spring does not mark the transaction for rollback when any
 * checked or unchecked Exception leaves a method, and commits instead. An Error still triggers the
 * default rollback.
 */
@Transactional(noRollbackFor= Exception.class)
public interface JpaBase<T> {
    public abstract JpaTemplate getJpaTemplate();
    /**
     * In EnvironmentRepositoryImpl the one-argument insert forwards to insert(t, true), so it is
     * audited.
     */
    public abstract T insert(T t);
    public abstract T insert(T t, boolean audit);
    public abstract void deleteById(Object id);
    public abstract void deleteById(Object id, boolean audit);
    public abstract void delete(T t);

    public abstract void delete(T t, boolean audit);
    public abstract T save(T t);
    public abstract T save(T t, boolean audit);

    public abstract void flush();
    public abstract int doInJpaExecuteUpdate(TypedQuery<T> jpaQuery);
    public abstract int doInJpaExecuteUpdate(Query updateQuery);
    public abstract T findById(Object id);
    /**
     * Like the other allowNullResult overloads, the flag governs the no-match case;
     * EnvironmentRepositoryImpl passes true where it then tests the result for null.
     */
    public abstract T findById(Object id, boolean allowNullResult);

    public abstract Long countAll();
    public abstract Long countAll(JpaSelectHelper jpaHelper);

    public abstract List<T> findAll();
    public abstract List<T> findAll(int first, int maxResults);

    public abstract List<T> find(JpaSelectHelper jpaHelper);

    public abstract Object findSingle(JpaSelectHelper jpaHelper);

    /**
     * The SQL-text methods take ordered Object varargs after the statement and differ only in
     * return type: T, a list of T, or String, Integer, Long and Double values and lists.
     */
    public abstract Query createNativeQuery(String sql, Object... params);

    public abstract String queryForString(String sql, Object... params);
    public abstract List<String> queryForStringList(String sql, Object... params);
    public abstract T queryForSingle(String sql, Object... params);
    public abstract List<T> queryForList(String sql, Object... params);
    public abstract Integer queryForInteger(String sql, Object... params);
    public abstract List<Integer> queryForIntegerList(String sql, Object... params);
    public abstract Long queryForLong(String sql, Object... params);
    public abstract Double queryForDouble(String sql, Object... params);
    public abstract List<Long> queryForLongList(String sql, Object... params);

    public abstract T doInJpaForSingleResult(CriteriaQuery<T> criteriaQuery);
    /**
     * loadEnvironmentByDisplayNameAndServerName passes its own allowNullResult straight to this
     * overload.
     */
    public abstract T doInJpaForSingleResult(CriteriaQuery<T> criteriaQuery, boolean allowNullResult);
    public abstract T doInJpaForFirstResult(CriteriaQuery<T> criteriaQuery);
    public abstract T doInJpaForFirstResult(CriteriaQuery<T> criteriaQuery, boolean allowNullResult);
    public abstract List<T> doInJpaForList(CriteriaQuery<T> criteriaQuery);
    public abstract List<T> doInJpaForList(CriteriaQuery<T> criteria, int first, int maxResults);
    public abstract Set<T> doInJpaForSet(CriteriaQuery<T> criteriaQuery);
    public abstract T doInJpaForTypedSingleResult(TypedQuery<T> typedQuery);
    public abstract List<T> doInJpaForTypedList(TypedQuery<T> typedQuery);
    public abstract String doInJpaForStringSingleResult(TypedQuery<String> typedQuery);
    public abstract List<String> doInJpaForStringList(TypedQuery<String> typedQuery);
    public abstract List<BigDecimal> doInJpaForBigDecimalList(Query query);
    public abstract List<Object[]> doInJpaForObjectList(Query query);
    /**
     * The String-list overloads are picked by the argument's static type. A TypedQuery<String>
     * goes to the TypedQuery overload, which is more specific because TypedQuery extends Query. A
     * plain Query comes here, and a CriteriaQuery<String> takes the next one.
     */
    public abstract List<String> doInJpaForStringList(Query query);
    public abstract List<String> doInJpaForStringList(CriteriaQuery<String> criteria);

    /**
     * validateByNameAndServerName uses this for a count and compares the Long with 0L, which
     * unboxes it.
     */
    public abstract Long doInJpaGetSingleResult(CriteriaQuery<Long> criteria);
    public abstract Integer doInJpaForIntegerSingleResult(TypedQuery<Integer> typedQuery);
    public abstract Integer doInJpaForIntegerSingleResult(CriteriaQuery<Integer> criteria);
    public abstract List<Integer> doInJpaForIntegerList(TypedQuery<Integer> typedQuery);
    public abstract List<Integer> doInJpaForIntegerList(CriteriaQuery<Integer> criteria);
    public abstract Long doInJpaForLongSingleResult(TypedQuery<Long> typedQuery);
    public abstract Double doInJpaForDoubleSingleResult(TypedQuery<Double> typedQuery);
    public abstract List<Long> doInJpaForLongList(TypedQuery<Long> typedQuery);
    public abstract List<Tuple> doInJpaForTupleList(CriteriaQuery<Tuple> criteria);

    public abstract Query createQuery(String queryString, Object... parameters);
    public abstract TypedQuery<String> createStringQuery(String queryString, Object... parameters);
    public abstract TypedQuery<Integer> createIntegerQuery(String queryString, Object... parameters);
    public abstract TypedQuery<Long> createLongQuery(String queryString, Object... parameters);
    public abstract TypedQuery<Double> createDoubleQuery(String queryString, Object... parameters);

    /**
     * The Map<String, Object> forms take values keyed by String instead of varargs; only the Long
     * and T builders and setQueryParams offer them.
     */
    public abstract TypedQuery<Long> createLongQuery(String queryString, Map<String, Object> parameterMap);
    public abstract TypedQuery<T>    createTypedQuery(String queryString, Object... parameters);
    public abstract TypedQuery<T>    createTypedQuery(String queryString, Map<String, Object> parameterMap);

    /**
     * A TypedQuery argument matches the TypedQuery forms over this Query form. A Map<String,
     * Object> argument picks the Map form, because Java tries fixed-arity overloads before varargs
     * ones.
     */
    public abstract void setQueryParams(Query query, Object... parameters);
    public abstract void setQueryParams(TypedQuery<?> query, Object... parameters);
    public abstract void setQueryParams(TypedQuery<?> query, Map<String, Object> parameterMap);

    /**
     * Paging, sorting and filters come from a lazy table model; notNullField names a field that
     * every row has, and the join and where conditions are fragments added to the generated query text.
     */
    public abstract List<T> findByPrimeFacesLazyDataModelParameters(int first, int pageSize, String sortField, SortOrder sortOrder,
                                                       				Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions);

    /**
     * Adds a String-keyed parameters map to the eight arguments above. SortOrder here is
     * javax.swing.SortOrder, with constants ASCENDING, DESCENDING and UNSORTED.
     */
    public abstract List<T> findByPrimeFacesLazyDataModelParameters(int first, int pageSize, String sortField, SortOrder sortOrder,
                                                       				Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions,
                                                    				Map<String, Object> parameters);

    /**
     * Takes the filter, notNullField, join and where arguments of the find form without paging or
     * sorting. A caller can therefore pass one set of filters to both to get a page and its total.
     */
    public abstract Long countAllByPrimeFacesLazyDataModelParameters(Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions);

    public abstract Long countAllByPrimeFacesLazyDataModelParameters(
                                                                    Map<String, Object> filters,
                                                                    String notNullField, String leftJoinConditions, String whereConditions,
                                                                    Map<String, Object> parameters);

    public abstract List<T> findByPrimeFacesLazyDataModelParameters1(int first, int pageSize, String sortField, SortOrder sortOrder,
                                                        			Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions);

    public abstract List<T> findByPrimeFacesLazyDataModelParameters1(int first, int pageSize, String sortField, SortOrder sortOrder,
                                                        			Map<String, Object> filters, String notNullField, String leftJoinConditions, String whereConditions,
                                                        			Map<String, Object> parameters);

    public abstract Long countAllByPrimeFacesLazyDataModelParameters1(Map<String, Object> filters,
                                                         			String notNullField, String leftJoinConditions, String whereConditions);

    public abstract Long countAllByPrimeFacesLazyDataModelParameters1(Map<String, Object> filters,
                                                         			String notNullField, String leftJoinConditions, String whereConditions,
                                                         			Map<String, Object> parameters);
}
