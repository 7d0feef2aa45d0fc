/*
 * Encrypts and decrypts short strings with AES in CBC mode with PKCS5 padding. The key comes from
 * password-based derivation over the app's uid, a caller-supplied number and the package name.
 * Both directions share the salt and IV constants, so text decrypts correctly only with the same
 * keyPostfix, uid and package name. encrypt returns raw bytes, while decrypt expects the TextCodec
 * text form of them and returns null when decoding or the cipher step fails.
 */
package jp.or.velrevex.trial.accesslogger.purchase;

import android.content.Context;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import jp.or.velrevex.trial.accesslogger.utils.AppException;
import jp.or.velrevex.trial.accesslogger.utils.TextCodec;

/**
 * AES/CBC/PKCS5Padding を使用したデータの暗号化を行うクラス。<br />
 * 
 */
public final class AesCrypto {
	/**
	 * 暗号化 salt
	 */
	private static final byte[] salt = {
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
		(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
	};
	/**
	 * 暗号化 IV
	 */
	private static final byte[] iv = {
		(byte) 0x7c, (byte) 0x32, (byte) 0x2f, (byte) 0xdc, 
		(byte) 0x45, (byte) 0x29, (byte) 0xee, (byte) 0x90,
		(byte) 0x58, (byte) 0x25, (byte) 0x27, (byte) 0x69,
		(byte) 0x5b, (byte) 0x3a, (byte) 0xb3, (byte) 0x1b
	};

	/**
	 * 暗号化されたデータの復号化を行う。
	 * @param data 暗号化されたデータ
	 * @return 暗号化されたデータに一致するパスワードが利用されていた場合は平文 / そうでない場合や復号化失敗の場合はnull
	 */
	protected static String decrypt(Context context, long keyPostfix, String data)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		final SecretKey key = deriveKey(context, keyPostfix);
		final String result;

		// Only the exceptions caught below become null. NoSuchAlgorithmException from
		// Cipher.getInstance, and runtime errors such as a null data, propagate to the caller.
		try {
			// getBytes here and new String below both use the platform default charset.
			final byte[] xword = TextCodec.decode(data.getBytes());
			final Cipher cipher;
			final byte[] plainText;

			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			// A wrong key or altered data mostly shows up here as BadPaddingException, and so as
			// null. It can also produce different text, which the caller then sees as a mismatch.
			plainText = cipher.doFinal(xword);
			result = new String(plainText);
		} catch (AppException e) {
			return null;
		} catch (InvalidKeyException e) {
			return null;
		} catch (NoSuchPaddingException e) {
			return null;
		} catch (InvalidAlgorithmParameterException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (BadPaddingException e) {
			return null;
		}

		return result;
	}

	/**
	 * キーを定義する。
	 * @param context アプリケーションコンテキスト
	 * @param keyPostfix キーのポストフィックス
	 * @return 定義したキー
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	protected static SecretKey deriveKey(Context context, long keyPostfix)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		final String packageName = context.getPackageName();
		final int uid = context.getApplicationInfo().uid;
		final PBEKeySpec passwordKeySpec;
		// The factory algorithm must be offered by an installed security provider, or
		// NoSuchAlgorithmException reaches the caller.
		final SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");

		// uid is widened to long and added to keyPostfix before conversion. For example, uid 10050
		// with keyPostfix 3 gives the text 10053 followed by the package name.
		final char[] password = (String.valueOf(uid + keyPostfix) + packageName).toCharArray(); // Password
		// Uses 1024 iterations and a 256-bit key length, matching the 256-bit AES in the factory's
		// algorithm name.
		passwordKeySpec = new PBEKeySpec(password, salt, 1024, 256);

		return keyfactory.generateSecret(passwordKeySpec);
	}

	/**
	 * 平文を暗号化する。
	 * @param plainText 平文
	 * @param key       暗号化に利用するキー
	 * @return 暗号化された値
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	protected static byte[] encrypt(byte[] plainText, Key key)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		final Cipher cipher;

		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV must match the one decrypt uses, and it does because both share the constant.
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

		return cipher.doFinal(plainText);
	}
}
