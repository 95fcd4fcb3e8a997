package com.jalvilia.rapiddeploy.utilities.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class sedTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void regexSearchWithLiteralReplacement() throws Exception {
		File file = write("db.url=old\ndb.user = x\nother=1\n");
		sed.replaceAll(file, file, "db\\.user\\ *=.*", "db.user=$ecret\\1", true);
		assertEquals("db.url=old\ndb.user=$ecret\\1\nother=1\n", read(file));
	}

	@Test
	public void plainSearchReplacesEveryOccurrenceIntoAnotherFile() throws Exception {
		File in = write("@@HOST@@:@@PORT@@/@@HOST@@.*");
		File out = new File(tmp.getRoot(), "out.txt");
		sed.replaceAllNoRegEx(in, out, "@@HOST@@", "h.example", "h.example");
		assertEquals("h.example:@@PORT@@/h.example.*", read(out));
	}

	private File write(String text) throws Exception {
		File file = tmp.newFile();
		FileUtils.writeStringToFile(file, text, Charset.defaultCharset());
		return file;
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, Charset.defaultCharset());
	}
}
