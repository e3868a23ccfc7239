package com.brinodex.android.remote.common;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES counter mode done by hand: each 16 byte block is XORed with the AES encryption of the IV
 * advanced by that block's offset.
 */
public class CipherManager {

	private static CipherManager _instance = null;

	private byte[] key = new byte[16];
	private byte[] iv = new byte[16];

	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;

	private StoreManager store = null;

	private int internalIVOffset = 0;
	private int nextIVOffset = 1;

	public static CipherManager createInstance() {
		if (_instance == null) {
			_instance = new CipherManager();
		}
		return _instance;
	}
	
	/**
	 * Requires createInstance first. The cipher is built on first use and again after reset.
	 */
	public static CipherManager getInstance() throws UTException {
		if (_instance.cipher == null) {
			_instance.setupCipher();
		}
		
		return _instance;
	}
	
	public static CipherManager getInstanceNoInit() {
		return _instance;
	}
	
	private CipherManager() {
		this.store = StoreManager.getInstance();
	}

	private byte[] ctrCrypt(byte[] input, int ivOffset, int direction, boolean trimNulls)
			throws UTException {
		byte[] output = new byte[input.length];

		// iterate over each 16 byte block, the last one possibly partial, and
		// xor it with the encrypted counter for that block.
		for (int i = 0; i * 16 < input.length; i++) {
			// A partial last block is zero-padded to 16 bytes and only its first len output bytes
			// are kept. A 20 byte input uses counters ivOffset and ivOffset+1.
			int len = Math.min(16, input.length - i * 16);
			byte[] in = new byte[16];
			System.arraycopy(input, i * 16, in, 0, len);
			
			byte[] decoded = ctrCryptBlock(in, ivOffset, direction);

			// One failed block fails the whole message.
			if (decoded == null) {
				return null;
			} else {
				ivOffset++;
				System.arraycopy(decoded, 0, output, i * 16, len);
			}
		}

		// remove null characters from decrypted text, try to handle the case
		// where a string was padded with nulls during encryption
		int lastNonNullIndex = output.length;
		// With trimNulls, all trailing zero bytes are dropped, including zero bytes that were part
		// of the plaintext.
		for (int i = output.length-1; trimNulls && i >= 0 && output[i] == 0; i--) {
			lastNonNullIndex--;
		}
		
		byte[] trimmed = new byte[lastNonNullIndex];
		System.arraycopy(output, 0, trimmed, 0, lastNonNullIndex);
	
		return trimmed;
	}

	private synchronized byte[] ctrCryptBlock(byte[] input, int ivOffset,
			int direction) throws UTException {
		byte[] ctr = this.incrementCtr(ivOffset);
		byte[] result = null;
		try {
			byte[] mask;
			try {
				// The shared cipher is re-initialised for every block; this method is synchronized
				// so concurrent callers do not interleave init and doFinal.
				this.cipher.init(direction, this.keySpec);
				mask = cipher.doFinal(ctr);
			} catch (NullPointerException e) {
				// cipher not set up (e.g. after reset), treat as failure
				return result;
			}

			result = new byte[input.length];

			for (int i = 0; i < input.length; i++) {
				result[i] = (byte) (input[i] ^ mask[i]);
			}

		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		} catch (InvalidKeyException e) {
			throw new UTException(e);
		} catch (IllegalBlockSizeException e) {
			throw new UTException(e);
		} catch (BadPaddingException e) {
			throw new UTException(e);
		}

		return result;
	}

	/**
	 * Decrypts a hex encoded string coming from the UT Server. In LAN mode
	 * the input is returned unchanged; if decryption fails, returns an
	 * empty string.
	 */
	public String decrypt(String str, int ivOffset) throws UTException {
		if (!Util.isLANMode()) {
			byte[] cipherText = Util.hexToBytes(str);

			// CTR mode always encrypts the counter, also when decrypting
			byte[] out = this.ctrCrypt(cipherText, ivOffset,
					Cipher.ENCRYPT_MODE, true);

			// check if the decryption was successful. If it was, return
			// the proper string. if not, return empty string.
			if (out == null) {
				str = "";
			} else {
				str = new String(out);
			}
		}

		return str;
	}

	public String encrypt(String input) throws UTException {
		if (!Util.isLANMode()) {
			byte[] plainText = input.getBytes();
			// each message starts past the counters of the one before
			this.internalIVOffset = this.nextIVOffset;
			// Blocks rounded up: 16 bytes take 1 counter, 17 take 2. With nextIVOffset 1, a 20
			// byte message uses 1 and 2 and the next one starts at 3.
			this.nextIVOffset += (plainText.length + 15) / 16;
			byte[] cipherText = this.ctrCrypt(plainText, this.internalIVOffset,
					Cipher.ENCRYPT_MODE, false);

			if (cipherText == null) {
				input = "";
			} else {
				input = Util.bytesToHex(cipherText);
			}
		}

		return input;
	}

	public int getInternalIVOffset() {
		return this.internalIVOffset;
	}

	/**
	 * Adds ivOffset as a little-endian 32 bit number to the first four IV bytes, carrying between
	 * bytes; bytes 4 to 15 are unchanged. IV bytes FF 00 plus offset 1 give 00 01.
	 */
	private byte[] incrementCtr(int ivOffset) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(ivOffset);

		byte[] ctr = this.iv.clone();
		byte[] offsets = bb.array();
		int carryover = 0;

		for (int i = 0; i < offsets.length; i++) {
			offsets[i] += carryover;
			int sum = ((ctr[i] + 256) % 256) + ((offsets[i] + 256) % 256);
			if (sum >= 256) {
				carryover = 1;
			} else {
				carryover = 0;
			}

			ctr[i] = (byte) sum;
		}

		return ctr;
	}

	/**
	 * Offsets are not reset, so counters keep advancing. Until setupCipher runs again, block
	 * encryption fails and decrypt and encrypt return an empty string.
	 */
	public void reset() {
		this.cipher = null;
		this.keySpec = null;
		this.key = new byte[16];
		this.iv = new byte[16];
	}

	private void setupCipher() throws UTException {
		try {
			if (!Util.isLANMode()) {
				// AESKEY is parsed as a decimal number; a missing or non-numeric value ends in the
				// NumberFormatException handler below.
				BigInteger keyValue = new BigInteger(
						store.getString("AESKEY", ""));

				if (keyValue.signum() == 0) {
					// If no AES key
					throw new UTException("AES key not initialized");
				}

				// generate 20 bytes, 16 for key, 4 for iv
				byte[] keyBytes = Util.asUnsignedByteArray(keyValue, 20);

				// break it up into the new arrays
				System.arraycopy(keyBytes, 0, this.key, 0, 16);
				// The 4 IV bytes are repeated to fill all 16 bytes.
				System.arraycopy(keyBytes, 16, this.iv, 0, 4);
				System.arraycopy(keyBytes, 16, this.iv, 4, 4);
				System.arraycopy(keyBytes, 16, this.iv, 8, 4);
				System.arraycopy(keyBytes, 16, this.iv, 12, 4);

				this.keySpec = new SecretKeySpec(this.key, "AES");

				// the counter mode is done manually, so no padding is used;
				// each 16 byte counter block is encrypted on its own.
				this.cipher = Cipher.getInstance("AES/ECB/NoPadding");
			}

		} catch (NumberFormatException e) {
			throw new UTException("Decryption was interrupted.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new UTException(e);
		} catch (NoSuchPaddingException e) {
			throw new UTException(e);
		}
	}
}
