package com.objfac.walker;

import org.relaxng.datatype.ValidationContext;

/**
 * The context in which a walker checks text and attribute values.
 */
public interface DocumentContext extends ValidationContext {
}
