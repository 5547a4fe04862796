package com.calrodor.di.trans.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.pathtree.PathNode;
import com.calrodor.di.trans.pathtree.PathTree;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.pentaho.di.core.util.Utils;

/**
 * Iterates over the values at the specified path in the json document. Only parses as much of the document as
 * needed for the next value.
 */
public class JsonStreamReader {

  protected List<Object> paths;
  protected PathNode<Object> filter;

  private static final Logger logger = LogManager.getLogger( JsonStreamReader.class );

  /**
   * With no filters, each result is read in full.
   */
  public JsonStreamReader( String expression ) throws Exception {
    this( expression, new String[] {} );
  }

  public JsonStreamReader( String expression, String... filters ) throws Exception {

    // An empty expression selects the document root.
    if ( Utils.isEmpty( expression ) ) {
      expression = "$";
    }

    PathTree<Object> tree = new PathTree<>();
    // Only the shape of the path is used. The stored value stays null.
    tree.put( expression, null );

    PathNode<Object> path = tree.getRoot();

    // the first element matches any index '*'
    LinkedList<Object> pathElements = new LinkedList<>();
    // This leading "*" is popped into the bottom frame of each iterator, so pending starts at the
    // first real path element.
    pathElements.add( "*" );
    collectPaths( path, pathElements );
    paths = Collections.unmodifiableList( pathElements );

    filter = JsonConverter.buildFilter( filters );
  }

  private void collectPaths( PathNode<Object> parent, List<Object> paths ) {
    if ( parent.hasChildren() ) {

      // Only the first child at each level is followed. The expression is treated as a single
      // linear path.
      Map.Entry<Object, PathNode<Object>> child = parent.getChildren().entrySet()
        .stream().findFirst().get();

      paths.add( child.getKey() );
      collectPaths( child.getValue(), paths );
    }
  }

  public Iterator<DigestNode> iterate( final InputStream inputStream ) throws Exception {
    return new ResultIterator( inputStream );
  }

  /**
   * frames holds the open structures along the matched path, pending holds the path elements not
   * yet entered, and skipping means the parser is inside a frame looking for the member that
   * matches.
   */
  public class ResultIterator implements Iterator {
    private JsonParser parser;
    private LinkedList<Frame> frames = new LinkedList<>();
    private LinkedList<Object> pending = new LinkedList<>( paths );
    private boolean skipping = false;
    private DigestNode nextResult;

    public ResultIterator( final InputStream inputStream ) throws Exception {
      parser = new JsonFactory().createParser( inputStream );
      // Bottom frame with no opening token, so the root structure is pushed above it.
      frames.add( new Frame( null, pending.pop() ) );
    }

    @Override
    public boolean hasNext() {
      // Caches the read-ahead, so hasNext can be called repeatedly without consuming a result.
      if ( nextResult != null ) {
        return true;
      }

      try {
        nextResult = readNext();

        return nextResult != null;
      } catch ( Exception e ) {
        logger.error( "Unable to return a boolean if iterator has more results" );

        // Iterator methods cannot throw checked exceptions, so parse errors are wrapped.
        throw new RuntimeException( e );
      }
    }

    /**
     * Returns null at the end instead of throwing NoSuchElementException.
     */
    public DigestNode takeNext() {
      try {
        if ( nextResult == null ) {
          hasNext();
        }

        return nextResult;
      } finally {
        // Clears the cache so each result is handed out only once.
        nextResult = null;
      }
    }

    /**
     * read in the next parsable object
     * from the json document, or null if the
     * end of the document has been reached.
     */
    protected DigestNode readNext() throws Exception {
      // Jackson closes the parser when it reaches end of input, which ends this loop.
      while ( !parser.isClosed() ) {
        // advance to the next object place
        if ( advance() ) {
          return readResult();
        }
      }

      return null;
    }

    /**
     * Move pointer to the next location.
     *
     * @return true the parser is on an object that can be parsed
     * @throws Exception
     */
    @SuppressWarnings ( "squid:S1871" ) // they are different, conditional has more precision
    protected boolean advance() throws Exception {
      JsonToken current = null;
      parser.nextToken();

      // end of doc reached
      if ( parser.currentToken() == null ) {
        return false;
      }

      // end of object reached. pop it off the stack
      if ( parser.currentToken().isStructEnd() ) {
        Frame currentFrame = frames.pop();
        // Puts the frame's path element back so that a later sibling structure at the same depth
        // can match it again.
        pending.push( currentFrame.getValue() );
        JsonToken start = currentFrame.getToken();

        if ( ( JsonToken.START_OBJECT.equals( start ) && JsonToken.END_OBJECT.equals( parser.currentToken() ) )
          || ( JsonToken.START_ARRAY.equals( start ) && JsonToken.END_ARRAY.equals( parser.currentToken() ) ) ) {
          return false;
        } else {
          throw new Exception( String.format( "JSON Parse Error: Open (%s) and Close (%s) Mistmatch!",
            start,
            parser.currentToken() ) );
        }
      }

      // inside an opened object or array: move to the
      // member that matches the current path element
      // and skip the others
      if ( skipping ) {
        Frame skip = frames.peek();

        if ( JsonToken.START_OBJECT.equals( skip.getToken() ) ) {
          // make sure the current token is a field
          if ( !JsonToken.FIELD_NAME.equals( parser.currentToken() ) ) {
            throw new Exception( String.format( "JSON Parse Error: Found (%s) when expecting a field name!",
              parser.currentToken() ) );
          }

          // check for a capture all or the current field name
          if ( "*".equals( skip.getValue() ) || parser.getCurrentName().equals( skip.getValue() ) ) {

            // Moves from the matched field name onto its value.
            current = parser.nextToken();

            // null is end of doc
            if ( current == null ) {
              return false;
            }

            // cursor is at the desired value
            // set to non-skipping and evaluate the
            // token
            skipping = false;
          } else {
            // skip to the end of this structured object value
            current = parser.nextToken();

            if ( current == null ) {
              return false;
            }

            skipCurrent();

            return false;
          }
        } else if ( JsonToken.START_ARRAY.equals( skip.getToken() ) ) {
          // nextIndex runs first and so counts every element, including wildcard ones. A match
          // needs the path element to equal the boxed Integer index. For [2], elements 0 and 1 are
          // skipped and element 2 is entered.
          if ( skip.getValue().equals( skip.nextIndex() ) || "*".equals( skip.getValue() ) ) {
            skipping = false;
          } else {
            // skip this element of the array
            skipCurrent();

            return false;
          }
        }
      }

      // all path elements are matched: the parser is
      // on a result value
      if ( pending.isEmpty() && !skipping ) {
        // Keeps skipping after a result, because readResult consumes the value and the scan then
        // continues with its siblings. With a trailing "*", every element becomes a result.
        skipping = true;
        return true;
      } else if ( parser.currentToken().isStructStart() ) {
        // Descends into a structure while path elements remain, consuming the next element.
        frames.push( new Frame( parser.currentToken(), pending.pop() ) );
        skipping = true;
        return false;
      }

      // token is not structured: a matched scalar cannot hold the
      // remaining path elements, so go back to skipping its siblings
      skipping = true;
      return false;
    }

    /**
     * Skip over the current value.
     */
    protected void skipCurrent() throws Exception {
      JsonConverter.skipValue( parser );
    }

    /**
     * The filter is applied to each result as it is read.
     */
    protected DigestNode readResult() throws Exception {
      DigestNode result = new DigestNode();
      result.setValue( JsonConverter.readValue( parser, filter ) );
      return result;
    }

    @Override
    public Object next() {
      return takeNext();
    }
  }

  private static class Frame {
    private JsonToken token;
    /**
     * Counts the array elements seen in this frame.
     */
    private int index = 0;
    private Object value;

    public Frame( final JsonToken token, final Object value ) {
      this.token = token;
      this.value = value;
    }

    public JsonToken getToken() {
      return token;
    }

    public int getIndex() {
      return index;
    }

    public int nextIndex() {
      return index++;
    }

    public Object getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.format( "%s %s", getToken(), getValue() );
    }
  }
}
