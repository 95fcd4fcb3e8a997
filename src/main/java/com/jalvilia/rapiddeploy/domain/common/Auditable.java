/*
 * Lets AuditInterceptor treat an entity as audited: it writes these four properties by name, and
 * getInsertedDate decides whether the entity is transient.
 */
package com.jalvilia.rapiddeploy.domain.common;

import java.util.Date;

public interface Auditable {

    String getInsertedByUser();
    void setInsertedByUser(String insertedByUser);
    Date getInsertedDate();
    void setInsertedDate(Date insertedDate);
    String getUpdatedByUser();
    void setUpdatedByUser(String updatedByUser);
    Date getUpdatedDate();
    void setUpdatedDate(Date updatedDate);

}
