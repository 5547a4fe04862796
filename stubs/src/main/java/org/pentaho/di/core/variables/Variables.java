// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.variables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Variables of one object. A name not set here is looked up in the parent space, and at the top of
 * the chain in the JVM's system properties.
 */
public class Variables implements VariableSpace {

  private final Map<String, String> values = new ConcurrentHashMap<>();
  private final VariableSpace parent;

  public Variables() {
    this( null );
  }

  public Variables( VariableSpace parent ) {
    this.parent = parent;
  }

  @Override
  public String getVariable( String name ) {
    if ( name == null ) {
      return null;
    }
    String value = values.get( name );
    if ( value == null ) {
      value = parent != null ? parent.getVariable( name ) : System.getProperty( name );
    }
    return value;
  }

  @Override
  public void setVariable( String name, String value ) {
    if ( value == null ) {
      values.remove( name );
    } else {
      values.put( name, value );
    }
  }

  @Override
  public String environmentSubstitute( String text ) {
    if ( text == null || !text.contains( "${" ) ) {
      return text;
    }
    StringBuilder result = new StringBuilder( text.length() );
    int from = 0;
    while ( from < text.length() ) {
      int start = text.indexOf( "${", from );
      int end = start < 0 ? -1 : text.indexOf( '}', start + 2 );
      if ( end < 0 ) {
        result.append( text, from, text.length() );
        break;
      }
      String value = getVariable( text.substring( start + 2, end ) );
      result.append( text, from, start ).append( value != null ? value : text.substring( start, end + 1 ) );
      from = end + 1;
    }
    return result.toString();
  }
}
