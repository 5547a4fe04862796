package com.calrodor.di.trans.json;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.calrodor.di.trans.hierarchy.ArrayNode;
import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.hierarchy.MapNode;
import com.calrodor.di.trans.hierarchy.Node;
import com.calrodor.di.trans.pathtree.PathNode;
import com.calrodor.di.trans.pathtree.PathTree;
import com.calrodor.di.trans.serialization.FormatOptions;
import com.calrodor.di.trans.serialization.JsonCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.Timestamp;
import java.util.Date;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.pentaho.di.core.util.Utils;

public class JsonConverter implements JsonCodec {

  private static final Logger logger = LogManager.getLogger( JsonConverter.class );

  /**
   * Null options mean compact output. The cast selects the static overload rather than the
   * interface method.
   */
  public static String toJson( final DigestNode tree ) throws IOException {
    return serialize( tree, (SerializeOptions) null );
  }

  /**
   * Parse a string into a DigestNode
   */
  @Override
  public DigestNode parse( final String json ) throws IOException {
    DigestNode result = null;
    try ( JsonParser parser = new JsonFactory().createParser( json ) ) {
      result = new DigestNode();
      // The parser starts before the first token, so it is moved onto the root value. Empty input
      // leaves no token, and readValue then returns an empty Node.
      parser.nextToken();
      result.setValue( readValue( parser ) );
    }

    return result;
  }

  @Override
  public DigestNode parse( final InputStream jsonStream ) throws IOException {
    DigestNode result = null;
    try ( JsonParser parser = new JsonFactory().createParser( jsonStream ) ) {
      result = new DigestNode();
      parser.nextToken();
      result.setValue( readValue( parser ) );
    }

    return result;
  }

  public static Object readValue( final JsonParser parser ) throws IOException {
    return readValue( parser, null );
  }

  /**
   * Expects the parser on the first token of a value and leaves it on that value's last token.
   * Integers become Long and decimals become Double. A JSON null gives null, and any other
   * unhandled token gives an empty Node.
   */
  public static Object readValue( final JsonParser parser, final PathNode<Object> filter ) throws IOException {

    JsonToken token = parser.currentToken();

    if ( JsonToken.VALUE_TRUE.equals( token ) ) {
      return Boolean.TRUE;
    } else if ( JsonToken.VALUE_FALSE.equals( token ) ) {
      return Boolean.FALSE;
    } else if ( JsonToken.VALUE_NULL.equals( token ) ) {
      return null;
    } else if ( JsonToken.VALUE_STRING.equals( token ) ) {
      return parser.getValueAsString();
    } else if ( JsonToken.VALUE_NUMBER_INT.equals( token ) ) {
      return parser.getValueAsLong();
    } else if ( JsonToken.VALUE_NUMBER_FLOAT.equals( token ) ) {
      return parser.getValueAsDouble();
    } else if ( JsonToken.START_OBJECT.equals( token ) ) {
      MapNode object = new MapNode();

      // Stops at the closing brace or at end of input. Truncated input therefore returns the
      // fields read so far without an error.
      while ( ( token = parser.nextToken() ) != null && !JsonToken.END_OBJECT.equals( token ) ) {
        if ( JsonToken.FIELD_NAME.equals( token ) ) {

          String fieldName = parser.currentName();
          // Moves from the field name onto its value before matching and reading.
          parser.nextToken();

          PathNode<Object> match = resolve( filter, fieldName );

          if ( matches( filter, match ) ) {
            object.getOrCreate( fieldName )
              .setValue( readValue( parser, match ) );
          } else {
            skipValue( parser );
          }

        }
      }

      return object;
    } else if ( JsonToken.START_ARRAY.equals( token ) ) {
      ArrayNode array = new ArrayNode();
      int index = 0;

      while ( ( token = parser.nextToken() ) != null && !JsonToken.END_ARRAY.equals( token ) ) {
        // The index grows for skipped elements too, so filter indexes match positions in the
        // source array.
        PathNode<Object> match = resolve( filter, index++ );

        if ( matches( filter, match ) ) {
          array
            .appendNode()
            .setValue( readValue( parser, match ) );
        } else {
          skipValue( parser );
        }
      }

      return array;
    }

    return new Node();
  }

  /**
   * Returns null, meaning no filtering, when given null or only empty strings. Each filter path
   * ends in a node whose value is true.
   */
  public static PathNode<Object> buildFilter( final String... filters ) throws Exception {
    if ( filters == null ) {
      return null;
    }

    int filterCount = 0;
    PathTree<Object> tree = new PathTree<>();
    for ( String filter : filters ) {
      if ( !Utils.isEmpty( filter ) ) {
        tree.put( filter, true );
        filterCount++;
      }
    }

    if ( filterCount > 0 ) {
      return tree.getRoot();
    }

    return null;
  }

  private static boolean matches( final PathNode<Object> filter, final PathNode<Object> current ) {
    // A value is kept when there is no filter, when a child path matches, or when this filter node
    // ends a filter path. In that last case the null child is passed down, so everything below it
    // is kept.
    return filter == null || current != null || filter.getValue() != null;
  }

  private static PathNode<Object> resolve( final PathNode<Object> filter, final Object current ) {
    PathNode<Object> result = null;

    if ( filter != null ) {
      result = filter.getChild( current );

      if ( result == null ) {
        // An exact key or index takes priority over the wildcard.
        result = filter.getChild( "*" );
      }
    }

    return result;
  }

  /**
   * Expects the parser on a value's first token and leaves it on that value's last token. Scalars
   * and field names are already complete, so they are left as they are.
   */
  public static void skipValue( final JsonParser parser ) throws IOException {
    if ( parser.currentToken() == null ) {
      logger.debug( "Current token is null" );
    }

    if ( ( !parser.currentToken().isScalarValue() ) && !parser.currentToken().equals( JsonToken.FIELD_NAME ) ) {
      if ( parser.currentToken().isStructStart() ) {
        JsonToken end = parser.currentToken().equals( JsonToken.START_OBJECT ) ? JsonToken.END_OBJECT : JsonToken.END_ARRAY;

        while ( true ) {
          if ( parser.nextToken() == null ) {
            throw new IOException( "JSON Parse Error: Waiting for end array, but found no more tokens!" );
          }

          if ( end.equals( parser.currentToken() ) ) {
            break;
          }

          // The recursion skips nested structures. Field names inside objects fall through as
          // no-ops.
          skipValue( parser );
        }
      } else {
        // Reached for a closing token or any other token that cannot begin a value.
        throw new IOException( String.format( "JSON Parse Error: Found (%s) when it was not expected!", parser.currentToken() ) );
      }

    } else {
      logger.debug( "Token is not a structured value" );
    }
  }

  @Override
  public String serialize( Node jsonObject, FormatOptions options ) throws IOException {
    // Options must be a SerializeOptions or null. Any other FormatOptions type fails the cast.
    return serialize( jsonObject, (SerializeOptions) options );
  }

  /**
   * Serialize a node tree to Json
   */
  private static String serialize( final Node object, final SerializeOptions options ) throws IOException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    JsonGenerator generator = new JsonFactory().createGenerator( outputStream, JsonEncoding.UTF8 );

    if ( options != null && options.isPrettyPrint() ) {
      generator.useDefaultPrettyPrinter();
    }

    writeValue( object, generator );

    // Closing flushes the buffered output into the stream. It must happen before toByteArray.
    generator.close();

    return new String( outputStream.toByteArray(), StandardCharsets.UTF_8 );
  }

  /**
   * write a node into the current json generator
   */
  @SuppressWarnings( "unchecked" )
  private static void writeValue( final Node current, final JsonGenerator generator ) throws IOException {
    if ( current == null ) {
      generator.writeNull();
    } else if ( current instanceof MapNode ) {
      generator.writeStartObject();

      // Fields are written in the order entries() yields them.
      for ( Map.Entry<String, Node> entry : ( (MapNode) current ).entries() ) {
        generator.writeFieldName( entry.getKey() );
        writeValue( entry.getValue(), generator );
      }

      generator.writeEndObject();
    } else if ( current instanceof ArrayNode ) {
      generator.writeStartArray();

      for ( Node node : ( (ArrayNode) current ) ) {
        writeValue( node, generator );
      }

      generator.writeEndArray();
    } else {
      Object value = current.getValue();

      // A leaf that holds a node, such as a DigestNode wrapping a root, is written as that node.
      if ( value instanceof Node ) {
        writeValue( (Node) value, generator );
      } else if ( value instanceof String ) {
        generator.writeString( (String) value );
      } else if ( value instanceof Long ) {
        generator.writeNumber( (Long) value );
      } else if ( value instanceof Boolean ) {
        generator.writeBoolean( (Boolean) value );
      } else if ( value instanceof BigDecimal ) {
        generator.writeNumber( (BigDecimal) value );
      } else if ( value instanceof Double ) {
        generator.writeNumber( (Double) value );
      } else if ( value instanceof byte[] ) {
        // Jackson writes byte arrays as base64 text.
        generator.writeBinary( (byte[]) value );
      } else if ( value instanceof Date || value instanceof Timestamp ) {
        generator.writeString( value.toString() );
      } else {
        // Types not listed here, such as Integer or Float, are written as JSON null.
        generator.writeNull();
      }
    }
  }
}
