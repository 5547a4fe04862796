/*
 * Builds the standard frame of a Kettle step dialog on a new Shell: a step name row with an
 * optional step icon, a body panel, a separator, and OK and Cancel buttons along the bottom. It
 * reaches into the BaseStepDialog by reflection, reading transMeta, baseStepMeta, stepname and
 * stepMeta and writing back the created widgets, listeners and the final step name. Callers
 * construct it, optionally set the text width, modify listener, title and actions, call
 * buildLayout, fill getBodyPanel, then call showAndWait. showAndWait returns the edited name after
 * OK and null after Cancel or closing the window.
 */
package com.calrodor.di.trans.stepdialog.builder;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.SwtUniversalImage;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.ui.core.FormDataBuilder;
import org.pentaho.di.ui.core.gui.GUIResource;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

/**
 * Note: getComposite will return the Shell, NOT the body panel.
 *
 * @param <SB> the concrete builder type
 */
public abstract class StepShellBuilder<SB extends WidgetBuilder<SB, Shell>> extends WidgetBuilder<SB, Shell> {
	protected static final int DEFAULT_STYLE = SWT.CLOSE | SWT.MAX | SWT.TITLE | SWT.MIN | SWT.RESIZE | SWT.BORDER;

	protected static final String STEP_NAME_KEY = "stepname";

	protected final BaseStepDialog dialog;
	protected String title;

	protected Runnable cancelAction;
	protected Runnable okAction;

	/**
	 * The changed flag read from the step meta interface when buildLayout ran; Cancel and
	 * showAndWait write it back onto stepMeta.
	 */
	private boolean originalChanged;

	private StepMeta stepMeta;

	protected Label stepNameLabel;
	protected Text stepNameField;
	protected Label topSpacer;
	protected Label iconLabel;

	protected Button okButton;
	protected Button cancelButton;
	protected Label separator;

	protected Listener okListener;
	protected Listener cancelListener;

	protected CompositeBuilder bodyPanel;

	/**
	 * When set, buildLayout uses it as the edge length of the square step icon instead of the
	 * computed size.
	 */
	protected Integer textWidth;

	protected RowMetaInterface inputFields;

	protected StepShellBuilder(BaseStepDialog dialog) {
		this(dialog, DEFAULT_STYLE);
	}

	protected StepShellBuilder(BaseStepDialog dialog, int style) {
		// createShell is static because the Shell must exist before the superclass constructor
		// runs.
		super(createShell(dialog, style));
		this.dialog = dialog;
		setDataClass(dialog.getClass());
		// The transformation meta becomes the builder's variables, so the dialog must declare or
		// inherit a transMeta field.
		setVariables(readField(dialog, "transMeta", TransMeta.class));
	}

	private static Shell createShell(BaseStepDialog dialog, int style) {
		return new Shell(dialog.getParent(), style);
	}

	/**
	 * Makes the builder's modify listener mark the given step meta interface as changed.
	 */
	public SB bindChangeTracking(StepMetaInterface stepMetaInterface) {
		return setModifyListener(event -> {
			stepMetaInterface.setChanged();
		});
	}

	public SB setTextWidth(Integer width) {
		this.textWidth = width;
		return (SB) this;
	}

	public Integer getTextWidth() {
		return textWidth;
	}

	/**
	 * Creates everything the getters, getBodyPanel and showAndWait rely on, so it must run before
	 * them. The name row comes first, then the bottom buttons and separator, and the body panel
	 * last, because the body panel's bottom attaches to the separator.
	 */
	public SB buildLayout() {
		Shell shell = getComposite();
		StepMetaInterface smi = readField(dialog, "baseStepMeta", StepMetaInterface.class);
		String stepName = readField(dialog, STEP_NAME_KEY, String.class);
		StepMeta meta = readField(dialog, "stepMeta", StepMeta.class);

		// A modify listener set earlier is kept; otherwise edits mark the step meta interface as
		// changed.
		if (this.getModifyListener() == null) {
			bindChangeTracking(smi);
		}

		dialog.setShellImage(shell, smi);

		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent event) {
				// Closing the shell behaves like pressing Cancel
				cancelListener.handleEvent(null);
			}
		});
		// Save the value of the changed flag on the meta object. If the user cancels
		// the dialog, it will be restored to this saved value.
		originalChanged = smi.hasChanged();
		this.stepMeta = meta;

		// The stepname line
		this.stepNameLabel = label(SWT.LEFT, "System.Label.StepName").build();

		this.stepNameField = text().stretchToRight().addLayoutConfigurer(builder -> builder.top(this.stepNameLabel, this.getLabelGap()))
				.addConfigurer((Text wStepname) -> {
					// A null name in the dialog shows as an empty field.
					wStepname.setText(stepName == null ? "" : stepName);
				}).build();

		// Pressing Enter in the name field is OK: okListener (assigned below) saves the name and settings and closes.
		this.stepNameField.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent event) {
				okListener.handleEvent(null);
			}
		});

		// -1 is SWT.DEFAULT, the preferred size. The icon edge equals label height plus field
		// height plus the gap between them, so the icon spans both rows; e.g. a 15-pixel label,
		// 21-pixel field and 5-pixel gap give a 41×41 icon.
		int size = textWidth != null
				? textWidth
				: stepNameField.computeSize(-1, -1).y + stepNameLabel.computeSize(-1, -1).y + this.getLabelGap();
		// Without step meta there is no icon, and the name field keeps its full width.
		Image image = meta == null ? null : this.loadStepImage(meta, size, size);
		if (image != null) {
			this.iconLabel = label((String)null, SWT.RIGHT).skipLastControlUpdate().addConfigurer(
							(Label label) -> label.setImage(image))
							.setLayoutData(new FormDataBuilder()
									.top(0, 0).right(100, 0)
									.result())
							.build();
			// The name field ends left of the icon instead of running under it.
			((FormData) stepNameField.getLayoutData()).right = new FormAttachment(iconLabel, -this.getLabelGap());
		}
		this.topSpacer = horizontalSeparator().stretchToRight().build();

		// Ignores its event argument, which lets the shell-close handler call it with null;
		// cancelAction runs before stepname is cleared and the flag restored.
		this.cancelListener = (Event event) -> {
			if (cancelAction != null) {
				cancelAction.run();
			}

			// clear the step name and restore the changed flag to its original value
			writeField(this.dialog, "stepname", null);
			if (this.stepMeta != null) {
				this.stepMeta.setChanged(originalChanged);
			}

			dialog.dispose();
		};
		// Cancel sits in the bottom-right corner; OK is attached five pixels to its left.
		this.cancelButton = button(BaseMessages.getString(this.dataClass, "System.Button.Cancel")).skipLastControlUpdate()
				.setLayoutData(new FormDataBuilder().right(100, 0).bottom(100, 0).result())
				.addConfigurer((Button wCancel) -> {
					wCancel.addListener(SWT.Selection, cancelListener);
				}).build();

		this.okListener = (Event event) -> {
			// Saving the field text into stepname before okAction runs lets the action and
			// showAndWait see the edited name.
			writeField(this.dialog, "stepname", this.stepNameField.getText());

			if (this.okAction != null) {
				this.okAction.run();
			}

			dialog.dispose();
		};
		this.okButton = button(BaseMessages.getString(this.dataClass, "System.Button.OK")).skipLastControlUpdate()
				.setLayoutData(new FormDataBuilder().right(this.cancelButton, -5).bottom(100, 0).result()).addConfigurer(wOK -> {
					wOK.addListener(SWT.Selection, okListener);
				}).build();

		// The two-pixel separator sits a top gap above the buttons and forms the lower limit of
		// the body panel.
		this.separator = horizontalSeparator().skipLastControlUpdate().setLayoutData(new FormDataBuilder().left(0, 0).right(100, 0)
			.bottom(this.cancelButton, -this.getTopGap()).result()).addConfigurer(separator -> {
				((FormData)separator.getLayoutData()).height = 2;
				}).build();

		// The body panel has no margin, stretches to the right edge and ends a top gap above the
		// separator.
		this.bodyPanel = this.subComposite(body -> {
			return body.addLayoutConfigurer(builder -> builder.bottom(this.separator, -this.getTopGap()))
					.stretchToRight();
		}).setMargin(0);

		// Expose the widgets and listeners on the dialog's own fields
		writeField(this.dialog, "wlStepname", this.getStepNameLabel());
		writeField(this.dialog, "wStepname", this.getStepNameField());
		writeField(this.dialog, "wOK", this.getOkButton());
		writeField(this.dialog, "lsOK", this.getOkListener());
		writeField(this.dialog, "wCancel", this.getCancelButton());
		writeField(this.dialog, "lsCancel", this.getCancelListener());
		// Writing the shell field makes the dialog's own code work on this shell.
		writeField(this.dialog, "shell", this.getComposite());

		return (SB) this;
	}

	public SB setTitleFromKey(String key, String ... args) {
		return setTitle(BaseMessages.getString(this.dataClass, key, args));
	}

	public SB setTitle(String title) {
		this.title = title;
		getComposite().setText(title);
		return (SB) this;
	}

	public String getTitle() {
		return this.title;
	}

	public SB setCancelAction(Runnable action) {
		this.cancelAction = action;
		return (SB) this;
	}

	public SB setOkAction(Runnable action) {
		this.okAction = action;
		return (SB) this;
	}

	/**
	 * Puts back the flag saved in buildLayout, discarding change marks set while the widgets were
	 * being filled. The loop runs SWT events until the shell is disposed through dialog.dispose in
	 * the OK or Cancel listener, then returns the dialog's stepname as those listeners left it.
	 */
	public String showAndWait() {
		if (this.stepMeta != null) {
			this.stepMeta.setChanged(this.originalChanged);
		}

		Shell shell = getComposite();
		Display display = shell.getParent().getDisplay();

		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return readField(dialog, STEP_NAME_KEY, String.class);
	}

	/**
	 * Looks up the step's plugin, takes its first id and renders that id's image from GUIResource
	 * as a bitmap of the requested size.
	 */
	private Image loadStepImage(StepMeta meta, int width, int height) {
		PluginRegistry registry = PluginRegistry.getInstance();

		String stepPluginId = registry.getPlugin(StepPluginType.class, meta.getStepMetaInterface()).getIds()[0];

		if (stepPluginId != null) {
			SwtUniversalImage svgImage = GUIResource.getInstance().getImagesSteps().get(stepPluginId);
			return svgImage.getAsBitmapForSize(getComposite().getDisplay(), width, height);
		}

		return null;
	}

	public Label getStepNameLabel() {
		return this.stepNameLabel;
	}

	public Text getStepNameField() {
		return this.stepNameField;
	}

	public Label getTopSpacer() {
		return this.topSpacer;
	}

	public Label getIconLabel() {
		return this.iconLabel;
	}

	public Button getOkButton() {
		return this.okButton;
	}

	public Listener getOkListener() {
		return this.okListener;
	}

	public Button getCancelButton() {
		return this.cancelButton;
	}

	public Listener getCancelListener() {
		return this.cancelListener;
	}

	public Label getSeparator() {
		return this.separator;
	}

	public CompositeBuilder getBodyPanel() {
		return this.bodyPanel;
	}

	/**
	 * Finds the field through the class hierarchy; any failure, including a field that is not
	 * found, is rethrown as a RuntimeException.
	 */
	protected <T> T readField(BaseStepDialog dialog, String fieldName, Class<T> cls) {
		Field field = findField(dialog.getClass(), fieldName);

		try {
			field.setAccessible(true);
			return (T) field.get(dialog);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uses the same hierarchy lookup as readField; reflection argument and access errors are
	 * rethrown as RuntimeException.
	 */
	protected void writeField(BaseStepDialog dialog, String fieldName, Object value) {
		Field field = findField(dialog.getClass(), fieldName);

		try {
			field.setAccessible(true);
			field.set(dialog, value);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Checks the class's declared fields of every access level, then recurses into superclasses,
	 * stopping before Object; returns null when no class declares the name.
	 */
	protected Field findField(Class<?> cls, String fieldName) {
		Field field = null;
		try {
			field = cls.getDeclaredField(fieldName);
		} catch (NoSuchFieldException e) {
		}
		if (field != null) {
			return field;
		} else if (cls.getSuperclass() != Object.class) {
			return findField(cls.getSuperclass(), fieldName);
		}
		return null;
	}

	@SafeVarargs
	public final String[] getPreviousFieldNames(Class<? extends ValueMetaInterface> ... valueTypes) {
		// Clearing the cache forces the previous steps' fields to be fetched again.
		this.inputFields = null;
		return this.getFilteredFieldNames(valueTypes);
	}

	@SafeVarargs
	public final String[] getFilteredFieldNames(Class<? extends ValueMetaInterface> ... valueTypes) {
		// Fields of the steps feeding this step are fetched once and cached; if fetching throws,
		// an empty array is returned and the cache stays empty, so the next call tries again.
		if (this.inputFields == null) {
			try {
				String stepName = this.readField(this.dialog, STEP_NAME_KEY, String.class);
				TransMeta transMeta = this.readField(this.dialog, "transMeta", TransMeta.class);
				this.inputFields = transMeta.getPrevStepFields(stepName);
			} catch (Exception e) {
				return new String[0];
			}
		}
		// With no types every field name is returned; otherwise a field is kept when its value
		// meta class is or extends any given type, e.g. passing one type keeps only the fields
		// whose meta implements it.
		return this.inputFields.getValueMetaList().stream().filter(valueMeta -> {
			if (valueTypes.length == 0)
				return true;
			return Arrays.stream(valueTypes).anyMatch(type -> type.isAssignableFrom(valueMeta.getClass()));
		}).map(valueMeta -> valueMeta.getName()).toArray(String[]::new);
	}
}
