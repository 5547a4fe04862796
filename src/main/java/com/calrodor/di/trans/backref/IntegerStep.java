/*
 * Path step that descends into an ArrayNode, using an index read from its supplier on every call.
 */
package com.calrodor.di.trans.backref;

import java.util.function.Supplier;

import com.calrodor.di.trans.hierarchy.ArrayNode;
import com.calrodor.di.trans.hierarchy.Node;

public class IntegerStep implements Step {

  private final Supplier<Integer> indexSupplier;

  public IntegerStep( Supplier<Integer> indexSupplier ) {
    this.indexSupplier = indexSupplier;
  }

  @Override
  public Node resolve( Node current, ValueStack stack, boolean expand ) {
    // In expand mode an empty node becomes a fresh ArrayNode, so writes can build arrays that do
    // not exist yet.
    Object node = current.getValue();
    if ( node == null && expand ) {
      node = new ArrayNode();
      current.setValue( node );
    }

    if ( node instanceof ArrayNode ) {
      ArrayNode list = (ArrayNode) node;
      Integer index = indexSupplier.get();
      // A null index means "next free": with lastIndex 4 it becomes 5, and on an empty array it
      // becomes 0.
      if ( index == null ) {
        index = list.lastIndex();
        index = index != null ? index + 1 : 0;
      } 
      // The index actually used is recorded, so later @ references see 5 rather than the null
      // given by [].
      if ( stack != null ) {
        stack.push( index );
      }        
      if ( expand ) {
        return list.getOrCreate( index );
      }
      return list.get( index );
    }
    
    // A map or scalar here gives null even in expand mode; existing values are never replaced.
    return null;
  }

  @Override
  public Node follow( Node current ) {
    // Removes and returns the element at the supplied index.
    if ( current.getValue() instanceof ArrayNode ) {
      ArrayNode list = (ArrayNode) current.getValue();
      Integer index = indexSupplier.get();
      // [] or an unresolved row index addresses no existing element
      return index != null ? list.removeAt ( index ) : null;
    }
    return null;
  }
}
