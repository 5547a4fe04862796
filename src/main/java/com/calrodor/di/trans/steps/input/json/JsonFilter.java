/*
 * Holds one filter path, set through metadata injection; setPath returns the same object so calls
 * can be chained.
 */
package com.calrodor.di.trans.steps.input.json;

import org.pentaho.di.core.injection.Injection;

public class JsonFilter {
    // Attributes
    @Injection(name = "PATH")
    private String path;

    // Getters & Setters
    public String getPath() {
        return path;
    }
    public JsonFilter setPath( String path ) {
        this.path = path;
        return this;
    }

}
