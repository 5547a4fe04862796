// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * The look of the host's widgets: the system font, list colours for entry widgets, widget colours for the
 * rest, and a highlighted selected tab for tab folders.
 */
public class PropsUI {
  public static final int WIDGET_STYLE_DEFAULT = 0;
  public static final int WIDGET_STYLE_TAB = 1;

  private static PropsUI instance;

  public static synchronized PropsUI getInstance() {
    if ( instance == null ) {
      instance = new PropsUI();
    }
    return instance;
  }

  public void setLook( Control control ) {
    setLook( control, WIDGET_STYLE_DEFAULT );
  }

  public void setLook( Control control, int style ) {
    if ( control == null || control.isDisposed() ) {
      return;
    }
    Display display = control.getDisplay();
    control.setFont( display.getSystemFont() );
    boolean entry = control instanceof Text || control instanceof Table || control instanceof CCombo
      || control instanceof Combo || control instanceof List;
    // On GTK 3 a background colour on a check or radio button hides whether it is selected.
    if ( !( control instanceof Button && ( control.getStyle() & ( SWT.CHECK | SWT.RADIO ) ) != 0 ) ) {
      control.setBackground(
        display.getSystemColor( entry ? SWT.COLOR_LIST_BACKGROUND : SWT.COLOR_WIDGET_BACKGROUND ) );
    }
    control.setForeground( display.getSystemColor( entry ? SWT.COLOR_LIST_FOREGROUND : SWT.COLOR_WIDGET_FOREGROUND ) );
    if ( style == WIDGET_STYLE_TAB && control instanceof CTabFolder ) {
      CTabFolder folder = (CTabFolder) control;
      folder.setSimple( false );
      folder.setSelectionBackground( display.getSystemColor( SWT.COLOR_LIST_BACKGROUND ) );
      folder.setSelectionForeground( display.getSystemColor( SWT.COLOR_LIST_FOREGROUND ) );
    }
  }
}
