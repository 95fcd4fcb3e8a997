/*
 * Request-scoped form bean for changing the current user's password. save checks that the new
 * password matches its confirmation and is at most 20 characters, then passes the old and new
 * values to the user service. Each outcome is reported as a page message, not through a return
 * value or navigation.
 */
package com.jalvilia.rapiddeploy.web.managedbean.user;

import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import jakarta.faces.event.ActionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component("resetPasswordBean")
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ResetPasswordBean extends AbstractBackingBean {

    private static final long serialVersionUID = -5266048826234553231L;

    private static final Log log = LogFactory.getLog(ResetPasswordBean.class);

    private String oldPassword;
    private String newPassword;
    private String confPassword;

    @Override
    public void init() {
        // The fields start as null, so save relies on the form binding values before it runs.
        oldPassword = null;
        newPassword = null;
        confPassword = null;
    }

    public void save(ActionEvent actionEvent) {
        log.debug("save");
        try {
            
            // A null new password throws here and is reported by the generic Exception branch
            // below.
            if (!getNewPassword().equals(confPassword)) {
                 addWarningMessage("Password Mismatch",
                        "The new passwords you entered do not match. Please ensure the new password and confirmation password match.");
                 log.debug("Passwords do not match!");
            } else if (getNewPassword().length() > 20) {
                log.debug("Passwords too long!");
                addWarningMessage("Password too long",
                        "Your password must be less than 20 characters.");
            } else {
                // Reached only when both checks pass. The service decides whether the old password
                // is correct.
                getUserService().changePassword(oldPassword, newPassword);
                addInfoMessage("Successful", "Your password has been updated.");
            }

        } catch (AuthenticationException e) {
            // An AuthenticationException from the service is reported as a wrong current password,
            // without showing its message.
            addErrorMessage("Failed to change password",
                    "Your password could not be changed. Check that the current password you entered is correct.");
        } catch (Exception e) {
            // Any other failure shows its exception message to the user.
            addErrorMessage("Failed to change password", "ERROR: " + e.getMessage());
        }
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getConfPassword() {
        return confPassword;
    }

    public void setConfPassword(String confPassword) {
        this.confPassword = confPassword;
    }

}
