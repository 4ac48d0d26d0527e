package com.melnodor.sb.qt.runtime;

/**
 * The possible operation types for a Delta or Sorted Delta output stream.
 */
public enum DeltaStreamOperation {
  /**
   * A row change caused by an INSERT statement.
   */
  INSERT,
  /**
   * A row change caused by a DELETE statement.
   */
  DELETE,
  /**
   * A row change caused by an UPDATE statement.
   */
  UPDATE;

  /**
   * @return The name of the given operation type, as a lower case String.
   */
  public String getName() {
    // Lowercases the constant name, so UPDATE gives "update".
    return this.name().toLowerCase();
  }
}
