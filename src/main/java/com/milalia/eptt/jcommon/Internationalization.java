/*
 * Checks user-entered text against a fixed set of allowed characters, and lists that set for code
 * points 0 to 255.
 */
package com.milalia.eptt.jcommon;

public class Internationalization
{
    private static char[] validChars = null;

    /**
     * An empty string passes; the first disallowed character fails the whole string.
     */
    public static boolean isStringValidUserInput(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!isCharacterValidUserInput(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The array is built once on first call and then cached. The 125 allowed code points fill the
     * front of the 256-slot array, and the remaining 131 slots keep the char value 0.
     */
    public static char[] getValidUserInputCharacters() {
        if (null == validChars) {
            validChars = new char[256];
            int len = 0;
            for (int i = 0; i < 256; i++) {
                if (isCharacterValidUserInput((char)i)) {
                    validChars[len++] = (char)i;
                }
            }
        }
        return validChars;
    }

    private static boolean isCharacterValidUserInput(char ch) {
        // ASCII letters, digits, '.' and Latin-1 letters (excluding the multiplication and division signs)
        if ( (ch >= 'A' && ch <= 'Z')
          || (ch >= 'a' && ch <= 'z')
          || (ch >= '0' && ch <= '9')
          || ch == '.'
          || (ch >= 192 && ch <= 214)
          || (ch >= 216 && ch <= 223)
          || (ch >= 224 && ch <= 246)
          || (ch >= 248 && ch <= 255) ) {
            return true;
        }

        return false;
    }
}
