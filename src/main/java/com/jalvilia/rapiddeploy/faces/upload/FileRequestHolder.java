/*
 * Per-thread holder for the current request's uploaded files, with static lookups that delegate to
 * that thread's FileRequest.
 */
package com.jalvilia.rapiddeploy.faces.upload;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public final class FileRequestHolder {

    private static ThreadLocal<FileRequest> threadLocal = new ThreadLocal<FileRequest>() {

        @Override
        protected FileRequest initialValue() {
            // Each thread starts with an empty FileRequest, so the lookups return empty or null
            // rather than failing before setFileRequest runs.
            return new FileRequest();
        }
    };
    
    public static boolean isEmpty() {
        return threadLocal.get().isEmpty();
    }
    
    static void setFileRequest(FileRequest fileRequest) {
        // The value stays bound to the calling thread until it is set again.
        threadLocal.set(fileRequest);
    }

    public static Map<String, List<CurrentFile>> getFileParameterMap() {
        return threadLocal.get().getFileParameterMap();
    }

    public static Enumeration<String> getFileParameterNames() {
        return threadLocal.get().getFileParameterNames();
    }

    public static List<CurrentFile> getFileParameterValues(String name) {
        return threadLocal.get().getFileParameterValues(name);
    }

    public static CurrentFile getFileParameter(String name) {
        return threadLocal.get().getFileParameter(name);
    }
}
