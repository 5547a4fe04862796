// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row.value;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.ValueMetaInterface;

/**
 * Holds the behaviour of all standard types; the typed subclasses only fix the type. Values are the
 * plain Java objects of each type: String, Long (Integer), Double (Number), BigDecimal (BigNumber),
 * Boolean, Date, Timestamp, byte[] (Binary) and InetAddress (Internet Address). An empty string
 * converts to null. Masks follow SimpleDateFormat for dates and DecimalFormat for numbers.
 */
public class ValueMetaBase implements ValueMetaInterface {

  public static final String DEFAULT_DATE_FORMAT_MASK = "yyyy/MM/dd HH:mm:ss.SSS";
  public static final String DEFAULT_TIMESTAMP_FORMAT_MASK = "yyyy/MM/dd HH:mm:ss.SSSSSSSSS";

  protected String name;
  protected String origin;
  protected int type;
  /**
   * Nothing in this stub reads storageType, so every value is handled as its own Java object. The
   * host's value metas also support binary-string and indexed storage, and their getters decode
   * those forms before converting.
   */
  protected int storageType = STORAGE_TYPE_NORMAL;
  protected String conversionMask;
  protected ValueMetaInterface conversionMetadata;
  private final Comparator<Object> comparator;

  public ValueMetaBase( String name, int type ) {
    this( name, type, null );
  }

  /**
   * @param comparator the order of this type's values, for types the base does not know
   */
  public ValueMetaBase( String name, int type, Comparator<Object> comparator ) {
    this.name = name;
    this.type = type;
    this.comparator = comparator;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName( String name ) {
    this.name = name;
  }

  public String getOrigin() {
    return origin;
  }

  @Override
  public void setOrigin( String origin ) {
    this.origin = origin;
  }

  @Override
  public int getType() {
    return type;
  }

  public String getConversionMask() {
    return conversionMask;
  }

  public void setConversionMask( String conversionMask ) {
    this.conversionMask = conversionMask;
  }

  /**
   * @return the conversion mask, or for dates and timestamps the default mask when none is set
   */
  public String getFormatMask() {
    if ( conversionMask != null && !conversionMask.isEmpty() ) {
      return conversionMask;
    }
    switch ( getType() ) {
      case TYPE_DATE:
        return DEFAULT_DATE_FORMAT_MASK;
      case TYPE_TIMESTAMP:
        return DEFAULT_TIMESTAMP_FORMAT_MASK;
      default:
        return conversionMask;
    }
  }

  /**
   * @return the meta describing values before conversion to this meta, if set
   */
  public ValueMetaInterface getConversionMetadata() {
    return conversionMetadata;
  }

  public void setConversionMetadata( ValueMetaInterface conversionMetadata ) {
    this.conversionMetadata = conversionMetadata;
  }

  /**
   * @return true for Y, YES, TRUE and 1 (any case), false for other text, null for null or empty
   */
  public static Boolean convertStringToBoolean( String string ) {
    if ( string == null || string.trim().isEmpty() ) {
      return null;
    }
    String s = string.trim();
    return s.equalsIgnoreCase( "Y" ) || s.equalsIgnoreCase( "YES" ) || s.equalsIgnoreCase( "TRUE" ) || s.equals( "1" );
  }

  // Getting values as each type

  @Override
  public String getString( Object object ) throws KettleValueException {
    if ( object == null ) {
      return null;
    }
    try {
      switch ( getType() ) {
        case TYPE_STRING:
          return object.toString();
        case TYPE_INTEGER:
          return hasMask() ? decimalFormat().format( ( (Number) object ).longValue() )
            : Long.toString( ( (Number) object ).longValue() );
        case TYPE_NUMBER:
          return hasMask() ? decimalFormat().format( ( (Number) object ).doubleValue() )
            : numberToString( ( (Number) object ).doubleValue() );
        case TYPE_BIGNUMBER:
          return hasMask() ? decimalFormat().format( object ) : ( (BigDecimal) object ).toPlainString();
        case TYPE_BOOLEAN:
          return ( (Boolean) object ) ? "Y" : "N";
        case TYPE_DATE:
          // Dates are always formatted here with Locale.US. The host's value metas carry a
          // date-format locale that can be set, and parseDate below uses the same fixed locale.
          return new SimpleDateFormat( getFormatMask(), Locale.US ).format( (Date) object );
        case TYPE_TIMESTAMP:
          return timestampFormat().format( toTimestamp( (Date) object ).toLocalDateTime() );
        case TYPE_BINARY:
          return new String( (byte[]) object, StandardCharsets.UTF_8 );
        case TYPE_INET:
          return ( (InetAddress) object ).getHostAddress();
        default:
          return object.toString();
      }
    } catch ( ClassCastException | IllegalArgumentException e ) {
      throw conversionError( "String", object, e );
    }
  }

  @Override
  public Long getInteger( Object object ) throws KettleValueException {
    if ( object == null ) {
      return null;
    }
    try {
      switch ( getType() ) {
        case TYPE_STRING:
          String s = text( object );
          return s == null ? null : parseNumber( s ).longValueExact();
        case TYPE_INTEGER:
        case TYPE_BIGNUMBER:
          return ( (Number) object ).longValue();
        case TYPE_NUMBER:
          return Math.round( ( (Number) object ).doubleValue() );
        case TYPE_BOOLEAN:
          return ( (Boolean) object ) ? 1L : 0L;
        case TYPE_DATE:
        case TYPE_TIMESTAMP:
          return ( (Date) object ).getTime();
        default:
          throw conversionError( "Integer", object, null );
      }
    } catch ( ClassCastException | ArithmeticException | NumberFormatException | ParseException e ) {
      throw conversionError( "Integer", object, e );
    }
  }

  @Override
  public Double getNumber( Object object ) throws KettleValueException {
    if ( object == null ) {
      return null;
    }
    try {
      switch ( getType() ) {
        case TYPE_STRING:
          String s = text( object );
          return s == null ? null : parseNumber( s ).doubleValue();
        case TYPE_INTEGER:
        case TYPE_NUMBER:
        case TYPE_BIGNUMBER:
          return ( (Number) object ).doubleValue();
        case TYPE_BOOLEAN:
          return ( (Boolean) object ) ? 1.0 : 0.0;
        case TYPE_DATE:
        case TYPE_TIMESTAMP:
          return (double) ( (Date) object ).getTime();
        default:
          throw conversionError( "Number", object, null );
      }
    } catch ( ClassCastException | NumberFormatException | ParseException e ) {
      throw conversionError( "Number", object, e );
    }
  }

  @Override
  public BigDecimal getBigNumber( Object object ) throws KettleValueException {
    if ( object == null ) {
      return null;
    }
    try {
      switch ( getType() ) {
        case TYPE_STRING:
          String s = text( object );
          return s == null ? null : parseNumber( s );
        case TYPE_INTEGER:
          return BigDecimal.valueOf( ( (Number) object ).longValue() );
        case TYPE_NUMBER:
          return BigDecimal.valueOf( ( (Number) object ).doubleValue() );
        case TYPE_BIGNUMBER:
          return (BigDecimal) object;
        case TYPE_BOOLEAN:
          return ( (Boolean) object ) ? BigDecimal.ONE : BigDecimal.ZERO;
        case TYPE_DATE:
        case TYPE_TIMESTAMP:
          return BigDecimal.valueOf( ( (Date) object ).getTime() );
        default:
          throw conversionError( "BigNumber", object, null );
      }
    } catch ( ClassCastException | NumberFormatException | ParseException e ) {
      throw conversionError( "BigNumber", object, e );
    }
  }

  @Override
  public Boolean getBoolean( Object object ) throws KettleValueException {
    if ( object == null ) {
      return null;
    }
    try {
      switch ( getType() ) {
        case TYPE_STRING:
          return convertStringToBoolean( object.toString() );
        case TYPE_BOOLEAN:
          return (Boolean) object;
        case TYPE_INTEGER:
          return ( (Number) object ).longValue() != 0L;
        case TYPE_NUMBER:
          return ( (Number) object ).doubleValue() != 0.0;
        case TYPE_BIGNUMBER:
          return ( (BigDecimal) object ).signum() != 0;
        default:
          throw conversionError( "Boolean", object, null );
      }
    } catch ( ClassCastException e ) {
      throw conversionError( "Boolean", object, e );
    }
  }

  @Override
  public Date getDate( Object object ) throws KettleValueException {
    if ( object == null ) {
      return null;
    }
    try {
      switch ( getType() ) {
        case TYPE_STRING:
          String s = text( object );
          return s == null ? null : parseDate( s );
        case TYPE_DATE:
        case TYPE_TIMESTAMP:
          return (Date) object;
        case TYPE_INTEGER:
        case TYPE_BIGNUMBER:
          return new Date( ( (Number) object ).longValue() );
        case TYPE_NUMBER:
          return new Date( Math.round( ( (Number) object ).doubleValue() ) );
        default:
          throw conversionError( "Date", object, null );
      }
    } catch ( ClassCastException | ParseException e ) {
      throw conversionError( "Date", object, e );
    }
  }

  /**
   * Binary values are the bytes themselves; every other type gives the UTF-8 bytes of its text.
   */
  @Override
  public byte[] getBinary( Object object ) throws KettleValueException {
    if ( object == null ) {
      return null;
    }
    if ( getType() == TYPE_BINARY ) {
      try {
        return (byte[]) object;
      } catch ( ClassCastException e ) {
        throw conversionError( "Binary", object, e );
      }
    }
    // The text of non-binary values is always encoded as UTF-8 in this stub. The host's value
    // metas can be given a string encoding, and that encoding is used for this conversion instead.
    return getString( object ).getBytes( StandardCharsets.UTF_8 );
  }

  // Conversion, comparison, hashing, copying

  @Override
  public Object convertData( ValueMetaInterface meta2, Object value ) throws KettleValueException {
    if ( value == null ) {
      return null;
    }
    switch ( getType() ) {
      case TYPE_STRING:
        return meta2.getString( value );
      case TYPE_INTEGER:
        return meta2.getInteger( value );
      case TYPE_NUMBER:
        return meta2.getNumber( value );
      case TYPE_BIGNUMBER:
        return meta2.getBigNumber( value );
      case TYPE_BOOLEAN:
        return meta2.getBoolean( value );
      case TYPE_DATE:
        Date date = meta2.getDate( value );
        return date instanceof Timestamp ? new Date( date.getTime() ) : date;
      case TYPE_TIMESTAMP:
        return convertToTimestamp( meta2, value );
      case TYPE_BINARY:
        return meta2.getBinary( value );
      case TYPE_INET:
        return convertToInet( meta2, value );
      default:
        if ( meta2.getType() == getType() ) {
          return value;
        }
        throw new KettleValueException( "Cannot convert a value of type "
          + ValueMetaFactory.getValueMetaName( meta2.getType() ) + " to " + typeName() + " for field " + name );
    }
  }

  private Timestamp convertToTimestamp( ValueMetaInterface meta2, Object value ) throws KettleValueException {
    if ( meta2.getType() == TYPE_STRING ) {
      String s = value.toString().trim();
      if ( s.isEmpty() ) {
        return null;
      }
      String mask = meta2 instanceof ValueMetaBase ? ( (ValueMetaBase) meta2 ).getConversionMask() : null;
      try {
        DateTimeFormatter format = DateTimeFormatter.ofPattern(
          mask != null && !mask.isEmpty() ? mask : DEFAULT_TIMESTAMP_FORMAT_MASK, Locale.US );
        return Timestamp.valueOf( LocalDateTime.parse( s, format ) );
      } catch ( DateTimeParseException | IllegalArgumentException e ) {
        try {
          // JDBC form: yyyy-mm-dd hh:mm:ss[.f...]
          return Timestamp.valueOf( s );
        } catch ( IllegalArgumentException e2 ) {
          throw conversionError( "Timestamp", value, e );
        }
      }
    }
    Date date = meta2.getDate( value );
    return date == null ? null : toTimestamp( date );
  }

  private InetAddress convertToInet( ValueMetaInterface meta2, Object value ) throws KettleValueException {
    try {
      switch ( meta2.getType() ) {
        case TYPE_INET:
          return (InetAddress) value;
        case TYPE_BINARY:
          return InetAddress.getByAddress( (byte[]) value );
        case TYPE_STRING:
          String s = value.toString().trim();
          return s.isEmpty() ? null : InetAddress.getByName( s );
        default:
          throw conversionError( "Internet Address", value, null );
      }
    } catch ( ClassCastException | UnknownHostException e ) {
      throw conversionError( "Internet Address", value, e );
    }
  }

  @Override
  public int compare( Object data1, Object data2 ) throws KettleValueException {
    try {
      if ( comparator != null ) {
        return comparator.compare( data1, data2 );
      }
      if ( data1 == null || data2 == null ) {
        return data1 == null ? ( data2 == null ? 0 : -1 ) : 1;
      }
      switch ( getType() ) {
        case TYPE_STRING:
          // Strings are always compared case-sensitively, and every type here sorts ascending. The
          // host's value metas honour their case-insensitive and sorted-descending settings and
          // flip or fold the result accordingly.
          return data1.toString().compareTo( data2.toString() );
        case TYPE_INTEGER:
          return Long.compare( ( (Number) data1 ).longValue(), ( (Number) data2 ).longValue() );
        case TYPE_NUMBER:
          return Double.compare( ( (Number) data1 ).doubleValue(), ( (Number) data2 ).doubleValue() );
        case TYPE_BIGNUMBER:
          return ( (BigDecimal) data1 ).compareTo( (BigDecimal) data2 );
        case TYPE_BOOLEAN:
          return Boolean.compare( (Boolean) data1, (Boolean) data2 );
        case TYPE_DATE:
        case TYPE_TIMESTAMP:
          return toTimestamp( (Date) data1 ).compareTo( toTimestamp( (Date) data2 ) );
        case TYPE_BINARY:
          return Arrays.compareUnsigned( (byte[]) data1, (byte[]) data2 );
        case TYPE_INET:
          return Arrays.compareUnsigned( ( (InetAddress) data1 ).getAddress(), ( (InetAddress) data2 ).getAddress() );
        default:
          if ( data1 instanceof Comparable ) {
            @SuppressWarnings( "unchecked" )
            Comparable<Object> comparable = (Comparable<Object>) data1;
            return comparable.compareTo( data2 );
          }
          throw new KettleValueException( "Values of type " + typeName() + " of field " + name
            + " cannot be compared" );
      }
    } catch ( RuntimeException e ) {
      throw new KettleValueException( "Unable to compare values of field " + name, e );
    }
  }

  @Override
  public int hashCode( Object object ) throws KettleValueException {
    if ( object == null ) {
      return 0;
    }
    if ( object instanceof byte[] ) {
      return Arrays.hashCode( (byte[]) object );
    }
    return object.hashCode();
  }

  /**
   * Dates, timestamps and byte arrays are copied; the other standard values are immutable.
   */
  @Override
  public Object cloneValueData( Object object ) throws KettleValueException {
    if ( object instanceof Timestamp ) {
      Timestamp copy = new Timestamp( ( (Timestamp) object ).getTime() );
      copy.setNanos( ( (Timestamp) object ).getNanos() );
      return copy;
    } else if ( object instanceof Date ) {
      return new Date( ( (Date) object ).getTime() );
    } else if ( object instanceof byte[] ) {
      return ( (byte[]) object ).clone();
    }
    return object;
  }

  @Override
  public ValueMetaBase clone() {
    try {
      return (ValueMetaBase) super.clone();
    } catch ( CloneNotSupportedException e ) {
      throw new IllegalStateException( e );
    }
  }

  @Override
  public String toString() {
    return name + " " + typeName();
  }

  // Binary helpers for subclasses that write their values to a stream. Nulls are only allowed
  // where a length is written (strings, binaries).

  protected void writeString( DataOutputStream stream, String string ) throws IOException {
    writeBinary( stream, string == null ? null : string.getBytes( StandardCharsets.UTF_8 ) );
  }

  protected String readString( DataInputStream stream ) throws IOException {
    byte[] bytes = readBinary( stream );
    return bytes == null ? null : new String( bytes, StandardCharsets.UTF_8 );
  }

  protected void writeBinary( DataOutputStream stream, byte[] bytes ) throws IOException {
    if ( bytes == null ) {
      stream.writeInt( -1 );
    } else {
      stream.writeInt( bytes.length );
      stream.write( bytes );
    }
  }

  protected byte[] readBinary( DataInputStream stream ) throws IOException {
    int length = stream.readInt();
    if ( length < 0 ) {
      return null;
    }
    byte[] bytes = new byte[ length ];
    stream.readFully( bytes );
    return bytes;
  }

  protected void writeInteger( DataOutputStream stream, Long number ) throws IOException {
    stream.writeLong( number );
  }

  protected Long readInteger( DataInputStream stream ) throws IOException {
    return stream.readLong();
  }

  protected void writeNumber( DataOutputStream stream, Double number ) throws IOException {
    stream.writeDouble( number );
  }

  protected Double readNumber( DataInputStream stream ) throws IOException {
    return stream.readDouble();
  }

  protected void writeBigNumber( DataOutputStream stream, BigDecimal number ) throws IOException {
    writeString( stream, number.toString() );
  }

  protected BigDecimal readBigNumber( DataInputStream stream ) throws IOException {
    return new BigDecimal( readString( stream ) );
  }

  protected void writeDate( DataOutputStream stream, Date date ) throws IOException {
    stream.writeLong( date.getTime() );
  }

  protected Date readDate( DataInputStream stream ) throws IOException {
    return new Date( stream.readLong() );
  }

  protected void writeBoolean( DataOutputStream stream, Boolean bool ) throws IOException {
    stream.writeBoolean( bool );
  }

  protected Boolean readBoolean( DataInputStream stream ) throws IOException {
    return stream.readBoolean();
  }

  // Internals

  private String typeName() {
    return ValueMetaFactory.getValueMetaName( getType() );
  }

  private boolean hasMask() {
    return conversionMask != null && !conversionMask.isEmpty();
  }

  /**
   * Decimal and grouping symbols are fixed to the US ones here, for both formatting and parsing.
   * The host's value metas take them from decimal and grouping symbols that can be set on the
   * meta.
   */
  private DecimalFormat decimalFormat() {
    DecimalFormat format = new DecimalFormat( conversionMask, DecimalFormatSymbols.getInstance( Locale.US ) );
    format.setParseBigDecimal( true );
    return format;
  }

  private DateTimeFormatter timestampFormat() {
    return DateTimeFormatter.ofPattern( getFormatMask(), Locale.US );
  }

  private static String numberToString( double number ) {
    return Double.isFinite( number ) ? BigDecimal.valueOf( number ).toPlainString() : Double.toString( number );
  }

  private static Timestamp toTimestamp( Date date ) {
    return date instanceof Timestamp ? (Timestamp) date : new Timestamp( date.getTime() );
  }

  /**
   * @return the trimmed text, or null when it is empty
   */
  private static String text( Object object ) {
    String s = object.toString().trim();
    return s.isEmpty() ? null : s;
  }

  private BigDecimal parseNumber( String s ) throws ParseException {
    if ( !hasMask() ) {
      return new BigDecimal( s );
    }
    ParsePosition position = new ParsePosition( 0 );
    Number number = decimalFormat().parse( s, position );
    if ( number == null || position.getIndex() != s.length() ) {
      throw new ParseException( "'" + s + "' does not match the mask " + conversionMask, position.getErrorIndex() );
    }
    return (BigDecimal) number;
  }

  private Date parseDate( String s ) throws ParseException {
    SimpleDateFormat format = new SimpleDateFormat( conversionMask != null && !conversionMask.isEmpty()
      ? conversionMask : DEFAULT_DATE_FORMAT_MASK, Locale.US );
    // Date parsing is always strict in this stub. The host's value metas have a date-format
    // leniency setting that decides this instead.
    format.setLenient( false );
    return format.parse( s );
  }

  private KettleValueException conversionError( String target, Object value, Exception cause ) {
    String message = "Cannot convert value '" + value + "' of field " + name + " (" + typeName() + ") to " + target;
    return cause == null ? new KettleValueException( message ) : new KettleValueException( message, cause );
  }
}
