/*
 * Parses a multipart servlet request in one streaming pass with Commons FileUpload, putting form
 * fields into string lists and file parts into CurrentFile lists, each keyed by field name. parse
 * builds a fresh parser and returns it only after the whole stream is read, so callers read both
 * maps afterwards.
 */
package com.jalvilia.rapiddeploy.faces.upload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

class RequestParser {

    /**
     * Instances come only from parse, so each holds the parts of a single request.
     */
    private RequestParser() {}

    static RequestParser parse(HttpServletRequest request) throws IOException {
        RequestParser parser = new RequestParser();
        return parser.parseRequest(request);
    }

    /**
     * LinkedHashMap keeps field names in the order their first part arrived.
     */
    private final Map<String, List<String>> formParameterMap = new LinkedHashMap<String, List<String>>();
    private final Map<String, List<CurrentFile>> fileParameterMap = new LinkedHashMap<String, List<CurrentFile>>();

	RequestParser parseRequest(HttpServletRequest request) throws IOException {
        ServletFileUpload servletFileUpload = new ServletFileUpload();
        try {
            FileItemIterator it = servletFileUpload.getItemIterator(request);
            while (it.hasNext()) {
                FileItemStream fileItemStream = it.next();
                if (fileItemStream.isFormField()) {
                    addFormParameter(fileItemStream);
                } else {
                    addFileParameter(fileItemStream);
                }
            }
            return this;
        } catch (FileUploadException e) {
            // FileUploadException is rethrown as IOException carrying only its message; the cause
            // is not attached.
            throw new IOException(e.getMessage());
        }
    }

    void addFileParameter(FileItemStream item) {
        // A repeated field name appends to its list, so a multiple-file input sending three files
        // yields one key with three entries in upload order.
        if (fileParameterMap.containsKey(item.getFieldName())) {
            fileParameterMap.get(item.getFieldName()).add(
            		CurrentFile.fromFileItemStream(item));
        } else {
            List<CurrentFile> items = new ArrayList<CurrentFile>();
            items.add(CurrentFile.fromFileItemStream(item));
            fileParameterMap.put(item.getFieldName(), items);
        }
    }

    void addFormParameter(FileItemStream item) throws IOException {
        if (formParameterMap.containsKey(item.getFieldName())) {
            // Each value is the entire field body read as a string; repeated names accumulate as
            // with files.
            formParameterMap.get(item.getFieldName()).add(
                    Streams.asString(item.openStream()));
        } else {
            List<String> items = new ArrayList<String>();
            items.add(Streams.asString(item.openStream()));
            formParameterMap.put(item.getFieldName(), items);
        }
    }

    Map<String, List<String>> getFormParameterMap() {
        return Collections.unmodifiableMap(formParameterMap);
    }

    Map<String, List<CurrentFile>> getFileParameterMap() {
        return Collections.unmodifiableMap(fileParameterMap);
    }
}
