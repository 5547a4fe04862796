// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.core.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.ui.core.PropsUI;

/**
 * An editable grid: a plain SWT table whose column 0 holds the row number and whose other columns are
 * the given ColumnInfo columns. A click on a cell edits it in place (a text field, a text field taking
 * variables, or a combo for combo columns); Enter, Tab or leaving the cell keeps the edit, Escape drops
 * it, and each kept change is reported to the modify listener. A click below the last row adds a row;
 * Insert adds a row and Delete removes the selected rows (also from the context menu).
 */
public class TableView extends Composite {
  public Table table;

  private final ColumnInfo[] columns;
  private final VariableSpace variables;
  private final ModifyListener modifyListener;
  private final TableEditor editor;
  private Control editorControl;

  public TableView( VariableSpace variables, Composite parent, int style, ColumnInfo[] columns, int nrRows,
                    ModifyListener modifyListener, PropsUI props ) {
    super( parent, SWT.NONE );
    this.variables = variables;
    this.columns = columns;
    this.modifyListener = modifyListener;
    setLayout( new FillLayout() );
    table = new Table( this, style | SWT.FULL_SELECTION );
    table.setHeaderVisible( true );
    table.setLinesVisible( true );
    TableColumn rowNumbers = new TableColumn( table, SWT.RIGHT );
    rowNumbers.setText( "#" );
    rowNumbers.setWidth( 40 );
    for ( ColumnInfo info : columns ) {
      TableColumn column = new TableColumn( table, SWT.LEFT );
      column.setText( info.getName() == null ? "" : info.getName() );
      column.setToolTipText( info.getToolTip() );
      column.pack();
      column.setWidth( info.getWidth() > 0 ? info.getWidth() : Math.max( 100, column.getWidth() + 20 ) );
    }
    for ( int i = 0; i < nrRows; i++ ) {
      new TableItem( table, SWT.NONE );
    }
    setRowNums();
    if ( props != null ) {
      props.setLook( table );
    }
    editor = new TableEditor( table );
    editor.grabHorizontal = true;
    editor.grabVertical = true;
    table.addListener( SWT.MouseDown, this::mouseDown );
    table.addListener( SWT.DefaultSelection, e -> {
      if ( table.getSelectionCount() > 0 && columns.length > 0 ) {
        edit( table.getSelection()[ 0 ], 1 );
      }
    } );
    table.addListener( SWT.KeyDown, e -> {
      if ( e.keyCode == SWT.DEL ) {
        deleteSelected();
      } else if ( e.keyCode == SWT.INSERT ) {
        insertRow();
      }
    } );
    // This stub's context menu has only the two items below, whereas the host's TableView menu
    // also offers further row actions such as copying and pasting rows.
    Menu menu = new Menu( table );
    MenuItem insert = new MenuItem( menu, SWT.PUSH );
    insert.setText( "Insert row" );
    insert.addListener( SWT.Selection, e -> insertRow() );
    MenuItem delete = new MenuItem( menu, SWT.PUSH );
    delete.setText( "Delete selected rows" );
    delete.addListener( SWT.Selection, e -> deleteSelected() );
    table.setMenu( menu );
  }

  public Table getTable() {
    return table;
  }

  /** Writes 1, 2, 3 ... into column 0. */
  public void setRowNums() {
    TableItem[] items = table.getItems();
    for ( int i = 0; i < items.length; i++ ) {
      items[ i ].setText( 0, String.valueOf( i + 1 ) );
    }
  }

  /** Removes every row, dropping an edit in progress. */
  public void removeAll() {
    closeEditor( false );
    table.removeAll();
  }

  /** Keeps an edit in progress, then removes the rows whose data cells are all blank. */
  public void removeEmptyRows() {
    closeEditor( true );
    for ( int i = table.getItemCount() - 1; i >= 0; i-- ) {
      if ( isEmpty( table.getItem( i ) ) ) {
        table.remove( i );
      }
    }
    // When every row is blank this stub leaves the table with no rows, whereas the host's
    // TableView then adds back one empty row.
    setRowNums();
  }

  private boolean isEmpty( TableItem item ) {
    for ( int c = 1; c < table.getColumnCount(); c++ ) {
      if ( !item.getText( c ).trim().isEmpty() ) {
        return false;
      }
    }
    return true;
  }

  private void mouseDown( Event event ) {
    if ( event.button != 1 || columns.length == 0 ) {
      return;
    }
    Point point = new Point( event.x, event.y );
    TableItem[] items = table.getItems();
    for ( TableItem item : items ) {
      for ( int c = 1; c < table.getColumnCount(); c++ ) {
        if ( item.getBounds( c ).contains( point ) ) {
          edit( item, c );
          return;
        }
      }
    }
    int bottom = table.getHeaderHeight();
    if ( items.length > 0 ) {
      Rectangle last = items[ items.length - 1 ].getBounds( 0 );
      bottom = last.y + last.height;
    }
    if ( point.y > bottom ) {
      int column = 1;
      for ( int c = 1; c < table.getColumnCount(); c++ ) {
        Rectangle header = items.length > 0 ? items[ 0 ].getBounds( c ) : null;
        if ( header != null && point.x >= header.x && point.x < header.x + header.width ) {
          column = c;
        }
      }
      TableItem item = new TableItem( table, SWT.NONE );
      setRowNums();
      edit( item, column );
    }
  }

  private void insertRow() {
    closeEditor( true );
    int index = table.getSelectionIndex();
    TableItem item = index < 0 ? new TableItem( table, SWT.NONE ) : new TableItem( table, SWT.NONE, index );
    setRowNums();
    table.setSelection( item );
  }

  private void deleteSelected() {
    int[] selected = table.getSelectionIndices();
    if ( selected.length == 0 ) {
      return;
    }
    closeEditor( false );
    table.remove( selected );
    setRowNums();
    fireModified();
  }

  private void edit( TableItem item, int column ) {
    closeEditor( true );
    if ( item.isDisposed() ) {
      return;
    }
    table.setSelection( item );
    table.showItem( item );
    ColumnInfo info = columns[ column - 1 ];
    Control control;
    Control focus;
    if ( info.getType() == ColumnInfo.COLUMN_TYPE_CCOMBO ) {
      CCombo combo = new CCombo( table, info.isReadOnly() ? SWT.READ_ONLY : SWT.NONE );
      combo.setItems( info.getComboValues() );
      combo.setText( item.getText( column ) );
      control = focus = combo;
    } else if ( info.isUsingVariables() ) {
      TextVar textVar = new TextVar( variables, table, SWT.NONE );
      textVar.setText( item.getText( column ) );
      textVar.getTextWidget().selectAll();
      control = textVar;
      focus = textVar.getTextWidget();
    } else {
      Text text = new Text( table, SWT.NONE );
      text.setText( item.getText( column ) );
      text.selectAll();
      control = focus = text;
    }
    focus.addListener( SWT.FocusOut, e -> closeEditor( true ) );
    focus.addListener( SWT.DefaultSelection, e -> {
      closeEditor( true );
      table.setFocus();
    } );
    focus.addListener( SWT.Traverse, e -> {
      if ( e.detail == SWT.TRAVERSE_ESCAPE || e.detail == SWT.TRAVERSE_TAB_NEXT ) {
        boolean next = e.detail == SWT.TRAVERSE_TAB_NEXT;
        e.doit = false;
        getDisplay().asyncExec( () -> {
          if ( !isDisposed() ) {
            closeEditor( next );
            if ( next ) {
              editNext( item, column );
            } else {
              table.setFocus();
            }
          }
        } );
      }
    } );
    editor.setEditor( control, item, column );
    editorControl = control;
    focus.setFocus();
  }

  private void editNext( TableItem item, int column ) {
    if ( item.isDisposed() ) {
      return;
    }
    if ( column + 1 < table.getColumnCount() ) {
      edit( item, column + 1 );
      return;
    }
    int row = table.indexOf( item ) + 1;
    if ( row >= table.getItemCount() ) {
      new TableItem( table, SWT.NONE );
      setRowNums();
    }
    edit( table.getItem( row ), 1 );
  }

  /** Ends an edit in progress; with apply the edited text goes into the cell. */
  private void closeEditor( boolean apply ) {
    Control control = editorControl;
    editorControl = null;
    if ( control == null || control.isDisposed() ) {
      return;
    }
    TableItem item = editor.getItem();
    int column = editor.getColumn();
    if ( apply && item != null && !item.isDisposed() ) {
      String value = control instanceof CCombo ? ( (CCombo) control ).getText()
        : control instanceof TextVar ? ( (TextVar) control ).getText() : ( (Text) control ).getText();
      if ( !value.equals( item.getText( column ) ) ) {
        item.setText( column, value );
        fireModified();
      }
    }
    editor.setEditor( null );
    control.dispose();
  }

  private void fireModified() {
    if ( modifyListener != null ) {
      Event event = new Event();
      event.widget = table;
      event.display = getDisplay();
      modifyListener.modifyText( new ModifyEvent( event ) );
    }
  }
}
