// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.core;

import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;

/**
 * Fluent maker of a FormData: each side attaches to a percentage of the parent plus an offset, or to the
 * adjacent side of another control plus an offset.
 */
public class FormDataBuilder {
  private final FormData data = new FormData();

  public FormDataBuilder left( int numerator, int offset ) {
    data.left = new FormAttachment( numerator, offset );
    return this;
  }

  public FormDataBuilder right( int numerator, int offset ) {
    data.right = new FormAttachment( numerator, offset );
    return this;
  }

  public FormDataBuilder top( int numerator, int offset ) {
    data.top = new FormAttachment( numerator, offset );
    return this;
  }

  public FormDataBuilder bottom( int numerator, int offset ) {
    data.bottom = new FormAttachment( numerator, offset );
    return this;
  }

  public FormDataBuilder left( Control control, int offset ) {
    data.left = new FormAttachment( control, offset );
    return this;
  }

  public FormDataBuilder right( Control control, int offset ) {
    data.right = new FormAttachment( control, offset );
    return this;
  }

  public FormDataBuilder top( Control control, int offset ) {
    data.top = new FormAttachment( control, offset );
    return this;
  }

  public FormDataBuilder bottom( Control control, int offset ) {
    data.bottom = new FormAttachment( control, offset );
    return this;
  }

  public FormDataBuilder width( int width ) {
    data.width = width;
    return this;
  }

  public FormDataBuilder height( int height ) {
    data.height = height;
    return this;
  }

  public FormData result() {
    return data;
  }
}
