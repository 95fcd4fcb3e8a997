package com.jalvilia.rapiddeploy.service.email.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.service.email.EmailService;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.mail.SendMail.Attachment;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The feedback e-mail through the bean "emailService" and the mail settings, to an SMTP server on 127.0.0.1.
 */
public class EmailServiceImplTest {

	private AnnotationConfigApplicationContext context;
	private GreenMail smtp;
	private int port;
	private final Properties saved = new Properties();

	@Before
	public void start() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		saved.putAll(PropertyCache.getProperties());
		PropertyCache.getProperties().setProperty("rapiddeploy.mail.smtp.host", "127.0.0.1");
		PropertyCache.getProperties().setProperty("rapiddeploy.mail.smtp.port", String.valueOf(port));
		context = new AnnotationConfigApplicationContext(GlobalConfig.class, EmailServiceImpl.class);
	}

	@After
	public void stop() {
		context.close();
		if (smtp != null) {
			smtp.stop();
		}
		PropertyCache.getProperties().putAll(saved);
	}

	private List<Message> send() {
		return context.getBean("emailService", EmailService.class).sendFeedback("Ann", "ann@example.test", "Idea", "More charts",
				"http://127.0.0.1/ui/feedback", "1.0", "ann", "[PROJECT_VIEW]",
				Collections.singletonList(new Attachment("notes.txt", "see this".getBytes(StandardCharsets.UTF_8), "text/plain")));
	}

	@Test
	public void feedbackReachesTheRecipientWithItsAttachment() throws Exception {
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();

		List<Message> msgs = send();

		assertEquals(Severity.INFO, msgs.get(0).getSeverity());
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("Feedback [Idea] from Ann", mail.getSubject());
		assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		String body = GreenMailUtil.getBody(parts.getBodyPart(0));
		assertTrue(body, body.contains("User: ann") && body.contains("More charts"));
		assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
	}

	@Test
	public void anUnreachableServerGivesAnError() {
		List<Message> msgs = send();

		assertEquals(Severity.ERROR, msgs.get(0).getSeverity());
		assertTrue(msgs.get(0).getDetail(), msgs.get(0).getDetail().startsWith(
				"ERROR: The feedback e-mail could not be sent through the SMTP server 127.0.0.1:" + port + ": "));
	}
}
