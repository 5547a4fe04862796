/*
 * Adds tabs to a CTabFolder for a parent widget builder, either from existing composites or as new
 * composites wrapped in builders that copy the parent's settings. The folder selects a tab only at
 * the moment it is added at the index given by setSelectedIndex, so that index must be set before
 * the tab is added.
 */
package com.calrodor.di.trans.stepdialog.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.pentaho.di.i18n.BaseMessages;

public class TabFolderBuilder {
	protected CTabFolder tabFolder;
	protected WidgetBuilder<?,?> builder;
	protected int selectedIndex = 0;
	protected int spacing = 0;
	protected int tabCount = 0;

	protected TabFolderBuilder(CTabFolder tabFolder, WidgetBuilder<?,?> builder) {
		this.tabFolder = tabFolder;
		this.builder = builder;
		// Tab pages get the parent's top gap as their margin unless setSpacing changes it before
		// createTab.
		this.spacing = this.builder.getTopGap();
	}

	public Composite addTab(Composite composite, String titleKey, String ... args) {
		return addTab(composite, BaseMessages.getString(this.builder.getDataClass(), titleKey, args));
	}

	public Composite addTab(Composite composite, String title) {
		CTabItem tabItem = new CTabItem(this.tabFolder, SWT.NONE);
		tabItem.setText(title);
		tabItem.setControl(composite);
		// The post-increment compares the new tab's zero-based index; e.g. with selectedIndex 1
		// the second added tab is selected, and an index set after that tab exists has no effect.
		if (this.tabCount++ == this.selectedIndex) {
			this.tabFolder.setSelection(this.selectedIndex);
		}

		return composite;
	}

	public CompositeBuilder createTab(String titleKey, String ... args) {
		return createTab(BaseMessages.getString(this.builder.getDataClass(), titleKey, args));
	}

	public CompositeBuilder createTab(String title) {
		Composite composite = new Composite(this.tabFolder, SWT.NONE);
		// The tab page copies the parent builder's settings and uses the spacing (the parent's top
		// gap unless setSpacing changed it) as its margin.
		CompositeBuilder builder = new CompositeBuilder(composite).copyFrom(this.builder)
			.setMargin(this.spacing);

		addTab(builder.getComposite(), title);
		return builder;
	}

	public CTabFolder getTabFolder() {
		return this.tabFolder;
	}

	public TabFolderBuilder setSelectedIndex(int index) {
		this.selectedIndex = index;
		return this;
	}

	public TabFolderBuilder setSpacing(int spacing) {
		this.spacing = spacing;
		return this;
	}
}
