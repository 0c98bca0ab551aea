package ga2.data;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts small byte blocks with AES under a key made from a string.
 * null stays null, so unset values pass through.
 */
public class CipherData
{
	private CipherData() {
	}

	public static byte[] encrypt(String key, byte[] data) {
		return crypt(Cipher.ENCRYPT_MODE, key, data);
	}

	public static byte[] decrypt(String key, byte[] data) {
		return crypt(Cipher.DECRYPT_MODE, key, data);
	}

	private static byte[] crypt(int mode, String key, byte[] data) {
		if(data==null)return null;
		try {
			MessageDigest md=MessageDigest.getInstance("MD5");
			byte[] k=md.digest(key.getBytes("UTF-8"));
			Cipher c=Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(mode, new SecretKeySpec(k, "AES"));
			return c.doFinal(data);
		}catch(GeneralSecurityException e){
			throw new IllegalArgumentException("CipherData: "+e);
		}catch(java.io.UnsupportedEncodingException e){
			throw new IllegalStateException(e);
		}
	}
}
