// Stand-in for the host API (org.pentaho.di.ui): only the members this plug-in calls.
package org.pentaho.di.ui.trans.step;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.SwtUniversalImage;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.ui.core.PropsUI;
import org.pentaho.di.ui.core.gui.GUIResource;

/**
 * Base of the step dialogs: holds the step's settings, the transformation, the step's name and the
 * dialog's widgets (a subclass or a builder fills the widget fields), sizes the shell and closes it.
 */
public class BaseStepDialog extends Dialog {
  protected Shell shell;
  protected String stepname;
  protected TransMeta transMeta;
  protected BaseStepMeta baseStepMeta;
  protected StepMeta stepMeta;
  protected Label wlStepname;
  protected Text wStepname;
  protected Button wOK;
  protected Button wCancel;
  protected Listener lsOK;
  protected Listener lsCancel;
  protected LogChannelInterface log;
  protected PropsUI props;

  /** The step is looked up by name in the transformation. */
  public BaseStepDialog( Shell parent, BaseStepMeta baseStepMeta, TransMeta transMeta, String stepname ) {
    super( parent, SWT.NONE );
    this.baseStepMeta = baseStepMeta;
    this.transMeta = transMeta;
    this.stepname = stepname;
    this.stepMeta = transMeta == null || stepname == null ? null : transMeta.findStep( stepname );
    this.log = new LogChannel( stepname == null ? getClass().getSimpleName() : stepname );
    this.props = PropsUI.getInstance();
  }

  /** For a step not yet named: the copy number is not kept. */
  public BaseStepDialog( Shell parent, int nr, BaseStepMeta baseStepMeta, TransMeta transMeta ) {
    this( parent, baseStepMeta, transMeta, null );
  }

  /** Allows subclasses outside SWT's own package. */
  @Override protected void checkSubclass() {
  }

  /** Gives the shell the image of the step's plug-in, when it is registered. */
  public void setShellImage( Shell shell, StepMetaInterface stepMetaInterface ) {
    PluginInterface plugin = PluginRegistry.getInstance().getPlugin( StepPluginType.class, stepMetaInterface );
    if ( plugin != null && plugin.getIds().length > 0 ) {
      SwtUniversalImage image = GUIResource.getInstance().getImagesSteps().get( plugin.getIds()[ 0 ] );
      if ( image != null ) {
        shell.setImage( image.getAsBitmapForSize( shell.getDisplay(), 32, 32 ) );
      }
    }
  }

  /** Sizes the dialog's shell to its content, at least 400 by 300 and within the screen, centred. */
  public void setSize() {
    setSize( shell, 400, 300 );
  }

  /**
   * Gives the shell at least this size, more when its content needs it (within the screen), centred on
   * its parent when that is shown, else on the screen.
   */
  public static void setSize( Shell shell, int minWidth, int minHeight ) {
    Point size = shell.computeSize( SWT.DEFAULT, SWT.DEFAULT );
    Rectangle screen = shell.getDisplay().getPrimaryMonitor().getClientArea();
    int width = Math.min( Math.max( size.x, minWidth ), screen.width * 9 / 10 );
    int height = Math.min( Math.max( size.y, minHeight ), screen.height * 9 / 10 );
    shell.setSize( width, height );
    Rectangle area = shell.getParent() != null && shell.getParent().isVisible() ? shell.getParent().getBounds() : screen;
    shell.setLocation( area.x + Math.max( 0, ( area.width - width ) / 2 ), area.y + Math.max( 0, ( area.height - height ) / 2 ) );
    shell.layout( true, true );
  }

  /** Closes the dialog's shell. */
  public void dispose() {
    if ( shell != null && !shell.isDisposed() ) {
      shell.dispose();
    }
  }
}
