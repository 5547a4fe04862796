/*
 * Stores values at parsed paths: put runs PathParser with wildcards on, and PathBuilder answers
 * each field or index callback by descending from the shared root, so paths with a common prefix
 * share nodes. Exceptions inside callbacks are kept and rethrown as a KettleException before the
 * value is set.
 */
package com.calrodor.di.trans.pathtree;

import org.pentaho.di.core.exception.KettleException;

import com.calrodor.di.trans.hierarchy2.PathHandler;
import com.calrodor.di.trans.hierarchy2.PathParser;

public class PathTree<D> {

  protected PathNode<D> root = new PathNode<>();

  public PathTree<D> put( String path, D value ) throws KettleException {
    PathBuilder<D> builder = new PathBuilder<D>().withNode( root );
    PathParser parser = new PathParser( builder ).setWildcardEnabled( true );
    parser.parse( path );
    builder.checkError().getNode().setValue( value );
    return this;
  }

  /**
   * The count is discarded; the call only throws when wildcards diverge across branches.
   */
  public PathNode<D> getRoot() throws Exception {
    root.countWildcards();
    return root;
  }

  private static class PathBuilder<D> implements PathHandler {

    private PathNode<D> node;
    private Exception error;

    public PathBuilder<D> withNode( PathNode<D> node ) {
      this.node = node;
      return this;
    }

    public PathNode<D> getNode() {
      return node;
    }

    @Override
    public void startHierarchy() {
      // NADA
    }

    public PathBuilder<D> checkError() throws KettleException {
      if ( error != null ) {
        throw new KettleException( error );
      }
      return this;
    }

    @Override
    public void addField( String name, String delimiter ) {
      try {
        node = node.getOrCreateChild( name );
      } catch ( Exception ex ) {
        this.error = ex;
      }
    }

    @Override
    public void addIndex( String idx ) {
      try {
        // "*" stays a String key and digits become an Integer, so index 3 and a field named "3"
        // are separate children; a non-numeric index stores its NumberFormatException.
        Object wildcardOrNumber = ( idx.equals( "*" ) ) ? idx : Integer.parseInt( idx );
        node = node.getOrCreateChild( wildcardOrNumber );
      } catch ( Exception ex ) {
        this.error = ex;
      }
    }
  }
}
