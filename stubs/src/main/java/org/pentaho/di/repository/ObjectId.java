// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.repository;

/**
 * The id of an object stored in a repository. This plug-in only passes ids along to the repository,
 * so nothing of it is needed here beyond the type.
 */
public interface ObjectId {
}
