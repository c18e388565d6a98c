/*
 * Thin wrapper over Android's Base64, so the rest of the app decodes and encodes with the same
 * NO_WRAP flag.
 */
package dst.net.wcf;

/**
 * Base64 with the standard alphabet and no line breaks, as the server sends and expects it.
 */
public class Base64 {

	public static byte[] decode(String s) {
		// Malformed input makes Android's decoder throw IllegalArgumentException.
		return android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
	}

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
