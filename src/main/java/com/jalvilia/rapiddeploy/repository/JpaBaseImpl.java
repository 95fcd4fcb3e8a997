/*
 * Generic JPA repository base: a subclass binds it to one entity type through its type argument,
 * and it offers insert, update, delete, lookup, counting and query helpers for that entity. The
 * container injects the entity manager, and a JpaTemplate is built from that manager's factory.
 * Writes go through the template's persist, merge and remove, and most reads run as a JpaCallback
 * through its execute. Writes may also add an EventRecord audit row, built from the object's text
 * and the current Spring Security user; a failure there is only logged. Paged lookups for lazy
 * tables build a JPQL string from filter maps, bind the values as named parameters and run it
 * through a JpaSelectHelper, with matching count methods.
 */
package com.jalvilia.rapiddeploy.repository;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.security.SourceType;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.repository.jpa.JpaAccessor;
import com.jalvilia.rapiddeploy.repository.jpa.JpaCallback;
import com.jalvilia.rapiddeploy.repository.jpa.JpaTemplate;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.PersistenceException;
import jakarta.persistence.Query;
import jakarta.persistence.Tuple;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.Version;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.SortOrder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class JpaBaseImpl<T> implements Serializable, JpaBase<T> {

  private static final long serialVersionUID = -4375925293417386000L;

  private static final Log log = LogFactory.getLog(JpaBaseImpl.class);

  /**
   * Set only in setEntityManager. Every createXxxQuery helper builds its query on this manager,
   * and preDestroy closes it.
   */
  private EntityManager entityManager;

  /**
   * Built from the injected manager's factory in setEntityManager, so it is null until injection
   * has happened. Every persist, merge, remove, find and callback execution goes through it.
   */
  private JpaTemplate jpaTemplate;

  /**
   * Read once when the class loads. The isXxx checks below test it by case-sensitive substring.
   */
  public static final String DB_DIALECT = PropertyCache.getProperty("rapiddeploy.datasource.dialect");

  /**
   * Null means not yet computed; isDB2 fills it on its first call. The three flags below work the
   * same way with their own checks.
   */
  private Boolean isDB2 = null;

  private Boolean isHSQL = null;

  private Boolean isSQLServer = null;

  private Boolean isOracle = null;

  /**
   * Entity type fixed in the constructor. It is used for find, criteria roots, typed query result
   * types, the entity name in built JPQL and the audit self-check.
   */
  private Class<T> clazz;

  /**
   * Resolves the entity class from the generic type argument of the subclass.
   * The type argument must be annotated with {@link Entity}.
   */
  public JpaBaseImpl() {
    
    //simple way of finding the entity class
    ParameterizedType parameterizedType = getParameterizedType(getClass());
    // Example: for class SomeDao extends JpaBaseImpl<JobRequest>, the search returns SomeDao's
    // generic superclass and argument 0 is JobRequest. That first argument must be a concrete
    // class, because a type variable there fails the cast to Class. It is accepted only if its
    // annotations include @Entity.
    if (parameterizedType != null && parameterizedType.getActualTypeArguments() != null
        && parameterizedType.getActualTypeArguments().length > 0) {
      Class clazz = (Class) parameterizedType.getActualTypeArguments()[0];
      Annotation[] annotations = clazz.getAnnotations();
      for (Annotation annotation : annotations) {
        if (annotation instanceof Entity) {
          this.clazz = clazz;
          break;
        }
      }
    }
    
    // Reached when no generic superclass was found or its first argument lacks @Entity.
    // Construction then fails, so no instance exists without an entity class.
    if (clazz == null) {
      throw new IllegalArgumentException("Entity type class not found.");
    }

  }

  /**
   * Walks up from the given class until a superclass is declared with type arguments, so
   * non-generic intermediate subclasses still resolve. Returns null once the top of the hierarchy
   * is passed.
   */
  private ParameterizedType getParameterizedType(Class<?> clazz) {
    if (clazz.getGenericSuperclass() instanceof ParameterizedType) {
      return (ParameterizedType) clazz.getGenericSuperclass();
    } else if (clazz.getSuperclass() != null) {
      return getParameterizedType(clazz.getSuperclass());
    } else {
      return null;      
    }
  }

  /**
   * Taken fresh from the injected manager on each call. countAll() and the no-argument
   * createTypedQuery use it.
   */
  protected CriteriaBuilder getCriteriaBuilder() {
    return getEntityManager().getCriteriaBuilder();
  }

  /**
   * Method-level injection of the persistence context; also creates the
   * JpaTemplate for the entity manager's factory.
   * 
   * @param entityManager
   */
  @PersistenceContext(name = "rd-domain-pu")
  void setEntityManager(EntityManager entityManager) {
    // Both fields are replaced together, so the template always works against the factory of the
    // same manager the query helpers build on.
    this.entityManager = entityManager;

    // Initialize spring JpaTemplate
    this.jpaTemplate = new JpaTemplate(this.entityManager.getEntityManagerFactory());
  }

  @PostConstruct
  public void initialize() {
    // Runs after construction and injection, so clazz is already set and the log can name the
    // entity.
    log.debug("@PostConstruct: " + this.getClass().getSimpleName() + " was created for entity class: "
        + clazz.getSimpleName() + ".");
  }

  @PreDestroy
  public void preDestroy() {
    log.debug("@PreDestroy: " + this.getClass().getSimpleName() + " was destroyed for entity class: "
        + clazz.getSimpleName() + ".");

    // Hands the injected manager to JpaAccessor for closing when the container destroys this bean.
    JpaAccessor.closeEntityManager(entityManager);
  }

  private EntityManager getEntityManager() {
    return this.entityManager;
  }

  /**
   * Simple way to get the current jpaTemplate instance.
   */
  @Override
  public JpaTemplate getJpaTemplate() {
    return this.jpaTemplate;
  }

  /**
   * Creates a new resource and records an audit event.
   */
  @Override
  public T insert(T t) {
    // Audit is on by default; the two-argument form lets a caller skip the CREATE record.
    return insert(t, true);
  }

  /**
   * @param doAuditEvent
   *          whether a CREATE event record is written.
   */
  @Override
  public T insert(T t, boolean doAuditEvent) {

    // toString() runs only when debug logging is enabled, which keeps its cost off normal writes.
    if (log.isDebugEnabled()) {
      log.debug("insert: " + t.toString());
    }

    // nullable @Version fields are cleared before persisting
    clearVersionFields(t);

    // Persist runs before the audit record, so a persist that throws leaves no CREATE event. The
    // same instance passed in is returned.
    getJpaTemplate().persist(t);
    if (doAuditEvent) {
      createEventRecord(t, EventRecord.Type.CREATE);
    } else {
      log.debug("skipping audit event.");
    }

    return t;
  }

  private void clearVersionFields(Object entity) {
    for (Class<?> cls = entity.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
      for (Field f : cls.getDeclaredFields()) {
        if (f.isAnnotationPresent(Version.class) && !f.getType().isPrimitive()) { // only
                                                                                  // nullify
                                                                                  // nullable
                                                                                  // version
                                                                                  // fields
          try {
            f.setAccessible(true);
            f.set(entity, null);
          } catch (IllegalAccessException e) {
            // ignored
          }
        }
      }
    }
  }

  protected void createEventRecord(Object o, EventRecord.Type type) {
    // Skipping event record if class is event record
    // since we don't want to record events of event records
    if (!EventRecord.class.getName().equals(clazz.getName())) {
      // Insert, save and delete all report COMPLETED through this path.
      saveEventRecord(o, type, EventRecord.Status.COMPLETED);
    }
  }

  /**
   * Builds and persists one audit row for any object. The whole body is inside the try, so any
   * exception ends in a log line instead of reaching the caller.
   */
  protected void saveEventRecord(Object o, EventRecord.Type type, EventRecord.Status status) {
    // we don't want to interrupt the persist of the intended object
    // for event logging. Therefore, the try/catch is used to
    // log the problem and continue.
    try {
      // The description below is the simple class name plus toString(), cut by Math.min. A
      // 2500-character text keeps its first 1999 characters, and a 40-character one stays whole.
      EventRecord eventRecord = new EventRecord();

      // adding the data in the event
      String description = o.getClass().getSimpleName() + " Data:  " + o.toString();
      // truncate the description to at most 1999 characters
      eventRecord.setDescription(description.substring(0, Math.min(1999, description.length())));

      // get the logged in user from the spring security context
      Authentication currentUser = SecurityContextHolder.getContext().getAuthentication();
      // With an authentication present, the record names that user as an RD-sourced UserDetail
      // built from getName(). Without one, the shared SYSTEM_USER is used.
      if (currentUser != null) {
        eventRecord.setUser(new UserDetail(currentUser.getName(), null, false, SourceType.RD, null));
      } else {
        eventRecord.setUser(UserDetail.SYSTEM_USER);
      }

      eventRecord.setRequestDate(new Date());

      // These defaults stay unless the object is a JobRequest or a Resource below.
      eventRecord.setProjectName("Unknown");
      eventRecord.setLogfile("-");

      // A JobRequest supplies its project name and log file. A Resource is filed under a fixed
      // project name, with its path in the logfile column.
      if (o instanceof JobRequest) {
        eventRecord.setProjectName(JobRequest.getProjectName((JobRequest) o));
        eventRecord.setLogfile(((JobRequest) o).getLogfile());
      } else if (o instanceof Resource) {
        eventRecord.setProjectName("Resource Administration");
        eventRecord.setLogfile(((Resource) o).getPath());
      }

      if (status != null) {
        eventRecord.setStatus(status);
      } else {
        // default status when none is given
        eventRecord.setStatus(EventRecord.Status.COMPLETED);
      }
      eventRecord.setType(type);
      // Persisted through the same template as the entity write it describes.
      getJpaTemplate().persist(eventRecord);
    } catch (Exception e) {
      log.error("Could not persist a " + type.name() + " event record for object [" + o + "].", e);
    }

  }

  @Override
  public T findById(Object id) {
    // A missing id throws by default; pass allowNull true to get null instead.
    return findById(id, false);
  }

  @Override
  public T findById(Object id, boolean allowNull) {

    if (log.isDebugEnabled()) {
      log.debug("findById: " + clazz.getName() + ", id: " + id.toString());
    }

    // Primary-key lookup through the template for the entity class fixed in the constructor.
    T t = getJpaTemplate().find(clazz, id);

    // The 1 passed to the exception is the expected result size.
    if (null == t && !allowNull) {
      // a kind of EmptyResultException
      throw new EmptyResultDataAccessException(clazz.getName() + " with id=" + id + " not found", 1);
    }

    return t;
  }

  @Override
  public Long countAll() {
    if (log.isDebugEnabled()) {
      log.debug("countAll: " + clazz.getName());
    }

    // Builds SELECT COUNT(root) over the whole entity with no conditions and reads it as a single
    // Long.
    CriteriaBuilder builder = getCriteriaBuilder();
    CriteriaQuery<Long> countCriteria = builder.createQuery(Long.class);
    Root<?> entityRoot = countCriteria.from(clazz);
    countCriteria.select(builder.count(entityRoot));
    return doInJpaGetSingleResult(countCriteria);
  }

  @Override
  public void deleteById(Object id) {
    deleteById(id, true);
  }

  @Override
  public void deleteById(Object id, boolean doAuditEvent) {

    if (log.isDebugEnabled()) {
      log.debug("deleteById: " + clazz.toString() + ", id: " + id);
    }

    // findById is called without allowNull, so an unknown id throws EmptyResultDataAccessException
    // before anything is removed or audited.
    T t = findById(id);

    delete(t, doAuditEvent);

  }

  @Override
  public void delete(T t) {
    delete(t, true);
  }

  @Override
  public void delete(T t, boolean doAuditEvent) {

    // The DELETE event is written after removal and describes the removed object through its
    // toString().
    getJpaTemplate().remove(t);
    if (doAuditEvent) {
      createEventRecord(t, EventRecord.Type.DELETE);
    } else {
      log.debug("skipping audit event.");
    }
  }

  @Override
  public T save(T t) {
    return save(t, true);
  }

  @Override
  public T save(T t, boolean doAuditEvent) {
    if (log.isDebugEnabled()) {
      log.debug("save: " + t.toString());
    }

    // JPA merge returns the managed copy, and callers must keep using that returned object. The
    // argument itself is not made managed.
    T managedEntity = getJpaTemplate().merge(t);

    if (doAuditEvent) {
      // The UPDATE event is built from the argument t, not from the returned managed copy.
      createEventRecord(t, EventRecord.Type.UPDATE);
    } else {
      log.debug("skipping audit event.");
    }

    return managedEntity;
  }

  /**
   * Flushes pending changes through the JpaTemplate.
   */
  @Override
  public void flush() {
    getJpaTemplate().flush();
  }

  @Override
  public List<T> findAll() {

    if (log.isDebugEnabled()) {
      log.debug("findAll: " + clazz.getSimpleName());
    }

    // Criteria SELECT of every row of the entity, with no ordering.
    TypedQuery<T> query = createTypedQuery();

    return doInJpaForTypedList(query);
  }

  /**
   * Returns a page of all entities, starting at firstResult with at most
   * maxResult rows.
   */
  @Override
  public List<T> findAll(int firstResult, int maxResult) {

    if (log.isDebugEnabled()) {
      log.debug("findAll: " + clazz.getSimpleName());
    }

    // firstResult is zero-based and maxResult caps the page size. With no ORDER BY, the database
    // decides the row order and so the contents of each page.
    TypedQuery<T> query = createTypedQuery().setFirstResult(firstResult).setMaxResults(maxResult);

    return doInJpaForTypedList(query);
  }

  @Override
  public List<T> find(JpaSelectHelper jpaHelper) {

    if (log.isDebugEnabled()) {
      log.debug("Query formed: " + jpaHelper.getFullQuery());
    }

    // The helper supplies the full JPQL text and the named parameters; the entity class fixes the
    // result type.
    TypedQuery<T> query = createTypedQuery(jpaHelper.getFullQuery(), jpaHelper.getParameters());

    // A negative offset keeps the default start, and maxResults of zero or less means no limit.
    // Example: offset 20 with maxResults 10 returns rows 21 to 30.
    if (jpaHelper.getOffset() >= 0) {
      query.setFirstResult(jpaHelper.getOffset());
    }

    if (jpaHelper.getMaxResults() > 0) {
      query.setMaxResults(jpaHelper.getMaxResults());
    }

    return doInJpaForTypedList(query);
  }

  @Override
  public Long countAll(JpaSelectHelper jpaHelper) {

    if (log.isDebugEnabled()) {
      log.debug("Query formed: " + jpaHelper.getFullQuery());
    }

    // The helper's query must select a single Long, such as a COUNT. It is built directly on the
    // entity manager because createTypedQuery would force the entity type as the result.
    TypedQuery<Long> query = getEntityManager().createQuery(jpaHelper.getFullQuery(), Long.class);
    this.setQueryParams(query, jpaHelper.getParameters());

    return doInJpaForLongSingleResult(query);
  }

  @Override
  public T findSingle(JpaSelectHelper jpaHelper) {

    if (log.isDebugEnabled()) {
      log.debug("Query formed: " + jpaHelper.getFullQuery());
    }

    TypedQuery<T> query = this.createTypedQuery(jpaHelper.getFullQuery(), jpaHelper.getParameters());

    // JPA getSingleResult fails on zero or several rows, so the helper's query must match exactly
    // one entity.
    return doInJpaForTypedSingleResult(query);
  }

  /**
   * Runs a query that returns a string result
   * 
   * @param sql
   *          a standard string.
   * @return returns the single result as a string object.
   */
  @Override
  public String queryForString(String sql, Object... params) {
    // The string is JPQL passed to createQuery, not native SQL. The params bind in order to ?1, ?2
    // and so on.
    TypedQuery<String> query = this.createStringQuery(sql, params);
    return doInJpaForStringSingleResult(query);
  }

  /**
   * Runs a query that returns a list of string results
   * 
   * @param sql
   *          a standard string.
   * @return returns the results as a list of strings.
   */
  @Override
  public List<String> queryForStringList(String sql, Object... params) {
    TypedQuery<String> query = this.createStringQuery(sql, params);
    return doInJpaForStringList(query);
  }

  /**
   * Runs a query that returns a int result
   * 
   * @param sql
   *          a standard string.
   * @return returns the single result as an integer.
   */
  @Override
  public Integer queryForInteger(String sql, Object... params) {
    // The selected value must be Integer-typed, and exactly one row must come back.
    TypedQuery<Integer> query = this.createIntegerQuery(sql, params);
    return doInJpaForIntegerSingleResult(query);
  }

  /**
   * Runs a query that returns a list of int result
   * 
   * @param sql
   *          a standard string.
   * @return returns the results as a list of integers.
   */
  @Override
  public List<Integer> queryForIntegerList(String sql, Object... params) {
    TypedQuery<Integer> query = this.createIntegerQuery(sql, params);
    return doInJpaForIntegerList(query);
  }

  /**
   * Runs a query that returns a long result
   * 
   * @param sql
   *          a standard string.
   * @return returns the single result as a long.
   */
  @Override
  public Long queryForLong(String sql, Object... params) {
    // Suits COUNT queries, whose result JPQL types as Long.
    TypedQuery<Long> query = this.createLongQuery(sql, params);
    return doInJpaForLongSingleResult(query);
  }

  @Override
  public Double queryForDouble(String sql, Object... params) {
    // Suits AVG and similar aggregates, whose result JPQL types as Double.
    TypedQuery<Double> query = this.createDoubleQuery(sql, params);
    return doInJpaForDoubleSingleResult(query);
  }

  /**
   * Runs a query that returns a list of long results
   * 
   * @param sql
   *          a standard string.
   * @return returns the results as a list of longs.
   */
  @Override
  public List<Long> queryForLongList(String sql, Object... params) {
    TypedQuery<Long> query = this.createLongQuery(sql, params);
    return doInJpaForLongList(query);
  }

  /**
   * Runs a query that returns a single instance of a resource. This will not
   * return any list results.
   * 
   * @param sql
   *          a standard string.
   * @return returns the single result as a resource object.
   */
  @Override
  public T queryForSingle(String sql, Object... params) {
    // Returns exactly one entity; zero or several rows make getSingleResult fail.
    TypedQuery<T> query = this.createTypedQuery(sql, params);
    return doInJpaForTypedSingleResult(query);
  }

  /**
   * Runs a query that returns a list of resources.
   * 
   * @param sql
   *          a standard string.
   * @return returns the result as a list of objects.
   */
  @Override
  public List<T> queryForList(String sql, Object... params) {
    TypedQuery<T> query = this.createTypedQuery(sql, params);
    return doInJpaForTypedList(query);
  }

  private TypedQuery<T> createTypedQuery() {

    // The root registered by from() becomes the implicit selection, so the query returns whole
    // entities.
    CriteriaQuery<T> criteriaQuery = getCriteriaBuilder().createQuery(clazz);
    criteriaQuery.from(clazz);
    return getEntityManager().createQuery(criteriaQuery);

  }

  @Override
  public Query createQuery(String sql, Object... params) {
    // Untyped JPQL with its positional parameters bound. The query is only built here, not
    // executed.
    Query query = getEntityManager().createQuery(sql);
    this.setQueryParams(query, params);
    return query;
  }

  @Override
  public TypedQuery<T> createTypedQuery(String sql, Object... params) {
    // The JPQL must select the entity type itself; JPA's createQuery with a result class rejects a
    // mismatched select.
    TypedQuery<T> query = getEntityManager().createQuery(sql, clazz);

    this.setQueryParams(query, params);
    return query;
  }

  @Override
  public TypedQuery<T> createTypedQuery(String sql, Map<String, Object> map) {
    // Same as the positional form, but binds named parameters from the map.
    TypedQuery<T> query = getEntityManager().createQuery(sql, clazz);

    this.setQueryParams(query, map);
    return query;
  }

  @Override
  public Query createNativeQuery(String sql, Object... params) {
    // Native SQL for the underlying database, with positional markers bound in the same 1-based
    // way.
    Query query = getEntityManager().createNativeQuery(sql);

    this.setQueryParams(query, params);
    return query;
  }

  @Override
  public TypedQuery<String> createStringQuery(String sql, Object... params) {
    TypedQuery<String> query = getEntityManager().createQuery(sql, String.class);

    this.setQueryParams(query, params);
    return query;
  }

  @Override
  public TypedQuery<Integer> createIntegerQuery(String sql, Object... params) {
    // The select item must be Integer-typed. A COUNT, which JPQL returns as Long, belongs in
    // createLongQuery instead.
    TypedQuery<Integer> query = getEntityManager().createQuery(sql, Integer.class);

    this.setQueryParams(query, params);
    return query;
  }

  @Override
  public TypedQuery<Long> createLongQuery(String sql, Map<String, Object> map) {
    TypedQuery<Long> query = getEntityManager().createQuery(sql, Long.class);

    this.setQueryParams(query, map);
    return query;
  }

  @Override
  public TypedQuery<Long> createLongQuery(String sql, Object... params) {
    TypedQuery<Long> query = getEntityManager().createQuery(sql, Long.class);

    this.setQueryParams(query, params);
    return query;
  }

  @Override
  public TypedQuery<Double> createDoubleQuery(String sql, Object... params) {
    TypedQuery<Double> query = getEntityManager().createQuery(sql, Double.class);

    this.setQueryParams(query, params);
    return query;
  }

  /**
   * Sets named parameter values against a query object.
   * 
   * @param query
   *          query object
   * @param map
   *          parameter names mapped to their values; casting the values to the
   *          right datatype is left to the JPA library.
   */
  @Override
  public void setQueryParams(TypedQuery<?> query, Map<String, Object> map) {
    // A null or empty map binds nothing, so queries without named parameters pass through
    // unchanged.
    if (map == null || map.isEmpty()) {
      return;
    }
    for (Map.Entry<String, Object> element : map.entrySet()) {
      ((TypedQuery<Object>) query).setParameter(element.getKey(), element.getValue());
    }
  }

  @Override
  public void setQueryParams(TypedQuery<?> query, Object... params) {
    // A null array binds nothing. Each value goes to position index + 1, so params[0] fills ?1,
    // because JPQL positional parameters start at 1.
    if (params == null) {
      return;
    }

    for (int i = 0; i < params.length; i++) {
      @SuppressWarnings("unchecked")
      TypedQuery<Object> p = (TypedQuery<Object>) query;
      p.setParameter(i + 1, params[i]);
    }
  }

  @Override
  public void setQueryParams(Query query, Object... params) {
    if (params == null) {
      return;
    }

    // Same 1-based mapping for untyped and native queries: with params (a, b), a binds to ?1 and b
    // to ?2.
    for (int i = 0; i < params.length; i++) {
      query.setParameter(i + 1, params[i]);
    }
  }

  @Override
  public T doInJpaForSingleResult(final CriteriaQuery<T> query) {
    // An empty result throws unless the two-argument form allows null.
    return doInJpaForSingleResult(query, false);
  }

  @Override
  public T doInJpaForSingleResult(final CriteriaQuery<T> query, boolean allowNull) {
    try {
      // The criteria query becomes a typed query on the EntityManager the template passes to the
      // callback.
      return getJpaTemplate().execute(new JpaCallback<T>() {
        @SuppressWarnings("unchecked")
        @Override
        public T doInJpa(EntityManager em) throws PersistenceException {
          return em.createQuery(query).getSingleResult();
        }
      }, true);
    } catch (EmptyResultDataAccessException e) {
      // Only EmptyResultDataAccessException is caught here. With allowNull the empty case logs a
      // warning and yields null; otherwise the exception is rethrown unchanged.
      if (allowNull) {
        log.warn("Query returned an empty result.");
        return null;
      } else {
        throw e;
      }
    }
  }

  @Override
  public T doInJpaForFirstResult(final CriteriaQuery<T> query) {
    return doInJpaForFirstResult(query, false);
  }

  @Override
  public T doInJpaForFirstResult(final CriteriaQuery<T> query, boolean allowNull) {
    try {
      return getJpaTemplate().execute(new JpaCallback<T>() {
        @Override
        public T doInJpa(EntityManager em) throws PersistenceException {
          // Loads the whole result list and throws for an empty one, so the catch below treats an
          // empty result the same way the single-result form does.
          TypedQuery<T> typedQuery = em.createQuery(query);
          List<T> result = typedQuery.getResultList();
          if (result.size() == 0) {
            throw new EmptyResultDataAccessException(1);
          }
          // A freshly created query has a first-result position of 0, so this returns the first
          // row. For rows [x, y, z] the result is x.
          return result.get(typedQuery.getFirstResult());
        }
      }, true);
    } catch (EmptyResultDataAccessException e) {
      if (allowNull) {
        log.warn("Query returned an empty result.");
        return null;
      } else {
        throw e;
      }
    }
  }

  @Override
  public List<T> doInJpaForList(final CriteriaQuery<T> query) {
    // Each doInJpa method wraps one execution in a JpaCallback run through the template. The
    // CriteriaQuery forms build their query on the callback's EntityManager. The Query and
    // TypedQuery forms run the already built query and do not use that argument.
    return getJpaTemplate().execute(new JpaCallback<List<T>>() {
      @Override
      public List<T> doInJpa(EntityManager em) throws PersistenceException {
        return em.createQuery(query).getResultList();
      }
    }, true);
  }

  @Override
  public Set<T> doInJpaForSet(final CriteriaQuery<T> query) {
    return getJpaTemplate().execute(new JpaCallback<Set<T>>() {
      @Override
      public Set<T> doInJpa(EntityManager em) throws PersistenceException {
        // The HashSet drops duplicates by equals and hashCode and does not keep the query's order.
        return new HashSet<T>(em.createQuery(query).getResultList());
      }
    }, true);
  }

  @Override
  public List<BigDecimal> doInJpaForBigDecimalList(final Query query) {
    return getJpaTemplate().execute(new JpaCallback<List<BigDecimal>>() {
      @Override
      public List<BigDecimal> doInJpa(EntityManager em) throws PersistenceException {
        // The elements are whatever the query returns. Nothing converts them here, so the query
        // itself must select decimal values.
        return query.getResultList();
      }
    }, true);
  }

  @Override
  public List<Object[]> doInJpaForObjectList(final Query query) {
    return getJpaTemplate().execute(new JpaCallback<List<Object[]>>() {
      @SuppressWarnings("unchecked")
      @Override
      public List<Object[]> doInJpa(EntityManager em) throws PersistenceException {
        return query.getResultList();
      }
    }, true);
  }

  @Override
  public List<String> doInJpaForStringList(final Query query) {
    return getJpaTemplate().execute(new JpaCallback<List<String>>() {
      @SuppressWarnings("unchecked")
      @Override
      public List<String> doInJpa(EntityManager em) throws PersistenceException {
        return query.getResultList();
      }
    }, true);
  }

  @Override
  public List<String> doInJpaForStringList(final CriteriaQuery<String> query) {
    return getJpaTemplate().execute(new JpaCallback<List<String>>() {
      @SuppressWarnings("unchecked")
      @Override
      public List<String> doInJpa(EntityManager em) throws PersistenceException {
        return em.createQuery(query).getResultList();
      }
    }, true);
  }

  @Override
  public List<T> doInJpaForList(final CriteriaQuery<T> query, final int startPosition, final int maxResult) {
    return getJpaTemplate().execute(new JpaCallback<List<T>>() {
      @Override
      public List<T> doInJpa(EntityManager em) throws PersistenceException {
        // startPosition is zero-based, and maxResult caps the list length.
        return em.createQuery(query).setFirstResult(startPosition).setMaxResults(maxResult).getResultList();
      }
    }, true);
  }

  @Override
  public List<T> doInJpaForTypedList(final TypedQuery<T> query) {
    return getJpaTemplate().execute(new JpaCallback<List<T>>() {
      @Override
      public List<T> doInJpa(EntityManager em) throws PersistenceException {
        return query.getResultList();
      }
    }, true);
  }

  @Override
  public T doInJpaForTypedSingleResult(final TypedQuery<T> query) {
    return getJpaTemplate().execute(new JpaCallback<T>() {
      @Override
      public T doInJpa(EntityManager em) throws PersistenceException {
        return query.getSingleResult();
      }
    }, true);
  }

  @Override
  public String doInJpaForStringSingleResult(final TypedQuery<String> query) {
    return getJpaTemplate().execute(new JpaCallback<String>() {
      @Override
      public String doInJpa(EntityManager em) throws PersistenceException {
        return query.getSingleResult();
      }
    }, true);
  }

  @Override
  public List<String> doInJpaForStringList(final TypedQuery<String> query) {
    return getJpaTemplate().execute(new JpaCallback<List<String>>() {
      @Override
      public List<String> doInJpa(EntityManager em) throws PersistenceException {
        return query.getResultList();
      }
    }, true);
  }

  @Override
  public Integer doInJpaForIntegerSingleResult(final TypedQuery<Integer> query) {
    return getJpaTemplate().execute(new JpaCallback<Integer>() {
      @Override
      public Integer doInJpa(EntityManager em) throws PersistenceException {
        return query.getSingleResult();
      }
    }, true);
  }

  @Override
  public Integer doInJpaForIntegerSingleResult(final CriteriaQuery<Integer> query) {
    return getJpaTemplate().execute(new JpaCallback<Integer>() {
      @Override
      public Integer doInJpa(EntityManager em) throws PersistenceException {
        return em.createQuery(query).getSingleResult();
      }
    }, true);
  }

  @Override
  public List<Integer> doInJpaForIntegerList(final TypedQuery<Integer> query) {
    return getJpaTemplate().execute(new JpaCallback<List<Integer>>() {
      @Override
      public List<Integer> doInJpa(EntityManager em) throws PersistenceException {
        return query.getResultList();
      }
    }, true);
  }

  @Override
  public List<Integer> doInJpaForIntegerList(final CriteriaQuery<Integer> query) {
    return getJpaTemplate().execute(new JpaCallback<List<Integer>>() {
      @Override
      public List<Integer> doInJpa(EntityManager em) throws PersistenceException {
        return em.createQuery(query).getResultList();
      }
    }, true);
  }

  @Override
  public Long doInJpaForLongSingleResult(final TypedQuery<Long> query) {
    return getJpaTemplate().execute(new JpaCallback<Long>() {
      @Override
      public Long doInJpa(EntityManager em) throws PersistenceException {
        return query.getSingleResult();
      }
    }, true);
  }

  @Override
  public Double doInJpaForDoubleSingleResult(final TypedQuery<Double> query) {
    return getJpaTemplate().execute(new JpaCallback<Double>() {
      @Override
      public Double doInJpa(EntityManager em) throws PersistenceException {
        return query.getSingleResult();
      }
    }, true);
  }

  @Override
  public List<Long> doInJpaForLongList(final TypedQuery<Long> query) {
    return getJpaTemplate().execute(new JpaCallback<List<Long>>() {
      @Override
      public List<Long> doInJpa(EntityManager em) throws PersistenceException {
        return query.getResultList();
      }
    }, true);
  }

  @Override
  public List<Tuple> doInJpaForTupleList(final CriteriaQuery<Tuple> query) {
    return getJpaTemplate().execute(new JpaCallback<List<Tuple>>() {
      @SuppressWarnings("unchecked")
      @Override
      public List<Tuple> doInJpa(EntityManager em) throws PersistenceException {
        return em.createQuery(query).getResultList();
      }
    }, true);
  }

  @Override
  public int doInJpaExecuteUpdate(final TypedQuery<T> query) {
    // JPA executeUpdate accepts only UPDATE or DELETE statements. The affected-row count comes
    // back boxed from the callback and is unboxed here.
    return getJpaTemplate().execute(new JpaCallback<Integer>() {
      @Override
      public Integer doInJpa(EntityManager em) throws PersistenceException {
        return query.executeUpdate();
      }
    }, true).intValue();
  }

  @Override
  public Long doInJpaGetSingleResult(final CriteriaQuery<Long> query) {
    return getJpaTemplate().execute(new JpaCallback<Long>() {
      @Override
      public Long doInJpa(EntityManager em) throws PersistenceException {
        // Used by countAll(); the criteria query must select exactly one Long.
        return em.createQuery(query).getSingleResult();
      }
    }, true);
  }

  @Override
  public int doInJpaExecuteUpdate(final Query query) {
    return getJpaTemplate().execute(new JpaCallback<Integer>() {
      @Override
      public Integer doInJpa(EntityManager em) throws PersistenceException {
        return query.executeUpdate();
      }
    }, true).intValue();
  }

  @Override
  public List<T> findByPrimeFacesLazyDataModelParameters(int first, int pageSize, String sortField,
      SortOrder sortOrder, Map<String, Object> filters, String notNullField, String leftJoinConditions,
      String whereConditions) {
    // Delegates with an empty extra-parameter map, so only filter values are bound.
    return findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, notNullField,
        leftJoinConditions, whereConditions, new HashMap<String, Object>());
  }

  @Override
  public List<T> findByPrimeFacesLazyDataModelParameters(int first, int pageSize, String sortField,
      SortOrder sortOrder, Map<String, Object> filters, String notNullField, String leftJoinConditions,
      String whereConditions, Map<String, Object> parametersMap) {
    // sort stays null unless both sortField and sortOrder are given and the order is ASCENDING or
    // DESCENDING. UNSORTED therefore adds no ORDER BY.
    String sort = null;
    if (sortOrder != null && sortField != null) {
      if (sortOrder.equals(SortOrder.DESCENDING)) {
        sort = " DESC";
      } else if (sortOrder.equals(SortOrder.ASCENDING)) {
        sort = " ASC";
      }
    }

    // The not-null condition opens the WHERE clause, so every filter can be appended with AND.
    if (notNullField == null) {
      throw new IllegalArgumentException(
          "The notNullField cannot be null. Set it to the primary key or name of this object.");
    }

    JpaSelectHelper helper = new JpaSelectHelper();

    // first is a zero-based row offset and pageSize the row cap; find applies both to the query.
    helper.setOffset(first);
    helper.setMaxResults(pageSize);

    if (sort != null) {
      // sortField is inserted as given after the alias. Example: sortField name with DESCENDING
      // gives ORDER BY p.name DESC.
      helper.setOrderBy(" ORDER BY p." + sortField + sort);
    }

    // Example for entity class Resource with notNullField id and empty joins: SELECT p FROM
    // Resource p  WHERE p.id IS NOT NULL. The alias p is fixed, so joins, sort fields and extra
    // conditions must refer to it. leftJoinConditions is inserted as given.
    helper.setQueryString(
        "SELECT p FROM " + clazz.getSimpleName() + " p " + leftJoinConditions + " WHERE p." + notNullField + " IS NOT NULL ");

    StringBuffer query = new StringBuffer();
    Map<String, Object> map = new HashMap<String, Object>();
    // Each filter with a non-null key and a non-empty value adds one AND clause and one named
    // parameter of the same name, bound as %value% in lower case. Example: {name: Prod} adds AND
    // LOWER(p.name) LIKE :name with name bound to %prod%.
    for (Map.Entry<String, Object> element : filters.entrySet()) {
      String key = element.getKey();
      Object value = element.getValue();

      log.debug("filters key: " + key + ", value " + value);

      if (key != null && value != null && !value.toString().isEmpty()) {
        map.put(key, "%" + value.toString().toLowerCase() + "%");
        // Keys are matched by lower-case substring, and the date test comes first. createdDate or
        // lastTimestamp compares formatted timestamp text. Any other key containing id, such as
        // jobId or provider, compares the value cast to string. All remaining keys compare in
        // lower case.
        if (key.toLowerCase().contains("date") || key.toLowerCase().contains("timestamp")) {
          query.append(" AND format(p." + key + " as 'yyyy-MM-dd HH:mm') LIKE :" + key);
        } else if (key.toLowerCase().contains("id")) {
          query.append(" AND CAST(p." + key + " AS string) LIKE :" + key);
        } else {
          query.append(" AND LOWER(p." + key + ") LIKE :" + key);
        }
      }
    }

    // whereConditions is appended as given after the filters, so it must continue the WHERE
    // clause, for example by starting with AND.
    if (whereConditions != null) {
      query.append(" " + whereConditions);
    }

    helper.setWhere(query.toString());
    // Caller parameters are added last, so a caller key equal to a filter key replaces that
    // filter's %value% binding.
    map.putAll(parametersMap);
    helper.setParameters(map);

    List<T> resultSet = new ArrayList<T>();
    resultSet = this.find(helper);

    log.debug("Displaying rows: " + resultSet.size());

    return resultSet;
  }

  @Override
  public Long countAllByPrimeFacesLazyDataModelParameters(Map<String, Object> filters, String notNullField,
      String leftJoinConditions, String whereConditions) {
    // Delegates with an empty extra-parameter map.
    return countAllByPrimeFacesLazyDataModelParameters(filters, notNullField, leftJoinConditions, whereConditions,
        new HashMap<String, Object>());
  }

  @Override
  public Long countAllByPrimeFacesLazyDataModelParameters(Map<String, Object> filters, String notNullField,
      String leftJoinConditions, String whereConditions, Map<String, Object> parametersMap) {
    // Builds the same FROM, join and WHERE text as findByPrimeFacesLazyDataModelParameters, so the
    // total matches the rows that paging walks through. No offset, limit or order is set.
    if (notNullField == null) {
      throw new IllegalArgumentException(
          "The notNullField cannot be null. Set it to the primary key or name of this object.");
    }

    JpaSelectHelper helper = new JpaSelectHelper();
    // COUNT(*) over the same base query, read as a single Long through countAll(helper).
    helper.setQueryString(
        "SELECT COUNT(*) FROM " + clazz.getSimpleName() + " p " + leftJoinConditions + " WHERE p." + notNullField + " IS NOT NULL ");

    StringBuffer query = new StringBuffer();
    Map<String, Object> map = new HashMap<String, Object>();
    Iterator<Entry<String, Object>> i = filters.entrySet().iterator();
    while (i.hasNext()) {
      Entry<String, Object> pairs = i.next();
      String key = pairs.getKey();
      Object value = pairs.getValue();
      log.debug("filters key: " + key + ", value " + value);
      // Same filter rules as the paged search: lower-case %value% bindings, with date, timestamp
      // and id keys chosen by substring match.
      if (key != null && value != null && !value.toString().isEmpty()) {
        map.put(key, "%" + value.toString().toLowerCase() + "%");
        if (key.toLowerCase().contains("date") || key.toLowerCase().contains("timestamp")) {
          query.append(" AND format(p." + key + " as 'yyyy-MM-dd HH:mm') LIKE :" + key);
        } else if (key.toLowerCase().contains("id")) {
          query.append(" AND CAST(p." + key + " AS string) LIKE :" + key);
        } else {
          query.append(" AND LOWER(p." + key + ") LIKE :" + key);
        }
      }
    }

    if (whereConditions != null) {
      query.append(" " + whereConditions);
    }

    helper.setWhere(query.toString());
    map.putAll(parametersMap);
    helper.setParameters(map);

    Long result = countAll(helper);

    log.debug("Row Count: " + result);

    return result;
  }

  @Override
  public List<T> findByPrimeFacesLazyDataModelParameters1(int first, int pageSize, String sortField,
      SortOrder sortOrder, Map<String, Object> filters, String notNullField, String leftJoinConditions,
      String whereConditions) {
    // Delegates with an empty extra-parameter map.
    return findByPrimeFacesLazyDataModelParameters1(first, pageSize, sortField, sortOrder, filters, notNullField,
        leftJoinConditions, whereConditions, new HashMap<String, Object>());
  }

  /**
   * In this variant, filters compare enum values by equality and every other value by lower-case
   * LIKE. There is no special date or id handling.
   */
  @Override
  public List<T> findByPrimeFacesLazyDataModelParameters1(int first, int pageSize, String sortField,
      SortOrder sortOrder, Map<String, Object> filters, String notNullField, String leftJoinConditions,
      String whereConditions, Map<String, Object> parametersMap) {
    String sort = null;
    if (sortOrder != null && sortField != null) {
      if (sortOrder.equals(SortOrder.DESCENDING)) {
        sort = " DESC";
      } else if (sortOrder.equals(SortOrder.ASCENDING)) {
        sort = " ASC";
      }
    }

    if (notNullField == null) {
      throw new IllegalArgumentException(
          "The notNullField cannot be null. Set it to the primary key or name of this object.");
    }

    JpaSelectHelper helper = new JpaSelectHelper();

    helper.setOffset(first);
    helper.setMaxResults(pageSize);

    if (sort != null) {
      helper.setOrderBy(" ORDER BY p." + sortField + sort);
    }

    helper.setQueryString(
        "SELECT p FROM " + clazz.getSimpleName() + " p " + leftJoinConditions + " WHERE p." + notNullField + " IS NOT NULL ");

    StringBuffer query = new StringBuffer();
    Map<String, Object> map = new HashMap<String, Object>();
    for (Map.Entry<String, Object> element : filters.entrySet()) {
      String key = element.getKey();
      Object value = element.getValue();

      log.debug("filters key: " + key + ", value " + value);

      if (key != null && value != null && !value.toString().isEmpty()) {
        // An enum value is bound as itself and compared with =. Example: a status filter holding
        // an enum constant adds AND p.status = :status.
        if (value.getClass().isEnum()) {
          map.put(key, value);
          query.append(" AND p." + key + " = :" + key);
        } else {
          // All other values, dates and ids included, go through LOWER(...) LIKE with a %value%
          // binding.
          map.put(key, "%" + value.toString().toLowerCase() + "%");
          query.append(" AND LOWER(p." + key + ") LIKE :" + key);
        }
      }
    }

    if (whereConditions != null) {
      query.append(" " + whereConditions);
    }

    helper.setWhere(query.toString());
    map.putAll(parametersMap);
    helper.setParameters(map);

    List<T> resultSet = new ArrayList<T>();
    resultSet = this.find(helper);

    log.debug("Displaying rows: " + resultSet.size());

    return resultSet;
  }

  @Override
  public Long countAllByPrimeFacesLazyDataModelParameters1(Map<String, Object> filters, String notNullField,
      String leftJoinConditions, String whereConditions) {
    // Delegates with an empty extra-parameter map.
    return countAllByPrimeFacesLazyDataModelParameters1(filters, notNullField, leftJoinConditions, whereConditions,
        new HashMap<String, Object>());
  }

  @Override
  public Long countAllByPrimeFacesLazyDataModelParameters1(Map<String, Object> filters, String notNullField,
      String leftJoinConditions, String whereConditions, Map<String, Object> parametersMap) {
    // Count counterpart of findByPrimeFacesLazyDataModelParameters1. It must be given the same
    // filters and conditions as the paged call for the totals to agree.
    if (notNullField == null) {
      throw new IllegalArgumentException(
          "The notNullField cannot be null. Set it to the primary key or name of this object.");
    }

    JpaSelectHelper helper = new JpaSelectHelper();
    helper.setQueryString(
        "SELECT COUNT(*) FROM " + clazz.getSimpleName() + " p " + leftJoinConditions + " WHERE p." + notNullField + " IS NOT NULL ");

    StringBuffer query = new StringBuffer();
    Map<String, Object> map = new HashMap<String, Object>();
    Iterator<Entry<String, Object>> i = filters.entrySet().iterator();
    while (i.hasNext()) {
      Entry<String, Object> pairs = i.next();
      String key = pairs.getKey();
      Object value = pairs.getValue();
      log.debug("filters key: " + key + ", value " + value);
      if (key != null && value != null && !value.toString().isEmpty()) {
        // Same enum-versus-LIKE split as the paged variant.
        if (value.getClass().isEnum()) {
          map.put(key, value);
          query.append(" AND p." + key + " = :" + key);
        } else {
          map.put(key, "%" + value.toString().toLowerCase() + "%");
          query.append(" AND LOWER(p." + key + ") LIKE :" + key);
        }
      }
    }

    if (whereConditions != null) {
      query.append(" " + whereConditions);
    }

    helper.setWhere(query.toString());
    map.putAll(parametersMap);
    helper.setParameters(map);

    // Runs the SELECT COUNT(*) through countAll(helper), which binds the map's named parameters.
    Long result = countAll(helper);

    log.debug("Row Count: " + result);

    return result;
  }

  /**
   * Computed on the first call and cached in the instance. contains is case-sensitive, so the
   * dialect property must include DB2 in exactly that case.
   */
  protected Boolean isDB2() {
    if (isDB2 == null) {
      isDB2 = DB_DIALECT.contains("DB2");
    }
    return isDB2;
  }

  protected Boolean isHSQL() {
    // Same lazy, case-sensitive check, for the text HSQL.
    if (isHSQL == null) {
      isHSQL = DB_DIALECT.contains("HSQL");
    }
    return isHSQL;
  }

  protected Boolean isSQLServer() {
    // Matches any dialect value containing SQLServer, such as one ending in SQLServerDialect.
    if (isSQLServer == null) {
      isSQLServer = DB_DIALECT.contains("SQLServer");
    }
    return isSQLServer;
  }

  protected Boolean isOracle() {
    // Same lazy, case-sensitive check, for the text Oracle.
    if (isOracle == null) {
      isOracle = DB_DIALECT.contains("Oracle");
    }
    return isOracle;
  }

}
