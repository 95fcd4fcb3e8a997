/*
 * Lets UploadNamingContainer hand a component value its uploaded file during decode.
 */
package com.jalvilia.rapiddeploy.faces.upload;

public interface CurrentFileAware {

    void setCurrentFile(CurrentFile currentFile);

}
