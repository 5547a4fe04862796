/*
 * Defines the Hierarchical Extract step's settings (the incoming hierarchical field, whether
 * incoming fields pass through, and the list of extract fields) and creates the step, its data
 * object and its dialog class for the platform. buildPathData turns the extract fields into
 * ExtractPathData with consecutive output indexes. getFields uses it to append the output columns
 * to the row metadata, and the step calls it again at runtime with the same starting count, so
 * both agree on where each value and path column sits.
 */
package com.calrodor.di.trans.steps.extract;

import com.calrodor.di.trans.injection.InjectionStepMeta;
import com.calrodor.di.trans.injection.InjectionTag;
import com.calrodor.di.ui.trans.steps.extract.HierarchicalExtractDialog;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.injection.Injection;
import org.pentaho.di.core.injection.InjectionDeep;
import org.pentaho.di.core.injection.InjectionSupported;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.row.value.ValueMetaFactory;
import org.pentaho.di.core.row.value.ValueMetaString;
import org.pentaho.di.core.util.Utils;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.metastore.api.IMetaStore;

@Step(id = "HierarchicalExtract",
    name = "HierarchicalExtract.Name",
    categoryDescription = "BaseStep.Category.Hierarchical",
    image = "ETR.svg",
    documentationUrl = "Products/Extract_to_Rows",
    i18nPackageName = "com.calrodor.di.trans.steps",
    description = "HierarchicalExtract.Description")
@InjectionSupported(localizationPrefix = "HierarchicalExtract.INJECTION")
public class HierarchicalExtractMeta extends InjectionStepMeta {
  public void setDefault() {
    passThroughFields = true;
  }

  /**
   * @return the incomingHierarchicalFieldName
   */
  public String getIncomingHierarchicalFieldName() {
    return incomingHierarchicalFieldName;
  }

  /**
   * @param incomingHierarchicalFieldName
   *          the incomingHierarchicalFieldName to set
   */
  public HierarchicalExtractMeta setIncomingHierarchicalFieldName( String incomingHierarchicalFieldName ) {
    this.incomingHierarchicalFieldName = incomingHierarchicalFieldName;
    return this;
  }

  @Override
  public StepInterface getStep( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr,
                                TransMeta transMeta, Trans trans ) {
    return new HierarchicalExtractStep( stepMeta, stepDataInterface, copyNr, transMeta, trans );
  }

  @Override
  public StepDataInterface getStepData() {
    return new HierarchicalExtractData();
  }

  @Override
  public String getDialogClassName() {
    return HierarchicalExtractDialog.class.getName();
  }

  /**
   * Resolved by name against the input row metadata on the first row; the step reads the
   * hierarchical value from that index in every row.
   */
  @Injection(name = "INCOMING_HIERARCHICAL_FIELD_NAME")
  protected String incomingHierarchicalFieldName;

  /**
   * When true, output rows keep all incoming fields first and the generated columns follow; when
   * false, only generated columns are output.
   */
  @Injection(name = "PASS_THROUGH_FIELDS")
  protected boolean passThroughFields;

  public boolean getPassThroughFields() {
    return passThroughFields;
  }

  public HierarchicalExtractMeta setPassThroughFields( boolean passThroughFields ) {
    this.passThroughFields = passThroughFields;
    return this;
  }

  /**
   * Starts empty rather than null, so getExtractFields and buildPathData work before any field is
   * configured.
   */
  @InjectionTag(tagName = "EXTRACT_FIELDS")
  protected @InjectionDeep ExtractPathFieldMeta[] extractFields = new ExtractPathFieldMeta[0];

  public HierarchicalExtractMeta setExtractFields( List<ExtractPathFieldMeta> extractFields ) {
    this.extractFields = extractFields.toArray( new ExtractPathFieldMeta[extractFields.size()] );
    return this;
  }

  /**
   * Get the list of fields that will be generated based on hierarchical paths.
   */
  public List<ExtractPathFieldMeta> getExtractFields() {
    // Arrays.asList returns a fixed-size view backed by the array: set writes through to it, while
    // add or remove throw.
    return Arrays.asList( extractFields );
  }

  /**
   * Expand extractFields into a collection of data including field types and indexes in the incoming and generated
   * rows.
   *
   * @param extractFields the configured fields
   * @param incomingFieldCount number of incoming fields placed before the generated ones
   * @return the path data of each field
   * @throws KettleException if a value meta can't be created
   */
  public static List<ExtractPathData> buildPathData( List<ExtractPathFieldMeta> extractFields, int incomingFieldCount )
    throws KettleException {
    // Indexes start right after the incoming fields; each field takes one slot, plus a second when
    // a path field name is set. Example: with 3 incoming fields, A (path name set) and B (none), A
    // gets 3 with path 4, and B gets 5.
    int i = incomingFieldCount;
    List<ExtractPathData> result = new LinkedList<>();
    for ( ExtractPathFieldMeta fieldMeta : extractFields ) {
      int fieldIndex = i++;
      int pathFieldIndex = -1;
      if ( !Utils.isEmpty( fieldMeta.getOutputPathFieldName() ) ) {
        pathFieldIndex = i++;
      }
      result.add( new ExtractPathData( fieldMeta, fieldIndex, pathFieldIndex, ValueMetaFactory.createValueMeta( fieldMeta
        .getOutputFieldName(), ValueMetaFactory.getIdForValueMeta( fieldMeta.getOutputFieldType() ) ) ) );
    }
    return result;
  }

  @Override
  public void getFields( RowMetaInterface row, String origin, RowMetaInterface[] info, StepMeta nextStep,
                         VariableSpace space, Repository repository, IMetaStore metaStore ) throws KettleStepException {
    try {
      if ( !getPassThroughFields() ) {
        // Clear out the existing dataset if the passthrough option
        // is disabled
        row.clear();
      }

      // Starting at row.size() after any clear matches the positions addValueMeta assigns, because
      // each value and path meta is appended in the same order buildPathData numbers them.
      for ( ExtractPathData fieldData : buildPathData(
          getExtractFields(), getPassThroughFields() ? row.size() : 0 ) ) {
        fieldData.getValueMeta().setOrigin( origin );
        row.addValueMeta( fieldData.getValueMeta() );
        if ( fieldData.getPathFieldIndex() >= 0 ) {
          // Path columns are always String, since they hold the formatted path text.
          ValueMetaInterface pathValueMeta = new ValueMetaString( fieldData.getFieldMeta().getOutputPathFieldName() );
          pathValueMeta.setOrigin( origin );
          row.addValueMeta( pathValueMeta );
        }
      }

    } catch ( KettleException e ) {
      // Wraps value meta creation failures in the exception type getFields is allowed to throw.
      throw new KettleStepException( e );
    }
  }

}
