package com.calrodor.di.trans.hierarchy;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A container of {@linkplain Node nodes} associated by string key.
 */
public class MapNode extends Node implements Container {

  /**
   * Insertion order is kept, and it determines both the appendTo output and the digest.
   */
  protected LinkedHashMap<String, Node> children = new LinkedHashMap<String, Node>();

  /**
   * The {@linkplain Node child node} associated with {@code name}.  May return an empty {@linkplain Node node}.
   *
   * @param name The name of the child node to get.
   * @return The {@linkplain Node child node} associated with {@code name}.
   */
  public Node getOrCreate( String name ) {
    // A missing child is created and stored, so it appears in entries() and in the digest even if
    // its value is never set.
    return children.computeIfAbsent( name, k -> new Node() );
  }

  /**
   * All named children.
   *
   * @return All named children.
   */
  public Set<Map.Entry<String, Node>> entries() {
    return children.entrySet();
  }

  /**
   * The {@linkplain Node child node} associated with {@code name}.  Returns {@code null} if none exists.
   *
   * @param name The name of the child node to get.
   * @return The {@linkplain Node child node} associated with {@code name}.
   */
  public Node getChild( String name ) {
    return children.get( name );
  }

  /**
   * Removes the {@linkplain Node child node} associated with {@code name} (if any).  The removed node is returned.
   *
   * @param name The name of the child node to remove.
   * @return The removed {@linkplain Node child node} (if any).
   */
  public Node removeChild( String name ) {
    return children.remove( name );
  }

  @Override
  public void appendTo( StringBuilder sb, int indentDist ) {
    sb.append( "{" );
    boolean first = true;
    for ( Map.Entry<String, Node> entry : children.entrySet() ) {
      if ( first ) {
        first = false;
      } else {
        sb.append( ", " );
      }

      sb.append( entry.getKey() );
      sb.append( " : " );

      Node child = entry.getValue();
      child.appendTo( sb, indentDist + 1 );
    }
    sb.append( "}" );
  }

  @Override
  public boolean isEmpty() {
    return children.isEmpty();
  }

  @Override
  public Iterator<Object> keyIterator() {
    // The keys are copied into a list, so the iterator is a snapshot that stays valid if children
    // are removed meanwhile.
    return children.keySet().stream().map( s -> (Object) s ).collect( Collectors.toList() ).iterator();
  }

  @Override
  public Node get( Object key ) {
    // The key is looked up by its string form, so Integer 3 finds "3". A null key throws
    // NullPointerException.
    return getChild( key.toString() );
  }
}
