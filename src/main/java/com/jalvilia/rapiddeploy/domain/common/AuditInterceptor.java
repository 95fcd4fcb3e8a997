/*
 * Stamps audit data on entities that implement Auditable as Hibernate saves them, and tells
 * Hibernate whether such an entity is new. onSave takes the user from RequestContext, which must
 * hold a current context with a user before any Auditable is saved. isTransient treats an
 * Auditable with no insert date as not yet stored.
 */
package com.jalvilia.rapiddeploy.domain.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

public class AuditInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = 5242752483858370798L;

    public AuditInterceptor() {
        super();
    }

    public boolean onSave(Object entity, Serializable id,
                          Object[] state, String[] propertyNames,
                          Type[] types) {

        // Entities that are not Auditable pass through untouched.
        if (entity instanceof Auditable) {
            // Saving fails with a NullPointerException when no context or user is present, so no
            // audited row is written without a user.
            if (RequestContext.getCurrent() == null) {
                throw new NullPointerException("RequestContext.getCurrent() returned null");
            }
            if (RequestContext.getCurrent().getUser() == null) {
                throw new NullPointerException("RequestContext.getCurrent().getUser() returned null");
            }
            // Each state value is found by property name, so every Auditable mapping must include
            // insertedDate, insertedByUser, updatedDate and updatedByUser; a missing name gives
            // index -1 and the array access throws.
            List<String> props = Arrays.asList(propertyNames);
            // The insert date and user are set only while empty, so later saves keep the first
            // values; the update pair is overwritten on every save.
            if (state[props.indexOf("insertedDate")] == null) {
                state[props.indexOf("insertedDate")] = new Date();
                state[props.indexOf("insertedByUser")] = RequestContext.getCurrent().getUser();
            }
            state[props.indexOf("updatedDate")] = new Date();
            state[props.indexOf("updatedByUser")] = RequestContext.getCurrent().getUser();
        }
        // Returning true tells Hibernate the state array may have changed, so it persists the
        // stamped values.
        return true;
    }

    // An auditable entity without an insert date has not been saved yet
    public Boolean isTransient(Object entity) {
        if (entity instanceof Auditable) {
            return ((Auditable) entity).getInsertedDate() == null;
        }
        // For other entities, the EmptyInterceptor default returns null, leaving the decision to
        // Hibernate.
        return super.isTransient(entity);
    }

}
