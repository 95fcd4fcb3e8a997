/*
 * Naming container that, during decode, passes the file uploaded under its own client id to a
 * value implementing CurrentFileAware, then runs the normal decode.
 */
package com.jalvilia.rapiddeploy.faces.upload;

import java.util.Map;

import javax.faces.component.UINamingContainer;
import javax.faces.context.FacesContext;

public  class UploadNamingContainer extends UINamingContainer {
	
    @Override
    public String getFamily() {
        return "javax.faces.NamingContainer";
    }
    
    @Override
    public void decode(FacesContext context) {
    	final Map<String, Object> attrs = getAttributes();
        final String clientId = getClientId(context);
        
        Object value = attrs.get("value");
        // Skipped when the thread holds no parsed upload; otherwise a client id with no file
        // yields null.
        if (value instanceof CurrentFileAware && !FileRequestHolder.isEmpty()) {
        	((CurrentFileAware) value).setCurrentFile(FileRequestHolder.getFileParameter(clientId));
        }
        super.decode(context);
    }
    
}
