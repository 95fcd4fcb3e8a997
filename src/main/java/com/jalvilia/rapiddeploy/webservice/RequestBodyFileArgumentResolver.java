package com.jalvilia.rapiddeploy.webservice;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Hands a REST method's File parameter the request body (an upload such as the snapshot archive that
 * the agent PUTs), written to a temporary file that the method moves or deletes.
 */
public class RequestBodyFileArgumentResolver implements HandlerMethodArgumentResolver {

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		return File.class.equals(parameter.getParameterType());
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
			WebDataBinderFactory binderFactory) throws Exception {
		File file = File.createTempFile("upload", ".tmp");
		try (InputStream body = webRequest.getNativeRequest(HttpServletRequest.class).getInputStream()) {
			Files.copy(body, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}
}
