package com.jalvilia.rapiddeploy.plugins.transport.remoting.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.jboss.remoting.InvocationRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RetrieveStreamChunkServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTheFirstChunkOfAFileOfThreeGigabytes() throws Throwable {
		File file = tmp.newFile();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(3L << 30);
		}
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put("agentComponent", false);
		payload.put("filePath", file.getPath());
		payload.put("fileOffset", 0L);
		payload.put("readLength", 3072 << 10);
		Object chunk = new RetrieveStreamChunkServer.RapidDeployRetrieveStreamChunkHandler()
				.secureInvoke(new InvocationRequest(null, null, payload, null, null, null));
		assertEquals(3072 << 10, ((byte[]) chunk).length);
	}
}
