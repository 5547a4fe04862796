/*
 * Builds the settings dialog for the JSON input step in three tabs: Source, Output and Filters. On
 * the Source tab, an OptionSwitcher chooses between reading a file, with a browse button, and
 * reading a string field. The Output tab takes the output field name and the split-rows path, and
 * the Filters tab is a one-column table of paths bound to JsonFilter objects. open builds the
 * tabs, populateDialog copies the JsonInputMeta values in, and getInfo, run as the OK action,
 * writes them back, so every widget must exist before either of those calls.
 */
package com.calrodor.di.ui.trans.steps.input.json;

import com.calrodor.di.trans.stepdialog.builder.CompositeBuilder;
import com.calrodor.di.trans.stepdialog.builder.OptionSwitcher;
import com.calrodor.di.trans.stepdialog.builder.SimpleStepShellBuilder;
import com.calrodor.di.trans.stepdialog.builder.TabFolderBuilder;
import com.calrodor.di.trans.stepdialog.builder.WidgetBuilder.ControlBuilder;
import com.calrodor.di.trans.ui.layout.TableViewBinder;
import com.calrodor.di.trans.steps.input.json.JsonFilter;
import com.calrodor.di.trans.steps.input.json.JsonInputMeta;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.ui.core.events.dialog.SelectionAdapterFileDialogTextVar;
import org.pentaho.di.ui.core.events.dialog.SelectionAdapterOptions;
import org.pentaho.di.ui.core.events.dialog.SelectionOperation;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.core.widget.TextVar;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

public class JsonInputDialog extends BaseStepDialog implements StepDialogInterface {

  /**
   * Anchor for the BaseMessages lookups of tab titles, labels and tooltips.
   */
  private static final Class<?> messagesClass = JsonInputDialog.class;

  private TextVar fileNameField;
  private CCombo fieldNameCombo;
  private OptionSwitcher<SourceType> sourceTypeSelector;
  private TableView filtersTable;
  private TableViewBinder<JsonFilter> filtersModel;
  protected Button wbFileBrowse;
  protected Text wTextSplit;
  protected Text wOutputFieldText;

  /**
   * Returns the JsonInputMeta this dialog edits, which is the same object getInfo writes to.
   */
  public BaseStepMeta getStepMeta() {
    return meta;
  }

  private JsonInputMeta meta;

  public JsonInputDialog( Shell parent, Object in, TransMeta transMeta, String sname ) {
    super( parent, (BaseStepMeta) in, transMeta, sname );
    this.meta = (JsonInputMeta) in;
  }

  /**
   * Both constructors cast the meta to JsonInputMeta, so any other meta type causes a
   * ClassCastException.
   */
  public JsonInputDialog( Shell parent, int nr, BaseStepMeta in, TransMeta tr ) {
    super( parent, nr, in, tr );
    this.meta = (JsonInputMeta) in;
  }

  public String open() {
    SimpleStepShellBuilder shellBuilder =
        new SimpleStepShellBuilder( this )
            .setTitleFromKey( "JsonInput.Dialog.Title" )
            .setOkAction( () -> getInfo( false ) )
            .buildLayout();
    // The tab section fills the body, and the tabs appear in the order the add methods below run.
    TabFolderBuilder tabBuilder = shellBuilder.getBodyPanel().tabSection( ControlBuilder::fillParent );

    addSourceTab( shellBuilder, tabBuilder );
    addOutputTab( shellBuilder, tabBuilder );
    addFiltersTab( shellBuilder, tabBuilder );

    // Runs after all three tabs exist, because it sets every widget, including the widgets of both
    // source options.
    populateDialog();

    setSize();
    return shellBuilder.showAndWait();
  }

  private void addFiltersTab( SimpleStepShellBuilder shellBuilder, TabFolderBuilder tabBuilder ) {
    CompositeBuilder tab = tabBuilder.createTab( BaseMessages.getString( messagesClass, "JsonInput.Dialog.Filters.TabTitle" ) );
    ColumnInfo[] infos = {
      new ColumnInfo(
          BaseMessages.getString( messagesClass, "JsonInput.Dialog.Output.Path" ), ColumnInfo.COLUMN_TYPE_TEXT, false, false, 180 )
    };
    // Path cells accept variables, so a filter path can use a variable.
    infos[0].setUsingVariables( true );
    infos[0].setToolTip( BaseMessages.getString( messagesClass, "JsonInput.Dialog.Output.Path.Tooltip" ) );
    // The table starts with no rows; MULTI and FULL_SELECTION let the user select several whole
    // rows at once.
    filtersTable = tab.control(
        composite ->
            new TableView(
                tab.getVariables(),
                composite,
                SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER,
                infos,
                0,
                shellBuilder.getModifyListener(),
                shellBuilder.getProps() ) )
        .fillParent()
        .build();
    filtersModel =
        new TableViewBinder<JsonFilter>( filtersTable ) {
          @Override
          public void fillItem( JsonFilter filter, TableItem item ) {
            // The path goes in column 1 because column 0 is the TableView's row number.
            item.setText( 1, Const.NVL( filter.getPath(), "" ) );
          }

          @Override
          public JsonFilter readItem( TableItem item ) {
            // An empty cell produces a filter whose path is an empty string.
            return new JsonFilter()
                .setPath( item.getText( 1 ) );
          }
        };
  }

  private void addOutputTab( SimpleStepShellBuilder shellBuilder, TabFolderBuilder tabBuilder ) {
    CompositeBuilder tab = tabBuilder.createTab( BaseMessages.getString( messagesClass, "JsonInput.Dialog.Output.TabTitle" ) );
    wOutputFieldText =
        tab.text()
            .setLabelMessage( "JsonInput.Dialog.Output.OutputField" )
            .useMediumWidth()
            .build();
    wTextSplit =
        tab.text()
            .setLabelMessage( "JsonInput.Dialog.Output.SplitRows" )
            .useMediumWidth()
            .build();
  }

  private void addSourceTab( SimpleStepShellBuilder shellBuilder, TabFolderBuilder tabBuilder ) {
    // Each addOption registers a key with its label, configure fills that option's content panel,
    // and getGroup returns to the switcher so the next option can be chained. The switcher keeps
    // the SourceType keys for use by select and getSelectedKey.
    sourceTypeSelector =
        tabBuilder
            .createTab( BaseMessages.getString( messagesClass, "JsonInput.Dialog.Source.TabTitle" ) )
            .forClass( SourceType.class )
            .enableScrolling()
            .addOption( SourceType.FROM_FILE, BaseMessages.getString( messagesClass, "JsonInput.Dialog.Source.FromFile" ) )
            .configure( this::addFileSource )
            .getGroup()
            .addOption( SourceType.FROM_FIELD, BaseMessages.getString( messagesClass, "JsonInput.Dialog.Source.FromField" ) )
            .configure( option -> addFieldNameSource( shellBuilder, option ) )
            .getGroup();
  }

  private void addFieldNameSource( SimpleStepShellBuilder shellBuilder, OptionSwitcher.OptionEntry option ) {
    // The combo lists the field names the shell builder returns when filtered by ValueMetaString.
    fieldNameCombo =
        option.getContent()
            .ccombo()
            .setLabelMessage( "JsonInput.Dialog.Source.FieldName" )
            .useMediumWidth()
            .addConfigurer(
                combo -> combo.setItems( shellBuilder.getFilteredFieldNames( ValueMetaString.class ) ) )
            .build();
  }

  private void addFileSource( OptionSwitcher.OptionEntry option ) {
    fileNameField =
        option.getContent()
            .textVar()
            .useLargeWidth()
            .setLabelText( BaseMessages.getString( messagesClass, "JsonInput.Dialog.Source.FileName" ) )
            .build();
    wbFileBrowse = option.getContent().button( 1, BaseMessages.getString( messagesClass, "System.Button.Browse" ) ).build();
    // The file dialog adapter writes the chosen path into fileNameField.
    wbFileBrowse.addSelectionListener(
        new SelectionAdapterFileDialogTextVar(
            log,
            fileNameField,
            transMeta,
            new SelectionAdapterOptions( selectionOperation() ) ) );
  }

  /**
   * Protected so that a subclass can change what the browse dialog accepts; here it accepts files
   * or folders.
   */
  protected SelectionOperation selectionOperation() {
    return SelectionOperation.FILE_OR_FOLDER;
  }

  private void populateDialog() {
    // Both source widgets are filled whichever option is active, so switching options in the
    // dialog shows the saved value.
    fileNameField.setText( Const.NVL( meta.getFileName(), "" ) );
    fieldNameCombo.setText( Const.NVL( meta.getSourceFieldName(), "" ) );
    wTextSplit.setText( Const.NVL( meta.getSplitRowsPath(), "" ) );
    wOutputFieldText.setText( Const.NVL( meta.getOutputFieldName(), "" ) );
    filtersModel.setAll( meta.getFilters() );

    // The meta's file-path flag decides the selected option: true selects the file option, false
    // the field option.
    SourceType sourceType = meta.isFilePathMentioned() ? SourceType.FROM_FILE : SourceType.FROM_FIELD;
    sourceTypeSelector.select( sourceType );
  }

  /**
   * The file name and the field name are both saved whichever source is selected. Only the
   * file-path flag records the choice, and populateDialog turns it back into a selection.
   */
  private void getInfo( boolean s ) {
    meta
        .setFileName( fileNameField.getText() )
        .setSourceFieldName( fieldNameCombo.getText() )
        .setSplitRowsPath( wTextSplit.getText() )
        .setOutputFieldName( wOutputFieldText.getText() )
        .setFilters( filtersModel.getAll() )
        .setFilePathMentioned( sourceTypeSelector.getSelectedKey() == SourceType.FROM_FILE );
  }

  /**
   * Keys for the source option switcher; they map to and from the meta's file-path flag.
   */
  private enum SourceType {
    FROM_FILE, FROM_FIELD
  }
}
