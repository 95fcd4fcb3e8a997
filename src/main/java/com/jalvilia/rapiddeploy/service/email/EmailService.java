package com.jalvilia.rapiddeploy.service.email;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.utilities.mail.SendMail.Attachment;

import java.util.List;

public interface EmailService {

	List<Message> sendFeedback(String name, String email, String type, String description, String requestUrl,
			String appVersion, String username, String permissions, List<Attachment> attachments);
}
