// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.row.value;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.exception.KettlePluginException;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.row.ValueMetaInterface;

/**
 * Maps type names to type ids and back, and creates value metas by id: the standard types, and the
 * value type plug-ins registered with the PluginRegistry.
 */
public class ValueMetaFactory {

  /** Names of the standard types, indexed by type id. */
  private static final String[] STANDARD_NAMES = { "None", "Number", "String", "Date", "Boolean", "Integer",
    "BigNumber", "Serializable", "Binary", "Timestamp", "Internet Address" };

  private ValueMetaFactory() {
  }

  public static ValueMetaInterface createValueMeta( String name, int type ) throws KettlePluginException {
    switch ( type ) {
      case ValueMetaInterface.TYPE_NUMBER:
        return new ValueMetaNumber( name );
      case ValueMetaInterface.TYPE_STRING:
        return new ValueMetaString( name );
      case ValueMetaInterface.TYPE_DATE:
        return new ValueMetaDate( name );
      case ValueMetaInterface.TYPE_BOOLEAN:
        return new ValueMetaBoolean( name );
      case ValueMetaInterface.TYPE_INTEGER:
        return new ValueMetaInteger( name );
      case ValueMetaInterface.TYPE_BIGNUMBER:
        return new ValueMetaBigNumber( name );
      case ValueMetaInterface.TYPE_BINARY:
        return new ValueMetaBinary( name );
      case ValueMetaInterface.TYPE_TIMESTAMP:
        return new ValueMetaTimestamp( name );
      case ValueMetaInterface.TYPE_INET:
        return new ValueMetaInternetAddress( name );
      case ValueMetaInterface.TYPE_NONE:
      case ValueMetaInterface.TYPE_SERIALIZABLE:
        return new ValueMetaBase( name, type );
      default:
        PluginRegistry registry = PluginRegistry.getInstance();
        PluginInterface plugin = registry.getPlugin( ValueMetaPluginType.class, Integer.toString( type ) );
        if ( plugin == null ) {
          throw new KettlePluginException( "Unknown value type id " + type + " for field " + name );
        }
        ValueMetaInterface meta = (ValueMetaInterface) registry.loadClass( plugin );
        meta.setName( name );
        return meta;
    }
  }

  /**
   * @return the id of the type with that name (ignoring case), or TYPE_NONE when there is none
   */
  public static int getIdForValueMeta( String valueMetaName ) {
    if ( valueMetaName == null ) {
      return ValueMetaInterface.TYPE_NONE;
    }
    String name = valueMetaName.trim();
    for ( int id = 0; id < STANDARD_NAMES.length; id++ ) {
      if ( STANDARD_NAMES[ id ].equalsIgnoreCase( name ) ) {
        return id;
      }
    }
    for ( PluginInterface plugin : PluginRegistry.getInstance().getPlugins( ValueMetaPluginType.class ) ) {
      if ( plugin.getName().equalsIgnoreCase( name ) ) {
        return Integer.parseInt( plugin.getIds()[ 0 ] );
      }
    }
    return ValueMetaInterface.TYPE_NONE;
  }

  /**
   * @return the name of the type with that id, or "-" when there is none
   */
  public static String getValueMetaName( int type ) {
    if ( type >= 0 && type < STANDARD_NAMES.length ) {
      return STANDARD_NAMES[ type ];
    }
    PluginInterface plugin =
      PluginRegistry.getInstance().getPlugin( ValueMetaPluginType.class, Integer.toString( type ) );
    return plugin != null ? plugin.getName() : "-";
  }

  /**
   * @return the names of the types a field can have: the standard ones, then the plug-ins
   */
  public static String[] getAllValueMetaNames() {
    List<String> names = new ArrayList<>();
    for ( int id = ValueMetaInterface.TYPE_NONE + 1; id < STANDARD_NAMES.length; id++ ) {
      names.add( STANDARD_NAMES[ id ] );
    }
    for ( PluginInterface plugin : PluginRegistry.getInstance().getPlugins( ValueMetaPluginType.class ) ) {
      names.add( plugin.getName() );
    }
    return names.toArray( new String[ 0 ] );
  }
}
