/*
 * Edits a group-modifier step's settings in an SWT dialog: a table of grouping fields with
 * pass-through flags, a combo that picks the hierarchical target field, and a table of path
 * modifications. open builds the widgets and ties each table to a TableViewBinder subclass that
 * maps rows to GroupingFieldMeta or GroupModifierFieldMeta. It then loads the stored settings
 * through populateFields and blocks in showAndWait. okay is registered as the OK action and writes
 * the combo text and both tables' contents back into the GroupModifierMeta the constructor
 * received.
 */
package com.calrodor.di.ui.trans.steps.modify.group;

import com.calrodor.di.trans.stepdialog.builder.SimpleStepShellBuilder;
import com.calrodor.di.trans.ui.layout.TableViewBinder;
import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.steps.modify.ModifyAction;
import com.calrodor.di.trans.steps.modify.group.GroupModifierFieldMeta;
import com.calrodor.di.trans.steps.modify.group.GroupModifierMeta;
import com.calrodor.di.trans.steps.modify.group.GroupingFieldMeta;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.row.value.ValueMetaBase;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

public class GroupModifierDialog extends BaseStepDialog implements StepDialogInterface {

  /**
   * This is the same object handed to the superclass. populateFields reads from it, and okay
   * overwrites its target field, grouping fields and modifier fields.
   */
  private GroupModifierMeta modifierMeta;
  private CCombo targetFieldCombo;
  private TableViewBinder<GroupingFieldMeta> groupingFieldsBinding;
  private TableViewBinder<GroupModifierFieldMeta> modificationsBinding;

  /**
   * Both casts expect in to be a GroupModifierMeta, and any other object fails here with a
   * ClassCastException.
   */
  public GroupModifierDialog( Shell parent, Object in, TransMeta transMeta, String sname ) {
    super( parent, (BaseStepMeta) in, transMeta, sname );
    modifierMeta = (GroupModifierMeta) in;
  }

  public String open() {
    // @formatter:off
    SimpleStepShellBuilder builder = new SimpleStepShellBuilder( this )
        .setTitleFromKey( "GroupModifier.Name" )
        .setOkAction( this::okay )
        .buildLayout();

    // The pass-through combo offers only Y and N, and the trailing true makes it read-only, so
    // free text can't be entered.
    ColumnInfo[] groupingFieldColumns = {
        new ColumnInfo(
            builder.getMessage( "GroupModifier.Dialog.GroupingFields.FieldName" ),
            ColumnInfo.COLUMN_TYPE_CCOMBO,
            builder.getFilteredFieldNames() ),
        new ColumnInfo(
            builder.getMessage( "GroupModifier.Dialog.GroupingFields.PassThrough" ),
            ColumnInfo.COLUMN_TYPE_CCOMBO,
            new String[] { "Y", "N" },
            true )
    };

    final TableView groupFieldsTable = builder.getBodyPanel()
        .<TableView>control( c -> new TableView(
            builder.getVariables(),
            c,
            SWT.BORDER,
            groupingFieldColumns,
            5,
            builder.getModifyListener(),
            builder.getProps() ) )
        .setLabelMessage( "GroupModifier.Dialog.GroupingFields" )
        .stretchToRight()
        .addLayoutConfigurer( b -> b.bottom( 30, builder.getTopGap() ) )
        .build();

    // Column 0 of a TableView shows the row number, so data columns start at index 1, the same
    // indices fillItem and readItem use.
    groupFieldsTable.getTable().getColumn( 1 ).setWidth( 350 );
    groupFieldsTable.getTable().getColumn( 2 ).setWidth( 100 );

    groupingFieldsBinding = new TableViewBinder<GroupingFieldMeta>( groupFieldsTable ) {
      @Override public void fillItem( GroupingFieldMeta groupingField, TableItem item ) {
        // A null name becomes an empty cell, because setText rejects null.
        item.setText( 1, Const.NVL( groupingField.getFieldName(), "" ) );
        item.setText( 2, groupingField.isPassThrough() ? "Y" : "N" );
      }

      // A null pass-through cell is read as N. convertStringToBoolean may return null, and
      // Boolean.TRUE.equals turns that or any false result into false, so only text read as true,
      // such as Y, sets pass-through.
      @Override public GroupingFieldMeta readItem( TableItem item ) {
        return new GroupingFieldMeta()
            .setFieldName( item.getText( 1 ) )
            .setPassThrough( Boolean.TRUE.equals(
                ValueMetaBase.convertStringToBoolean( Const.NVL( item.getText( 2 ), "N" ) ) ) );
      }
    };
    builder.getBodyPanel().horizontalSeparator()
        .stretchToRight()
        .build();

    // Targets come from getFilteredFieldNames restricted by HierarchicalValueMeta.class, while the
    // value and grouping columns use the unrestricted list.
    targetFieldCombo = builder.getBodyPanel()
        .ccombo()
        .setLabelMessage( "GroupModifier.Dialog.TargetField" )
        .useMediumWidth()
        .addConfigurer( w -> w.setItems( builder.getFilteredFieldNames( HierarchicalValueMeta.class ) ) )
        .build();


    // The action column lists every ModifyAction by its toString and is read-only.
    ColumnInfo[] fieldModifications = {
        new ColumnInfo(
            builder.getMessage( "GroupModifier.Dialog.Modifications.ModifyPath" ),
            ColumnInfo.COLUMN_TYPE_TEXT ),
        new ColumnInfo(
            builder.getMessage( "GroupModifier.Dialog.Modifications.ModifyAction" ),
            ColumnInfo.COLUMN_TYPE_CCOMBO,
            Arrays.stream( ModifyAction.values() )
                .map( ModifyAction::toString )
                .toArray( String[]::new ),
            true ),
        new ColumnInfo(
            builder.getMessage( "GroupModifier.Dialog.Modifications.ModifyValue" ),
            ColumnInfo.COLUMN_TYPE_CCOMBO,
            builder.getFilteredFieldNames() )
    };

    final TableView modificationsTable = builder.getBodyPanel()
        .<TableView>control( c -> new TableView(
            builder.getVariables(),
            c,
            SWT.BORDER,
            fieldModifications,
            4,
            builder.getModifyListener(),
            builder.getProps() ) )
        .stretchToRight()
        .setLabelMessage( "GroupModifier.Dialog.Modifications" )
        .addLayoutConfigurer( b -> b.bottom( 100, -builder.getTopGap() ) )
        .build();

    modificationsTable.getTable().getColumn( 1 ).setWidth( 150 );
    modificationsTable.getTable().getColumn( 2 ).setWidth( 100 );
    modificationsTable.getTable().getColumn( 3 ).setWidth( 100 );

    modificationsBinding = new TableViewBinder<GroupModifierFieldMeta>( modificationsTable ) {
      @Override public void fillItem( GroupModifierFieldMeta modifierField, TableItem item ) {
        item.setText( 1, Const.NVL( modifierField.getPath(), "" ) );
        // A stored null action is shown as SET, so a step with no action reopens displaying SET.
        // readItem then stores that text.
        item.setText( 2, Const.NVL( modifierField.getAction(), ModifyAction.SET.toString() ) );
        item.setText( 3, Const.NVL( modifierField.getValueFieldName(), "" ) );
      }

      @Override public GroupModifierFieldMeta readItem( TableItem item ) {
        return new GroupModifierFieldMeta()
            .setPath( item.getText( 1 ) )
            .setAction( item.getText( 2 ) )
            .setValueFieldName( item.getText( 3 ) );
      }
    };

    // @formatter:on

    setSize();
    // populateFields dereferences the combo and both binders, so it has to run after they are
    // created above. Earlier, it would throw a NullPointerException.
    populateFields();

    return builder.showAndWait();

  }


  /**
   * Replaces the meta's target name and both lists with what the widgets and binders hold when OK
   * is chosen.
   */
  public void okay() {
    modifierMeta.setTargetFieldName( targetFieldCombo.getText() );
    modifierMeta.setGroupingFields( groupingFieldsBinding.getAll() );
    modifierMeta.setModifierFields( modificationsBinding.getAll() );
  }

  public void populateFields() {
    targetFieldCombo.setText( Const.NVL( modifierMeta.getTargetFieldName(), "" ) );
    groupingFieldsBinding.setAll( modifierMeta.getGroupingFields() );
    modificationsBinding.setAll( modifierMeta.getModifierFields() );
  }
}
