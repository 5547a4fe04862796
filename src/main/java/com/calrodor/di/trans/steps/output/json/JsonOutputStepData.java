/*
 * Per-copy runtime state for JsonOutputStep: the input and output layouts and column indexes set
 * on the first row, the serialize options, and the servlet writer that init fetches and dispose
 * closes.
 */
package com.calrodor.di.trans.steps.output.json;

import com.calrodor.di.trans.json.SerializeOptions;

import java.io.Writer;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class JsonOutputStepData extends BaseStepData implements StepDataInterface {
  protected RowMetaInterface inputRowMeta;
  protected RowMetaInterface outputRowMeta;
  protected int inputIndex;
  protected int outputIndex;
  public Writer servletWriter;
  protected SerializeOptions jsonOptions;
}
