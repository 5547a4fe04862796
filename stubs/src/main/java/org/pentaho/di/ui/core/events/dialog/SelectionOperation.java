// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.core.events.dialog;

/**
 * What a browse button may pick: a file, a folder, or either.
 */
public enum SelectionOperation {
  FILE, FOLDER, FILE_OR_FOLDER
}
