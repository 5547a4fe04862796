// Stand-in for the host API (org.pentaho.metastore): only the members this plug-in calls.
package org.pentaho.metastore.api;

/**
 * The host's metadata store. This plug-in only passes it along, so nothing of it is needed here
 * beyond the type.
 */
public interface IMetaStore {
}
