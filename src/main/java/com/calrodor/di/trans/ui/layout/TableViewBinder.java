/*
 * Moves typed objects between a value list and the rows of a TableView. Subclasses supply the
 * per-row conversion both ways (fillItem and readItem) and may narrow which rows are read or which
 * values are written. collectItems reads rows and populate rewrites the whole table. merge builds
 * on both: it reads the current rows, combines them with a new list by key, then repopulates.
 */
package com.calrodor.di.trans.ui.layout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableItem;
import org.pentaho.di.ui.core.widget.TableView;

public abstract class TableViewBinder<T> {
  protected final TableView tableView;

  protected TableViewBinder( final TableView tableView ) {
    this.tableView = tableView;
  }

  public enum SyncMode {
    CLEAR_ADD_ALL,
    APPEND_DIFFERENCE,
    APPEND_DIFFERENCE_REMOVE_INVALID, ;
  }

  /**
   * Writes one value into a freshly created row; populate calls it once for each accepted value.
   */
  public abstract void fillItem( final T info, final TableItem ti );

  /**
   * Turns one row back into a value; collectItems calls it for each included row.
   */
  public abstract T readItem( final TableItem ti );

  public boolean isValid( final T info ) {
    return info != null;
  }

  public boolean isIncluded( final TableItem ti ) {
    return true;
  }

  public List<T> getAll() {
    return getItems( true );
  }

  public List<T> getItems( final boolean removeEmpty ) {
    return collectItems( removeEmpty, false );
  }

  /**
   * Optionally drops empty rows first, then reads every row in table order, skipping rows that
   * isIncluded rejects unless includeAll is set.
   */
  public List<T> collectItems( boolean removeEmpty, boolean includeAll ) {
    final List<T> infoList = new LinkedList<T>();
    if ( removeEmpty ) {
      tableView.removeEmptyRows();
    }
    for ( final TableItem ti : tableView.getTable().getItems() ) {
      if ( includeAll || isIncluded( ti ) ) {
        infoList.add( readItem( ti ) );
      }
    }
    return infoList;
  }

  public void setAll( final List<T> all ) {
    setItems( all, true );
  }

  public void setItems( final List<T> all, final boolean setRowNums ) {
    populate( all, setRowNums, false );
  }

  /**
   * Always clears the table first, so a null list leaves it empty. Values rejected by isValid are
   * skipped unless includeAll is set, and empty rows are stripped after filling.
   */
  public void populate( final List<T> items, final boolean setRowNums, boolean includeAll ) {
    tableView.removeAll();
    if ( items != null ) {
      for ( final T data : items ) {
        if ( includeAll || isValid( data ) ) {
          fillItem( data, new TableItem( tableView.table, SWT.NONE ) );
        }
      }
      tableView.removeEmptyRows();
    }
    if ( setRowNums ) {
      tableView.setRowNums();
    }
  }

  public static class IdentityMapper implements KeyExtractor<Object, Object> {
    @Override public Object extract( final Object item ) {
      return item;
    }
  }

  public interface KeyExtractor<T, K> {
    K extract( final T item );
  }

  /**
   * Keeps old rows whose key is still present, adds new keys, drops old keys that are missing, and
   * renumbers the rows.
   */
  public <K> void mergeByKey( List<T> list, KeyExtractor<T, K> keyExtractor ) {
    merge( list, keyExtractor, SyncMode.APPEND_DIFFERENCE_REMOVE_INVALID, true, false );
  }

  public <K> void merge( List<T> list, KeyExtractor<T, K> keyExtractor,
      final SyncMode mode, final boolean setRowNums, boolean includeAll ) {
    // CLEAR_ADD_ALL starts from no old rows, so every element of the new list is written, even if
    // two share a key.
    final List<T> oldItems =
        SyncMode.CLEAR_ADD_ALL.equals( mode )
            ? new ArrayList<T>()
            : collectItems( true, includeAll );

    // separate deleted elements
    final Map<K, T> deletedListMap = new LinkedHashMap<K, T>( oldItems.size() );
    for ( T oldItem : oldItems ) {
      deletedListMap.put( keyExtractor.extract( oldItem ), oldItem );
    }
    // The result starts with the old rows in table order. If two old rows share a key, the later
    // one takes the earlier one's place.
    final List<T> resultList = new LinkedList<T>( deletedListMap.values() );
    for ( T item : list ) {
      final K key = keyExtractor.extract( item );
      // On a key match the old row is kept, not the new value. For example, old keys A,B and new
      // keys B,C give A, old B, C.
      if ( deletedListMap.get( key ) == null ) {
        // mark to add new element
        resultList.add( item );
      } else {
        // remove already added elements
        deletedListMap.remove( key );
      }
    }
    // old rows without a match in the new list are removed
    if ( SyncMode.APPEND_DIFFERENCE_REMOVE_INVALID.equals( mode ) ) {
      // Drops old rows whose key the new list lacks; in the example A goes, leaving old B then C.
      resultList.removeAll( deletedListMap.values() );
    }
    populate( resultList, setRowNums, includeAll );
  }
}
