package com.jalvilia.rapiddeploy.utilities.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;

public class EncryptionUtilsTest {

	@Test
	public void encryptsUnderTheKeyName() {
		String encrypted = EncryptionUtils.encryptValue("userPassword", "s3cret");
		assertTrue(encrypted.startsWith(EncryptionUtils.PREFIX_ENC));
		assertNotEquals(encrypted, EncryptionUtils.encryptValue("userPassword", "s3cret"));
		assertEquals("s3cret", EncryptionUtils.decryptValue("userPassword", encrypted));
		String password = EncryptionUtils.PREFIX_PWD + encrypted.substring(EncryptionUtils.PREFIX_ENC.length());
		assertEquals("s3cret", EncryptionUtils.decryptValue("userPassword", password));
		assertEquals("plain", EncryptionUtils.decryptValue("userPassword", "plain"));
	}

	@Test
	public void otherKeyNameLeavesTheValueAsItIs() {
		String encrypted = EncryptionUtils.encryptValue("userPassword", "s3cret");
		assertEquals(encrypted, EncryptionUtils.decryptValue("proxyPassword", encrypted));
	}

	@Test
	public void passwordHashMatchesOnlyItsPassword() {
		String hash = RapidDeployPasswordEncoder.encode(null, "pw");
		assertTrue(hash.startsWith("{bcrypt}"));
		assertTrue(PasswordEncoderFactories.createDelegatingPasswordEncoder().matches("pw", hash));
		assertTrue(!PasswordEncoderFactories.createDelegatingPasswordEncoder().matches("other", hash));
	}

	@Test
	public void licenceStorePackingIsReversible() throws Exception {
		byte[] data = "store".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, LicenseHelper.unzip(LicenseHelper.twist(LicenseHelper.twist(LicenseHelper.zip(data)))));
	}
}
