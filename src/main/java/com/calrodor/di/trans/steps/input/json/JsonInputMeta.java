/*
 * Holds the configuration of the hierarchical JSON input step, which Kettle registers through
 * @Step; its annotated fields can be set by metadata injection. The JSON comes from a file name
 * when filePathMentioned is true, and otherwise from a field of each incoming row. The other
 * settings are the output field, a split path and a list of filter paths. getStepData and getStep
 * create the data and step objects that run with this meta. getFields puts one hierarchical output
 * field into the row layout.
 */
package com.calrodor.di.trans.steps.input.json;

import java.util.List;

import org.pentaho.di.core.annotations.Step;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.injection.Injection;
import org.pentaho.di.core.injection.InjectionDeep;
import org.pentaho.di.core.injection.InjectionSupported;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.metastore.api.IMetaStore;

import com.calrodor.di.trans.hierarchy3.HierarchicalValueMeta;
import com.calrodor.di.trans.injection.InjectionStepMeta;
import com.calrodor.di.trans.injection.InjectionTag;

@Step(
        id = "HierarchicalJsonInput",
        name = "HierarchicalJsonInput.Name",
        image = "HJI.svg",
        description = "HierarchicalJsonInput.Description",
        categoryDescription = "BaseStep.Category.Hierarchical",
        documentationUrl = "Products/Hierarchical_JSON_Input",
        i18nPackageName = "com.calrodor.di.trans.steps.input.json"
)
@InjectionSupported(
        localizationPrefix = "HierarchicalJsonInput.INJECTION."
)
public class JsonInputMeta extends InjectionStepMeta {
    // Attributes
    @Injection(name = "FILE_NAME")
    private String fileName;
    /**
     * Name of the incoming field whose value is opened as the source; it is used only when
     * filePathMentioned is false.
     */
    @Injection(name = "SOURCE_FIELD_NAME")
    private String sourceFieldName;
    @Injection(name = "OUTPUT_FIELD_NAME")
    private String outputFieldName;
    /**
     * Handed with the filter paths to JsonStreamReader, which splits the stream into the nodes
     * emitted one per row.
     */
    @Injection(name = "SPLIT_ROWS_PATH")
    private String splitRowsPath;
    /**
     * When true the step reads fileName and accepts no incoming hop; setDefault turns it on.
     */
    @Injection(name = "IS_FILE_PATH_MENTIONED")
    private boolean filePathMentioned;
    /**
     * Each filter's path goes to the reader and is also built into a back-reference path; a null
     * list counts as no filters.
     */
    @InjectionTag(tagName = "FILTERS")
    @InjectionDeep
    private List<JsonFilter> filters;
    // Getters & Setters
    public String getFileName() {
        return fileName;
    }

    public JsonInputMeta setFileName( String fileName ) {
        this.fileName = fileName;
        return this;
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    public JsonInputMeta setSourceFieldName( String sourceFieldName ) {
        this.sourceFieldName = sourceFieldName;
        return this;
    }

    public String getOutputFieldName() {
        return outputFieldName;
    }

    public JsonInputMeta setOutputFieldName( String outputFieldName ) {
        this.outputFieldName = outputFieldName;
        return this;
    }

    public String getSplitRowsPath() {
        return splitRowsPath;
    }

    public JsonInputMeta setSplitRowsPath( String splitRowsPath ) {
        this.splitRowsPath = splitRowsPath;
        return this;
    }

    public List<JsonFilter> getFilters() {
        return filters;
    }

    public JsonInputMeta setFilters( List<JsonFilter> filters ) {
        this.filters = filters;
        return this;
    }

    @Override public StepDataInterface getStepData() { return new JsonInputData(); }

    public boolean isFilePathMentioned() {
        return filePathMentioned;
    }

    public void setFilePathMentioned(boolean filePathMentioned) {
        this.filePathMentioned = filePathMentioned;
    }


    @Override
    public void setDefault() {
        // New steps start in file mode, so a fresh step needs a file name and no input hop.
        filePathMentioned = true;
    }
    @Override
    public void getFields( RowMetaInterface rowMeta, String origin, RowMetaInterface[] infoStreams, StepMeta meta,
                           VariableSpace space, Repository repository, IMetaStore store ) throws KettleStepException {
        // The output field is always a HierarchicalValueMeta named after outputFieldName, whatever
        // the incoming type was.
        ValueMetaInterface vmi = new HierarchicalValueMeta( getOutputFieldName() );
        vmi.setOrigin( origin );
        // Replacing an existing field of the same name keeps its position, so the layout never
        // gets a duplicate; a new name is appended at the end.
        int indexOfValue = rowMeta.indexOfValue( getOutputFieldName() );
        if ( indexOfValue < 0 ) {
            rowMeta.addValueMeta( vmi );
        } else {
            rowMeta.setValueMeta( indexOfValue, vmi );
        }
    }

    @Override public StepInterface getStep( StepMeta meta, StepDataInterface sdi, int copyNr, TransMeta transMeta,
                                            Trans trans ) {
        // Builds one step instance per copy; each instance casts the shared meta and its own data
        // in init.
        return new JsonInputStep( meta, sdi, copyNr, transMeta, trans );
    }
}
