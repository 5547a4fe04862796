/*
 * Edits a single-modifier step as one SWT table. Each row names a hierarchical field, a path
 * inside it, a ModifyAction, a source value field and an output path field name. open defines the
 * five columns, binds the table to SingleModifierFieldMeta objects through a TableViewBinder
 * subclass, fills it from the step meta and waits in showAndWait. okay, registered as the OK
 * action, hands the binder's rows to the same SingleModifierMeta through setFields.
 */
package com.calrodor.di.ui.trans.steps.modify.single;

import com.calrodor.di.trans.stepdialog.builder.SimpleStepShellBuilder;
import com.calrodor.di.trans.ui.layout.TableViewBinder;
import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.steps.modify.ModifyAction;
import com.calrodor.di.trans.steps.modify.single.SingleModifierFieldMeta;
import com.calrodor.di.trans.steps.modify.single.SingleModifierMeta;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.pentaho.di.core.Const;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

public class SingleModifierDialog extends BaseStepDialog implements StepDialogInterface {

  private SingleModifierMeta modifierMeta;
  private TableView targetsTable;
  private TableViewBinder<SingleModifierFieldMeta> targetsBinding;

  /**
   * in must be a SingleModifierMeta, or the second cast throws a ClassCastException.
   */
  public SingleModifierDialog( Shell parent, Object in, TransMeta tr, String sname ) {
    super( parent, (BaseStepMeta) in, tr, sname );
    modifierMeta = (SingleModifierMeta) in;
  }

  public String open() {
    // @formatter:off

    SimpleStepShellBuilder builder = new SimpleStepShellBuilder( this )
        .setTitleFromKey( "HierarchicalSetter.Dialog.Title" )
        .setOkAction( this::okay)
        .buildLayout();

    // Only the first column is restricted by HierarchicalValueMeta. The source-field combo takes
    // the unrestricted list, and the action combo is read-only over all ModifyAction values.
    ColumnInfo[] setterTargetColumns = {
        new ColumnInfo( // hierarchical field
            builder.getMessage( "HierarchicalSetter.Dialog.Targets.HierarchicalFieldName" ),
            ColumnInfo.COLUMN_TYPE_CCOMBO,
            builder.getFilteredFieldNames( HierarchicalValueMeta.class ) ),
        new ColumnInfo( // target path
            builder.getMessage( "HierarchicalSetter.Dialog.Targets.HierarchicalSetPath" ),
            ColumnInfo.COLUMN_TYPE_TEXT ),
        new ColumnInfo( // action
            builder.getMessage( "HierarchicalSetter.Dialog.Targets.OutputAction" ),
            ColumnInfo.COLUMN_TYPE_CCOMBO,
            Arrays.stream( ModifyAction.values() )
                .map( ModifyAction::toString )
                .toArray( (size) -> new String[size] ),
            true),
        new ColumnInfo( // source field
            builder.getMessage( "HierarchicalSetter.Dialog.Targets.ValueFieldName" ),
            ColumnInfo.COLUMN_TYPE_CCOMBO,
            builder.getFilteredFieldNames() ),
        new ColumnInfo( // output path field
            builder.getMessage( "HierarchicalSetter.Dialog.Targets.OutputSetPathFieldName" ),
            ColumnInfo.COLUMN_TYPE_TEXT )
    };

    // Kept in a field because the binder below wraps it. The table starts with 10 rows.
    targetsTable = builder.getBodyPanel()
        .<TableView>control( c -> new TableView(
            builder.getVariables(),
            c,
            SWT.BORDER,
            setterTargetColumns,
            10,
            builder.getModifyListener(),
            builder.getProps() ) )
        .setLabelMessage( "HierarchicalSetter.Dialog.Targets" )
        .stretchToRight()
        .addLayoutConfigurer( b -> b.bottom( 100, -builder.getTopGap() ) )
        .build();

    // The loop starts at 1 because column 0 holds row numbers. With five definitions it sizes
    // columns 1 to 5, so adding a ColumnInfo extends it without change.
    for( int c = 1; c <= setterTargetColumns.length; c++ ) {
      targetsTable.getTable().getColumn( c ).setWidth( 125 );
    }

    targetsBinding = new TableViewBinder<SingleModifierFieldMeta>( targetsTable ) {
      @Override public void fillItem( SingleModifierFieldMeta target, TableItem item ) {
        item.setText( 1, Const.NVL( target.getTargetFieldName(), "" ) );
        item.setText( 2, Const.NVL( target.getPath(), "" ) );
        // A null action shows as SET. The other null values become blank cells, since setText
        // rejects null.
        item.setText( 3, Const.NVL( target.getAction(), ModifyAction.SET.toString() ) );
        item.setText( 4, Const.NVL( target.getValueFieldName(), "" ) );
        item.setText( 5, Const.NVL( target.getOutputPathFieldName(), "" ) );
      }

      // Reads cells in the same order fillItem writes them, so the two methods and the column
      // array must change together.
      @Override public SingleModifierFieldMeta readItem( TableItem item ) {
        return new SingleModifierFieldMeta()
            .setTargetFieldName( item.getText( 1 ) )
            .setPath( item.getText( 2 ) )
            .setAction( item.getText( 3 ) )
            .setValueFieldName( item.getText( 4 ) )
            .setOutputPathFieldName( item.getText( 5 ) );

      }
    };

    setSize();
    // Has to follow the binder's creation, because populateFields uses targetsBinding.
    populateFields();

    return builder.showAndWait();

    // @formatter:on

  }

  public void populateFields() {
    targetsBinding.setAll( modifierMeta.getFields() );
  }

  public void okay() {
    modifierMeta.setFields( targetsBinding.getAll() );
  }
}
