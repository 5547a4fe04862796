/*
 * Lays out a row of radio buttons, one per key, and tracks which key is selected. initLayout,
 * reached through enableScrolling or disableScrolling, must run first because it creates the
 * button row that addOption fills. With scrolling, a ScrolledComposite to the right of the row
 * holds a StackLayout composite, and each option gets its own page builder. A radio's selection
 * handler raises that page, resizes the scroller and notifies listeners with the new and previous
 * key. select runs the same handler from code by sending a synthetic Selection event.
 */
package com.calrodor.di.trans.stepdialog.builder;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.ui.core.FormDataBuilder;

public class OptionSwitcher<DATA> {
	protected final WidgetBuilder<?,?> parent;

	protected CompositeBuilder buttonRow;
	protected ScrolledComposite scroller;
	protected Composite contentComposite;
	protected StackLayout stackLayout;

	/**
	 * Starts as this switcher and is returned by OptionItem.getGroup, so a chain of calls on an
	 * item can get back to the switcher.
	 */
	protected OptionSwitcher<DATA> group;

	protected DATA selectedKey;
	protected LinkedHashMap<DATA, OptionEntry> options;
	/**
	 * Called with (new key, previous key), and only when the selected key actually changes.
	 */
	protected List<BiConsumer<DATA, DATA>> selectionListeners;

	public OptionSwitcher(WidgetBuilder<?,?> parent) {
		this.parent = parent;
		this.options = new LinkedHashMap<>(4);
		this.selectionListeners = new LinkedList<>();
		this.group = this;
	}

	public OptionSwitcher<DATA> enableScrolling() {
		return initLayout(true);
	}

	public OptionSwitcher<DATA> disableScrolling() {
		return initLayout(false);
	}

	/**
	 * The button row is pinned to the left and spans the full height; with scrolling, a vertical
	 * separator sits a top gap to its right and the scroller fills the rest up to the right edge.
	 */
	protected OptionSwitcher<DATA> initLayout(boolean scrolling) {
		this.buttonRow = this.parent.subComposite(row -> {
			return row.setLayoutData(new FormDataBuilder()
					.left(0, 0).top(0, 0).bottom(100, 0)
					.result());
		}).setMargin(0);

		if (scrolling) {
			Label separator = this.parent.verticalSeparator()
					.setLayoutData(new FormDataBuilder()
							.left(this.buttonRow.getComposite(), this.parent.getTopGap())
							.top(0, 0)
							.bottom(100, 0)
							.result())
					.build();

			this.scroller = this.parent.compose(composite -> {
					return new ScrolledComposite(composite, SWT.H_SCROLL | SWT.V_SCROLL);
				})
					.setLayoutData(new FormDataBuilder()
							.left(separator, this.parent.getTopGap())
							.top(0, 0)
							.right(100, 0)
							.bottom(100, 0)
							.result())
					.addConfigurer(composite -> {
						// Expanding in both directions stretches the content to the viewport, so
						// scrollbars appear once the viewport is smaller than the minimum height
						// set on selection.
						composite.setExpandHorizontal(true);
					})
					.addConfigurer(composite -> {
						composite.setExpandVertical(true);
					})
					.build();

			this.contentComposite = new Composite(this.scroller, SWT.NONE);
			// A StackLayout shows just its topControl, so all option pages share one area and the
			// selection handler switches between them.
			this.stackLayout = new StackLayout();
			this.stackLayout.marginHeight = 0;
			this.stackLayout.marginWidth = 0;
			this.contentComposite.setLayout(this.stackLayout);
			this.parent.getProps().setLook(this.contentComposite);

			this.scroller.setContent(this.contentComposite);
		}

		return this;
	}

	public class OptionItem {
		protected final OptionEntry option;

		protected OptionItem(OptionEntry option) {
			this.option = option;
		}

		public OptionItem configure(Consumer<OptionEntry> action) {
			action.accept(this.option);
			return this;
		}

		public OptionEntry getOption() {
			return this.option;
		}

		public OptionSwitcher<DATA> getGroup() {
			return OptionSwitcher.this.group;
		}
	}

	/**
	 * Requires initLayout to have run, since buttonRow is created there. The key is stored as the
	 * radio's data so the handler can read it back from the event source. The first option added
	 * is selected at once, so the first listener call gets null as the previous key.
	 */
	public OptionItem addOption(DATA key, String title) {
		Button button = this.buttonRow.radio(title)
			.addConfigurer(radio -> radio.setData(key))
			.build();
		CompositeBuilder compositeBuilder = null;
		if (this.contentComposite != null) {
			// The page copies the parent builder's settings and has no margin, so it fills the
			// stack area.
			compositeBuilder = new CompositeBuilder(new Composite(this.contentComposite, SWT.NONE))
					.copyFrom(this.parent)
				.setMargin(0);
		}
		// An effectively final copy, so the anonymous listener below can capture it.
		CompositeBuilder builder = compositeBuilder;
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				Button button = (Button) event.getSource();
				// SWT also sends Selection to the radio being deselected; acting only when
				// getSelection is true keeps each switch to one pass through this code.
				if (button.getSelection()) {
					if (builder != null) {
						OptionSwitcher.this.stackLayout.topControl = builder.getComposite();
						OptionSwitcher.this.contentComposite.layout();
						// Setting the minimum height to the page's preferred height makes the
						// vertical scrollbar appear when the page is taller than the visible area.
						OptionSwitcher.this.scroller.setMinHeight(OptionSwitcher.this.stackLayout.topControl.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
					}
					Object data = button.getData();
					// Reselecting the current key refreshes the page but fires no listener.
					if (!Objects.equals(data, OptionSwitcher.this.selectedKey)) {
						Object previous = OptionSwitcher.this.selectedKey;
						OptionSwitcher.this.selectedKey = (DATA) data;

						OptionSwitcher.this.selectionListeners.forEach(listener -> listener.accept((DATA) data, (DATA) previous));
					}
				}
			}
		});
		OptionEntry entry = new OptionEntry(button, builder);
		this.options.put(key, entry);

		if (this.options.size() == 1) {
			select(key);
		}

		return new OptionItem(entry);
	}

	public OptionItem addOption(DATA key, String titleKey, String... args) {
		return addOption(key, BaseMessages.getString(this.parent.getDataClass(), titleKey, args));
	}

	public DATA getSelectedKey() {
		return this.selectedKey;
	}

	public OptionEntry getSelectedOption() {
		return this.options.get(this.selectedKey);
	}

	/**
	 * Button.setSelection sends no event, so after updating every radio this fires Selection on
	 * the chosen one to run its handler. An unknown key deselects all radios, sends nothing and
	 * leaves selectedKey unchanged.
	 */
	public OptionSwitcher<DATA> select(DATA key) {
		options.forEach((k, o) -> o.getButton().setSelection(k.equals(key)));
		OptionEntry option = options.get(key);
		if (option != null) {
			Button button = option.getButton();
			Event event = new Event();
			event.data = key;
			event.widget = button;
			event.item = button;
			button.notifyListeners(SWT.Selection, event);
		}
		return this;
	}

	public OptionSwitcher<DATA> addSelectionListener(BiConsumer<DATA, DATA> listener) {
		this.selectionListeners.add(listener);
		return this;
	}

	/**
	 * Pairs an option's radio button with its page builder; content is null when the switcher was
	 * built without scrolling.
	 */
	public static class OptionEntry {
		protected final Button button;
		protected final CompositeBuilder content;

		private OptionEntry(Button button, CompositeBuilder content) {
			this.button = button;
			this.content = content;
		}

		public Button getButton() {
			return this.button;
		}

		public CompositeBuilder getContent() {
			return this.content;
		}
	}
}
