package com.thaiopensource.relaxng.impl;

import com.objfac.walker.Entity;

import java.util.HashMap;

/**
 * The walker of a DTD. It also holds the DTD's notations and its parameter and general entities;
 * the first declaration of a name is the one that counts.
 */
public class DTDWalker extends PatternWalker {
  /**
   * Notations, parameter entities and general entities are kept apart, so a parameter entity and a
   * general entity may share a name.
   */
  private final HashMap notations = new HashMap();
  private final HashMap parameterEntities = new HashMap();
  private final HashMap generalEntities = new HashMap();

  public DTDWalker(PatternPool pool) {
    super(pool);
  }

  public boolean isDTD() {
    return true;
  }

  /** Answers true, and keeps the first declaration, when the notation was already declared. */
  public boolean addNotation(String name, Entity notation) {
    // Returns true for a duplicate and false for a new notation.
    if (notations.containsKey(name))
      return true;
    notations.put(name, notation);
    return false;
  }

  public Entity getNotation(String name) {
    return (Entity)notations.get(name);
  }

  /** The value is the replacement text as a String, or an external Entity. */
  public void addPE(String name, Object value) {
    // A later declaration is dropped, and unlike addNotation no duplicate is reported.
    if (!parameterEntities.containsKey(name))
      parameterEntities.put(name, value);
  }

  public Object getPE(String name) {
    // Null when the name was never declared.
    return parameterEntities.get(name);
  }

  public void addGE(String name, Object value) {
    if (!generalEntities.containsKey(name))
      generalEntities.put(name, value);
  }

  public Object getGE(String name) {
    return generalEntities.get(name);
  }
}
