// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.database;

/**
 * A database connection description. This plug-in only passes lists of these along, so nothing of
 * it is needed here beyond the type.
 */
public class DatabaseMeta {
}
