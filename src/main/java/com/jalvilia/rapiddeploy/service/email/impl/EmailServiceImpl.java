package com.jalvilia.rapiddeploy.service.email.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.service.email.EmailService;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.mail.SendMail;
import com.jalvilia.rapiddeploy.utilities.mail.SendMail.Attachment;

import jakarta.activation.DataHandler;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends the users' feedback by e-mail through the SMTP server of the mail settings, to their feedback
 * recipient, with the user's attachments.
 */
@Named("emailService")
public class EmailServiceImpl implements EmailService {

	private static final Log log = LogFactory.getLog(EmailServiceImpl.class);

	private static final String NL = System.lineSeparator();

	@Inject
	private GlobalConfig globalConfig;

	@Override
	public List<Message> sendFeedback(String name, String email, String type, String description, String requestUrl,
			String appVersion, String username, String permissions, List<Attachment> attachments) {
		List<Message> msgs = new ArrayList<Message>();
		String subject = "Feedback [" + type + "] from " + name;
		try {
			List<MimeBodyPart> parts = new ArrayList<MimeBodyPart>();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(new StringBuilder("Name: ").append(name).append(NL)
					.append("E-mail: ").append(email).append(NL)
					.append("Type: ").append(type).append(NL)
					.append("User: ").append(username).append(NL)
					.append("Permissions: ").append(permissions).append(NL)
					.append("Page: ").append(requestUrl).append(NL)
					.append("Version: ").append(appVersion).append(NL).append(NL)
					.append(description).append(NL).toString(), "utf-8");
			parts.add(text);
			for (Attachment attachment : attachments) {
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getData(), attachment.getContentType())));
				part.setFileName(attachment.getName());
				parts.add(part);
			}
			PasswordAuthentication authentication = globalConfig.getMailUser() == null ? null
					: new PasswordAuthentication(globalConfig.getMailUser(), globalConfig.getMailPassword());
			SendMail.sendMail(new InternetAddress(globalConfig.getMailSender()),
					InternetAddress.parse(globalConfig.getFeedbackRecipient()), subject, parts.toArray(new MimeBodyPart[0]),
					globalConfig.getMailHost(), globalConfig.getMailPort(), globalConfig.isMailStartTls(), authentication, false, false);
			msgs.add(new Message(Severity.INFO, "Submit Feedback", "Thank you, your feedback was sent."));
		} catch (MessagingException e) {
			log.error("The feedback e-mail could not be sent through " + globalConfig.getMailHost() + ":" + globalConfig.getMailPort(), e);
			msgs.add(new Message(Severity.ERROR, "Submit Feedback", "ERROR: The feedback e-mail could not be sent through the SMTP server "
					+ globalConfig.getMailHost() + ":" + globalConfig.getMailPort() + ": " + e.getMessage()));
		}
		return msgs;
	}
}
