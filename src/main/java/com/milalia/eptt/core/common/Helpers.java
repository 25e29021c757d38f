/*
 * Static helpers for hex conversion, byte/string conversion and user and group name limits. The
 * shared setting is systemEncoding. setSystemEncoding switches it between UTF-8 and ISO-8859-1.
 * The conversions that take no encoding argument, the length limits and the name validators all
 * read it, so their results change once it is set. The name validators first check character and
 * byte counts against the current encoding. They then check that every character can be encoded
 * and is on the allowed list for that encoding.
 */
package com.milalia.eptt.core.common;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class Helpers {
	
	/**
	 * Compared by reference against systemEncoding, so each check only tests which of the two
	 * shared instances is selected.
	 */
	private static Charset iso88591charset = Charset.forName("ISO-8859-1");
	private static Charset utf8charset = Charset.forName("UTF-8");
	
	// default to this in case its never configured
	private static Charset systemEncoding = iso88591charset;

	/**
	 * Converts the whole array; a null array throws on value.length.
	 */
	public static String toHexString(byte[] value) {
		return toHexString(value, 0, value.length);
	}
	
	/**
	 * Reads value[offset] to value[offset+len-1] and emits two uppercase hex digits per byte, so
	 * len bytes give 2*len characters.
	 */
	public static String toHexString(byte[] value, int offset, int len) {
		// Lookup table filled with '0'..'9' then 'A'..'F', indexed by a nibble value 0..15.
		final char hexValues[] = new char[16];
		int i;
		
		for (i = 0; i < 10; i++)
			hexValues[i] = (char)('0'+i);
		for (i = 0; i < 6; i++)
			hexValues[i+10] = (char)('A'+i);
		
		StringBuilder sb = new StringBuilder();
		for (i = offset; i < (offset + len); i++) {
			int v = value[i];
			// Example: byte 0xFF reads as -1, becomes 255, and emits table[15] twice, giving "FF";
			// 0x0A gives 0 and 10, "0A".
			if (v < 0) v += 256;  // byte values above 127 go negative...
			sb.append(hexValues[v/16]);
			sb.append(hexValues[v%16]);
		}
		return sb.toString();
	}
	
	// adds leading 0s to make 8 chars for a sizeof(int)
	public static String toFixedHexString(int in) {
		// Integer.toHexString gives lowercase digits with no sign, so a negative int is already 8
		// digits: -1 gives "0xffffffff", and 255 pads to "0x000000ff".
		String out = Integer.toHexString(in);
		while (out.length() < 8) {
			out = "0" + out;
		}
		return "0x" + out;
	}
	
	public static byte[] toBytes(String value) {
		if (value == null)
			return null;
		
		// "012345" -> { 0x1, 0x23, 0x45 }
		// "936898010b0c400300a5702ada811f01" -> { 0x93, 0x68, ... 0x1f, 0x01 }
		int len = value.length();
		// Expects an even length: each pass takes two characters, and a trailing odd character
		// would push substring past the end.
		byte[] result = new byte[len/2];
		for (int i = 0, j = 0; i < len; i += 2, j++) {
			String x = value.substring(i, i+2);
			try {
				// A pair that is not valid hex is skipped, leaving that result byte at 0, so the
				// output length is still len/2.
				result[j] = (byte)Integer.parseInt(x, 16);
			}
			catch (NumberFormatException nfe) {
				// Just skip this one
			}
		}
		
		return result;
	}
	
	public static void setSystemEncoding(String preferredEncoding) {
		// Only "utf8" and "iso-latin-1" are recognised; any other value, including null, leaves
		// the current encoding unchanged.
		if ("utf8".equals(preferredEncoding))
			systemEncoding = utf8charset;
		else if ("iso-latin-1".equals(preferredEncoding))
			systemEncoding = iso88591charset;
	}
	
	public static String getSystemEncoding() {
		// Anything other than the UTF-8 instance reports "iso-latin-1", matching the strings
		// setSystemEncoding accepts.
		if (systemEncoding == utf8charset)
			return "utf8";
		else
			return "iso-latin-1";
	}
	
	public static String byteArrayToString(byte[] bytes) {
		return new String(bytes, systemEncoding);
	}
	
	public static String byteArrayToString(byte[] bytes, int index, int length) {
		return new String(bytes, index, length, systemEncoding);
	}
	
	// specified
	public static String byteArrayToString(byte[] bytes, int index, int length, String encoding) {
		String result;
		if ("utf8".equals(encoding)) {
			result = new String(bytes, index, length, utf8charset);
		} else {
			result = new String(bytes, index, length, iso88591charset);
		}
		return result;
	}
	
	public static byte[] stringToByteArray(String str) {
		return str.getBytes(systemEncoding);
	}
	
	// specified
	public static byte[] stringToByteArray(String str, String encoding) {
		byte[] result;
		if ("utf8".equals(encoding)) {
			result = str.getBytes(utf8charset);
		} else {
			result = str.getBytes(iso88591charset);
		}
		return result;
	}
	
	public static int getUsernameLenMax() {
		// These limits match the checks in isValidUsername, which must change with them.
		return (systemEncoding == utf8charset ? 24 : 16);
	}
	
	public static int getUsernameBytesMax() {
		return (systemEncoding == utf8charset ? 72 : 16);	
	}
	
	/**
	 * Under UTF-8 both the char count (UTF-16 units) and the encoded byte count are capped. Under
	 * ISO-8859-1 each char is one byte, so the length check alone bounds the bytes.
	 */
	static boolean isValidUsername(String username) {
		if (systemEncoding == utf8charset) {
			if (username.length() > 24) {
				return false;
			}
			if (stringToByteArray(username).length > 72) {
				return false;
			}
		}
		else if (systemEncoding == iso88591charset) {
			if (username.length() > 16) {
				return false;
			}
		}
		
		return (isStringValidUserOrGroupName(username));
	}
	
	public static int getGroupNameLenMax() {
		return (systemEncoding == utf8charset ? 24 : 16);
	}
	
	public static int getGroupNameBytesMax() {
		return (systemEncoding == utf8charset ? 72 : 16);	
	}
	
	/**
	 * Same limits as isValidUsername; a group name passes or fails exactly as a username would.
	 */
	static boolean isValidGroupName(String groupName) {
		if (systemEncoding == utf8charset) {
			if (groupName.length() > 24) {
				return false;
			}
			if (stringToByteArray(groupName).length > 72) {
				return false;
			}
		}
		else if (systemEncoding == iso88591charset) {
			if (groupName.length() > 16) {
				return false;
			}
		}

		return (isStringValidUserOrGroupName(groupName));
	}
	
	private static boolean isStringValidUserOrGroupName(String value) {
		CharsetEncoder encoder = systemEncoding.newEncoder();
		
		// Rejects characters the encoding cannot represent; under ISO-8859-1 that is anything
		// above U+00FF.
		if (!encoder.canEncode(value)) {
			return false;
		}
		
		// i advances by one char. For a character outside the Basic Multilingual Plane,
		// codePointAt first sees the full code point and then the lone low surrogate, and both are
		// above 255 and accepted.
		for (int i = 0; i < value.length(); i++) {
			if (systemEncoding == utf8charset) {
				if (!isUtf8CharacterValidUserOrGroupName(value.codePointAt(i))) {
					return false;
				}
			}
			else if (systemEncoding == iso88591charset) {
				if (!isIsoLatin1CharacterValidUserOrGroupName(value.charAt(i))) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	public static boolean stringEqualsNoSpace(String str1, String str2) {
		if (str1 == null || str2 == null) {
			return false;
		}
		// replaceAll takes a regex, but a single space matches only U+0020; tabs and other
		// whitespace are kept. Example: "a b" and "ab " compare equal.
		String str1Compare = str1.replaceAll(" ", "");
		String str2Compare = str2.replaceAll(" ", "");
		return (str1Compare.equals(str2Compare));
	}
	
	/**
	 * Exact, case-sensitive match on name; every slot in list must be non-null.
	 */
	public static boolean hasDuplicateUsername(Participant[] list, Participant p ) {
		for (int i = 0; i < list.length; i ++ ) {
			if (list[i].name.equals(p.name)) { 
				return true;
			}
		}
		return false;
	}
	
	public static int getGroupNameByteDisplayLenMax() {
		return 99;
	}
	
	public static int getGroupNameDisplayLenMax() {
		return 33;
	}
	
	private static boolean isIsoLatin1CharacterValidUserOrGroupName(char character) {
		// Allows ASCII letters, digits and '.', plus Latin-1 letters U+00C0 to U+00FF except
		// U+00D7 and U+00F7.
		return ((character >= 'A' && character <= 'Z') ||
				(character >= 'a' && character <= 'z') ||
				(character >= '0' && character <= '9') ||
				(character == '.') ||
				(character >= '\u00c0' && character <= '\u00d6') ||
				(character >= '\u00d8' && character <= '\u00df') ||
				(character >= '\u00e0' && character <= '\u00f6') ||
				(character >= '\u00f8' && character <= '\u00ff'));
	}
	
	public static boolean isUtf8CharacterValidUserOrGroupName(int character) {
		// anything beyond Latin-1 is accepted
		return (character > 255 ||
				(character >= 'A' && character <= 'Z') ||
				(character >= 'a' && character <= 'z') ||
				(character >= '0' && character <= '9') ||
				(character == '.') ||
				(character == '!') ||
				(character == '#') ||
				(character == '$') ||
				(character == '&') ||
				(character == '\'') ||
				(character == '*') ||
				(character == '+') ||
				(character == '-') ||
				(character == '/') ||
				(character == '=') ||
				(character == '?') ||
				(character == '^') ||
				(character == '_') ||
				(character == '`') ||
				(character == '{') ||
				(character == '|') ||
				(character == '}') ||
				(character == '~') ||
				(character >= 192 && character <= 214) ||
				(character >= 216 && character <= 223) ||
				(character >= 224 && character <= 246) ||
				(character >= 248 && character <= 255));
	}
	
}
