package com.jalvilia.rapiddeploy.utilities.mail;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.Serializable;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends e-mail through an SMTP server with jakarta.mail.
 */
public class SendMail {

	private static final Log log = LogFactory.getLog(SendMail.class);

	/**
	 * Sends a message made of the parts (body, attachments) from one address to the recipients. The server
	 * is reached on host:port, upgraded to TLS by STARTTLS when startTls, or spoken to over TLS from the
	 * start when ssl (SMTPS); authentication, when given, logs in with its user and password.
	 */
	public static void sendMail(InternetAddress from, InternetAddress[] to, String subject, MimeBodyPart[] parts, String host,
			int port, boolean startTls, final PasswordAuthentication authentication, boolean debug, boolean ssl)
			throws MessagingException {
		String protocol = ssl ? "smtps" : "smtp";
		Properties properties = new Properties();
		properties.put("mail.transport.protocol", protocol);
		properties.put("mail." + protocol + ".host", host);
		properties.put("mail." + protocol + ".port", String.valueOf(port));
		properties.put("mail." + protocol + ".starttls.enable", String.valueOf(startTls));
		properties.put("mail." + protocol + ".auth", String.valueOf(authentication != null));
		Authenticator authenticator = authentication == null ? null : new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return authentication;
			}
		};
		Session session = Session.getInstance(properties, authenticator);
		session.setDebug(debug);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(from);
		message.setRecipients(Message.RecipientType.TO, to);
		message.setSubject(subject, "utf-8");
		message.setSentDate(new Date());
		MimeMultipart multipart = new MimeMultipart();
		for (MimeBodyPart part : parts) {
			multipart.addBodyPart(part);
		}
		message.setContent(multipart);
		log.info("Sending e-mail [" + subject + "] to " + InternetAddress.toString(to) + " through " + host + ":" + port);
		Transport.send(message);
	}

	/**
	 * A file to send with a message.
	 */
	public static class Attachment implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String name;
		private final byte[] data;
		private final String contentType;

		public Attachment(String name, byte[] data, String contentType) {
			this.name = name;
			this.data = data;
			this.contentType = contentType;
		}

		public String getName() {
			return name;
		}

		public byte[] getData() {
			return data;
		}

		public String getContentType() {
			return contentType;
		}
	}
}
