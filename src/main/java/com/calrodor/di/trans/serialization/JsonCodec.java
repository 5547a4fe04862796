package com.calrodor.di.trans.serialization;

import com.calrodor.di.trans.hierarchy.DigestNode;
import com.calrodor.di.trans.hierarchy.Node;

import java.io.IOException;
import java.io.InputStream;

/**
 * Converts between node trees and JSON text. Both parse methods return a DigestNode that wraps the
 * root value.
 */
public interface JsonCodec {

  String serialize( Node jsonObject, FormatOptions options ) throws IOException;

  DigestNode parse( String json ) throws IOException;

  DigestNode parse( InputStream jsonStream ) throws IOException;
}
