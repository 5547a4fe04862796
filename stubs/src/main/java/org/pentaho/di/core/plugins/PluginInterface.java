// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.plugins;

public interface PluginInterface {

  String[] getIds();

  /** The name, translated from the plug-in's message bundle. */
  String getName();

  /** The description, translated from the plug-in's message bundle. */
  String getDescription();

  /** The category, translated from the plug-in's message bundle. */
  String getCategory();

  /** The image resource, relative to the root of the plug-in's class path. */
  String getImageFile();
}
