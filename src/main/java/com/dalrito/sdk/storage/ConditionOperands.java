/*
 * Writes one comparison into the shared builder's text and returns the builder, so calls chain as
 * start().equalsInt(...).and().lessOrEqualLong(...).
 */
package com.dalrito.sdk.storage;

import java.util.Iterator;

public class ConditionOperands
{
  final ConditionBuilder builder;

  ConditionOperands (ConditionBuilder builder)
  {
    this.builder = builder;
  }

  public ConditionBuilder equalsInt (String key, int value)
  {
    builder.sql.append(key).append('=').append(value);
    return builder;
  }

  public ConditionBuilder lessOrEqualLong (String key, long value)
  {
    builder.sql.append(key).append("<=").append(value);
    return builder;
  }

  public ConditionBuilder equalsString (String key, String value)
  {
    // Quotes inside the value are doubled so it stays one SQL string literal.
    builder.sql.append(key).append("='").append(String.valueOf(value).replace("'", "''")).append('\'');
    return builder;
  }

  /**
   * Writes at most max items by their toString form, e.g. max 2 over a, b, c gives key IN (a, b);
   * a negative max still writes the first item.
   */
  public ConditionBuilder inList (String key, Iterator items, int max)
  {
    if (max != 0 && items.hasNext()) {
      builder.sql.append(key).append(" IN (").append(items.next());
      int i = 1;
      while (items.hasNext() && i < max) {
        builder.sql.append(", ");
        builder.sql.append(items.next());
        i++;
      }
      builder.sql.append(')');
      return builder;
    }
    else {
      // With max 0 or no items it writes 0=1, which no row satisfies, instead of an empty IN list.
      builder.sql.append("0=1");
      return builder;
    }
  }

  public String toString ()
  {
    // Reached when and() was the last call, e.g. start().equalsInt(k, 1).and().toString(), so an
    // unfinished condition cannot become text.
    throw new IllegalStateException("Condition is missing an operand after a boolean operator");
  }
}
