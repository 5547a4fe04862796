// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.core.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.pentaho.di.core.variables.VariableSpace;

/**
 * A combo that takes variable references: a composite holding a CCombo whose tooltip shows the text with
 * its variables substituted from the variable space.
 */
public class ComboVar extends Composite {
  private final VariableSpace variables;
  private final CCombo combo;

  public ComboVar( VariableSpace variables, Composite parent, int style ) {
    super( parent, SWT.NONE );
    this.variables = variables;
    setLayout( new FillLayout() );
    combo = new CCombo( this, style );
    combo.addModifyListener( e -> {
      String value = combo.getText();
      String resolved = variables == null ? value : variables.environmentSubstitute( value );
      combo.setToolTipText( resolved == null || resolved.equals( value ) ? null : resolved );
    } );
  }

  public void addModifyListener( ModifyListener listener ) {
    combo.addModifyListener( listener );
  }
}
