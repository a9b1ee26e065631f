package com.cisco.ucsm.hpom.util.crypt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * The key is the installation's own: made at random on first use and kept in
 * UCSConfig.key under $OvInstallDir (the user's home when it is unset), which
 * only its owner may read.
 */
public class CryptoUtils {
	/**
	 * GCM checks a tag over the cipher text, so a value that was altered or made under another key
	 * fails in doFinal instead of giving wrong text.
	 */
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final String KEY_FILE = "UCSConfig.key";
	/**
	 * In bytes, so AES-128. The IV is 12 bytes and the tag 128 bits.
	 */
	private static final int KEY_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int TAG_LENGTH = 128;

	private final SecureRandom random = new SecureRandom();

	private SecretKeySpec key() throws EncryptionFailedException {
		String dir = System.getenv("OvInstallDir");
		File file = new File(dir == null ? System.getProperty("user.home") : dir, KEY_FILE);
		try {
			// Only the call that creates the file writes a key, and every later call reads that
			// key back. Permissions are narrowed before the key is written, so the key is never in
			// a file others can read.
			if (file.createNewFile()) {
				// Read and write are taken from everyone first, then given back to the owner
				// alone. The reverse order would leave the owner without access too.
				file.setReadable(false, false);
				file.setWritable(false, false);
				file.setReadable(true, true);
				file.setWritable(true, true);
				byte[] value = new byte[KEY_LENGTH];
				random.nextBytes(value);
				Files.writeString(file.toPath(), Base64.getEncoder().encodeToString(value));
			}
			// Text that is not Base64 throws IllegalArgumentException, which is caught here and
			// reported with the file's path.
			return new SecretKeySpec(Base64.getDecoder().decode(
					Files.readString(file.toPath()).trim()), "AES");
		} catch (IOException | IllegalArgumentException e) {
			throw new EncryptionFailedException("No key in " + file + " : " + e.getMessage());
		}
	}

	public String encrypt(String plainText) throws EncryptionFailedException {
		try {
			// A fresh IV on every call, so the same password encrypts differently each time. GCM
			// must not repeat an IV under one key.
			byte[] value = new byte[IV_LENGTH];
			random.nextBytes(value);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(
					TAG_LENGTH, value));
			byte[] cipherText = cipher.doFinal(plainText
					.getBytes(StandardCharsets.UTF_8));
			// Grows the IV array and puts the cipher text after the IV. For example, an 8-byte
			// password becomes 12 + 8 + 16 tag = 36 bytes, which is 48 Base64 characters.
			value = Arrays.copyOf(value, IV_LENGTH + cipherText.length);
			System.arraycopy(cipherText, 0, value, IV_LENGTH, cipherText.length);
			return Base64.getEncoder().encodeToString(value);
		} catch (GeneralSecurityException e) {
			throw new EncryptionFailedException(e.getMessage());
		}
	}

	public String decrypt(String encryptedText) throws EncryptionFailedException {
		try {
			// RuntimeException also covers null input, text that is not Base64, and text shorter
			// than the 12-byte IV.
			byte[] value = Base64.getDecoder().decode(encryptedText.trim());
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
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
