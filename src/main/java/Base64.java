/**
 * Decodes Base64 text in the standard alphabet.
 */
public class Base64 {
    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Decodes the text; characters outside the alphabet, line breaks
     * and the '=' padding among them, are skipped.
     */
    public static byte[] decode(String s) {
	byte[] out = new byte[s.length() * 3 / 4];
	int len = 0;
	int bits = 0;
	int count = 0;

	for (int i = 0; i < s.length(); i++) {
	    int v = ALPHABET.indexOf(s.charAt(i));

	    if (v == -1) {
		continue;
	    }

	    bits = (bits << 6) | v;
	    count += 6;

	    if (count >= 8) {
		count -= 8;
		out[len++] = (byte) (bits >> count);
	    }
	}

	byte[] result = new byte[len];
	System.arraycopy(out, 0, result, 0, len);
	return result;
    }
}
