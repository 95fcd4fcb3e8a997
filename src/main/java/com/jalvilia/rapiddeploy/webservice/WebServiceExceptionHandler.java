/*
 * Turns Spring MVC exceptions raised while handling requests in the webservice package into error
 * responses, so controllers need no try/catch for request-binding failures. Each handler pairs one
 * exception type with a fixed status and title and passes them to errorResponse, which wraps the
 * exception in a single ERROR message and renders it through the inherited convertMessagesToHtml.
 * ResponseStatusException is the exception here that keeps its own status and reason instead.
 */
package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;

import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingRequestHeaderException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.server.ResponseStatusException;

/**
 * Global centralized exception handler for the RapidDeploy Rest API.
 *
 * Converts Spring MVC exceptions thrown by the controller layer into
 * HTML response bodies using the inherited error page format
 * (via {@link #convertMessagesToHtml(String, java.util.List)}).
 *
 * Handles:
 *   - 400 Bad Request — malformed body, missing param/header, type mismatch
 *   - 405 Method Not Allowed
 *   - 415 Unsupported Media Type
 *   - 406 Not Acceptable
 *   - the status a web service call answers with (login failure, entity not found, service
 *     error), its message page as the body whatever the request method
 */
@RestControllerAdvice(basePackages = "com.jalvilia.rapiddeploy.webservice")
public class WebServiceExceptionHandler extends AbstractWebService {

    /**
     * Raised when a body cannot be parsed, such as invalid XML or JSON sent as a UserDetail to
     * /user/create.
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<String> handleMalformedBody(HttpMessageNotReadableException ex) {
        return errorResponse(HttpStatus.BAD_REQUEST, "Malformed request body", ex);
    }

    @ExceptionHandler(MissingServletRequestParameterException.class)
    public ResponseEntity<String> handleMissingParam(MissingServletRequestParameterException ex) {
        return errorResponse(HttpStatus.BAD_REQUEST, "Missing request parameter", ex);
    }

    @ExceptionHandler(MissingRequestHeaderException.class)
    public ResponseEntity<String> handleMissingHeader(MissingRequestHeaderException ex) {
        return errorResponse(HttpStatus.BAD_REQUEST, "Missing request header", ex);
    }

    /**
     * Covers path variables or parameters that cannot be converted to the declared parameter type.
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public ResponseEntity<String> handleTypeMismatch(MethodArgumentTypeMismatchException ex) {
        return errorResponse(HttpStatus.BAD_REQUEST, "Invalid request parameter type", ex);
    }

    /**
     * For example, a GET on /user/create, which is mapped only for PUT.
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<String> handleMethodNotAllowed(HttpRequestMethodNotSupportedException ex) {
        return errorResponse(HttpStatus.METHOD_NOT_ALLOWED, "HTTP method not allowed", ex);
    }

    /**
     * For example, posting to /user/create/token with a JSON Content-Type, since that mapping
     * consumes only text/plain.
     */
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ResponseEntity<String> handleUnsupportedMediaType(HttpMediaTypeNotSupportedException ex) {
        return errorResponse(HttpStatus.UNSUPPORTED_MEDIA_TYPE, "Unsupported Content-Type", ex);
    }

    /**
     * For example, asking /system/general-info for JSON when it produces only text/plain.
     */
    @ExceptionHandler(HttpMediaTypeNotAcceptableException.class)
    public ResponseEntity<String> handleNotAcceptable(HttpMediaTypeNotAcceptableException ex) {
        return errorResponse(HttpStatus.NOT_ACCEPTABLE, "Unsatisfiable Accept header", ex);
    }

    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<String> handleResponseStatus(ResponseStatusException ex) {
        // The reason text is sent as the body unchanged, not rebuilt through
        // convertMessagesToHtml, and the exception's own status code is kept.
        return ResponseEntity.status(ex.getStatusCode()).contentType(MediaType.TEXT_HTML).body(ex.getReason());
    }

    private ResponseEntity<String> errorResponse(HttpStatus status, String title, Exception ex) {
        // The exception's message becomes the detail and the exception itself is attached, so the
        // rendered page carries the framework's description of the failure.
        List<Message> msgs = Arrays.asList(new Message(Severity.ERROR, title, ex.getMessage(), ex));
        return ResponseEntity.status(status)
                             .contentType(MediaType.TEXT_HTML)
                             .body(convertMessagesToHtml(title, msgs));
    }
}
