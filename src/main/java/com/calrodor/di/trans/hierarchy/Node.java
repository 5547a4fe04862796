package com.calrodor.di.trans.hierarchy;

/**
 * A node containing a value.
 */
public class Node {

  protected Object value;

  /**
   * This node's {@link #value}. May return {@code null}.
   *
   * @return This node's {@link #value}. May return {@code null}.
   */
  public Object getValue() {
    return value;
  }

  /**
   * Set this node's value. A {@link DigestNode} is not accepted as a value.
   *
   * @param value This node's value.
   * @return this node (for method chaining), or {@code null} if {@code value} is a {@link DigestNode}.
   */
  public Node setValue( Object value ) {
    // A DigestNode is refused and the previous value kept. A caller that ignores the null return
    // will not notice the value was not stored.
    if ( value instanceof DigestNode ) {
      return null;
    } else {
      this.value = value;
      return this;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo( sb, 0 );
    return sb.toString();
  }

  /**
   * Appends a human-readable representation of this node to {@code sb}.
   *
   * @param sb          {@link StringBuilder} to append this node's representation to.
   * @param indentDist The indent distance.
   */
  public void appendTo( StringBuilder sb, int indentDist ) {
    // A null value appends "null".
    sb.append( value );
  }

}
