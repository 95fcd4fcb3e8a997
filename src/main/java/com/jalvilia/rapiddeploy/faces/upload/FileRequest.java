/*
 * Holds one request's uploaded files keyed by field name, each field mapping to its list of files;
 * FileRequestHolder keeps one per thread and delegates to it.
 */
package com.jalvilia.rapiddeploy.faces.upload;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
class FileRequest {

    private final Map<String, List<CurrentFile>> fileParameterMap;
  
    FileRequest() {
        // Used before any upload is stored, so isEmpty is true and the lookups return null.
        this.fileParameterMap = Collections.EMPTY_MAP;
    }
    
    boolean isEmpty() {
        return fileParameterMap.isEmpty();
    }

    FileRequest(Map<String, List<CurrentFile>> fileParameterMap) {
        this.fileParameterMap = fileParameterMap;
    }

    Map<String, List<CurrentFile>> getFileParameterMap() {
        return Collections.unmodifiableMap(fileParameterMap);
    }

    Enumeration<String> getFileParameterNames() {
        return Collections.enumeration(fileParameterMap.keySet());
    }

    List<CurrentFile> getFileParameterValues(String name) {
        if (fileParameterMap.containsKey(name)) {
            return fileParameterMap.get(name);
        }
        return null;
    }

    CurrentFile getFileParameter(String name) {
        if (fileParameterMap.containsKey(name)) {
            List<CurrentFile>  items = fileParameterMap.get(name);
            // Only the first file is returned when a field carried several.
            return items.get(0);
        }
        return null;
    }
}
