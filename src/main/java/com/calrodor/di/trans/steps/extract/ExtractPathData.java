/*
 * Holds the resolved form of one configured extract field: its output row indexes for the value
 * and the optional path column, its value meta, and a format string built from its hierarchical
 * path.
 */
package com.calrodor.di.trans.steps.extract;

import org.pentaho.di.core.row.ValueMetaInterface;

public class ExtractPathData {
	/**
	 * Output row position where the expander stores this field's extracted value.
	 */
	private int fieldIndex = -1;

	/**
	 * @return the fieldMeta
	 */
	public ExtractPathFieldMeta getFieldMeta() {
		return fieldMeta;
	}

	/**
	 * @return the valueMeta
	 */
	public ValueMetaInterface getValueMeta() {
		return valueMeta;
	}

	/**
	 * @return the fieldIndex
	 */
	public int getFieldIndex() {
		return fieldIndex;
	}

	public int getPathFieldIndex() {
		return pathFieldIndex;
	}

	public String getFormatPath() {
		return formatPath;
	}

	@Override
	public String toString() {
		return String.format("ExtractPathData(%s, %s, %d, %d)", fieldMeta.outputFieldName, fieldMeta.outputFieldType,
				fieldIndex, pathFieldIndex);
	}

	/**
	 * Stays -1 when no path column is configured; callers test for that before writing a path.
	 */
	private int pathFieldIndex = -1;
	private String formatPath;
	private ValueMetaInterface valueMeta;
	private ExtractPathFieldMeta fieldMeta;

	/**
	 * Percent signs are doubled before wildcards become %s, so String.format keeps them literal;
	 * for example "a[ * ].b%" yields "a[%s].b%%".
	 */
	public ExtractPathData(ExtractPathFieldMeta fieldMeta, int fieldIndex, int pathFieldIndex, ValueMetaInterface valueMeta) {
		this.fieldMeta = fieldMeta;
		this.fieldIndex = fieldIndex;
		this.pathFieldIndex = pathFieldIndex;
		this.valueMeta = valueMeta;
		// wildcards become format placeholders for the generated path
		this.formatPath = fieldMeta.getHierarchicalPath().replace("%", "%%").replaceAll("\\[\\s*\\*\\s*\\]", "[%s]");
	}
}
