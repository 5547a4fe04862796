/*
 * Builder for an SWT Group that sets its title as literal text or as a message resolved by key
 * against the data class.
 */
package com.calrodor.di.trans.stepdialog.builder;

import org.eclipse.swt.widgets.Group;
import org.pentaho.di.i18n.BaseMessages;

public class GroupBuilder extends WidgetBuilder<GroupBuilder, Group> {
	public GroupBuilder(Group group) {
		super(group);
	}

	public GroupBuilder setTitle(String title) {
		getComposite().setText(title);
		return this;
	}

	public GroupBuilder setTitleFromKey(String key, String ... args) {
		return setTitle(BaseMessages.getString(getDataClass(), key, args));
	}
}
