package com.cisco.ucsm.hpom.util.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the UCS passwords stored in UCSConfig.xml and decrypts them again.
 * A value is the Base64 text of a random IV followed by the AES-GCM cipher text.
 */
public class CryptoUtils {
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final String KEY = "RNBIhV+IR0Tl08qaRLXBYg==";
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH = 128;

	private final SecretKeySpec key = new SecretKeySpec(Base64.getDecoder()
			.decode(KEY), "AES");
	private final SecureRandom random = new SecureRandom();

	public String encrypt(String plainText) throws EncryptionFailedException {
		try {
			byte[] value = new byte[IV_LENGTH];
			random.nextBytes(value);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(
					TAG_LENGTH, value));
			byte[] cipherText = cipher.doFinal(plainText
					.getBytes(StandardCharsets.UTF_8));
			value = Arrays.copyOf(value, IV_LENGTH + cipherText.length);
			System.arraycopy(cipherText, 0, value, IV_LENGTH, cipherText.length);
			return Base64.getEncoder().encodeToString(value);
		} catch (GeneralSecurityException e) {
			throw new EncryptionFailedException(e.getMessage());
		}
	}

	public String decrypt(String encryptedText) throws EncryptionFailedException {
		try {
			byte[] value = Base64.getDecoder().decode(encryptedText.trim());
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(
					TAG_LENGTH, value, 0, IV_LENGTH));
			byte[] plainText = cipher.doFinal(value, IV_LENGTH, value.length
					- IV_LENGTH);
			return new String(plainText, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new EncryptionFailedException("Not an encrypted password : "
					+ e.getMessage());
		}
	}
}
