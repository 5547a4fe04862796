/*
 * Path step that descends into a MapNode, using a key read from its supplier on every call.
 */
package com.calrodor.di.trans.backref;

import java.util.function.Supplier;

import com.calrodor.di.trans.hierarchy.MapNode;
import com.calrodor.di.trans.hierarchy.Node;

public class StringStep implements Step {

  private final Supplier<String> keySupplier;

  public StringStep ( Supplier<String> keySupplier ) {
    this.keySupplier = keySupplier;
  }

  @Override
  public Node resolve( Node current, ValueStack stack, boolean expand ) {
    Object node = current.getValue();
    // In expand mode an empty node becomes a fresh MapNode, so writes can build objects that do
    // not exist yet.
    if ( node == null && expand ) {
      node = new MapNode();
      current.setValue( node );
    }

    if ( node instanceof MapNode ) {
      MapNode map = (MapNode) node;
      String key = keySupplier.get();      
      if ( stack != null ) {
        // The key is recorded before the lookup, even when no such child exists and nothing is
        // expanded.
        stack.push( key );
      }      
      if ( expand ) {
        return map.getOrCreate( key );
      }
      return map.getChild( key );
    }
    // An array or scalar here gives null even in expand mode.
    return null;
  }

  @Override
  public Node follow( Node current ) {
    if ( current.getValue() instanceof MapNode ) {
      MapNode map = (MapNode) current.getValue();
      // Removes the child under the supplied key and returns it.
      return map.removeChild( keySupplier.get() );
    }
    return null;
  }

}
