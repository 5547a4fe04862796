/*
 * Describes a step that turns a hierarchy held in one incoming field into a JSON string in an
 * output field, and can also write that string to the transformation's servlet writer. Its four
 * settings can be injected by name, and the setters for the field names and pretty printing return
 * this so calls can be chained. The framework calls getStep and getStepData to create the runtime
 * step and its per-copy state. getFields declares the string column that JsonOutputStep fills, and
 * createSerializer turns the pretty-print flag into the SerializeOptions used for every row.
 */
package com.calrodor.di.trans.steps.output.json;

import com.calrodor.di.trans.injection.InjectionStepMeta;
import com.calrodor.di.trans.json.SerializeOptions;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.injection.Injection;
import org.pentaho.di.core.injection.InjectionSupported;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;

@Step( id = "HierarchicalJsonOutput",
  name = "HierarchicalJsonOutput.Name",
  image = "SJO.svg",
  description = "HierarchicalJsonOutput.Description",
  categoryDescription = "BaseStep.Category.Hierarchical",
  documentationUrl = "Products/Hierarchical_JSON_Output",
  i18nPackageName = "com.calrodor.di.trans.steps.output.json" )
@InjectionSupported( localizationPrefix = "HierarchicalJsonOutput.INJECTION." )
public class JsonOutputMeta extends InjectionStepMeta implements StepMetaInterface {
  /**
   * Anchor for message lookups; JsonOutputStep also uses it for its field-not-found errors.
   */
  protected static final Class<?> messagesClass = JsonOutputMeta.class;

  /** Name of the field that contains an incoming hierarchy. */
  @Injection( name = "INCOMING_FIELD_NAME" )
  private String incomingFieldName;

  /** Name of the field that will contain a JSON string. */
  @Injection( name = "OUTPUT_FIELD_NAME" )
  private String outputFieldName;

  /**
   * When true, the serializer is built with pretty printing on; it is read only through
   * createSerializer.
   */
  @Injection( name = "PRETTY_PRINT" )
  private boolean prettyPrint;

  /**
   * When true, each row's JSON is also written to the servlet print writer that the step fetches
   * in init.
   */
  @Injection( name = "SERVLET_OUTPUT" )
  private boolean servletOutput;

  /**
   * Leaves every setting at its Java default: both field names null and both flags false.
   */
  @Override
  public void setDefault() {
  }

  public String getIncomingFieldName() {
    return incomingFieldName;
  }

  public JsonOutputMeta setIncomingFieldName( String incomingFieldName ) {
    this.incomingFieldName = incomingFieldName;
    return this;
  }

  public String getOutputFieldName() {
    return outputFieldName;
  }

  public JsonOutputMeta setOutputFieldName( String outputFieldName ) {
    this.outputFieldName = outputFieldName;
    return this;
  }

  public JsonOutputMeta setPrettyPrint( boolean prettyPrint ) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  public boolean isPrettyPrint() {
    return this.prettyPrint;
  }

  public boolean isServletOutput() {
    return servletOutput;
  }

  public void setServletOutput( boolean servletOutput ) {
    this.servletOutput = servletOutput;
  }

  /**
   * Builds options that hold only the pretty-print flag; the step calls this once per run, on its
   * first row.
   */
  public SerializeOptions createSerializer( VariableSpace space ) {
    return new SerializeOptions().setPrettyPrint( isPrettyPrint() );
  }

  @Override
  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
      Trans trans ) {
    return new JsonOutputStep( stepMeta, stepDataInterface, copyNr, transMeta, trans );
  }

  @Override
  public StepDataInterface getStepData() {
    return new JsonOutputStepData();
  }

  @Override
  public void getFields( RowMetaInterface rowMeta, String origin, RowMetaInterface[] rowMetaInterfaces, StepMeta stepMeta,
      VariableSpace variableSpace, Repository repository, IMetaStore iMetaStore ) {
    // Adds a String column named after the output field, or replaces a column of the same name in
    // place, which keeps its position and the row width. Example: for input [id, tree] with output
    // "tree", the row stays two wide and the JSON overwrites tree; with output "json", a third
    // column is appended at index 2.
    ValueMetaInterface vmi = new ValueMetaString( getOutputFieldName() );
    vmi.setOrigin( origin );
    int indexOfValue = rowMeta.indexOfValue( getOutputFieldName() );
    if ( indexOfValue < 0 ) {
      rowMeta.addValueMeta( vmi );
    } else {
      rowMeta.setValueMeta( indexOfValue, vmi );
    }
  }
}
