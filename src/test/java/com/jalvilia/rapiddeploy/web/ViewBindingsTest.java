package com.jalvilia.rapiddeploy.web;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;

/**
 * Every view of the web application parses, and every bean member that its expressions name exists on the class of
 * the Spring bean of that name (a getter, an is-getter or a method).
 */
public class ViewBindingsTest {

	private static final Pattern EXPRESSION = Pattern.compile("#\\{[^}]*\\}");
	private static final Pattern REFERENCE = Pattern.compile("(?<![\\w.])([a-zA-Z]\\w*)\\.(\\w+)");
	private static final Pattern VAR = Pattern.compile("\\bvar=\"(\\w+)\"");
	private static final Set<String> IMPLICIT = new HashSet<String>(
			Arrays.asList("param", "request", "sessionScope", "requestScope", "applicationScope", "flash", "facesContext", "view", "cc", "component"));

	@Test
	public void everyViewParsesAndBindsOnlyMembersThatExist() throws Exception {
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(beans).loadBeanDefinitions(new FileSystemResource("src/main/resources/spring/rd-web-context.xml"));
		List<String> faults = new ArrayList<String>();
		List<Path> views;
		try (Stream<Path> files = Files.walk(Paths.get("src/main/webapp"))) {
			views = files.filter(p -> p.toString().endsWith(".xhtml")).collect(Collectors.toList());
		}
		for (Path view : views) {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(view.toFile());
			String text = new String(Files.readAllBytes(view), StandardCharsets.UTF_8);
			Set<String> vars = new HashSet<String>();
			for (Matcher var = VAR.matcher(text); var.find();) {
				vars.add(var.group(1));
			}
			for (Matcher expression = EXPRESSION.matcher(text); expression.find();) {
				for (Matcher reference = REFERENCE.matcher(expression.group()); reference.find();) {
					String name = reference.group(1);
					String member = reference.group(2);
					if (IMPLICIT.contains(name) || vars.contains(name)) {
						continue;
					}
					Class<?> beanClass = beanClass(beans, name);
					if (beanClass == null) {
						faults.add(view + ": no bean " + name);
					} else if (!hasMember(beanClass, member)) {
						faults.add(view + ": no member " + member + " on " + beanClass.getName());
					}
				}
			}
		}
		assertEquals(Collections.emptyList(), faults);
		assertEquals(true, views.size() > 0);
	}

	private static Class<?> beanClass(DefaultListableBeanFactory beans, String name) throws ClassNotFoundException {
		String definition = beans.containsBeanDefinition("scopedTarget." + name) ? "scopedTarget." + name : name;
		return beans.containsBeanDefinition(definition) ? Class.forName(beans.getBeanDefinition(definition).getBeanClassName()) : null;
	}

	private static boolean hasMember(Class<?> beanClass, String member) {
		String capitalized = StringUtils.capitalize(member);
		return Arrays.stream(beanClass.getMethods()).map(m -> m.getName())
				.anyMatch(m -> m.equals(member) || m.equals("get" + capitalized) || m.equals("is" + capitalized));
	}
}
