/*
 * Edits a JSON output step: the incoming hierarchical field, the output field name, and checkboxes
 * for servlet output and pretty printing. open builds the controls on the body panel, loads the
 * JsonOutputMeta via populateFields and blocks in showAndWait. okay, the OK action, copies all
 * four widget values back into that same meta.
 */
package com.calrodor.di.ui.trans.steps.output.json;

import com.calrodor.di.trans.stepdialog.builder.CompositeBuilder;
import com.calrodor.di.trans.stepdialog.builder.SimpleStepShellBuilder;
import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.steps.output.json.JsonOutputMeta;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.Const;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

public class JsonOutputDialog extends BaseStepDialog implements StepDialogInterface {

  /**
   * Final, because the dialog edits the one meta it was given, which both populateFields and okay
   * use.
   */
  private final JsonOutputMeta outputMeta;
  private CCombo hierarchyFieldCombo;
  private Text outputFieldText;
  private Button prettyPrintButton;
  private Button servletOutputButton;


  public JsonOutputDialog( Shell parent, Object in, TransMeta transMeta, String sname ) {
    super( parent, (BaseStepMeta) in, transMeta, sname );
    outputMeta = (JsonOutputMeta) in;
  }

  public String open() {

    // @formatter:off
    SimpleStepShellBuilder builder = new SimpleStepShellBuilder( this )
        .setOkAction( this::okay )
        .setTitleFromKey("JsonOutputDialog.Title")
        .buildLayout();

    CompositeBuilder compositeBuilder = builder.getBodyPanel();

    // The choices come from getFilteredFieldNames restricted by HierarchicalValueMeta.class.
    hierarchyFieldCombo = compositeBuilder.ccombo()
        .setLabelMessage( "JsonOutputDialog.HierarchicalFieldName" )
        .useMediumWidth()
        .addConfigurer( w -> w.setItems( builder.getFilteredFieldNames( HierarchicalValueMeta.class ) ) )
        .build();

    outputFieldText = compositeBuilder.text()
        .setLabelMessage( "JsonOutputDialog.OutputFieldName" )
        .useMediumWidth()
        .build();

    servletOutputButton = compositeBuilder.checkbox( builder.getMessage( "JsonOutputDialog.ServletOutput.Label" ) ).build();

    // The pretty-print checkbox sits inside its own options group.
    prettyPrintButton = compositeBuilder
        .groupSection( g -> g.stretchToRight() )
        .setTitleFromKey( "JsonOutputDialog.ConversionOptions" )
        .setLabelGap( 15 )
        .checkbox( builder.getMessage( "JsonOutputDialog.PrettyPrint" ) )
        .build();

    // The shell gets an explicit 450 by 350 size. This sizing and the populateFields call both
    // rely on the widgets above already existing.
    setSize( shell, 450, 350 );

    // @formatter:on

    populateFields();

    return builder.showAndWait();

  }

  public void populateFields() {
    // Null names become empty text, because setText rejects null.
    hierarchyFieldCombo.setText( Const.NVL( outputMeta.getIncomingFieldName(), "" ) );
    outputFieldText.setText( Const.NVL( outputMeta.getOutputFieldName(), "" ) );
    prettyPrintButton.setSelection( outputMeta.isPrettyPrint() );
    servletOutputButton.setSelection( outputMeta.isServletOutput() );
  }

  /**
   * Text values are stored as typed, including empty strings.
   */
  public void okay() {
    outputMeta.setIncomingFieldName( hierarchyFieldCombo.getText() );
    outputMeta.setOutputFieldName( outputFieldText.getText() );
    outputMeta.setPrettyPrint( prettyPrintButton.getSelection() );
    outputMeta.setServletOutput( servletOutputButton.getSelection() );
  }
}
