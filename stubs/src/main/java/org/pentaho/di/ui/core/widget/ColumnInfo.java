// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.core.widget;

/**
 * Describes one data column of a TableView: its header, how its cells are edited (text or combo), the
 * combo choices, whether a combo only takes its choices, the width and the tooltip.
 */
public class ColumnInfo {
  public static final int COLUMN_TYPE_TEXT = 1;
  public static final int COLUMN_TYPE_CCOMBO = 2;

  private final String name;
  private final int type;
  private String[] comboValues = new String[0];
  private boolean readOnly;
  private boolean numeric;
  private int width = -1;
  private boolean usingVariables;
  private String toolTip;

  public ColumnInfo( String name, int type ) {
    this.name = name;
    this.type = type;
  }

  public ColumnInfo( String name, int type, String[] comboValues ) {
    this( name, type, comboValues, false );
  }

  public ColumnInfo( String name, int type, String[] comboValues, boolean readOnly ) {
    this( name, type );
    this.comboValues = comboValues == null ? new String[0] : comboValues;
    this.readOnly = readOnly;
  }

  public ColumnInfo( String name, int type, boolean numeric, boolean readOnly, int width ) {
    this( name, type );
    this.numeric = numeric;
    this.readOnly = readOnly;
    this.width = width;
  }

  public void setUsingVariables( boolean usingVariables ) {
    this.usingVariables = usingVariables;
  }

  public void setToolTip( String toolTip ) {
    this.toolTip = toolTip;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }

  public String[] getComboValues() {
    return comboValues;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isNumeric() {
    return numeric;
  }

  public int getWidth() {
    return width;
  }

  public boolean isUsingVariables() {
    return usingVariables;
  }

  public String getToolTip() {
    return toolTip;
  }
}
