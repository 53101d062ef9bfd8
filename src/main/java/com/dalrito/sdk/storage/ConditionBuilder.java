/*
 * Builds SQL condition text by alternating two objects: start() hands out the operand side, each
 * comparison returns the builder, and and() appends AND before handing the operand side back.
 */
package com.dalrito.sdk.storage;

public class ConditionBuilder
{
  private final ConditionOperands condition = new ConditionOperands(this);
  final StringBuilder sql = new StringBuilder();

  private ConditionBuilder ()
  {
  }

  public static ConditionOperands start ()
  {
    return new ConditionBuilder().condition;
  }

  public static String intCondition (String key, int value)
  {
    return start().equalsInt(key, value).toString();
  }

  public ConditionOperands and ()
  {
    sql.append(" AND ");
    return condition;
  }

  public String toString ()
  {
    return sql.toString();
  }
}
