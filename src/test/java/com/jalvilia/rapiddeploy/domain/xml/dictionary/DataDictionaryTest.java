package com.jalvilia.rapiddeploy.domain.xml.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataDictionaryTest {

	private static final String TARGET = "web01.prod.shop";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writtenDictionaryLoadsWithItsTargetValues() {
		String path = new File(folder.getRoot(), "data-dictionary.xml").getAbsolutePath();
		DataDictionary dictionary = new DataDictionary(path);
		DictionaryEntry url = new DictionaryEntry("@@URL@@", "http://test", EntryType.STRING, false, "The shop URL");
		url.setValue("http://prod", TARGET);
		dictionary.getEntries().add(url);
		dictionary.getEntries().add(new DictionaryEntry("@@PORT@@", "8080", EntryType.INTEGER, false, null));
		dictionary.addTarget(TARGET);
		dictionary.writeFile();

		DataDictionary loaded = DataDictionary.load(path);

		assertTrue(loaded.hasTarget(TARGET));
		assertEquals("@@PORT@@", loaded.getEntries().first().getKey());
		DictionaryEntry loadedUrl = loaded.getEntry("@@URL@@");
		assertEquals("http://test", loadedUrl.getValue());
		assertEquals("http://prod", loadedUrl.getPopulatedValue(TARGET));
		assertEquals("http://test", loadedUrl.getPopulatedValue("web02.prod.shop"));
		assertEquals("The shop URL", loadedUrl.getHelpText());
		assertEquals(EntryType.INTEGER, loaded.getEntry("@@PORT@@").getType());
	}

	@Test
	public void passwordIsStoredEncryptedAndSubstitutedInClear() {
		DictionaryEntry password = new DictionaryEntry("@@DB_PASSWORD@@", null, EntryType.PASSWORD, false, null);
		password.setMaskedValue("s3cret");
		String stored = password.getMaskedValue();

		password.setMaskedValue(stored);

		assertNotEquals("s3cret", stored);
		assertEquals(stored, password.getValue());
		assertEquals("s3cret", password.getPopulatedValue(TARGET));
	}
}
