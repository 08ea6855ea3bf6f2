/*
 * Builds the indentation string once, at construction, and keeps the width beside it; both stay
 * fixed afterwards.
 */
package com.objfac.util;

/**
 * One level of indentation: a tab character, or tabWidth spaces.
 */
public class TabCalculator {
  private final int tabWidth;
  private final String tab;

  public TabCalculator(int tabWidth, boolean useTabs) {
    // The width is kept even when tabs are used, and a width of zero or less gives an empty string
    // of spaces.
    this.tabWidth = tabWidth;
    if (useTabs)
      tab = "\t";
    else {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < tabWidth; i++)
        buffer.append(' ');
      tab = buffer.toString();
    }
  }

  public String getTab() {
    return tab;
  }

  public int getTabWidth() {
    return tabWidth;
  }
}
