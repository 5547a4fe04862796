// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.plugins;

import org.pentaho.di.core.exception.KettlePluginException;

/**
 * A kind of plug-in (steps, value types...), identified by its class.
 */
public interface PluginTypeInterface {

  /**
   * Reads this type's annotation from the class.
   *
   * @return the plug-in it describes, or null when the class does not carry this type's annotation
   * @throws KettlePluginException when the annotation is there but the class cannot be such a plug-in
   */
  PluginInterface createPlugin( Class<?> clazz ) throws KettlePluginException;
}
