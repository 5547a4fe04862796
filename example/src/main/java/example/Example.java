package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.plugins.PluginInterface;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.plugins.StepPluginType;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.row.value.ValueMetaPluginType;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransHopMeta;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.steps.extract.HierarchicalExtractMeta;
import com.calrodor.di.trans.steps.input.json.JsonInputMeta;
import com.calrodor.di.trans.steps.modify.group.GroupModifierMeta;
import com.calrodor.di.trans.steps.modify.single.SingleModifierMeta;
import com.calrodor.di.trans.steps.output.json.JsonOutputMeta;

/**
 * Does the host's part for the plug-in, on the host stand-in: registers the plug-in classes, then
 * lists them as the palette would (steps), loads a transformation and creates its steps (run), or
 * opens a step's dialog (dialog).
 */
public class Example {

  private static final Class<?>[] PLUGIN_CLASSES = { JsonInputMeta.class, HierarchicalExtractMeta.class,
    JsonOutputMeta.class, GroupModifierMeta.class, SingleModifierMeta.class, HierarchicalValueMeta.class };

  private static final String USAGE = "usage: Example steps | run <transformation.xml>"
    + " | dialog <step id> [settings.xml] [field:Type ...]";

  public static void main( String[] args ) {
    String mode = args.length > 0 ? args[ 0 ] : "";
    try {
      register();
      switch ( mode ) {
        case "steps":
          steps();
          break;
        case "run":
          if ( args.length != 2 ) {
            exit( 2, USAGE );
          }
          exit( run( Paths.get( args[ 1 ] ) ), null );
          break;
        case "dialog":
          if ( args.length < 2 ) {
            exit( 2, USAGE );
          }
          dialog( args[ 1 ], Arrays.asList( args ).subList( 2, args.length ) );
          break;
        default:
          exit( 2, USAGE );
      }
    } catch ( Exception e ) {
      exit( 2, "Error: " + describe( e ) );
    }
  }

  /** The host registers the plug-in classes it finds; here they are named. */
  static void register() throws KettleException {
    for ( Class<?> clazz : PLUGIN_CLASSES ) {
      PluginRegistry.getInstance().registerPluginClass( clazz );
    }
  }

  /** A new settings object of the step plug-in with that id, or an error when there is none. */
  static StepMetaInterface newStepMeta( String id ) throws KettleException {
    PluginRegistry registry = PluginRegistry.getInstance();
    PluginInterface plugin = registry.getPlugin( StepPluginType.class, id );
    if ( plugin == null ) {
      throw new KettleException( "No step plug-in with id '" + id + "'" );
    }
    return (StepMetaInterface) registry.loadClass( plugin );
  }

  /** The palette: each step with the texts of its bundle, its image and its dialog; then the value types. */
  static void steps() throws KettleException {
    for ( PluginInterface plugin : PluginRegistry.getInstance().getPlugins( StepPluginType.class ) ) {
      String id = plugin.getIds()[ 0 ];
      StepMetaInterface meta = newStepMeta( id );
      boolean imageFound = meta.getClass().getClassLoader().getResource( plugin.getImageFile() ) != null;
      System.out.println( "Step " + id );
      System.out.println( "  name:        " + plugin.getName() );
      System.out.println( "  description: " + plugin.getDescription() );
      System.out.println( "  category:    " + plugin.getCategory() );
      System.out.println( "  image:       " + plugin.getImageFile() + ( imageFound ? "" : " (missing)" ) );
      System.out.println( "  dialog:      " + meta.getDialogClassName() );
    }
    for ( PluginInterface plugin : PluginRegistry.getInstance().getPlugins( ValueMetaPluginType.class ) ) {
      System.out.println( "Value type " + plugin.getIds()[ 0 ] + ": " + plugin.getName() );
    }
  }

  /**
   * Loads the transformation, prints the fields going out of each step, then creates the steps.
   *
   * @return the exit code: 0 when every step was created, 1 when the licence service refused
   */
  static int run( Path file ) throws Exception {
    Node root = XMLHandler.loadXMLString( Files.readString( file, StandardCharsets.UTF_8 ), "transformation" );
    if ( root == null ) {
      throw new KettleException( file + " is not a transformation (no <transformation> root)" );
    }
    TransMeta transMeta = new TransMeta();
    transMeta.setFilename( file.toString() );
    transMeta.setVariable( TransMeta.INTERNAL_TRANSFORMATION_DIRECTORY,
      file.toAbsolutePath().getParent().toString() );

    for ( Node stepNode : XMLHandler.getNodes( root, "step" ) ) {
      String name = XMLHandler.getTagValue( stepNode, "name" );
      String type = XMLHandler.getTagValue( stepNode, "type" );
      StepMetaInterface meta = newStepMeta( type );
      meta.setDefault();
      meta.loadXML( stepNode, null, null );
      transMeta.addStep( new StepMeta( type, name, meta ) );
    }
    for ( Node hop : XMLHandler.getNodes( XMLHandler.getSubNode( root, "order" ), "hop" ) ) {
      transMeta.addTransHop( new TransHopMeta( findStep( transMeta, XMLHandler.getTagValue( hop, "from" ) ),
        findStep( transMeta, XMLHandler.getTagValue( hop, "to" ) ) ) );
    }

    List<StepMeta> steps = transMeta.getSteps();
    for ( StepMeta stepMeta : steps ) {
      System.out.println( "Step '" + stepMeta.getName() + "' (" + stepMeta.getStepID() + ") output fields:" );
      RowMetaInterface fields = transMeta.getStepFields( stepMeta.getName() );
      for ( ValueMetaInterface field : fields.getValueMetaList() ) {
        System.out.println( "  " + field.getName() + " : " + ValueMetaFactory.getValueMetaName( field.getType() ) );
      }
    }

    Trans trans = new Trans( transMeta );
    for ( StepMeta stepMeta : steps ) {
      StepMetaInterface meta = stepMeta.getStepMetaInterface();
      try {
        meta.getStep( stepMeta, meta.getStepData(), 0, transMeta, trans );
        System.out.println( "Step '" + stepMeta.getName() + "' created" );
      } catch ( com.calrodor.commons.dsc.i e ) {
        System.out.println( "Step '" + stepMeta.getName() + "' could not be created: the licence service refused ("
          + e.getMessage() + ")." );
        System.out.println( "This is expected: the licence service stand-in always refuses, so the transformation"
          + " cannot run here." );
        return 1;
      }
    }
    return 0;
  }

  /**
   * Opens the step's dialog as the host does. The step is named as in the settings file (else after its
   * plug-in) and follows a step whose output fields are the given name:Type pairs. OK prints the
   * settings and the step name; Cancel prints that nothing changed.
   */
  static void dialog( String id, List<String> args ) throws Exception {
    StepMetaInterface meta = newStepMeta( id );
    meta.setDefault();
    String name = PluginRegistry.getInstance().getPlugin( StepPluginType.class, id ).getName();
    TransMeta transMeta = new TransMeta();
    if ( !args.isEmpty() && !args.get( 0 ).contains( ":" ) ) {
      Path file = Paths.get( args.get( 0 ) );
      Node stepNode = XMLHandler.loadXMLString( Files.readString( file, StandardCharsets.UTF_8 ), "step" );
      if ( stepNode == null ) {
        throw new KettleException( file + " is not a step's settings (no <step> root)" );
      }
      meta.loadXML( stepNode, null, null );
      name = Const.NVL( XMLHandler.getTagValue( stepNode, "name" ), name );
      transMeta.setFilename( file.toString() );
      args = args.subList( 1, args.size() );
    }
    RowMetaInterface fields = new RowMeta();
    for ( String field : args ) {
      int colon = field.lastIndexOf( ':' );
      int type = colon < 0 ? ValueMetaInterface.TYPE_NONE
        : ValueMetaFactory.getIdForValueMeta( field.substring( colon + 1 ) );
      if ( type == ValueMetaInterface.TYPE_NONE ) {
        throw new KettleException( "'" + field + "' is not a field as name:Type with a known type" );
      }
      fields.addValueMeta( ValueMetaFactory.createValueMeta( field.substring( 0, colon ), type ) );
    }
    StepMeta previous = new StepMeta( "Fields", "Previous step", new FieldsMeta( fields ) );
    StepMeta stepMeta = new StepMeta( id, name, meta );
    transMeta.addStep( previous );
    transMeta.addStep( stepMeta );
    transMeta.addTransHop( new TransHopMeta( previous, stepMeta ) );

    Display display = new Display();
    try {
      StepDialogInterface dialog = (StepDialogInterface) meta.getClass().getClassLoader()
        .loadClass( meta.getDialogClassName() )
        .getConstructor( Shell.class, Object.class, TransMeta.class, String.class )
        .newInstance( new Shell( display ), meta, transMeta, name );
      String newName = dialog.open();
      if ( newName == null ) {
        System.out.println( "Cancelled: the settings of step '" + name + "' are unchanged." );
      } else {
        System.out.println( "<step>\n" + meta.getXML() + "</step>" );
        System.out.println( "Step name: " + newName );
      }
    } finally {
      display.dispose();
    }
  }

  /** The previous step of the dialog mode: it only gives its fields. */
  static class FieldsMeta extends BaseStepMeta implements StepMetaInterface {
    private final RowMetaInterface fields;

    FieldsMeta( RowMetaInterface fields ) {
      this.fields = fields;
    }

    @Override public void getFields( RowMetaInterface row, String name, RowMetaInterface[] info, StepMeta nextStep,
                                     VariableSpace space, Repository repository, IMetaStore metaStore ) {
      for ( ValueMetaInterface field : fields.getValueMetaList() ) {
        row.addValueMeta( field.clone() );
      }
    }

    @Override public void setDefault() {
    }

    @Override public StepInterface getStep( StepMeta stepMeta, StepDataInterface data, int copyNr, TransMeta transMeta,
                                            Trans trans ) {
      throw new UnsupportedOperationException( "The previous step of the dialog mode does not run" );
    }

    @Override public StepDataInterface getStepData() {
      return null;
    }

    @Override public String getXML() {
      return "";
    }

    @Override public void loadXML( Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore ) {
    }
  }

  private static StepMeta findStep( TransMeta transMeta, String name ) throws KettleException {
    StepMeta stepMeta = transMeta.findStep( name );
    if ( stepMeta == null ) {
      throw new KettleException( "A hop names the unknown step '" + name + "'" );
    }
    return stepMeta;
  }

  private static String describe( Throwable e ) {
    StringBuilder text = new StringBuilder( e instanceof KettleException ? e.getMessage() : e.toString() );
    for ( Throwable cause = e.getCause(); cause != null; cause = cause.getCause() ) {
      text.append( "\n  caused by " ).append( cause );
    }
    return text.toString();
  }

  private static void exit( int code, String message ) {
    if ( message != null ) {
      ( code == 0 ? System.out : System.err ).println( message );
    }
    System.exit( code );
  }
}
