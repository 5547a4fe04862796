package com.calrodor.di.trans.hierarchy;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.pentaho.di.i18n.BaseMessages;

/**
 * Helper methods for working with nodes.
 */
public class NodeUtils {

  public static final Class<?> OWNER = NodeUtils.class;

  private NodeUtils() { }

  /**
   * Returns a copy of {@code node}, expanding node references into the return node.  The return nodes's digest is
   * recalculated.
   *
   * @param node The node to copy.
   * @return A copy of {@code node}, expanding node references into the return node.  The return nodes's digest is
   * recalculated.
   */
  public static DigestNode copy( Node node ) {
    DigestNode copy = new DigestNode();
    // The new DigestNode is both the digestion root and the node the top level is copied into. Its
    // digest starts null, so getDigest computes it from the copied contents on first use.
    copyInto( copy, node, copy );
    return copy;
  }

  /**
   * Helper method for {@link #copy(Node)} that does the real work.
   *
   * @param root The digestion root.
   * @param node The current node to copy.
   * @param copy The node into which the current node will be copied.
   */
  public static void copyInto( DigestNode root, Node node, Node copy ) {
    if ( node != null ) {
      if ( node instanceof ArrayNode ) {
        ArrayNode copiedArray = new ArrayNode();
        // Children keep their original indices, so gaps in a sparse array stay in the copy.
        for ( Map.Entry<Integer,Node> en : ( (ArrayNode) node ).entries() ) {
          Node copiedChild = copiedArray.getOrCreate( en.getKey() );
          copyInto( root, en.getValue(), copiedChild );
        }
        // The copied container becomes the value of copy. It is not a DigestNode, so setValue
        // accepts it.
        if ( copy != null ) {
          copy.setValue( copiedArray );
        }
      } else if ( node instanceof MapNode ) {
        MapNode copiedMap = new MapNode();
        for ( Map.Entry<String,Node> en : ( (MapNode) node ).entries() ) {
          Node copiedChild = copiedMap.getOrCreate( en.getKey() );
          copyInto( root, en.getValue(), copiedChild );
        }
        if ( copy != null ) {
          copy.setValue( copiedMap );
        }
      } else {
        if ( copy != null ) {
          Object value = node.getValue();
          // A value that is itself a node is expanded into copy rather than stored as a reference.
          // The copy therefore shares no Node instances with the source, only leaf values.
          if ( value instanceof Node ) {
            copyInto( root, (Node) value, copy );
          } else {
            copy.setValue( node.getValue() );
          }
        }
      }
    }
  }

  /**
   * Returns a digest of the {@linkplain Node nodes} contained within {@code root}.  The digest represents the
   * complete state of {@code root}, meaning that two nodes with the same digest contains identical data.
   *
   * @param root The root whose state is used to calculate the digest.
   * @return A digest of the {@linkplain Node nodes} contained within {@code root}.  The digest represents the
   * complete state of {@code root}, meaning that two nodes with the same digest contains identical data.
   */
  public static String hash( Node root ) {
    try {
      MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
      updateDigest( digest, root );
      byte[] bytes = digest.digest();
      // Each byte becomes two lowercase hex digits, so a SHA-256 result gives 64 characters. For
      // example, byte -1 becomes "ff".
      return IntStream.range( 0, bytes.length )
        .mapToObj( idx -> String.format( "%02x", bytes[ idx ] ) )
        .collect( Collectors.joining() );
    } catch ( NoSuchAlgorithmException ex ) {
      // SHA-256 is a required algorithm on every Java platform, so this is not expected in
      // practice.
      throw new RuntimeException( ex );
    }
  }

  /**
   * Updates {@code digest} with a hash of the {@linkplain Node nodes} under {@code root}.
   *
   * @param digest The digest to update.
   * @param root   The root of the {@linkplain Node nodes} to hash.
   */
  private static void updateDigest( MessageDigest digest, Node root ) {
    // Each key is fed before its child. Array keys come in ascending index order and map keys in
    // insertion order. Two maps with equal entries added in a different order therefore hash
    // differently. Every part is fed with a type tag and its length (a container with its entry
    // count), so different keys, values, types or nesting never feed the same bytes.
    if ( root instanceof ArrayNode ) {
      update( digest, 'A', ( (ArrayNode) root ).entries().size(), new byte[0] );
      ( (ArrayNode) root ).entries().forEach( en -> {
        update( digest, 'K', en.getKey().toString().getBytes( StandardCharsets.UTF_8 ) );
        updateDigest( digest, en.getValue() );
      } );
    } else if ( root instanceof MapNode ) {
      update( digest, 'M', ( (MapNode) root ).entries().size(), new byte[0] );
      ( (MapNode) root ).entries().forEach( en -> {
        update( digest, 'K', en.getKey().getBytes( StandardCharsets.UTF_8 ) );
        updateDigest( digest, en.getValue() );
      } );
    } else {
      Object o = root.getValue();
      if ( o == null ) {
        // A null value contributes the single byte 11.
        update( digest, 'N', new byte[]{ 11 } );
      } else if ( o instanceof Node ) {
        updateDigest( digest, (Node) o );
      } else if ( o instanceof String ) {
        update( digest, 'S', ( (String) o ).getBytes( StandardCharsets.UTF_8 ) );
      } else if ( o instanceof Long ) {
        update( digest, 'L', ( (Long) o ).toString().getBytes( StandardCharsets.UTF_8 ) );
      } else if ( o instanceof Double ) {
        // Raw IEEE bits are hashed, so 0.0 and -0.0 give different digests, while every NaN
        // collapses to one canonical bit pattern.
        long bits = Double.doubleToLongBits( (Double) o );
        update( digest, 'D', Long.toString( bits ).getBytes( StandardCharsets.UTF_8 ) );
      } else if ( o instanceof Timestamp ) {
        // Before Date, as a Timestamp is a Date: its text keeps the nanoseconds.
        update( digest, 'T', o.toString().getBytes( StandardCharsets.UTF_8 ) );
      } else if ( o instanceof Date ) {
        update( digest, 'd', Long.toString( ( (Date) o ).getTime() ).getBytes( StandardCharsets.UTF_8 ) );
      } else if ( o instanceof BigDecimal ) {
        BigDecimal bd = (BigDecimal) o;
        // The unscaled value and the scale are both fed. 1.0 (10, scale 1) and 1.00 (100, scale 2)
        // therefore digest differently.
        update( digest, 'B', bd.unscaledValue().toByteArray() );
        update( digest, 'b', Integer.toString( bd.scale() ).getBytes( StandardCharsets.UTF_8 ) );
      } else if ( o instanceof Boolean ) {
        update( digest, 'Z', ( (Boolean) o ).toString().getBytes( StandardCharsets.UTF_8 ) );
      } else if ( o instanceof byte[] ) {
        update( digest, 'Y', (byte[]) o );
      } else if ( o instanceof Serializable ) {
        // Any other serializable object is hashed via Java serialization.
        try ( ByteArrayOutputStream captureSerialized = new ByteArrayOutputStream() ) {
          try ( ObjectOutputStream oos = new ObjectOutputStream( captureSerialized ) ) {
            oos.writeObject( o );
            oos.flush();
            update( digest, 'O', captureSerialized.toByteArray() );
          }
        } catch ( Exception ex ) {
          throw new RuntimeException( ex );
        }
      } else {
        // Any value that is not handled above and is not Serializable makes the whole hash fail.
        throw new RuntimeException( BaseMessages.getString( OWNER, "HierarchicalUtil.Error.Unable.To.Encode" ) );
      }
    }
  }

  private static void update( MessageDigest digest, char type, byte[] bytes ) {
    update( digest, type, bytes.length, bytes );
  }

  private static void update( MessageDigest digest, char type, int length, byte[] bytes ) {
    digest.update( ByteBuffer.allocate( 5 ).put( (byte) type ).putInt( length ).array() );
    digest.update( bytes );
  }

}
