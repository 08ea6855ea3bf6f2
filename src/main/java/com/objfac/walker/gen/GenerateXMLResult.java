package com.objfac.walker.gen;

/**
 * The options chosen for a generated document.
 */
public class GenerateXMLResult {
  /** Prefix of the first namespace; "ns" when null or empty. */
  public String prefix;
  /** Take choices and the order of group members at random. */
  public boolean randomizeChoices;
  /** Seed the random choices anew each time, rather than repeat them from run to run. */
  public boolean randomSeed;
  /**
   * These two decide whether optional attributes and optional elements are written.
   */
  public boolean optionalAttributes;
  public boolean optionalElements;
  /** Copies of a repeated item. */
  public int repeatCount;
}
