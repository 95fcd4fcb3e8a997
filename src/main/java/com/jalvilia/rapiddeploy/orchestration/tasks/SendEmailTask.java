/*
 * Builds and sends one e-mail from task parameters. The constructor registers sender, recipients
 * and SMTP host as required, and runTask checks them before reading anything else. runTask then
 * turns the addresses into InternetAddress objects, wraps the substituted body in a single MIME
 * part as HTML or plain text, and passes everything to SendMail. After a successful send the body
 * can be copied into a job parameter. That parameter's name is the one value reported by
 * getParamsIgnoredInReplacement.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.mail.SendMail;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.mail.PasswordAuthentication;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends an e-mail message through an SMTP server.
 * <p>
 * The message body is sent as HTML when it contains an html element, otherwise as plain text.
 * Optionally the message body is stored in a job parameter.
 * </p>
 */
public class SendEmailTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(SendEmailTask.class);

    /**
     * Parameter names shared by the constructor, runTask and getParamsIgnoredInReplacement, so the
     * required-parameter list and the reads always use the same keys.
     */
    private static final String FROM_ADDRESS = "fromAddress";
    private static final String TO_ADDRESS = "toAddress";
    private static final String SUBJECT = "subject";
    private static final String MESSAGE_BODY = "messageBody";
    private static final String OUTPUT_PARAMETER = "outputParameter";
    private static final String SMTP_HOST = "smtpHost";
    private static final String SMTP_PORT = "smtpPort";
    private static final String SMTP_TLS_ENABLE = "smtpTLSEnable";
    private static final String SMTP_USERNAME = "smtpUsername";
    private static final String SMTP_PASSWORD = "smtpPassword";
    private static final String SESSION_DEBUG = "sessionDebug";

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * These three keys are what hasRequiredTaskParams checks at the start of runTask; the other
     * parameters may be absent.
     */
    public SendEmailTask() {
        getRequiredTaskParams().add(FROM_ADDRESS);
        getRequiredTaskParams().add(TO_ADDRESS);
        getRequiredTaskParams().add(SMTP_HOST);
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (!hasRequiredTaskParams()) {
            getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }
        String fromAddress = getTaskParameterAsString(FROM_ADDRESS);
        List<String> toAddressList = getTaskParameterAsList(TO_ADDRESS);
        String emailSubject = getTaskParameterAsString(SUBJECT);
        // Placeholders in the body are replaced first, and the result is then passed through
        // job-parameter substitution.
        String messageBody = OsUtils.replaceParameters(replacePlaceHolders(getTaskParameterAsString(MESSAGE_BODY)), getJobParams(), false);
        String outputParameter = getTaskParameterAsString(OUTPUT_PARAMETER);
        String smtpHost = getTaskParameterAsString(SMTP_HOST);
        String smtpPort = getTaskParameterAsString(SMTP_PORT);
        boolean smtpStartTls = BooleanUtils.toBoolean(getTaskParameterAsString(SMTP_TLS_ENABLE));
        String smtpUsername = getTaskParameterAsString(SMTP_USERNAME);
        String smtpPassword = getTaskParameterAsString(SMTP_PASSWORD);
        boolean sessionDebug = BooleanUtils.toBoolean(getTaskParameterAsString(SESSION_DEBUG));

        // InternetAddress throws on a malformed address, so a bad sender or recipient fails the
        // task before any mail is sent.
        InternetAddress fromIntAdd = new InternetAddress(fromAddress);
        List<InternetAddress> toIntAdds = new ArrayList<InternetAddress>();
        // One list entry may hold several recipients separated by whitespace. Splitting on a
        // single whitespace character turns "one  two" into "one", "" and "two", and the inner
        // check skips the empty token.
        for (String toAddress : toAddressList) {
            if (toAddress == null || toAddress.trim().isEmpty()) {
                continue;
            }
            //split addresses by whitespace
            String[] adresses = toAddress.split("\\s");
            for (String address : adresses) {
                if (address == null || address.trim().isEmpty()) {
                    continue;
                }
                toIntAdds.add(new InternetAddress(address.trim()));
            }
        }
        MimeBodyPart mbp = null;
        mbp = new MimeBodyPart();

        // The body is sent as UTF-8 HTML only if it contains both an opening and a closing html
        // tag, in any letter case. Otherwise it is sent as UTF-8 plain text.
        if (messageBody.toLowerCase().matches("[\\S\\s]*\\<html[\\S\\s]*\\>[\\S\\s]*\\<\\/html[\\S\\s]*\\>[\\S\\s]*")) {
            mbp.setText(messageBody, "utf-8", "html");
        } else {
            mbp.setText(messageBody, "utf-8");
        }

        PasswordAuthentication authentication = null;
        // Authentication is built only for a non-blank username, and the name is trimmed.
        // Otherwise null is passed and no credentials are given to SendMail.
        if (StringUtils.isNotBlank(smtpUsername)) {
            authentication = new PasswordAuthentication(smtpUsername.trim(), smtpPassword);
        }
        // A blank smtpPort falls back to 25. A non-numeric port makes Integer.parseInt throw
        // NumberFormatException before sending. If every recipient entry was blank, the address
        // array is empty.
        SendMail.sendMail(fromIntAdd, toIntAdds.toArray(new InternetAddress[toIntAdds.size()]), emailSubject, new MimeBodyPart[]{mbp}, smtpHost, StringUtils.isNotBlank(smtpPort) ? Integer.parseInt(smtpPort) : 25, smtpStartTls, authentication, sessionDebug, false);

        //store messageBody to JOB PARAMETER
        if (StringUtils.isNotBlank(outputParameter)) {
            // Stores the body after substitution, so the job parameter holds the text as sent
            // rather than the raw template.
            addJobParameter(outputParameter, messageBody);
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList(OUTPUT_PARAMETER);
    }
}
