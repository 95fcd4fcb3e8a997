/*
 * Wraps the JSF exception handler so that each queued exception is logged, described in the flash
 * and session, and followed by navigation to the system error page before the wrapped handler
 * runs. handle drains the unhandled-event queue, sorts each throwable into business, runtime,
 * view-expired or other cases, and passes all but view-expired ones to logError. logError records
 * the view id, stack trace and message under fixed keys for the error page to read, then redirects
 * and jumps to rendering. Each event is removed from the queue before the wrapped handler is
 * called, so it does not see these events again.
 */
package com.jalvilia.rapiddeploy.web.exception;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;

import jakarta.faces.FacesException;
import jakarta.faces.application.NavigationHandler;
import jakarta.faces.application.ViewExpiredException;
import jakarta.faces.component.UIViewRoot;
import jakarta.faces.context.ExceptionHandler;
import jakarta.faces.context.ExceptionHandlerWrapper;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ExceptionQueuedEvent;
import jakarta.faces.event.ExceptionQueuedEventContext;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ExceptionHandler decorator for handling exceptions.
 */
public class RdExceptionHandler extends ExceptionHandlerWrapper {

    private static final Log log = LogFactory.getLog(RdExceptionHandler.class);

    private final String errorUrl = "/public/error/system";
    private final String errorUrlRedirect = "/public/error/system?faces-redirect=true";

    /**
     * This is the same handler passed to the constructor; getWrapped returns it, and handle
     * delegates to it last.
     */
    ExceptionHandler parent;

    public RdExceptionHandler(ExceptionHandler wrapped) {
        super(wrapped);
        this.parent = wrapped;
    }

    public ExceptionHandler getWrapped() {
        return this.parent;
    }

    @Override
    public void handle() throws FacesException {

        Iterator<ExceptionQueuedEvent> i = getUnhandledExceptionQueuedEvents().iterator();
        while (i.hasNext()) {

            ExceptionQueuedEvent event = i.next();

            FacesContext facesContext = event.getContext().getContext();

            NavigationHandler navigationHandler = facesContext.getApplication().getNavigationHandler();

            // get the exception from context
            ExceptionQueuedEventContext context = (ExceptionQueuedEventContext) event.getSource();
            Throwable t = context.getException();
            // The finally block removes the event even when logging or navigation throws, so no
            // event stays queued for the wrapped handler.
            try {
                if (t instanceof RapidDeployBusinessException) {
                    log.debug("RapidDeployBusinessException has occurred.");
                    logError(event, facesContext, navigationHandler, t);
                } else if (t instanceof RuntimeException && !(t instanceof ViewExpiredException)) {
                    log.debug("RuntimeException has occurred.");
                    logError(event, facesContext, navigationHandler, t);
                } else if (t instanceof ViewExpiredException vee) {
                    // An expired view gets only a flash note and navigation without the
                    // faces-redirect flag, with "error" as the from-action and the plain error URL
                    // as the outcome; no stack trace is logged.
                    facesContext.getExternalContext().getFlash().put("additional", "The session: " + vee.getViewId() + " has expired.");
                    navigationHandler.handleNavigation(facesContext, "error", errorUrl);
                    // Skips the remaining phases so the error view renders next.
                    facesContext.renderResponse();

                } else {
                    log.debug("Exception has occurred.");
                    logError(event, facesContext, navigationHandler, t);
                }
            } finally {

                //remove it from queue
                i.remove();
            }

        }

        //at this point, the queued events have all been removed;
        //let the parent handler run
        getWrapped().handle();
    }

    private void logError(ExceptionQueuedEvent event, FacesContext facesContext, NavigationHandler navigationHandler, Throwable t) {
        String stackString = ExceptionHelper.stack2string(t);
        if (facesContext != null) {
            log.debug("The exception is in the JSF context");
            UIViewRoot root = facesContext.getViewRoot();
            try {
                if (root != null) {
                    String viewId = root.getViewId();
                    log.fatal("Fatal error occured.\nviewId= " + viewId + ".\nroot=" + root.toString() + ".\n" + stackString);

                    // Each value goes into both the flash and the session map: the flash lasts
                    // across the redirect below, while the session copy stays after that.
                    facesContext.getExternalContext().getFlash().put("viewId", viewId);
                    facesContext.getExternalContext().getSessionMap().put("viewId", viewId);
                    facesContext.getExternalContext().getFlash().put("uiComponent", root.toString());
                    facesContext.getExternalContext().getSessionMap().put("uiComponent", root.toString());
                } else {
                    log.fatal("Fatal error occured. facesContext.getViewRoot() is null\n" + stackString);
                }
            } catch (Exception e) {
                // If reading the view or writing these values fails, the error page is told why
                // instead of the exception leaving the handler.
                facesContext.getExternalContext().getFlash().put("uiComponent", "Exception getting uiComponent: " + e.getMessage());
            }

            log.debug("Flash Object: " + facesContext.getExternalContext().getFlash());

            //add the throwable message (if present) to the flash
            facesContext.getExternalContext().getFlash().put("rdExceptionMessage", t.getMessage());

            //add the base exception to the flash
            facesContext.getExternalContext().getFlash().put("rdBaseExceptionMessage", stackString);

            //add an additional message to the flash
            facesContext.getExternalContext().getFlash().put("additional", "Runtime Exception");

            // The label "Runtime Exception" is written for every exception type that reaches here,
            // business and checked ones included; a failure writing to the session is only logged.
            try {
                facesContext.getExternalContext().getSessionMap().put("rdExceptionMessage", t.getMessage());
                facesContext.getExternalContext().getSessionMap().put("rdBaseExceptionMessage", stackString);
                facesContext.getExternalContext().getSessionMap().put("additional", "Runtime Exception");
            } catch (Exception e) {
                log.error("Exception adding messages to the session.", e);
            }

            log.debug("Phase: " + facesContext.getCurrentPhaseId() + " After: "
                + event.getContext().inAfterPhase() + " Before: " + event.getContext().inBeforePhase());

            
            // Ordinals up to 4 are the phases from restore view through update model values; both
            // branches issue the same redirect and differ only in their debug text.
            if (facesContext.getCurrentPhaseId().getOrdinal() <= 4) {
                log.debug("Phase: " + facesContext.getCurrentPhaseId()
                    + ". Forwarding to error page: " + errorUrlRedirect);
                // The faces-redirect=true outcome turns the navigation into a client redirect to
                // the error page.
                navigationHandler.handleNavigation(facesContext, null, errorUrlRedirect);
            } else {
                log.debug("Phase (not 4): " + facesContext.getCurrentPhaseId());
                log.debug("Phase: " + facesContext.getCurrentPhaseId()
                    + ". Forwarding to error page: " + errorUrlRedirect);
                navigationHandler.handleNavigation(facesContext, null, errorUrlRedirect);
            }

            facesContext.renderResponse();
        } else {
            // Without a FacesContext only a debug log is written, and no flash value, session
            // entry or navigation is set.
            log.debug("The exception is not in the JSF context", t);
        }

        
    }

}
