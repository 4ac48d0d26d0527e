package com.melnodor.sb.qt.runtime;

public enum Direction {
  /**
   * Lower To Greater
   */
  ASCENDING("ASC") {
    @Override
    public Direction reverse() {
      return DESCENDING;
    }
  },
  /**
   * Greater To Lower
   */
  DESCENDING("DESC") {
    @Override 
    public Direction reverse() {
      return ASCENDING;
    }
  },
  /**
   * Not Ordered
   */
  NONE("NONE") {
    @Override
    public Direction reverse() {
      // NONE has no reverse. With assertions disabled it returns NONE itself.
      assert false : "Attempted to call reverse on Direction.NONE";
      return NONE;
    }
  },
  /**
   * Greater To Lower or Lower to Greater
   */
  EQUAL("EQ") {
    // Equality is symmetric, so reversing it leaves it unchanged.
    @Override
    public Direction reverse() {
      return EQUAL;
    }
  },
  /**
   * Same as {@link Direction#EQUAL} but nulls are not matched.  This Direction is used
   * in Cursors.
   */
  EQUAL_NOT_NULL("EQ_NOT_NULL") {
    @Override
    public Direction reverse() {
      return EQUAL_NOT_NULL;
    }
  };

  private final String rep;

  private Direction(String shortHand) {
    rep = shortHand;
  }

  public abstract Direction reverse();

  /**
   * Prints the short form, so DESCENDING prints "DESC" rather than its constant name.
   */
  public String toString() {
    return rep;
  }
}
