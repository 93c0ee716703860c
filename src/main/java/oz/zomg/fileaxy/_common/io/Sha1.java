/*
 * Holds a 20-byte SHA-1 digest as two longs and an int, so it can be compared, hashed and ordered
 * without keeping a byte array. create() turns raw bytes into an instance. It maps null or empty
 * input to the shared unavailable marker, and maps a digest equal to the empty-file marker onto
 * that shared instance. create20Bytes() and toString() turn the words back into bytes and hex.
 */
package oz.zomg.fileaxy._common.io;

import java.util.Comparator;

import oz.zomg.fileaxy._common.util.StrUtil;

public class Sha1 {

	/**
	 * Compares the three words as signed numbers, so this order differs from the unsigned byte
	 * order of the digest whenever a word's top bit differs.
	 */
	public final static Comparator<Sha1> COMPARATOR =
			Comparator.comparingLong((Sha1 sha) -> sha.b0_7)
			.thenComparingLong(sha -> sha.b8_15)
			.thenComparingInt(sha -> sha.b16_19);


	//Some files ALWAYS cause IO-stress and so their properties/hash will never be available
	public final static Sha1 UNAVAILABLE_SHA1 =
			new Sha1(/*_IS_UNAVAILABLE*/false);

	public final static Sha1 EMPTY_FILE_SHA1 =
			new Sha1(/*_IS_EMPTY_FILE*/true);


	private final long b0_7;
	private final long b8_15;
	private final int  b16_19;

	/**
	 * XOR of the five 32-bit words, computed once in the constructor and returned by hashCode().
	 */
	private final int hash32;

	/**
	 * Packs the bytes big-endian, four per int. Masking the low int with 0xFFFFFFFFL stops sign
	 * extension: bytes 00 00 00 01 80 00 00 00 give b0_3 = 1 and b4_7 = 0x80000000, so b0_7
	 * becomes 0x0000000180000000 instead of having its high half filled with ones.
	 */
	private Sha1(byte[] bSha1) {
		assert 20 == bSha1.length;
		int b0_3 = ((int) bSha1[0] & 0xFF) << 24
		           | ((int) bSha1[1] & 0xFF) << 16
		           | ((int) bSha1[2] & 0xFF) << 8
		           | ((int) bSha1[3] & 0xFF);

		int b4_7 = ((int) bSha1[4] & 0xFF) << 24
		           | ((int) bSha1[5] & 0xFF) << 16
		           | ((int) bSha1[6] & 0xFF) << 8
		           | ((int) bSha1[7] & 0xFF);

		int b8_11 = ((int) bSha1[8] & 0xFF) << 24
		            | ((int) bSha1[9] & 0xFF) << 16
		            | ((int) bSha1[10] & 0xFF) << 8
		            | ((int) bSha1[11] & 0xFF);

		int b12_15 = ((int) bSha1[12] & 0xFF) << 24
		             | ((int) bSha1[13] & 0xFF) << 16
		             | ((int) bSha1[14] & 0xFF) << 8
		             | ((int) bSha1[15] & 0xFF);

		b16_19 = ((int) bSha1[16] & 0xFF) << 24
		         | ((int) bSha1[17] & 0xFF) << 16
		         | ((int) bSha1[18] & 0xFF) << 8
		         | ((int) bSha1[19] & 0xFF);

		b0_7 = ((long) b0_3 << 32) | (b4_7 & 0xFFFFFFFFL);
		b8_15 = ((long) b8_11 << 32) | (b12_15 & 0xFFFFFFFFL);

		//32-bit hash: xor of all five 32-bit words
		hash32 = b0_3 ^ b4_7 ^ b8_11 ^ (b12_15 ^ b16_19);
	}

	/**
	 * A null source leaves every word zero, so the copy counts as poisoned.
	 */
	protected Sha1(Sha1 SHA1) {
		if (SHA1 != null) {
			b0_7 = SHA1.b0_7;
			b8_15 = SHA1.b8_15;
			b16_19 = SHA1.b16_19;
			hash32 = SHA1.hash32;
		}
		else
			hash32 = b16_19 =
					(int) (b0_7 = b8_15 = 0);
	}

	private Sha1(boolean isEmptyFile) {
		if (isEmptyFile/*_IS_EMPTY_FILE*/) {
			b0_7 = -2721964255587120371L;
			b8_15 = 3627016110640994448L;
			b16_19 = -1344796919;

			//"DA39A3EE5E6B4B0D3255BFEF95601890AFD80709"
			hash32 = -1933621099;
		}
		else {                                            //!avail
			hash32 = b16_19 =
					(int) (b0_7 = b8_15 = 0);
		}
	}

	/**
	 * True for the unavailable marker and for any instance whose three words are all zero, such as
	 * a copy made from null.
	 */
	public boolean isPoisoned() {
		return this == UNAVAILABLE_SHA1
		       || b0_7 == 0 && b8_15 == 0 && b16_19 == 0;
	}

	public boolean isEmptyFile() {
		return this.equals(EMPTY_FILE_SHA1);
	}


	/**
	 * Reverses the packing of the constructor; each byte cast keeps only the low eight bits of the
	 * shifted word.
	 */
	public byte[] create20Bytes() {
		int b0_3 = (int) (b0_7 >> 32);
		int b4_7 = (int) b0_7;
		int b8_11 = (int) (b8_15 >> 32);
		int b12_15 = (int) b8_15;
		return new byte[]{
				(byte) (b0_3 >> 24), (byte) (b0_3 >> 16), (byte) (b0_3 >>
				                                                  8), (byte)
				                                                             b0_3,
				(byte) (b4_7 >> 24), (byte) (b4_7 >> 16), (byte) (b4_7 >>
				                                                  8), (byte)
				                                                             b4_7,

				(byte) (b8_11 >> 24), (byte) (b8_11 >> 16),
				(byte) (b8_11 >> 8), (byte) b8_11,
				(byte) (b12_15 >> 24), (byte) (b12_15 >> 16),
				(byte) (b12_15 >> 8), (byte) b12_15,

				(byte) (b16_19 >> 24), (byte) (b16_19 >> 16),
				(byte) (b16_19 >> 8), (byte) b16_19,
		};
	}

	private int compareTo(Sha1 SHA1) {
		int compare = 0;
		if (this != SHA1) {
			compare = Long.compare(b0_7, SHA1.b0_7);
			if (compare == 0) {
				compare = Long.compare(b8_15, SHA1.b8_15);
				if (compare == 0) {
					compare = Integer.compare(b16_19, SHA1.b16_19);
				}
			}
		}
		return compare;
	}

	@Override public int hashCode() {
		return hash32;
	}

	/**
	 * The cached hashes are compared first as a cheap rejection, before the type test and the full
	 * comparison of the words.
	 */
	@Override public boolean equals(Object obj) {
		return obj == this ||
		       obj != null &&
		       hashCode() == obj.hashCode() &&
		       obj instanceof Sha1 &&
		       comp(this, (Sha1) obj);
	}

	//INTERNAL
	private static boolean comp(Sha1 a, Sha1 b) {
		return a.b0_7 == b.b0_7 && a.b8_15 == b.b8_15 &&
		       a.b16_19 == b.b16_19;
	}

	@Override public String toString() {
		return StrUtil.toHexString(create20Bytes());
	}

	/**
	 * Expects a full 20-byte digest, which the private constructor asserts; returning the shared
	 * EMPTY_FILE_SHA1 for an equal digest keeps one instance for that value.
	 */
	public static Sha1 create(byte[] byteHash) {
		if (byteHash == null || byteHash.length == 0)
			return UNAVAILABLE_SHA1;
		Sha1 sha = new Sha1(byteHash);
		return EMPTY_FILE_SHA1.equals(sha) ? EMPTY_FILE_SHA1 : sha;

	}//create()

}//Sha1
