package com.jalvilia.rapiddeploy.aspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * A collection of pointcuts that can be used to aspectize the application.
 */
@Aspect
public class SystemArchitecture {

    /**
     * A join point is in the web layer if the method is defined in a Component type in the
     * com.jalvilia.rapiddeploy.web package or any sub-package under that.
     */
    @Pointcut("within(com.jalvilia.rapiddeploy.web..*)&&"
            + "@within(org.springframework.stereotype.Component)")
    public void inWebControllers() {
    }

    /**
     * A join point is in the repository layer if the method is defined in a type in the
     * com.jalvilia.rapiddeploy.repository package or any sub-package under that.
     */
    @Pointcut("within(com.jalvilia.rapiddeploy.repository..*)&&"
            + "@within(org.springframework.stereotype.Repository)")
    public void inRepositories() {
    }

    /**
     * A join point is in the service layer if the method is defined in a type in the
     * com.jalvilia.rapiddeploy.service package or any sub-package under that.
     */
    @Pointcut("within(com.jalvilia.rapiddeploy.service..*)&&"
            + "@within(org.springframework.stereotype.Service)")
    public void inServices() {
    }

    /**
     * A join point is in the secured layer if the method is defined in a type in the com.jalvilia package or any
     * sub-package under that and is annotated with RolesAllowed.
     */
    @Pointcut("within(com.jalvilia..*)&&"
            + "@annotation(jakarta.annotation.security.RolesAllowed)")
    public void inSecured() {
    }

    /**
     * A join point is in the entity layer if it is within a type in the com.jalvilia.rapiddeploy.domain package or
     * any sub-package under that and is annotated with Entity.
     */
    @Pointcut("within(com.jalvilia.rapiddeploy.domain..*)&&"
            + "@annotation(jakarta.persistence.Entity)")
    public void inEntity() {
    }
}
