package com.jalvilia.rapiddeploy.domain.tool;

import static org.junit.Assert.assertArrayEquals;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import org.junit.Test;

public class WebServiceEncrypterTest {

	@Test
	public void decodesWhatItEncoded() {
		String[] login = { "admin", "pa:ss word" };

		assertArrayEquals(login, WebServiceEncrypter.decode(WebServiceEncrypter.encode(login)));
	}

	@Test
	public void readsTheBasicCredentialsThatTheSnapshotTasksSend() {
		assertArrayEquals(new String[] { "admin", "pass" }, WebServiceEncrypter.decode("YWRtaW46cGFzcw=="));
	}

	@Test(expected = RapidDeployException.class)
	public void refusesATokenWithoutPassword() {
		WebServiceEncrypter.decode("YWRtaW4=");
	}
}
