package com.calrodor.di.trans.backref;

import com.calrodor.di.trans.hierarchy.Node2;

public interface Step2 {

  /**
   * Resolves this path component below the given node, optionally creating missing nodes and recording the
   * resolved name or index on the stack.
   */
  public Node2 resolve( Node2 current, ValueStack stack, boolean expand );

  public Node2 follow( Node2 current );

}
