/*
 * Checks password strength: at least 8 code points, with at least one ASCII lowercase letter,
 * ASCII uppercase letter, ASCII digit and special character; null fails.
 */
package com.rallanor.stockmanagement;

import java.util.regex.Pattern;

final class PasswordRules {
  /**
   * SPECIAL matches any character that is not a letter, number, whitespace, separator or
   * control/format character, so "!" or "€" counts but a space does not.
   */
  private static final Pattern SMALL = Pattern.compile("[a-z]"),
      CAPITAL = Pattern.compile("[A-Z]"),
      NUMBER = Pattern.compile("[0-9]"),
      SPECIAL = Pattern.compile("[^\\p{L}\\p{N}\\s\\p{Z}\\p{C}]");

  /**
   * codePointCount counts a surrogate pair such as an emoji as one character toward the minimum of
   * 8.
   */
  static boolean valid(String password) {
    return password != null && password.codePointCount(0, password.length()) >= 8
        && SMALL.matcher(password).find()
        && CAPITAL.matcher(password).find()
        && NUMBER.matcher(password).find()
        && SPECIAL.matcher(password).find();
  }
}
