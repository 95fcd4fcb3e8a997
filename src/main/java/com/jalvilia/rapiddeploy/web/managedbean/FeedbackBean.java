/*
 * Holds a feedback form for the current view and sends it through the email service. The user
 * fills in name, email, type and description and may upload one file. submit turns the upload into
 * an in-memory attachment and collects the permission IDs of the current user's roles. It then
 * passes all of this, with the request URL, the application version and the username, to
 * sendFeedback. On success the form is reset through init; any exception becomes an error message
 * instead, leaving the entered values in place, and the messages go to convertMessages either way.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.xml.Permission;
import com.jalvilia.rapiddeploy.domain.security.xml.Role;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.mail.SendMail;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.file.UploadedFile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("feedbackBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class FeedbackBean extends AbstractBackingBean {

    private static final long serialVersionUID = 740527627849839570L;
    protected static final Log log = LogFactory.getLog(FeedbackBean.class);

    private String name;
    private String email;
    private String type;
    private String description;
    /**
     * Attachments gathered for the next submit; only init empties the list, so its contents
     * survive a failed submit.
     */
    private List<SendMail.Attachment> attachments = new ArrayList<SendMail.Attachment>();
    private UploadedFile uploadedFile;

    /**
     * Resets the form to empty fields, type "Idea" and no upload; clean calls it from the page.
     */
    @Override
    protected void init() {
        name = "";
        email = "";
        type = "Idea";
        description = "";
        attachments.clear();
        uploadedFile = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<SendMail.Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<SendMail.Attachment> attachments) {
        this.attachments = attachments;
    }

    public UploadedFile getUploadedFile() {
        return uploadedFile;
    }

    public void setUploadedFile(UploadedFile uploadedFile) {
        this.uploadedFile = uploadedFile;
    }

    public void clean(ActionEvent event) {
        init();
    }

    /**
     * Copies the whole upload into memory and adds it as an attachment with its file name and
     * content type. The finally block then deletes the uploaded file even if copying failed; a
     * failed delete is only logged. Nothing happens when there is no upload or its file name is
     * blank.
     */
    private void attachFile() throws IOException {
        if (getUploadedFile() != null && StringUtils.isNotBlank(getUploadedFile().getFileName())) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = null;
            try {
                is = getUploadedFile().getInputStream();
                IOUtils.copy(is, baos);
                getAttachments().add(
                        new SendMail.Attachment(getUploadedFile().getFileName(), baos.toByteArray(), getUploadedFile()
                                .getContentType()));
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(baos);
                try {
                    getUploadedFile().delete();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    public void submit(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("submit");
        }

        List<Message> msgs = new ArrayList<Message>();
        try {
            attachFile();
            // A set, so a permission shared by several roles or groups is listed once;
            // Arrays.toString then gives text such as [A, B], in no fixed order.
            Set<String> permissions = new HashSet<String>();
            for (Group group : getCurrentUser().getGroups()) {
                for (Role role : getSecurityService().findRolesBySecurityGroup(group.getName(), true, false, false,
                        true)) {
                    for (Permission permission : role.getPermissions()) {
                        permissions.add(permission.getId());
                    }
                }
            }
            WebAppBean webAppBean = FacesUtils.getManagedBean("webAppBean", WebAppBean.class);
            msgs.addAll(getEmailService().sendFeedback(
                    getName(),
                    getEmail(),
                    getType(),
                    getDescription(),
                    ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest())
                            .getRequestURL().toString(), webAppBean.getAppVersion(), getCurrentUsername(),
                    Arrays.toString(permissions.toArray()), getAttachments()));
            // Resetting only after a successful send keeps the user's input when sending fails.
            init();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            msgs.add(new Message(Severity.ERROR, "Sumbit Feedback", "ERROR, " + e.getMessage()));
        }
        convertMessages(msgs);
    }

}
