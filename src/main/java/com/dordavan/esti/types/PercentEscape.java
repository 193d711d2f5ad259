package com.dordavan.esti.types;

/**
 * Percent-escape such that certain characters are represented as their 
 * two-digit hexadecimal ASCII value prefixed by a '%' character.  This 
 * is similar to the percent-escape format used for URLs (e.g. "%2E" == 
 * '.'), except that there are two kinds of sequences that are considered 
 * anomalous:</BR>
 * <OL>
 *   <LI> The encoding sequence is truncated, i.e. '%' is last character</LI>
 *   <LI> The decoded value is not hexadecimal</LI>
 * </OL>
 * <P>
 * Encoded characters are limited to the ISO-8859-1 character set (i.e. 
 * 0-255).
 */
public final class PercentEscape {
	
	/**
	 * Construct a mapping of character values to their encoding sequence. The
	 * last array element in the map contains the array of <B>encoded</B> 
	 * characters.
	 */
	public static final char[][] buildEncodeMap(char[] encoded) {

		// Entries 0-255 are indexed by character value and hold that character's two hex digits,
		// or null when it is not encoded. Entry 256 keeps the encoded list, so encode() can count
		// matches from the map alone.
		char[][] map = new char[257][];

		map[256] = encoded;		// last map entry is array of encoded values
		for (int i = encoded.length; i-- > 0; ) {
			char c = encoded[i];

			if (c < 0 || c > 255)
				throw new IllegalArgumentException("Invalid encoded " +
						"character: " + (int)c);

			// convert character to pair of hexadecimal characters
			char[] code = new char[2];

			// Digits are uppercase. For example, ',' (44 = 0x2C) maps to {'2','C'}.
			int h = (c >> 4) & 0x0f;
			code[0] = (char)(h < 10 ? h + '0' : (h - 10) + 'A');
			h = c & 0x0f;
			code[1] = (char)(h < 10 ? h + '0' : (h - 10) + 'A');
			map[c] = code;
		}
		return map;
	}

	/**
	 * Encode a string using the provided encoding map.
	 */
	public static final String encode(String str, char[][] enc_map) {

		// count number of characters that must be encoded
		int encoded = 0;
		char[] char_enc = enc_map[256];

		for (int i = char_enc.length; i-- > 0; ) {
			// After each match the search resumes one past it, so every occurrence is counted
			// once.
			for (int j = 0; (j = str.indexOf(char_enc[i], j)) >= 0; j++)
				encoded++;
		}
		if (encoded == 0)		// nothing to encode
			return str;

		// allocate output buffer large enough to store encoding
		char[] in_array = str.toCharArray();
		int in_length = in_array.length;
		// Each encoded character grows by two. For example, "a,b%" has 2 matches and needs 4 + 4 =
		// 8 chars for "a%2Cb%25".
		char[] out_array = new char[in_length + (encoded << 1)];

		for (int i = 0, j = 0; i < in_length; i++) {
			char[] code = null;
			char c = in_array[i];

			if (c < 0 || c >= 256 || (code = enc_map[c]) == null)
				out_array[j++] = c;
			else {
				out_array[j++] = '%';
				out_array[j++] = code[0];
				out_array[j++] = code[1];
			}
		}
		return new String(out_array);
	}

	/**
	 * Decode a string that has been percent-escaped.
	 */
	public static final String decode(String str) {

		int i = str.indexOf('%');
		if (i < 0)			// nothing to decode
			return str;

		// count number of encoded character sequences
		int count = 1;
		int start = i + 1;

		while ((i = str.indexOf('%', start)) >= 0) {
			count++;
			start = i + 1;
		}
		// must have at least 3 characters ("%AB")
		char[] in_array = str.toCharArray();
		int in_length = in_array.length;

		// start is one past the last '%', so this checks that the final sequence still has two
		// characters after it.
		if (in_length < start + 2)	// truncated sequence
			throw new IllegalArgumentException("Truncated encoding " +
					"sequence: " + str.substring(start - 1));

		// allocate output buffer large enough to store decoding
		char[] out_array = new char[in_length - (count << 1)];
		int bits = 0;

		for (i = 0; i < in_length; i++) {
			char c;

			if ((c = in_array[i]) == '%') {
				c = in_array[++i];
				// Lowercase letters fall outside 0-15 ('a' gives 42) and are rejected below.
				int msn = (c <= '9') ? (c - '0') : (c < 'A') ? -1 : ((c - 'A') + 10);

				c = in_array[++i];
				int lsn = (c <= '9') ? (c - '0') : (c < 'A') ? -1 : ((c - 'A') + 10);

				// i now sits on the second digit, so the message quotes the full three-character
				// sequence.
				if (msn < 0 || msn > 15 || lsn < 0 || lsn > 15)
					throw new IllegalArgumentException("Invalid " +
							"encoding sequence: " + str.substring(i - 2, i + 1));
				c = (char)((msn << 4) + lsn);
			}
			out_array[bits++] = c;
		}
		return new String(out_array);
	}
}
