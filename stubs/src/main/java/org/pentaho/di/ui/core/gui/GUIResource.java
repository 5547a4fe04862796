// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.core.gui;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.core.SwtUniversalImage;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;

/**
 * The host's shared images: one step image per id of each registered step plug-in.
 */
public class GUIResource {
  private static GUIResource instance;

  private final Map<String, SwtUniversalImage> imagesSteps = new HashMap<>();

  public static synchronized GUIResource getInstance() {
    if ( instance == null ) {
      instance = new GUIResource();
    }
    return instance;
  }

  /** The step images by plug-in id, including the step plug-ins registered since the last call. */
  public synchronized Map<String, SwtUniversalImage> getImagesSteps() {
    for ( PluginInterface plugin : PluginRegistry.getInstance().getPlugins( StepPluginType.class ) ) {
      for ( String id : plugin.getIds() ) {
        imagesSteps.computeIfAbsent( id, key -> new SwtUniversalImage() );
      }
    }
    return imagesSteps;
  }
}
