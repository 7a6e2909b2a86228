package weltatra.android.smartmaps.blowfish;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode on 8-byte blocks, without padding, with an all-zero IV at the start of
 * every call. Only whole blocks are processed; bytes after the last whole block are copied
 * unchanged.
 */
public class BlowfishCBC {

	private final SecretKeySpec key;

	/**
	 * @param key 4 to 56 key bytes
	 */
	public BlowfishCBC(byte[] key) {
		this.key = new SecretKeySpec(key, "Blowfish");
	}

	public void encrypt(byte[] src, byte[] dst) throws Exception {
		process(Cipher.ENCRYPT_MODE, src, dst);
	}

	public void decrypt(byte[] src, byte[] dst) throws Exception {
		process(Cipher.DECRYPT_MODE, src, dst);
	}

	/**
	 * Decrypts the data in place.
	 */
	public void decrypt(byte[] data) throws Exception {
		process(Cipher.DECRYPT_MODE, data, data);
	}

	private void process(int mode, byte[] src, byte[] dst) throws Exception {
		Cipher cipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
		cipher.init(mode, key, new IvParameterSpec(new byte[8]));
		int length = src.length - src.length % 8;
		byte[] result = cipher.doFinal(src, 0, length);
		System.arraycopy(result, 0, dst, 0, length);
		if (src != dst)
			System.arraycopy(src, length, dst, length, src.length - length);
	}
}
