/*
 * Builds the settings dialog for the hierarchical extract step: a combo to choose the incoming
 * hierarchical field, a table of path-to-field extractions, and a pass-through checkbox. A
 * TableViewBinder converts between table rows and ExtractPathFieldMeta objects. populateFields
 * copies the HierarchicalExtractMeta values into the widgets after they are built, and okay,
 * registered as the OK action, writes the widget values back into the same meta.
 */
package com.calrodor.di.ui.trans.steps.extract;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.stepdialog.builder.CompositeBuilder;
import com.calrodor.di.trans.stepdialog.builder.SimpleStepShellBuilder;
import com.calrodor.di.trans.ui.layout.TableViewBinder;
import com.calrodor.di.trans.steps.extract.ExtractPathFieldMeta;
import com.calrodor.di.trans.steps.extract.HierarchicalExtractMeta;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

public class HierarchicalExtractDialog extends BaseStepDialog implements StepDialogInterface {
  private HierarchicalExtractMeta meta;

  private CCombo incomingFieldCombo;
  private TableView fieldsTable;
  private TableViewBinder<ExtractPathFieldMeta> fieldsModel;
  private Button passThroughButton;

  public HierarchicalExtractDialog( Shell parent, Object in, TransMeta transMeta, String sname ) {
    super( parent, (BaseStepMeta) in, transMeta, sname );
    this.meta = (HierarchicalExtractMeta) in;
  }

  public String open() {
    SimpleStepShellBuilder shellBuilder =
        new SimpleStepShellBuilder( this )
            .setTitleFromKey( "HierarchicalExtract.Name" )
            .setOkAction( this::okay )
            .buildLayout();

    CompositeBuilder body = shellBuilder.getBodyPanel();

    // The combo's items are the field names the shell builder returns when filtered by
    // HierarchicalValueMeta.
    incomingFieldCombo =
        body.ccombo()
            .setLabelMessage( "HierarchicalExtractDialog.IncomingField" )
            .useMediumWidth()
            .addConfigurer(
                combo ->
                    combo.setItems(
                        shellBuilder.getFilteredFieldNames( HierarchicalValueMeta.class ) ) )
            .build();

    // The column order sets the cell indexes used below: path is 1, output name 2, type 3 and path
    // field name 4. The type column offers every registered value meta name in a read-only combo.
    ColumnInfo[] infos =
        new ColumnInfo[] {
          new ColumnInfo(
              shellBuilder.getMessage( "HierarchicalExtractDialog.Fields.HierarchicalPath" ),
              ColumnInfo.COLUMN_TYPE_TEXT ),
          new ColumnInfo(
              shellBuilder.getMessage( "HierarchicalExtractDialog.Fields.OutputFieldName" ),
              ColumnInfo.COLUMN_TYPE_TEXT ),
          new ColumnInfo(
              shellBuilder.getMessage( "HierarchicalExtractDialog.Fields.OutputFieldType" ),
              ColumnInfo.COLUMN_TYPE_CCOMBO,
              ValueMetaFactory.getAllValueMetaNames(),
              true ),
          new ColumnInfo(
              shellBuilder.getMessage( "HierarchicalExtractDialog.Fields.OutputPathFieldName" ),
              ColumnInfo.COLUMN_TYPE_TEXT )
        };

    // The table starts with 10 empty rows and reports edits through the shell builder's modify
    // listener.
    fieldsTable =
        body.control(
                composite ->
                    new TableView(
                        shellBuilder.getVariables(),
                        composite,
                        SWT.BORDER,
                        infos,
                        10,
                        shellBuilder.getModifyListener(),
                        shellBuilder.getProps() ) )
            .stretchToRight()
            .addLayoutConfigurer(builder -> builder.height(300))
            .build();

    fieldsModel =
        new TableViewBinder<ExtractPathFieldMeta>( fieldsTable ) {
          @Override
          public void fillItem( ExtractPathFieldMeta extractField, TableItem item ) {
            // Null properties become empty cells. Indexes start at 1 because the TableView's
            // column 0 holds the row number.
            item.setText( 2, Const.NVL( extractField.getOutputFieldName(), "" ) );
            item.setText( 1, Const.NVL( extractField.getHierarchicalPath(), "" ) );
            item.setText( 3, Const.NVL( extractField.getOutputFieldType(), "" ) );
            item.setText( 4, Const.NVL( extractField.getOutputPathFieldName(), "" ) );
          }

          @Override
          public ExtractPathFieldMeta readItem( TableItem item ) {
            // Every cell is copied as text, so an empty cell gives an empty string, not null, in
            // the new ExtractPathFieldMeta.
            return new ExtractPathFieldMeta()
                .setOutputFieldName( item.getText( 2 ) )
                .setHierarchicalPath( item.getText( 1 ) )
                .setOutputFieldType( item.getText( 3 ) )
                .setOutputPathFieldName( item.getText( 4 ) );
          }
        };

    passThroughButton =
        body.checkbox( shellBuilder.getMessage( "HierarchicalExtractDialog.PassThroughFields" ) ).build();

    // Must come after the widgets are created, because populateFields writes directly into these
    // fields.
    setSize();
    populateFields();

    return shellBuilder.showAndWait();
  }

  public void populateFields() {
    incomingFieldCombo.setText( Const.NVL( meta.getIncomingHierarchicalFieldName(), "" ) );
    // The binder fills the table with one row per extract field in the meta.
    fieldsModel.setAll( meta.getExtractFields() );
    passThroughButton.setSelection( meta.getPassThroughFields() );
  }

  /**
   * Replaces the meta's extract list with the rows read back from the table, so rows deleted in
   * the dialog no longer appear in the meta.
   */
  public void okay() {
    meta.setIncomingHierarchicalFieldName( incomingFieldCombo.getText() )
        .setExtractFields( fieldsModel.getAll() )
        .setPassThroughFields( passThroughButton.getSelection() );
  }
}
