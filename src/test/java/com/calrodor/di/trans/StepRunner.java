package com.calrodor.di.trans;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.objenesis.ObjenesisStd;
import org.pentaho.di.core.QueueRowSet;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.plugins.PluginRegistry;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.RowListener;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;

/**
 * Runs a step as the host runs it, but starts it behind the licence check: the step object is made without its
 * constructor and given the host-side state that the host's BaseStep constructor sets.
 */
public class StepRunner implements RowListener {

  public final StepMetaInterface meta;
  public final StepDataInterface data;
  public final Trans trans = new Trans( new TransMeta() );
  public final List<Object[]> rows = new ArrayList<>();
  public RowMetaInterface outputRowMeta;
  private final Class<? extends BaseStep> stepClass;

  static {
    try {
      // the host registers the plug-in's value type at start
      PluginRegistry.getInstance().registerPluginClass( HierarchicalValueMeta.class );
    } catch ( KettleException e ) {
      throw new IllegalStateException( e );
    }
  }

  public StepRunner( StepMetaInterface meta, Class<? extends BaseStep> stepClass ) {
    this.meta = meta;
    this.data = meta.getStepData();
    this.stepClass = stepClass;
  }

  public BaseStep create() throws Exception {
    StepMeta stepMeta = new StepMeta( "step", meta );
    BaseStep host = new BaseStep( stepMeta, data, 0, trans.getTransMeta(), trans );
    BaseStep step = new ObjenesisStd().newInstance( stepClass );
    for ( Field field : BaseStep.class.getDeclaredFields() ) {
      if ( !Modifier.isStatic( field.getModifiers() ) ) {
        field.setAccessible( true );
        field.set( step, field.get( host ) );
      }
    }
    step.addRowListener( this );
    return step;
  }

  /** Feeds the rows (none and no input hop when inputMeta is null), runs the step to its end and returns its output. */
  public List<Object[]> run( RowMetaInterface inputMeta, Object[]... input ) throws Exception {
    BaseStep step = create();
    if ( inputMeta != null ) {
      QueueRowSet rowSet = new QueueRowSet();
      for ( Object[] row : input ) {
        rowSet.putRow( inputMeta, RowDataUtil.createResizedCopy( row, row.length ) ); // rows with room, as the host makes them
      }
      rowSet.setDone();
      step.addRowSetToInputRowSets( rowSet );
    }
    if ( !step.init( meta, data ) ) {
      throw new KettleException( "init failed" );
    }
    try {
      while ( step.processRow( meta, data ) ) {
        // the host calls processRow until it returns false
      }
    } finally {
      step.dispose( meta, data );
    }
    return rows;
  }

  @Override
  public void rowReadEvent( RowMetaInterface rowMeta, Object[] row ) {
  }

  @Override
  public void rowWrittenEvent( RowMetaInterface rowMeta, Object[] row ) {
    outputRowMeta = rowMeta;
    rows.add( row );
  }
}
