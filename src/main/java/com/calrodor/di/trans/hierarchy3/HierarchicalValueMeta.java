/*
 * Kettle value-type plugin (type code 100) that lets rows carry DigestNode trees. Values come in
 * only from strings that parse as JSON or from values already of this type. They render as JSON
 * text or toString depending on the format mask, compare through DigestNode.NULL_SAFE_ORDER, and
 * are deep-copied on clone. Trees are serialized recursively: each value is a null flag, then a
 * type code, then either container entries or a scalar written with ValueMetaBase helpers.
 * readValue mirrors writeValue step by step, so any change to one needs the same change in the
 * other.
 */
package com.calrodor.di.trans.hierarchy3;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calrodor.di.trans.hierarchy.ArrayNode;
import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.hierarchy.MapNode;
import com.calrodor.di.trans.hierarchy.Node;
import com.calrodor.di.trans.hierarchy.NodeUtils;
import com.calrodor.di.trans.json.JsonConverter;
import com.calrodor.di.trans.serialization.JsonCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.pentaho.di.core.exception.KettleEOFException;
import org.pentaho.di.core.exception.KettleFileException;
import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.core.row.value.ValueMetaPlugin;
import org.pentaho.di.core.util.Utils;
import org.pentaho.di.i18n.BaseMessages;

@ValueMetaPlugin( id = HierarchicalValueMeta.TYPE_ID, name = "Hierarchical" )
public class HierarchicalValueMeta extends ValueMetaBase implements ValueMetaInterface {

  public static final Class<?> declaringClass = HierarchicalValueMeta.class;

  /**
   * Message key whose text is formatted with the source type and this type.
   */
  private final String errorKey = "Cannot.Convert.To.Hierarchical.Error";

  public static final String TYPE_ID = "100";

  // map - string keys
  private static final int STRING_MAP_TAG = -1;
  // array - integer indices
  private static final int INT_MAP_TAG = -2;

  /**
   * Derived from the plugin id so both stay equal; cloneValueData also matches the literal 100.
   */
  public static final int TYPE_CODE = Integer.parseInt( TYPE_ID );

  protected LogChannelInterface logChannel;

  public HierarchicalValueMeta() {
    this( null );
  }

  public HierarchicalValueMeta( String name ) {
    // The same null-safe order is given to the base class as this type's comparator.
    super( name, TYPE_CODE, DigestNode.NULL_SAFE_ORDER );
  }

  @Override
  public int getType() {
    return TYPE_CODE;
  }

  @Override
  public String getString( Object object ) throws KettleValueException {
    if ( object instanceof DigestNode ) {
      // Only a mask of "json", trimmed and in any case, yields JSON text; any other mask or none
      // uses toString.
      if ( Utils.isEmpty( getFormatMask() ) || !getFormatMask().trim().equalsIgnoreCase( "json" ) ) {
        return object.toString();
      } else {
        try {
          return JsonConverter.toJson( (DigestNode) object );
        } catch ( IOException ex ) {
          throw new KettleValueException( ex );
        }
      }
    } else if ( object == null ) {
      return null;
    } else {
      return super.getString( object );
    }
  }

  public String getCompatibleString( Object object ) throws KettleValueException {
    return getString( object );
  }

  public Object convertDataFromString( String string, ValueMetaInterface vmi, String nullIf, String ifNull, int trimType ) throws KettleValueException {
    // A null string gives null. When nullIf is non-empty, an empty string or one equal to nullIf
    // also gives null.
    if ( string == null || Objects.nonNull( nullIf ) && !nullIf.isEmpty() && ( string.isEmpty() || string.equals( nullIf ) ) ) {
      return null;
    } else {
      // The converter is chosen first, so a non-string type or text that is not JSON fails there
      // with the conversion message. The text is parsed twice, once to validate it and once to
      // build the tree.
      JsonCodec conv = selectConverter( vmi.getType(), string );
      switch ( vmi.getType() ) {
        case ValueMetaInterface.TYPE_STRING:
          try {
            return conv.parse( string );
          } catch ( Exception e ) {
            throw new KettleValueException( BaseMessages.getString( declaringClass, "Cannot.Convert.To.Hierarchical.From.String.Error" ), e );
          }
        default:
          throw new KettleValueException( String.format( BaseMessages.getString( declaringClass, errorKey ), vmi.getType(), getType() ) );

      }
    }
  }

  private JsonCodec selectConverter( int valueType, String string ) throws KettleValueException {
    switch ( valueType ) {
      case ValueMetaInterface.TYPE_STRING:
        if ( isJson( string ) ) {
          return new JsonConverter();
        } else {
          throw new KettleValueException( String.format( BaseMessages.getString( declaringClass, errorKey ), valueType, getType() ) );
        }
      default:
        throw new KettleValueException( String.format( BaseMessages.getString( declaringClass, errorKey ), valueType, getType() ) );
    }
  }

  private boolean isJson( String string ) {
    // Trailing tokens fail the check, so text such as {"a":1} x is rejected rather than accepted
    // after its first value.
    ObjectMapper mapper = new ObjectMapper().enable( DeserializationFeature.FAIL_ON_TRAILING_TOKENS );
    try {
      mapper.readTree( string );
    } catch ( IOException e ) {
      return false;
    }
    return true;

  }

  @Override
  public Object convertData( ValueMetaInterface vmi, Object object ) throws KettleValueException {
    switch ( vmi.getType() ) {
      case ValueMetaInterface.TYPE_STRING:
        // String sources are turned into text by their own meta and then parsed. Values already of
        // this type pass through as the same object, and every other type is rejected.
        return convertDataFromString( vmi.getString( object ), vmi, null, null, 0 );
      default:
        if ( vmi.getType() == getType() ) {
          return object;
        } else {
          throw new KettleValueException( String.format( BaseMessages.getString( declaringClass, errorKey ), vmi.getType(), getType() ) );
        }
    }
  }

  public Object convertDataCompatible( ValueMetaInterface vmi, Object object ) throws KettleValueException {
    return convertData( vmi, object );
  }

  public Object convertDataUsingConversionMetaData( Object object ) throws KettleValueException {
    // Requires conversion metadata to be set; without it the conversion is an error.
    ValueMetaInterface ref = getConversionMetadata();
    if ( ref != null ) {
      return convertData( ref, object );
    } else {
      throw new KettleValueException( BaseMessages.getString( declaringClass, "Conversion.Meta.Not.Set.Error" ) );
    }
  }

  public int compare( Object first, Object second ) throws KettleValueException {
    try {
      // Exceptions thrown by the comparator come back wrapped as KettleValueException.
      return DigestNode.NULL_SAFE_ORDER.compare( first, second );
    } catch ( Exception e ) {
      throw new KettleValueException( e );
    }
  }

  @Override
  public int hashCode( Object object ) throws KettleValueException {
    if ( object instanceof DigestNode ) {
      return ( (DigestNode) object ).hashCode();
    } else {
      return super.hashCode( object );
    }
  }

  @Override
  public Object cloneValueData( Object object ) throws KettleValueException {
    // Only normal storage gets a deep copy through NodeUtils.copy; values in any other storage
    // type are returned unchanged.
    if ( object == null ) {
      return null;
    } else if ( storageType == STORAGE_TYPE_NORMAL ) {
      switch ( getType() ) {
        case 100:
          return NodeUtils.copy( (Node) object );
        default:
          return super.cloneValueData( object );
      }
    }
    return object;
  }

  /**
   * Layout: null flag, then the root digest string, then the root value tree. A non-DigestNode
   * value fails the cast and is reported as KettleFileException.
   */
  public void writeData( DataOutputStream stream, Object object ) throws KettleFileException {
    try {
      stream.writeBoolean( object == null );
      if ( object == null ) {
        return;
      }
      DigestNode node = (DigestNode) object;
      writeString( stream, node.getDigest() );
      writeValue( stream, node );
    } catch ( Exception e ) {
      throw new KettleFileException( e );
    }
  }

  public Object readData( DataInputStream stream ) throws KettleFileException {
    try {
      // Failing on the very first read gives KettleEOFException, so callers can tell end of input
      // from a damaged record.
      if ( stream.readBoolean() ) {
        return null;
      }
      String digest = readString( stream );
      DigestNode node = new DigestNode( digest );
      readValue( stream, node );
      return node;
    } catch ( EOFException e ) {
      throw new KettleEOFException( e );
    } catch ( Exception e ) {
      throw new KettleFileException( e );
    }
  }

  private void writeValue( DataOutputStream stream, Node element ) throws Exception {
    Object value = element.getValue();
    // The null flag always comes first. A null writes nothing more, which matches the early return
    // in readValue.
    stream.writeBoolean( value == null );
    if ( value instanceof Node ) {
      // write type code
      stream.writeInt( TYPE_CODE );
      Node child = (Node) value;
      if ( child instanceof MapNode ) {
        // write map code
        stream.writeInt( STRING_MAP_TAG );
        MapNode complex = (MapNode) child;
        Set<Map.Entry<String, Node>> values = complex.entries();
        stream.writeInt( values.size() );
        for ( Map.Entry<String, Node> entry : values ) {
          writeString( stream, entry.getKey() );
          writeValue( stream, entry.getValue() );
        }
      } else if ( child instanceof ArrayNode ) {
        // write array code
        stream.writeInt( INT_MAP_TAG );
        ArrayNode complex = (ArrayNode) child;
        Set<Map.Entry<Integer, Node>> values = complex.entries();
        stream.writeInt( values.size() );
        for ( Map.Entry<Integer, Node> entry : values ) {
          // Array indices are written explicitly, so sparse positions such as 0 and 7 survive a
          // round trip.
          stream.writeInt( entry.getKey() );
          writeValue( stream, entry.getValue() );
        }
      }
    } else {
      if ( value instanceof String ) {
        stream.writeInt( TYPE_STRING );
        writeString( stream, (String) value );
      } else if ( value instanceof Long ) {
        stream.writeInt( TYPE_INTEGER );
        writeInteger( stream, (Long) value );
      } else if ( value instanceof byte[] ) {
        stream.writeInt( TYPE_BINARY );
        writeBinary( stream, (byte[]) value );
      } else if ( value instanceof Timestamp ) {
        stream.writeInt( TYPE_TIMESTAMP );
        writeInteger( stream, ( (Timestamp) value ).toInstant().toEpochMilli() );
        stream.writeInt( ( (Timestamp) value ).getNanos() );
      } else if ( value instanceof Date ) {
        stream.writeInt( TYPE_DATE );
        writeDate( stream, (Date) value );
      } else if ( value instanceof Boolean ) {
        stream.writeInt( TYPE_BOOLEAN );
        writeBoolean( stream, (Boolean) value );
      } else if ( value instanceof Double ) {
        stream.writeInt( TYPE_NUMBER );
        writeNumber( stream, (Double) value );
      } else if ( value instanceof BigDecimal ) {
        stream.writeInt( TYPE_BIGNUMBER );
        writeBigNumber( stream, (BigDecimal) value );
      } else if ( value instanceof InetAddress ) {
        stream.writeInt( TYPE_INET );
        writeBinary( stream, ( (InetAddress) value ).getAddress() );
      } else if ( value instanceof Serializable ) {
        stream.writeInt( TYPE_SERIALIZABLE );
        byte[] blob = null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream( baos )) {
          oos.writeObject( value );
          oos.flush();
          blob = baos.toByteArray();
        }
        stream.writeBoolean( blob != null );
        if ( blob != null ) {
          writeBinary( stream, blob );
        }
      }
    }

  }

  private void readValue( DataInputStream stream, Node parent ) throws Exception {
    // For a null flag the parent keeps whatever value it already has.
    boolean isNull = stream.readBoolean();
    if ( isNull ) {
      return;
    }
    int writeType = stream.readInt();
    if ( writeType == TYPE_CODE ) {
      int mapType = stream.readInt();
      if ( mapType == STRING_MAP_TAG ) {
        MapNode map = new MapNode();
        parent.setValue( map );
        int count = stream.readInt();
        for ( int idx = 0; idx < count; idx++ ) {
          String key = readString( stream );
          // Children are created in the order they were written, so the rebuilt map iterates in
          // that order.
          Node child = map.getOrCreate( key );
          readValue( stream, child );
        }
      } else if ( mapType == INT_MAP_TAG ) {
        ArrayNode list = new ArrayNode();
        parent.setValue( list );
        int count = stream.readInt();
        for ( int idx = 0; idx < count; idx++ ) {
          int key = stream.readInt();
          // Each entry is placed at its stored index, not at the next position, so gaps stay where
          // they were.
          Node child = list.getOrCreate( key );
          readValue( stream, child );
        }
      }
    } else if ( writeType == TYPE_STRING ) {
      parent.setValue( readString( stream ) );
    } else if ( writeType == TYPE_INTEGER ) {
      parent.setValue( readInteger( stream ) );
    } else if ( writeType == TYPE_BINARY ) {
      parent.setValue( readBinary( stream ) );
    } else if ( writeType == TYPE_DATE ) {
      parent.setValue( readDate( stream ) );
    } else if ( writeType == TYPE_BOOLEAN ) {
      parent.setValue( readBoolean( stream ) );
    } else if ( writeType == TYPE_NUMBER ) {
      parent.setValue( readNumber( stream ) );
    } else if ( writeType == TYPE_BIGNUMBER ) {
      parent.setValue( readBigNumber( stream ) );
    } else if ( writeType == TYPE_TIMESTAMP ) {
      // Rebuilt from epoch millis, then setNanos restores the full fractional second,
      // sub-millisecond part included.
      Timestamp timestamp = Timestamp.from( Instant.ofEpochMilli( readInteger( stream ) ) );
      timestamp.setNanos( stream.readInt() );
      parent.setValue( timestamp );
    } else if ( writeType == TYPE_INET ) {
      // InetAddress.getByAddress picks IPv4 or IPv6 from the byte length, 4 or 16.
      parent.setValue( InetAddress.getByAddress( readBinary( stream ) ) );
    } else if ( writeType == TYPE_SERIALIZABLE ) {
      boolean hasBlob = stream.readBoolean();
      if ( hasBlob ) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream( readBinary( stream ) )) {
          try (ObjectInputStream ois = new ObjectInputStream( bais )) {
            // Restores the blob with standard Java deserialization.
            parent.setValue( ois.readObject() );
          }
        }
      }
    }
  }

}
