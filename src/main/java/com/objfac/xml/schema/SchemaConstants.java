package com.objfac.xml.schema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SchemaConstants {
  private SchemaConstants() {
  }

  /**
   * A valid sample value for each built-in XML Schema datatype, by its local name. The string
   * types come first, so a search in order for a value that a datatype accepts finds them first.
   */
  public static final Map TYPE_VALUES;

  static {
    // The names and values alternate. The loop reads them two at a time, so an odd count would
    // throw while the class initializes.
    String[] pairs = {
      "string", "string",
      "token", "token",
      "normalizedString", "normalizedString",
      "language", "en",
      "Name", "name",
      "NCName", "ncname",
      "NMTOKEN", "nmtoken",
      "NMTOKENS", "nmtoken1 nmtoken2",
      "ID", "id",
      "IDREF", "id",
      "IDREFS", "id",
      "ENTITY", "entity",
      "ENTITIES", "entity",
      "QName", "qname",
      "NOTATION", "notation",
      "anyURI", "http://www.example.com/",
      "boolean", "true",
      "decimal", "1.5",
      "integer", "1",
      "nonPositiveInteger", "0",
      "negativeInteger", "-1",
      "nonNegativeInteger", "1",
      "positiveInteger", "1",
      "long", "1",
      "int", "1",
      "short", "1",
      "byte", "1",
      "unsignedLong", "1",
      "unsignedInt", "1",
      "unsignedShort", "1",
      "unsignedByte", "1",
      "float", "1.5",
      "double", "1.5",
      "duration", "P1D",
      "dateTime", "2001-01-01T00:00:00",
      "time", "00:00:00",
      "date", "2001-01-01",
      "gYearMonth", "2001-01",
      "gYear", "2001",
      "gMonthDay", "--01-01",
      "gDay", "---01",
      "gMonth", "--01",
      "hexBinary", "0F",
      "base64Binary", "AA==",
    };
    // Insertion order is kept because PatternWalker takes the first type that accepts its sample.
    // For example, an integer datatype rejects every value before "integer" (such as "1.5" and
    // "true") and is named integer.
    Map map = new LinkedHashMap();
    for (int i = 0; i < pairs.length; i += 2)
      map.put(pairs[i], pairs[i + 1]);
    // The map is read-only, and put throws.
    TYPE_VALUES = Collections.unmodifiableMap(map);
  }
}
