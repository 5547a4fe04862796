package com.calrodor.di.trans.hierarchy;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A container of {@linkplain Node nodes} associated by numeric index.
 */
public class ArrayNode extends Node implements Container, Iterable<Node> {

  /**
   * A TreeMap keeps entries in ascending index order and lets indices be sparse.
   */
  protected TreeMap<Integer, Node> elements = new TreeMap<Integer, Node>();

  /**
   * The last index in this array.  Indices are zero-based.  May return {@code null}.
   *
   * @return The last index in this array.  Indices are zero-based.  May return {@code null}.
   */
  public Integer lastIndex() {
    Integer idx = null;
    if ( elements.size() > 0 ) {
      idx = elements.lastKey();
    }
    return idx;
  }

  /**
   * Appends an empty {@linkplain Node node} to this array.
   *
   * @return The appended node.
   */
  public Node appendNode() {
    Integer last = lastIndex();
    // The next index is one past the highest one, not the element count. For keys {0, 5} this
    // gives 6.
    int next = ( last != null ) ? last + 1 : 0;
    return getOrCreate( next );
  }

  /**
   * The {@linkplain Node node} at {@code idx}.  A new {@linkplain Node node} is created if one does not already
   * exist.
   *
   * @param idx The index.
   * @return The {@linkplain Node node} at {@code idx}.
   */
  public Node getOrCreate( int idx ) {
    // The index is not range-checked, so any int, including a negative one, becomes a key.
    return elements.computeIfAbsent( idx, k -> new Node() );
  }

  /**
   * The {@linkplain Node node} at {@code idx}.  May return {@code null}.
   *
   * @param idx The index.
   * @return The {@linkplain Node node} at {@code idx}.
   */
  public Node getAt( int idx ) {
    return elements.get( idx );
  }

  /**
   * All indexed children.
   *
   * @return All indexed children.
   */
  public Set<Map.Entry<Integer, Node>> entries() {
    return elements.entrySet();
  }

  /**
   * Removes the {@linkplain Node node} at {@code idx}.  The {@linkplain Node node} (if any) is returned.
   * Subsequent elements (if any) are renumbered with a post-shift in indexed.
   * <p>
   * For example:<pre>{@code
   * // initial:
   * { 0 -> "A", 1 -> "B", 2 -> "C" }
   * // remove at 0 renumbers B, C down:
   * { 0 -> "B", 1 -> "C" }
   * }</pre>
   *
   * @param idx The index.
   * @return The {@linkplain Node node} at {@code idx}.
   */
  public Node removeAt( int idx ) {
    Node removed = elements.remove( idx );
    // The keys above idx are copied into a list first, because the loop below removes and
    // re-inserts entries in the map. Ascending order guarantees k - 1 is already free when k
    // moves. For example, {0, 2, 3} with 0 removed becomes {1, 2}. If idx is absent, higher keys
    // still shift down.
    Iterator<Integer> it = elements.keySet().stream().filter( k -> k > idx ).collect( Collectors.toList() ).iterator();
    while ( it.hasNext() ) {
      int k = it.next();
      Node n = elements.remove( k );
      if ( n != null ) {
        // Decrement > idx by 1.
        elements.put( k - 1, n );
      }
    }
    return removed;
  }

  @Override
  public void appendTo( StringBuilder sb, int indentDist ) {
    sb.append( "[" );
    if ( elements.size() > 0 ) {
      // Every index up to the last is written, with "null" for gaps. For example, {0 -> a, 2 -> c}
      // prints [a, null, c].
      for ( int i = 0; i <= elements.lastKey(); i++ ) {
        if ( i > 0 ) {
          sb.append( ", " );
        }
        Node node = elements.get( i );
        if ( node != null ) {
          node.appendTo( sb, indentDist + 1 );
        } else {
          sb.append( "null" );
        }
      }
    }
    sb.append( "]" );
  }

  @Override
  public Iterator<Node> iterator() {
    return new Iterator<Node>() {
      private int index = 0;
      // The bound is captured when the iterator is created. next() returns null for a gap index.
      final Integer last = lastIndex();

      @Override
      public boolean hasNext() {
        return last != null && index <= last;
      }

      public Node nextNode() {
        if ( hasNext() ) {
          return getAt( index++ );
        }
        throw new NoSuchElementException();
      }

      @Override
      public Node next() {
        return nextNode();
      }
    };
  }

  @Override
  public boolean isEmpty() {
    return elements.size() <= 0;
  }

  @Override
  public Iterator<Object> keyIterator() {
    return new Iterator<Object>() {
      int index = 0;
      Integer last = lastIndex();

      @Override
      public boolean hasNext() {
        return last != null && index <= last;
      }

      @Override
      public Object next() {
        if ( hasNext() ) {
          // Every index from 0 to last is yielded, including gaps, for which get returns null.
          return ( index++ );
        }
        throw new NoSuchElementException();
      }
    };
  }

  @Override
  public Node get( Object key ) {
    Node child = null;
    if ( key instanceof Number ) {
      // Keys that are not Numbers give null. Fractions are truncated, so 1.9 reads index 1.
      child = getAt( ( (Number) key ).intValue() );
    }
    return child;
  }

}
