/*
 * Holds the user-set configuration of one extracted column: the hierarchical path to read, the
 * output field's name and type, an optional path column name, and an input field name. Each field
 * carries an Injection name so metadata injection can fill it, and each setter returns this so
 * calls can be chained.
 */
package com.calrodor.di.trans.steps.extract;

import org.pentaho.di.core.injection.Injection;

public class ExtractPathFieldMeta {

	/**
	 * A "[*]" segment, with spaces allowed inside the brackets, is expanded per key; a path column
	 * is added only when a path field name is set.
	 */
	@Injection(name = "HIERARCHICAL_PATH")
	protected String hierarchicalPath;

	/**
	 * @return the inputHierarchicalFieldName
	 */
	public String getInputHierarchicalFieldName() {
		return inputHierarchicalFieldName;
	}

	/**
	 * @param inputHierarchicalFieldName
	 *            the inputHierarchicalFieldName to set
	 */
	public ExtractPathFieldMeta setInputHierarchicalFieldName(String inputHierarchicalFieldName) {
		this.inputHierarchicalFieldName = inputHierarchicalFieldName;
		return this;
	}

	@Injection(name = "OUTPUT_FIELD_NAME")
	protected String outputFieldName;
	/**
	 * Converted to a type id by ValueMetaFactory.getIdForValueMeta when path data is built, so it
	 * must be a type name that factory recognizes.
	 */
	@Injection(name = "OUTPUT_FIELD_TYPE")
	protected String outputFieldType;
	/**
	 * When this is null or empty, buildPathData reserves no output slot for a path column, and
	 * getFields adds no path field.
	 */
	@Injection(name = "OUTPUT_PATH_FIELD_NAME")
	protected String outputPathFieldName;
  @Injection(name = "INPUT_HIERARCHICAL_FIELD_NAME")
  protected String inputHierarchicalFieldName;

	public ExtractPathFieldMeta setHierarchicalPath(String hierarchicalPath) {
		this.hierarchicalPath = hierarchicalPath;
		return this;
	}

	public ExtractPathFieldMeta setOutputFieldName(String outputFieldName) {
		this.outputFieldName = outputFieldName;
		return this;
	}

	public ExtractPathFieldMeta setOutputFieldType(String outputFieldType) {
		this.outputFieldType = outputFieldType;
		return this;
	}

	public ExtractPathFieldMeta setOutputPathFieldName(String outputPathFieldName) {
		this.outputPathFieldName = outputPathFieldName;
		return this;
	}

	public String getHierarchicalPath() {
		return hierarchicalPath;
	}

	public String getOutputFieldName() {
		return outputFieldName;
	}

	public String getOutputFieldType() {
		return outputFieldType;
	}

	public String getOutputPathFieldName() {
		return outputPathFieldName;
	}

}
