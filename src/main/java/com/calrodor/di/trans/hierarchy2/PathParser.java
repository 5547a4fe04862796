/*
 * Turns a path expression such as $.store['book name'][0] into handler calls. A StringTokenizer
 * splits the text at whitespace, punctuation and registered name characters, and returns each
 * delimiter as its own token. parse requires a leading $, calls startHierarchy, then hands the
 * remaining tokens to parseElement. parseElement reports each .name or ['quoted'] segment as a
 * field, and each [digits], [] or enabled [*] as an index. Every consumed token, whitespace
 * included, advances the shared position counter.
 */
package com.calrodor.di.trans.hierarchy2;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.i18n.BaseMessages;

public class PathParser {

  private static final Class<?> messagesClass = PathParser.class;

  public static final String QUOTE = "'";
  private static final String WHITESPACE = "\t \n\r";
  public static final String ESCAPE = "\\";
  public static final String OPEN = "[";
  public static final String CLOSE = "]";
  public static final String ROOT = "$";
  public static final String DOT = ".";
  public static final String WILDCARD = "*";

  private final PathHandler handler;
  private int position = 0;
  private boolean wildcardEnabled = false;
  /**
   * Each character of every registered name also becomes a delimiter. A bracketed token equal to
   * one of these opens a quoted name that runs to the same token.
   */
  private Set<String> registeredNames;

  public PathParser( PathHandler handler ) {
    this.handler = handler;
    this.registeredNames = new HashSet<String>();
    this.setWildcardEnabled( false );
    // The single quote is always registered, so ['name'] works without setup.
    this.addName( QUOTE );
  }

  public PathParser addName( String name ) {
    this.registeredNames.add( name );
    return this;
  }

  public PathParser setWildcardEnabled( boolean wildcardEnabled ) {
    this.wildcardEnabled = wildcardEnabled;
    return this;
  }

  public int getPosition() {
    return this.position;
  }

  /**
   * An expression whose first non-whitespace token is not $ returns with no handler call, while an
   * empty or all-whitespace one throws.
   */
  public void parse( String expression ) throws KettleException {
    this.position = 0;

    StringBuilder delim = new StringBuilder();
    delim.append( WHITESPACE );
    delim.append( ESCAPE );
    delim.append( OPEN );
    delim.append( CLOSE );
    delim.append( ROOT );
    delim.append( DOT );
    delim.append( WILDCARD );
    for ( String name : this.registeredNames ) {
      delim.append( name );
    }

    StringTokenizer parser = new StringTokenizer( expression, delim.toString(), true );
    String root = nextSignificantToken( parser );
    if ( root == null ) {
      throw new KettleException(
        BaseMessages.getString( PathParser.messagesClass, "Hierarchical.NoRoot.Error" ) );
    } else if ( !ROOT.equals( root ) ) {
      return;
    }

    this.handler.startHierarchy();
    while ( parser.hasMoreTokens() ) {
      parseElement( parser );
    }
  }

  private void parseElement( StringTokenizer parser ) throws KettleException {
    // . | [
    String delimiter = nextSignificantToken( parser );
    // The token right after a dot is taken as is, without skipping whitespace, so "$. a" fails the
    // word check below.
    if ( DOT.equals( delimiter ) && parser.hasMoreTokens() ) {
      String name = parser.nextToken();
      this.position += name.length();
      if ( !name.matches( "\\w+" ) ) {
        throw new KettleException( BaseMessages.getString( PathParser.messagesClass,
          "Hierarchical.Unexpected.Character.Error" ) );
      }
      // $.name
      this.handler.addField( name, QUOTE );
    } else if ( OPEN.equals( delimiter ) && parser.hasMoreTokens() ) {
      // $[index]
      String index = nextSignificantToken( parser );
      // $[] has no content and is reported as addIndex(null) without any further closing check.
      if ( CLOSE.equals( index ) ) {
        this.handler.addIndex( null );
      } else {
        if ( index != null ) {
          // Example: [12] reports "12", and [*] reports "*" only when wildcards are enabled.
          if ( ( wildcardEnabled && WILDCARD.equals( index ) ) || index.matches( "\\d+" ) ) {
            this.handler.addIndex( index );
          } else {
            if ( this.registeredNames.contains( index ) ) {
              // For ['a b'] the opening quote is the index token and readUntil collects "a b" up
              // to the next quote; that quote is passed on as the field's delimiter.
              String name = readUntil( parser, index );
              this.handler.addField( name, index );
            } else if ( !WILDCARD.equals( index ) ) {
              // A disabled [*] adds nothing, as JSON Input filters hold it; any other word is refused.
              throw new KettleException( BaseMessages.getString( PathParser.messagesClass,
                "Hierarchical.Unexpected.Character.Error" ) );
            }
          }
        } else {
          throw new KettleException( BaseMessages.getString( PathParser.messagesClass,
            "Hierarchical.More.Open.Characters.Error" ) );
        }
        // Every bracket form except [] must end with ], so [0 or [0 1] throws here.
        String close = nextSignificantToken( parser );
        if ( !CLOSE.equals( close ) ) {
          throw new KettleException( BaseMessages.getString( PathParser.messagesClass,
            "Hierarchical.Closing.Character.Missing.Error" ) );
        }
      }
    } else {
      throw new KettleException( BaseMessages.getString( PathParser.messagesClass, "Hierarchical.Unexpected.Error" ) );
    }
  }

  private String readUntil( StringTokenizer parser, String delimiter ) {
    StringBuilder value = new StringBuilder();
    while ( parser.hasMoreTokens() ) {
      String next = parser.nextToken();
      this.position += next.length();
      if ( delimiter.equals( next ) ) {
        break;
      } else {
        value.append( next );
        // The backslash is kept together with the token after it, so 'a\'b' yields a\'b and the
        // escaped quote does not end the name.
        if ( ESCAPE.equals( next ) && parser.hasMoreTokens() ) {
          String escaped = parser.nextToken();
          this.position += escaped.length();
          value.append( escaped );
        }
      }
    }
    return value.toString();
  }

  public String nextSignificantToken( StringTokenizer tokener ) {
    while ( tokener.hasMoreTokens() ) {
      String token = tokener.nextToken();
      this.position += token.length();
      // Whitespace tokens are single characters, since each is a delimiter, and they only add to
      // the position.
      if ( !token.matches( "\\s+" ) ) {
        return token;
      }
    }
    return null;
  }
}
