package com.calrodor.di.trans.backref;

import com.calrodor.di.trans.hierarchy.Node;

public interface Step {

  /**
   * Resolves this path component below the given node, optionally creating missing nodes and recording the
   * resolved name or index on the stack.
   */
  public Node resolve( Node current, ValueStack stack, boolean expand );

  public Node follow( Node current );

}
