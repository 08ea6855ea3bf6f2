package com.objfac.walker;

/**
 * An external entity or notation declared in a DTD.
 */
public class Entity {
  private final String pubid;
  private final String sysid;
  private final String notation;
  private String absUrl;

  /**
   * The notation is null, as for an entity that is not unparsed.
   */
  public Entity(String pubid, String sysid) {
    this(pubid, sysid, null);
  }

  public Entity(String pubid, String sysid, String notation) {
    this.pubid = pubid;
    this.sysid = sysid;
    this.notation = notation;
  }

  public String getPubid() {
    return pubid;
  }

  public String getSysid() {
    return sysid;
  }

  /** The notation of an unparsed entity, or null. */
  public String getNotation() {
    return notation;
  }

  /** The resolved URL of the entity, once it is known. */
  public String getAbsUrl() {
    return absUrl;
  }

  /**
   * This is the only field that changes. It is null until set.
   */
  public void setAbsUrl(String absUrl) {
    this.absUrl = absUrl;
  }
}
