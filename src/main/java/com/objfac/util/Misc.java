package com.objfac.util;

import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

public class Misc {
  private Misc() {
  }

  /**
   * Resolves a system id against the URL of the entity that names it. Without a usable base the
   * system id is returned as it is.
   */
  public static String getAbsUrl(String base, String relative) {
    if (base == null)
      return relative;
    try {
      // An absolute relative id resolves to itself. A malformed base or id falls back to the id
      // unchanged.
      return new URL(new URL(base), relative).toString();
    }
    catch (MalformedURLException e) {
      return relative;
    }
  }

  /** Appends everything the reader holds to buffer, then closes the reader. */
  public static void readContents(Reader reader, StringBuffer buffer) throws IOException {
    try {
      char[] chars = new char[4096];
      int n;
      // Only -1 ends the loop. A read of 0 characters just goes round again.
      while ((n = reader.read(chars)) >= 0)
        buffer.append(chars, 0, n);
    }
    finally {
      reader.close();
    }
  }

  public static boolean equalUrls(String url1, String url2) {
    // Two nulls count as equal.
    return url1 == null ? url2 == null : url1.equals(url2);
  }
}
