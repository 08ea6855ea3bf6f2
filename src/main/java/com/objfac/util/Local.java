package com.objfac.util;

import java.text.MessageFormat;

/**
 * Message lookup. The key is itself the message text: no message file is read.
 */
public class Local {
  private Local() {
  }

  /**
   * The key comes back unchanged, so format treats the key itself as a MessageFormat pattern, and
   * quotes and braces in it take effect.
   */
  public static String getString(String key) {
    return key;
  }

  public static String format(String key, Object arg) {
    return MessageFormat.format(getString(key), new Object[] { arg });
  }

  public static String format(String key, Object arg1, Object arg2) {
    return MessageFormat.format(getString(key), new Object[] { arg1, arg2 });
  }
}
