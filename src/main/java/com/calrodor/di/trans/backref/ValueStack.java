/*
 * Records the key or index taken at each level of one path evaluation, numbered from 1, so back
 * references can read them by level.
 */
package com.calrodor.di.trans.backref;

import java.util.Map;
import java.util.TreeMap;

public class ValueStack {

  /**
   * Count of levels pushed since the last reset; zero means empty.
   */
  public int depth = 0;
  private Map<Integer,Object> values;

  public ValueStack() {
    this.values = new TreeMap<Integer,Object>();
  }

  public void push( Object value ) {
    // Depth is raised before storing, so the first push lands at level 1, matching @1 and $1.
    depth++;
    values.put( depth, value );
  }

  /**
   * Renders the trace as text, e.g. pushes "a" then 2 give $['a'][2]; a level holding any other
   * type shows as [].
   */
  public String path() {
    StringBuilder sb = new StringBuilder();
    sb.append( "$" );
    for ( int i = 1; i <= depth; i++ ) {
      Object obj = values.get( i );
      sb.append( "[" );
      if ( obj instanceof String ) {
        sb.append( "'" );
        sb.append( obj );
        sb.append( "'" );
      } else if ( obj instanceof Integer ) {
        sb.append( obj );
      }
      sb.append( "]" );
    }
    return sb.toString();
  }

  public Object get( Integer val ) {
    return values.get( val );
  }

  public void reset() {
    this.depth = 0;
    this.values.clear();
  }

  public boolean isEmpty() {
    return depth == 0;
  }

}
