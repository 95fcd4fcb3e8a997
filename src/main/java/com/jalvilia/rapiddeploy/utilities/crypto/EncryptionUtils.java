package com.jalvilia.rapiddeploy.utilities.crypto;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Encrypts values with AES-256/GCM under a key derived (PBKDF2-HMAC-SHA256, random salt) from a key
 * name, so only who names the same key can read them. An encrypted value is PREFIX_ENC followed by
 * Base64(salt, IV, ciphertext); PREFIX_PWD marks the same form holding a password.
 */
public class EncryptionUtils {

	public static final String PREFIX_ENC = "##ENC##";
	public static final String PREFIX_PWD = "##PWD##";

	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int ITERATIONS = 10000;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Encrypts the value under the key name. */
	public static String encryptValue(String keyName, String value) {
		if (value == null) {
			return null;
		}
		try {
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(salt);
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(keyName, salt), new GCMParameterSpec(128, iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
			ByteBuffer out = ByteBuffer.allocate(salt.length + iv.length + encrypted.length);
			out.put(salt).put(iv).put(encrypted);
			return PREFIX_ENC + Base64.getEncoder().encodeToString(out.array());
		} catch (GeneralSecurityException e) {
			throw new RapidDeployException("Cannot encrypt the value of " + keyName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Decrypts a value encrypted under the key name; a value without an encryption prefix, or one that does not
	 * decrypt under this key name, is returned as it is.
	 */
	public static String decryptValue(String keyName, String value) {
		if (value == null || !StringUtils.startsWithAny(value, PREFIX_ENC, PREFIX_PWD)) {
			return value;
		}
		try {
			ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(value.substring(PREFIX_ENC.length())));
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			in.get(salt).get(iv);
			byte[] encrypted = new byte[in.remaining()];
			in.get(encrypted);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(keyName, salt), new GCMParameterSpec(128, iv));
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException | java.nio.BufferUnderflowException e) {
			return value;
		}
	}

	/** Decrypts a value encrypted under the empty key name. */
	public static String decryptValue(String value) {
		return decryptValue("", value);
	}

	public static String encodeBase64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeBase64(String text) {
		return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec key(String keyName, byte[] salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(StringUtils.defaultString(keyName).toCharArray(), salt, ITERATIONS, 256);
		try {
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return new SecretKeySpec(key, "AES");
		} finally {
			spec.clearPassword();
		}
	}
}
