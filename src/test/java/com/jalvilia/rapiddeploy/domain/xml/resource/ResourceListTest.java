package com.jalvilia.rapiddeploy.domain.xml.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceListTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void replacedResourceIsWrittenAndLoadsAgain() throws Exception {
		File file = folder.newFile("resources.xml");
		Files.write(file.toPath(), ("<resources>"
				+ "<resource name=\"dictionary\" resourceType=\"DataDictionaryResource\" resourceFormat=\"Dictionary\"><path>/old/dictionary.xml</path></resource>"
				+ "<resource name=\"ssh\" resourceType=\"JschTransport\" resourceFormat=\"Transport\"><path>/res/ssh.xml</path><server>web01</server></resource>"
				+ "</resources>").getBytes(StandardCharsets.UTF_8));
		ResourceList resourceList = ResourceList.load(file.getAbsolutePath());
		Resource dictionary = resourceList.getResourceByName("dictionary");
		dictionary.setPath("/res/dictionary.xml");
		dictionary.addProjectScope("shop");

		resourceList.replaceResource(dictionary);

		ResourceList loaded = ResourceList.load(file.getAbsolutePath());
		assertEquals(new HashSet<>(Arrays.asList("ssh", "dictionary")), new HashSet<>(loaded.getResourceNames()));
		Resource loadedDictionary = loaded.getResourceByName("dictionary");
		assertEquals("/res/dictionary.xml", loadedDictionary.getPath());
		assertEquals("DataDictionaryResource", loadedDictionary.getResourceType());
		assertTrue(loadedDictionary.hasScope(new ProjectResourceScope("shop")));
		assertEquals(loadedDictionary, loaded.getResourcesBy(ResourceFormat.Dictionary).iterator().next());
		assertEquals("ssh", loaded.getResourcesBy(new ServerResourceScope("web01")).iterator().next().getName());
	}
}
