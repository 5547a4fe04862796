// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.core.events.dialog;

/**
 * Settings of a browse button's file dialog: what it may pick.
 */
public class SelectionAdapterOptions {
  private final SelectionOperation selectionOperation;

  public SelectionAdapterOptions( SelectionOperation selectionOperation ) {
    this.selectionOperation = selectionOperation;
  }

  public SelectionOperation getSelectionOperation() {
    return selectionOperation;
  }
}
