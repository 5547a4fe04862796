package com.calrodor.di.trans.stepdialog.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.ui.core.FormDataBuilder;
import org.pentaho.di.ui.core.PropsUI;
import org.pentaho.di.ui.core.widget.ComboVar;
import org.pentaho.di.ui.core.widget.TextVar;

/**
 * {@code WidgetBuilder} - base class for all builders, which work with actual SWT widgets.
 * This class implements common behaviour, which can be reused among all derived builders.
 * The goal of this hierarchy is to provide fluent api, which simplifies and reduces boiler plate code
 * required during widgets creation.
 *
 * <br><b>Simple API:</b> main features provided by {@code WidgetBuilder}
 * <ul>
 * <li>Provides common interface for all widget builders in the hierarchy
 * <li>Sets data class, used to resolve messages during widgets creation
 * <li>Sets shared vars: {@link ModifyListener} and {@link VariableSpace},
 * which applied to created widget automatically
 * <li>Sets layout data for widgets in composite
 * <br><b>Note:</b> underlying composite must have {@link FormLayout} layout
 * </ul>
 *
 * <br>Simple code to demonstrate an idea:
 * <pre><code>
 *   WidgetBuilder<B, C> builder;
 *   Button button = builder.button("Click Me!").addConfigurer( btn -> processButtonClick(btn) ).build();
 * </code></pre>
 * The {@link ControlBuilder#build()} method will create {@link Button}, create attached {@link FormData} internally
 * and finally configure this created button by a custom consumer {@code (btn -> processButtonClick(btn))}
 * in which you can provide any amount of conditional or specific setup job.
 *
 * <br><b>Automatically constructed vertical layout:</b> widget builders keep the tracking variable
 * {@link #lastControl}, which points to last built control. When a new control is added to the composite it is
 * attached under the last one. Controls built with {@link ControlBuilder#skipLastControlUpdate()} do not become
 * the last control. Example:
 * <pre><code>
 *  WidgetBuilder<B, C> builder;
 *  builder.radio("CLICK_LEFT").useSmallWidth().end()
 *         .radio("CLICK_RIGHT").useSmallWidth().end();
 * </code></pre>
 * These widgets are placed as follows:
 * <pre>
 *   +-------------------------+
 *   | (*) left click          |
 *   | ( ) right click         |
 *   +-------------------------+
 * </pre>
 * For the first button:<br> Top attached to *composite's top*; Left attached to *composite's left*; Width is small.<br>
 * For the second button:<br> Top attached to *first radio button*; Left attached to *composite's left*;
 * Width is small.<br>
 * Manual layout data configuration is also possible for any control, see {@link ControlBuilder#setLayoutData}
 * <p>
 * A label given by {@link ControlBuilder#setLabelMessage}, {@link ControlBuilder#setLabelText} or
 * {@link ControlBuilder#setLabel(Label)} is placed above the control, which follows it with {@link #labelGap}.
 * <p>
 * To fill the width of the underlying composite the control should be stretched:
 * <pre><code>
 *  WidgetBuilder<B, C> builder;
 *  builder.horizontalSeparator().stretchToRight().build();
 * </code></pre>
 * See {@link ControlBuilder#stretchToRight()}, {@link ControlBuilder} for more docs.
 *
 * @see #control(Function)
 * @see TabFolderBuilder
 * @see GroupBuilder
 * @see CompositeBuilder
 */
@SuppressWarnings( "WeakerAccess" )
public abstract class WidgetBuilder<T extends WidgetBuilder<T, COMP>, COMP extends Composite> {
  /**
   * GAP is the default margin and the gap between stacked controls, and MARGIN is the default gap
   * under a label. WIDTH_FULL is 100, but like the other widths it is passed as a width. It is not
   * the 100% attachment used by stretchToRight.
   */
  public static final int MARGIN = 5;
  public static final int GAP = 15;
  public static final int WIDTH_FULL = 100;
  public static final int WIDTH_HALF = 150;
  public static final int WIDTH_LARGE = 250;
  public static final int WIDTH_XLARGE = 350;
  /**
   * This is cast to T so that every setter returns the concrete builder for chaining. A subclass
   * must therefore declare itself as T.
   */
  protected final T self;
  protected PropsUI props = PropsUI.getInstance();
  protected Class<?> dataClass = null;

  protected COMP composite = null;
  /**
   * The next built control attaches below lastControl. previousControl holds the one before it and
   * changes only through setLastControl.
   */
  protected Control lastControl = null;

  protected Control previousControl = null;

  protected VariableSpace variables = null;
  protected ModifyListener modifyListener = null;

  protected int margin = GAP;
  protected int topGap = GAP;
  protected int labelGap = MARGIN;

  protected int defaultWidth = WIDTH_FULL;
  protected int smallWidth = WIDTH_HALF;
  protected int mediumWidth = WIDTH_LARGE;
  protected int largeWidth = WIDTH_XLARGE;

  /**
   * init runs while self is still null. The setters it calls are used only for their side effects,
   * and their return values are ignored.
   */
  protected WidgetBuilder( COMP composite ) {
    init( composite );
    this.self = (T) this;
  }

  /**
   * Copies settings only. The composite and the lastControl tracking stay as they are, and
   * setProps restyles this builder's composite.
   */
  public <E extends WidgetBuilder<?, ?>> T copyFrom( E builder ) {
    return setTopGap( builder.getTopGap() )
      .setMargin( builder.getMargin() )
      .setLabelGap( builder.getLabelGap() )
      .setLargeWidth( builder.largeWidth )
      .setMediumWidth( builder.mediumWidth )
      .setSmallWidth( builder.smallWidth )
      .setDefaultWidth( builder.defaultWidth )
      .setProps( builder.getProps() )
      .setVariables( builder.getVariables() )
      .setDataClass( builder.getDataClass() )
      .setModifyListener( builder.getModifyListener() );
  }

  public T fillParent() {
    FormDataBuilder formDataBuilder = new FormDataBuilder();
    FormData layoutData = formDataBuilder.left( 0, 0 ).right( 100, 0 ).top( 0, 0 ).bottom( 100, 0 ).result();
    composite.setLayoutData( layoutData );
    return self;
  }

  public T setDataClass( Class<?> dataClass ) {
    this.dataClass = dataClass;
    return self;
  }

  protected T init( COMP composite ) {
    this.composite = composite;
    // Any existing layout is replaced by a FormLayout, which all attachments here rely on.
    // setMargin then writes the current margin (GAP by default) into it.
    composite.setLayout( new FormLayout() );
    setMargin( getMargin() );
    setProps( getProps() );
    return self;
  }

  public T setProps( PropsUI props ) {
    this.props = props;
    // The look is applied to the composite immediately, not only stored.
    props.setLook( composite );
    return self;
  }

  public T setMargin( int margin ) {
    this.margin = margin;
    // Under any other layout the margin is only stored.
    if ( composite.getLayout() instanceof FormLayout ) {
      FormLayout formLayout = (FormLayout) composite.getLayout();
      formLayout.marginHeight = this.margin;
      formLayout.marginWidth = this.margin;
    }
    return self;
  }

  public T setModifyListener( ModifyListener modifyListener ) {
    this.modifyListener = modifyListener;
    return self;
  }

  public T setVariables( VariableSpace variables ) {
    this.variables = variables;
    return self;
  }

  public T setLastControl( Control control ) {
    // The old last control is shifted into previousControl before it is replaced.
    this.previousControl = this.lastControl;
    this.lastControl = control;
    return self;
  }

  public T setTopGap( int topGap ) {
    this.topGap = topGap;
    return self;
  }

  public T setLabelGap( int labelGap ) {
    this.labelGap = labelGap;
    return self;
  }

  public T setDefaultWidth( int defaultWidth ) {
    this.defaultWidth = defaultWidth;
    return self;
  }

  public T setSmallWidth( int smallWidth ) {
    this.smallWidth = smallWidth;
    return self;
  }

  public T setMediumWidth( int mediumWidth ) {
    this.mediumWidth = mediumWidth;
    return self;
  }

  public T setLargeWidth( int largeWidth ) {
    this.largeWidth = largeWidth;
    return self;
  }

  public PropsUI getProps() {
    return props;
  }

  public Class<?> getDataClass() {
    return dataClass;
  }

  public VariableSpace getVariables() {
    return variables;
  }

  public ModifyListener getModifyListener() {
    return modifyListener;
  }

  public int getMargin() {
    return margin;
  }

  public Control getLastControl() {
    return lastControl;
  }

  public Control getPreviousControl() {
    return previousControl;
  }

  public COMP getComposite() {
    return composite;
  }

  public int getLabelGap() {
    return labelGap;
  }

  public int getTopGap() {
    return topGap;
  }

  public String getMessage( String key, String... params ) {
    return BaseMessages.getString( getDataClass(), key, params );
  }

  /**
   * Create a wrapper for a custom supplier of a new widget for the current composite.
   *
   * @param widgetSupplier - {@link Function}, which creates rellevant widget with parent provided to it.
   *                       <pre>{@code (Composite parent) -> new SomeWidget( parent, style, arg );}</pre>
   */
  public <C extends Control> ControlBuilder<C> control( final Function<? super Composite, C> widgetSupplier ) {
    return new ControlBuilder<>( widgetSupplier );
  }

  /**
   * Create builder for a bordered TextVar for the current composite.
   */
  public ControlBuilder<TextVar> textVar() {
    return textVar( SWT.BORDER );
  }

  /**
   * Create builder for a TextVar with given options for the current composite.
   *
   * @param style {@link TextVar} widget style
   */
  public ControlBuilder<TextVar> textVar( final int style ) {
    return new ControlBuilder<>( composite -> {
      TextVar textVar = new TextVar( variables, composite, style );
      if ( modifyListener != null ) {
        textVar.addModifyListener( modifyListener );
      }
      return textVar;
    } );
  }

  /**
   * Create builder for a bordered Text for the current composite.
   */
  public ControlBuilder<Text> text() {
    return text( SWT.BORDER );
  }

  /**
   * Create builder for a Text with given options for the current composite.
   *
   * @param style {@link Text} widget style
   */
  public ControlBuilder<Text> text( final int style ) {
    return new ControlBuilder<>( composite -> {
      Text text = new Text( composite, style );
      if ( modifyListener != null ) {
        text.addModifyListener( modifyListener );
      }
      return text;
    } );
  }

  /**
   * Create builder for a horizontal separator line {@link Label} for the current composite.
   * In Most cases combined with {@link ControlBuilder#stretchToRight()}.
   */
  public ControlBuilder<Label> horizontalSeparator() {
    return label( null, SWT.SEPARATOR | SWT.HORIZONTAL )
      .addConfigurer( ctrl -> {
        FormData ctrlData = (FormData) ctrl.getLayoutData();
        // This runs after build has assigned the layout data, so the cast holds and the height
        // change edits the FormData the label already uses.
        ctrlData.height = 2;
      } );
  }

  /**
   * Create builder for a vertical separator line {@link Label} for the current composite.
   */
  public ControlBuilder<Label> verticalSeparator() {
    return label( null, SWT.SEPARATOR | SWT.VERTICAL )
      .addLayoutConfigurer( ctrl -> ctrl.width( 2 ) );
  }

  /**
   * Create builder for a {@link Label} for the current composite.
   *
   * @param style label widget style
   * @param key   key for the message from context bundle
   * @param args  arguments for the message, which will be populated to {0}, {1} ... etc.
   */
  public ControlBuilder<Label> label( final int style, String key, String... args ) {
    return label( BaseMessages.getString( getDataClass(), key, args ), style );
  }

  /**
   * Create builder for a {@link Label} for the current composite.
   *
   * @param text  label contents
   * @param style label widget style
   */
  public ControlBuilder<Label> label( final String text, final int style ) {
    return new ControlBuilder<>( composite -> {
      Label label = new Label( composite, style );
      if ( text != null ) {
        label.setText( text );
      }
      return label;
    } );
  }

  /**
   * Note: default style is -> {@link SWT#PUSH}
   *
   * @see #button(int, String) button(int, String)
   */
  public ControlBuilder<Button> button( final String key, final String... args ) {
    return button( getMessage( key, args ) );
  }

  /**
   * Note: default style is -> {@link SWT#PUSH}
   *
   * @see #button(int, String) button(int, String)
   */
  public ControlBuilder<Button> button( final String text ) {
    return button( SWT.PUSH, text );
  }

  /**
   * Create builder for a {@link Button} for the current composite.
   *
   * @param style button widget style
   * @param text  label contents
   */
  public ControlBuilder<Button> button( final int style, final String text ) {
    return new ControlBuilder<>( composite -> {
      Button button = new Button( composite, style );
      if ( text != null ) {
        button.setText( text );
      }
      return button;
    } );
  }

  /**
   * @see #createButton(String, int) #createButton(String text, int style)
   */
  public ControlBuilder<Button> checkbox() {
    return checkbox( (String) null );
  }

  /**
   * @see #createButton(String, int) #createButton(String text, int style)
   */
  public ControlBuilder<Button> checkbox( String key, String... args ) {
    return checkbox( getMessage( key, args ) );
  }

  /**
   * @see #createButton(String, int) #createButton(String text, int style)
   */
  public ControlBuilder<Button> checkbox( String text ) {
    return createButton( text, SWT.CHECK );
  }

  /**
   * @see #createButton(String, int) #createButton(String text, int style)
   */
  public ControlBuilder<Button> radio() {
    return radio( (String) null );
  }

  /**
   * @see #createButton(String, int) #createButton(String text, int style)
   */
  public ControlBuilder<Button> radio( String key, String... args ) {
    return radio( getMessage( key, args ) );
  }

  /**
   * @see #createButton(String, int) #createButton(String text, int style)
   */
  public ControlBuilder<Button> radio( String text ) {
    return createButton( text, SWT.RADIO );
  }

  /**
   * Creates builder for a given style {@link Button} for the current composite.
   * <br>
   * Common styles:
   * <ul>
   * <li>{@link SWT#PUSH} - default push button
   * <li>{@link SWT#RADIO} - default radio button
   * <li>{@link SWT#CHECK} - default check button
   * </ul>
   */

  private ControlBuilder<Button> createButton( final String text, final int style ) {
    return new ControlBuilder<>( composite -> {
      Button button = new Button( composite, style );
      if ( text != null ) {
        button.setText( text );
      }
      // Buttons have no modify event, so each selection calls the shared modifyListener with a
      // null event. The listener must accept null.
      if ( modifyListener != null ) {
        button.addSelectionListener( new SelectionAdapter() {
          @Override public void widgetSelected( SelectionEvent selectionEvent ) {
            modifyListener.modifyText( null );
          }
        } );
      }
      return button;
    } );
  }

  /**
   * Create builder for a {@link Combo} for the current composite.
   */
  public ControlBuilder<Combo> combo() {
    return new ControlBuilder<>( composite -> {
      Combo combo = new Combo( composite, SWT.BORDER );
      if ( modifyListener != null ) {
        combo.addModifyListener( modifyListener );
      }
      return combo;
    } );
  }

  /**
   * Create builder for a {@link CCombo} for the current composite.
   */
  public ControlBuilder<CCombo> ccombo() {
    return new ControlBuilder<>( composite -> {
      CCombo combo = new CCombo( composite, SWT.BORDER );
      if ( modifyListener != null ) {
        combo.addModifyListener( modifyListener );
      }
      return combo;
    } );
  }

  /**
   * Create builder for a {@link ComboVar} for the current composite.
   */
  public ControlBuilder<ComboVar> comboVar() {
    return new ControlBuilder<>( composite -> {
      ComboVar combo = new ComboVar( variables, composite, SWT.BORDER );
      if ( modifyListener != null ) {
        combo.addModifyListener( modifyListener );
      }
      return combo;
    } );
  }

  /**
   * Create a wrapper for a custom supplier of a new widget for the current composite.
   *
   * @param widgetSupplier - {@link Function}, which creates rellevant widget with parent provided to it.
   *                       <pre>{@code (Composite parent) -> new SomeWidget( parent, style, arg );}</pre>
   */
  public <CC extends Composite> ControlBuilder<CC> compose( final Function<COMP, CC> widgetSupplier ) {
    // The parent handed to the factory is ignored. The supplier always gets this builder's
    // composite, typed as COMP.
    return new ControlBuilder<>( composite -> widgetSupplier.apply( getComposite() ) );
  }

  /**
   * Create builder for a Composite for the current composite.
   */
  public ControlBuilder<Composite> compositeWidget() {
    return compose( composite -> new Composite( composite, SWT.NONE ) );
  }

  /**
   * Create new sub-composite/sub-layout {@link CompositeBuilder} in the current composite.
   *
   * @param controls builder, which should create {@link Composite}. After creation,
   *                 allows describe sub-composite setup.
   */
  public CompositeBuilder subComposite( Function<ControlBuilder<Composite>, ControlBuilder<Composite>> controls ) {
    return new CompositeBuilder( controls.apply( compositeWidget() ).build() ).copyFrom( this );
  }

  /**
   * Create a builder for {@link Group} composite.
   */
  public ControlBuilder<Group> groupWidget() {
    return compose( composite -> new Group( composite, SWT.NONE ) );
  }

  /**
   * Create a sub-layout builder in current composite in a form of {@link Group}.
   *
   * @param controls builder, which should create {@link Group}. After creation,
   *                 allows describe secondary setup.
   */
  public GroupBuilder groupSection( Function<ControlBuilder<Group>, ControlBuilder<Group>> controls ) {
    return new GroupBuilder( controls.apply( groupWidget() ).build() ).copyFrom( this );
  }

  public ControlBuilder<CTabFolder> tabFolderWidget() {
    return new ControlBuilder<>( composite -> new CTabFolder( composite, SWT.BORDER ) )
      .addConfigurer( folder -> props.setLook( folder, PropsUI.WIDGET_STYLE_TAB ) );
  }

  public TabFolderBuilder tabSection( Function<ControlBuilder<CTabFolder>, ControlBuilder<CTabFolder>> controls ) {
    // The folder is built and positioned in this composite like any other control, and the new
    // builder receives this builder.
    CTabFolder folder = controls.apply( tabFolderWidget() ).build();
    return new TabFolderBuilder( folder, this );
  }

  public <D> OptionSwitcher<D> forClass( Class<D> clazz ) {
    // clazz only fixes the type D and is not stored.
    return new OptionSwitcher<>( this );
  }

  /**
   * Widget builder data model, which is responsible for actual widget creation.
   *
   * @param <C> control type
   */
  @SuppressWarnings( "WeakerAccess" )
  public class ControlBuilder<C extends Control> {
    /**
     * As an inner class it reads the outer builder's settings at build time and moves the outer
     * lastControl on each build.
     */
    private String tooltip = null;

    // text to be set in label
    private String labelText = null;
    private Label label = null;

    private final Function<? super Composite, C> factory;
    private List<Consumer<FormDataBuilder>> layoutConfigurers;
    private List<Consumer<C>> controlConfigurers;
    private List<BiConsumer<C, T>> parentConfigurers;

    private FormData formData = null;
    private Integer width = null;
    private boolean stretchRight = false;
    private boolean stretchBottom = false;
    private boolean skipTracking = false;

    private ControlBuilder( final Function<? super Composite, C> factory ) {
      this.factory = factory;
    }

    /**
     * Sets the text of a label for current control.
     * Gets called BEFORE CONTROL CREATION
     * On build the label is placed above the current control.
     *
     * @param labelKey - key for getMessage
     * @param params   - params for getMessage
     *                 (may be empty)
     */
    public ControlBuilder<C> setLabelMessage( String labelKey, String... params ) {
      this.labelText = WidgetBuilder.this.getMessage( labelKey, params );
      return this;
    }

    /**
     * Sets the text of a label for current control.
     * Gets called BEFORE CONTROL CREATION.
     * On build the label is placed above the current control.
     *
     * @param labelString - text to be set in label
     */
    public ControlBuilder<C> setLabelText( String labelString ) {
      this.labelText = labelString;
      return this;
    }

    /**
     * Registers label for current control. Label must exist and be configured before calling this method.
     * Gets called BEFORE CONTROL CREATION
     * On build the label is placed above the current control.
     *
     * <br>If label is not present, a new label with the label text will be created
     *
     * @param label - newly created label to follow before current control
     */
    public ControlBuilder<C> setLabel( Label label ) {
      this.label = label;
      return this;
    }

    /**
     * Creates tooltip, if this method is called before {@link #build()}
     */
    public ControlBuilder<C> setTooltip( String tooltip ) {
      this.tooltip = tooltip;
      return this;
    }

    /**
     * Creates tooltip, if this method is called before {@link #build()}
     */
    public ControlBuilder<C> setTooltipMessage( String key, String... params ) {
      tooltip = WidgetBuilder.this.getMessage( key, params );
      return this;
    }

    /**
     * Sets width of control to {@link #defaultWidth}
     */
    public ControlBuilder<C> useDefaultWidth() {
      // Each use*Width copies the outer width at call time, so a later setter on the outer builder
      // does not change it. Between these calls and stretchToRight, the last call wins.
      width = WidgetBuilder.this.defaultWidth;
      stretchRight = false;
      return this;
    }

    /**
     * Sets width of control to {@link #smallWidth}
     */
    public ControlBuilder<C> useSmallWidth() {
      width = WidgetBuilder.this.smallWidth;
      stretchRight = false;
      return this;
    }

    /**
     * Sets width of control to {@link #mediumWidth}
     */
    public ControlBuilder<C> useMediumWidth() {
      width = WidgetBuilder.this.mediumWidth;
      stretchRight = false;
      return this;
    }

    /**
     * Sets width of control to {@link #largeWidth}
     */
    public ControlBuilder<C> useLargeWidth() {
      width = WidgetBuilder.this.largeWidth;
      stretchRight = false;
      return this;
    }

    /**
     * Stretch control to width available.
     * Applies only if no specific layout data(see {@link #setLayoutData(FormData)}) is set;
     * takes precedence over a width set before.
     */
    public ControlBuilder<C> stretchToRight() {
      stretchRight = true;
      return this;
    }

    /**
     * Stretch control to bottom-available.
     * Applies only if no specific layout data(see {@link #setLayoutData(FormData)}).
     */
    public ControlBuilder<C> stretchToBottom() {
      stretchBottom = true;
      return this;
    }

    /**
     * Lets not update layout tracking and not use this control to attach other controls.
     *
     * @see WidgetBuilder#setLastControl(Control)
     */
    public ControlBuilder<C> skipLastControlUpdate() {
      this.skipTracking = true;
      return this;
    }

    /**
     * Sets layout data, which stretches control over the whole area of current composite.
     */
    public ControlBuilder<C> fillParent() {
      // Because this goes through setLayoutData, the default placement, stretching and layout
      // configurers are all skipped.
      FormData formData = new FormDataBuilder().top( 0, 0 ).bottom( 100, 0 ).left( 0, 0 ).right( 100, 0 ).result();
      return setLayoutData( formData );
    }

    /**
     * Set layout data to created control automatically applied after creation.
     * After this set, default rules are ignored
     */
    public ControlBuilder<C> setLayoutData( FormData layoutData ) {
      this.formData = layoutData;
      return this;
    }

    /**
     * Add new consumer, which configures the control after its layout data is set.
     * Creates in case of need.
     *
     * @see #build()
     */
    public ControlBuilder<C> addConfigurer( Consumer<C> finalizer ) {
      if ( controlConfigurers == null ) {
        controlConfigurers = new ArrayList<>( 1 );
      }
      controlConfigurers.add( finalizer );
      return this;
    }

    /**
     * Add new consumer, which receives the control and the parent builder after current control layout set.
     * Creates in case of need.
     *
     * @see #build()
     */
    public ControlBuilder<C> addParentConfigurer( BiConsumer<C, T> finalizer ) {
      if ( parentConfigurers == null ) {
        parentConfigurers = new ArrayList<>( 1 );
      }
      parentConfigurers.add( finalizer );
      return this;
    }

    /**
     * Add new consumer, which should configure control layout before
     * applying to current parent composite.
     * Creates in case of need.
     *
     * @see #build()
     */
    public ControlBuilder<C> addLayoutConfigurer( Consumer<FormDataBuilder> configurer ) {
      if ( layoutConfigurers == null ) {
        layoutConfigurers = new ArrayList<>( 1 );
      }
      layoutConfigurers.add( configurer );
      return this;
    }

    /**
     * Builds the control and returns the parent builder.
     */
    public T end() {
      build();
      // Returning the outer builder lets the next control be declared in the same chain.
      return self;
    }

    /**
     * Creates control, which was described.
     *
     * @return control
     * (non-null)
     */
    public C build() {
      // A label is created only from non-blank text, and only when no Label was given.
      // Whitespace-only text yields no label.
      if ( label == null && labelText != null && !labelText.trim().isEmpty() ) {
        label = new Label( getComposite(), SWT.LEFT );
        props.setLook( label );
        label.setText( labelText );
      }

      // The label sits at the composite's top-left, or topGap below the last control. It always
      // becomes the last control, even with skipLastControlUpdate.
      if ( label != null ) {
        if ( lastControl == null ) {
          label.setLayoutData( new FormDataBuilder().top( 0, 0 ).left( 0, 0 ).result() );
        } else {
          label.setLayoutData( new FormDataBuilder().top( lastControl, topGap ).left( 0, 0 ).result() );
        }
        setLastControl( label );
      }
      // The control is created after the label, so it follows the label in the composite's child
      // order.
      C control = factory.apply( getComposite() );

      props.setLook( control );
      // apply tooltip
      if ( tooltip != null ) {
        control.setToolTipText( tooltip );
      }

      // Default rules apply only when no explicit FormData was set.
      if ( formData == null ) {
        FormDataBuilder formDataBuilder = new FormDataBuilder().left( 0, 0 );

        if ( label == null ) {
          if ( lastControl == null ) {
            formDataBuilder.top( 0, 0 );
          } else {
            formDataBuilder.top( lastControl, topGap );
          }
        } else {
          // Here lastControl is the label just placed, so the control sits labelGap (5 by default)
          // below it instead of topGap.
          formDataBuilder.top( lastControl, labelGap );
        }

        // Stretching takes precedence over a fixed width.
        if ( stretchRight ) {
          formDataBuilder.right( 100, 0 );
        } else if ( width != null ) {
          formDataBuilder.width( width );
        }

        if ( stretchBottom ) {
          formDataBuilder.bottom( 100, 0 );
        }

        // Layout configurers run last, so they can override any of the defaults above.
        if ( layoutConfigurers != null ) {
          layoutConfigurers.forEach( cons -> cons.accept( formDataBuilder ) );
        }

        // The result is kept in the field, so calling build again reuses this FormData instead of
        // recomputing it against the new last control.
        formData = formDataBuilder.result();
      }

      control.setLayoutData( formData );

      // With skipTracking, later controls attach under whatever was last before, or under this
      // control's label.
      if ( !skipTracking ) {
        setLastControl( control );
      }

      // Control configurers see the final layout data. Parent configurers run after them and also
      // receive the outer builder.
      if ( this.controlConfigurers != null ) {
        this.controlConfigurers.forEach( cons -> cons.accept( control ) );
      }
      if ( this.parentConfigurers != null ) {
        this.parentConfigurers.forEach( cons -> cons.accept( control, self ) );
      }

      return control;
    }
  }
}
