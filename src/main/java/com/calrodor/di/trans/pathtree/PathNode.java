/*
 * Builds a tree of keyed nodes, each with an optional value of type D, keyed by a field name, an
 * Integer index or the wildcard "*". getOrCreateChild creates children on demand and rejects a
 * wildcard that shares its parent with another key. countWildcards totals the wildcards in the
 * subtree and fails when they sit under more than one child branch, and appendTo renders the tree
 * as indented text.
 */
package com.calrodor.di.trans.pathtree;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.pentaho.di.i18n.BaseMessages;

public class PathNode<D> {

  private static Class<?> clazz = PathNode.class;

  protected Map<Object, PathNode<D>> children = new HashMap<Object, PathNode<D>>();

  protected D value;

  protected PathNode() {
  }

  public PathNode<D> getChild( Object key ) {
    return children.get( key );
  }

  protected PathNode<D> getOrCreateChild( Object key ) throws Exception {
    PathNode<D> child = children.computeIfAbsent( key, k -> new PathNode<>() );
    // The check runs after the insertion, so it fails both when "*" is added beside existing keys
    // and when a name is added beside an existing "*".
    if ( children.containsKey( "*" ) && children.size() > 1 ) {
      throw new Exception( BaseMessages.getString( clazz, "Hierarchical.Fixed.Wildcard.Error" ) );
    }
    return child;
  }

  protected PathNode<D> setValue( D value ) {
    this.value = value;
    return this;
  }

  public D getValue() {
    return value;
  }

  public boolean hasValue() {
    return value != null;
  }

  public boolean hasChildren() {
    return children.size() > 0;
  }

  public Map<Object, PathNode<D>> getChildren() {
    return children;
  }

  /**
   * Each child's subtree count is added, plus one when its key is "*"; branched counts the
   * children whose subtrees hold wildcards, so {a -> {* -> x}, b -> {* -> y}} throws on reaching
   * b.
   */
  public int countWildcards() throws Exception {
    int total = 0;
    int branched = 0;
    for ( Map.Entry<Object, PathNode<D>> en : children.entrySet() ) {
      if ( en.getKey().equals( "*" ) ) {
        total += 1;
      }
      int wc = en.getValue().countWildcards();
      total += wc;
      if ( wc > 0 ) {
        branched += 1;
      }
      if ( branched > 1 ) {
        throw new Exception( BaseMessages.getString( clazz, "Hierarchical.Diverge.Wildcards.Error" ) );
      }
    }
    return total;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    appendTo( sb, 0 );
    return sb.toString();
  }

  protected void appendTo( StringBuilder sb, int indentDist ) {
    // A leaf prints its value, with null printed as "null"; sibling order follows the HashMap and
    // so is unspecified.
    if ( !hasChildren() ) {
      sb.append( getValue() );
    } else {
      for ( Map.Entry<Object, PathNode<D>> en : children.entrySet() ) {
        sb.append( StringUtils.repeat( "  ", indentDist ) );

        sb.append( en.getKey() );
        PathNode<D> child = en.getValue();
        if ( child.hasChildren() ) {
          sb.append( " -> {\n" );
          child.appendTo( sb, indentDist + 1 );
          sb.append( StringUtils.repeat( "  ", indentDist ) );
          sb.append( "}\n" );
        } else {
          sb.append( " : " );
          child.appendTo( sb, indentDist + 1 );
          sb.append( "\n" );
        }
      }
    }
  }

}
