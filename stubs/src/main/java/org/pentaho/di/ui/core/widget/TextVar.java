// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.core.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.variables.VariableSpace;

/**
 * A text field that takes variable references: a composite holding a Text whose tooltip shows the text
 * with its variables substituted from the variable space.
 */
public class TextVar extends Composite {
  private final VariableSpace variables;
  private final Text text;

  public TextVar( VariableSpace variables, Composite parent, int style ) {
    super( parent, SWT.NONE );
    this.variables = variables;
    setLayout( new FillLayout() );
    text = new Text( this, style );
    text.addModifyListener( e -> showSubstitution() );
  }

  private void showSubstitution() {
    String value = text.getText();
    String resolved = variables == null ? value : variables.environmentSubstitute( value );
    text.setToolTipText( resolved == null || resolved.equals( value ) ? null : resolved );
  }

  public void addModifyListener( ModifyListener listener ) {
    text.addModifyListener( listener );
  }

  public Text getTextWidget() {
    return text;
  }

  public String getText() {
    return text.getText();
  }

  public void setText( String value ) {
    text.setText( value == null ? "" : value );
  }
}
