/*
 * Encrypts short strings with AES in GCM mode under one fixed key and returns Base64 text, which
 * decrypt turns back into the original string. Each result is a random 12-byte IV followed by the
 * ciphertext and its 16-byte tag, so the same input gives different text on each call. Every
 * failure in either direction is wrapped in InvalidEncryptException.
 */
package br.com.ixrovan.criptografia.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifra reversível das senhas gravadas pelo instalador (AES/GCM, texto em Base64). O GCM
 * autentica o texto cifrado, então decrypt de um valor que encrypt não produziu falha.
 */
public class EncryptDecryptUtil {

	private static final String ALGORITMO = "AES/GCM/NoPadding";
	private static final int TAMANHO_IV = 12;
	private static final int TAMANHO_TAG = 128;
	/**
	 * Built once and shared by both methods, so text encrypted under one key value decrypts only
	 * under that same value.
	 */
	private static final SecretKeySpec CHAVE = new SecretKeySpec(
			"Ixrovan-DFe-2026".getBytes(StandardCharsets.UTF_8), "AES");

	private EncryptDecryptUtil() {
	}

	public static String encrypt(String valor) throws InvalidEncryptException {
		try {
			// A new random IV on each call; decrypt reads it back from the first TAMANHO_IV bytes.
			byte[] iv = new byte[TAMANHO_IV];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(ALGORITMO);
			cipher.init(Cipher.ENCRYPT_MODE, CHAVE, new GCMParameterSpec(TAMANHO_TAG, iv));
			byte[] cifrado = cipher.doFinal(valor.getBytes(StandardCharsets.UTF_8));
			// The layout is IV, then ciphertext plus tag: for the 7-byte "segredo" that is 12 + 7
			// + 16 = 35 bytes, or 48 Base64 characters.
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cifrado.length)
					.put(iv).put(cifrado).array());
		} catch (GeneralSecurityException | RuntimeException e) {
			// RuntimeException is caught as well, so a null valor also surfaces as
			// InvalidEncryptException.
			throw new InvalidEncryptException("Não foi possível criptografar o valor", e);
		}
	}

	public static String decrypt(String valor) throws InvalidEncryptException {
		try {
			byte[] dados = Base64.getDecoder().decode(valor);
			Cipher cipher = Cipher.getInstance(ALGORITMO);
			// Malformed Base64, input shorter than the IV, or a tag that does not verify all fail
			// inside the try and end in the catch below.
			cipher.init(Cipher.DECRYPT_MODE, CHAVE, new GCMParameterSpec(TAMANHO_TAG, dados, 0, TAMANHO_IV));
			return new String(cipher.doFinal(dados, TAMANHO_IV, dados.length - TAMANHO_IV), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new InvalidEncryptException("Valor não está criptografado", e);
		}
	}
}
