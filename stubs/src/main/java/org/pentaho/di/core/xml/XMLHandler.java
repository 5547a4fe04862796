// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.core.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleXMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Writes tags as text and reads them back through the JDK DOM. Sub-node look-ups only see direct
 * child elements.
 */
public class XMLHandler {

  private XMLHandler() {
  }

  public static String openTag( String tag ) {
    return "<" + tag + ">";
  }

  public static String closeTag( String tag ) {
    return "</" + tag + ">";
  }

  /**
   * @return "&lt;tag&gt;value&lt;/tag&gt;" and a line end, or "&lt;tag/&gt;" when the value is null
   */
  public static String addTagValue( String tag, String value ) {
    if ( value == null ) {
      return "<" + tag + "/>" + Const.CR;
    }
    return openTag( tag ) + escape( value ) + closeTag( tag ) + Const.CR;
  }

  public static String addTagValue( String tag, int value ) {
    return addTagValue( tag, Integer.toString( value ) );
  }

  public static String addTagValue( String tag, long value ) {
    return addTagValue( tag, Long.toString( value ) );
  }

  public static String addTagValue( String tag, double value ) {
    return addTagValue( tag, Double.toString( value ) );
  }

  /** Booleans are written as Y or N. */
  public static String addTagValue( String tag, boolean value ) {
    return addTagValue( tag, value ? "Y" : "N" );
  }

  public static Document loadXMLString( String xml ) throws KettleXMLException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
      factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
      factory.setExpandEntityReferences( false );
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse( new InputSource( new StringReader( xml ) ) );
    } catch ( ParserConfigurationException | SAXException | IOException e ) {
      throw new KettleXMLException( "Unable to read the XML text", e );
    }
  }

  /**
   * @return the top element named tag, or null when the document's root has another name
   */
  public static Node loadXMLString( String xml, String tag ) throws KettleXMLException {
    return getSubNode( loadXMLString( xml ), tag );
  }

  /**
   * @return the first direct child element of the node with that name, or null
   */
  public static Node getSubNode( Node node, String tag ) {
    if ( node == null ) {
      return null;
    }
    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ ) {
      Node child = children.item( i );
      if ( child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals( tag ) ) {
        return child;
      }
    }
    return null;
  }

  /**
   * @return all direct child elements of the node with that name, in document order
   */
  public static List<Node> getNodes( Node node, String tag ) {
    List<Node> nodes = new ArrayList<>();
    if ( node == null ) {
      return nodes;
    }
    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ ) {
      Node child = children.item( i );
      if ( child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals( tag ) ) {
        nodes.add( child );
      }
    }
    return nodes;
  }

  /**
   * @return the text inside the node, or null when the node is null or has no content
   */
  public static String getNodeValue( Node node ) {
    if ( node == null || !node.hasChildNodes() ) {
      return null;
    }
    StringBuilder text = new StringBuilder();
    NodeList children = node.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ ) {
      Node child = children.item( i );
      if ( child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE ) {
        text.append( child.getNodeValue() );
      }
    }
    return text.toString();
  }

  /**
   * @return the text of the direct child element named tag, or null
   */
  public static String getTagValue( Node node, String tag ) {
    return getNodeValue( getSubNode( node, tag ) );
  }

  private static String escape( String value ) {
    StringBuilder result = new StringBuilder( value.length() );
    for ( char c : value.toCharArray() ) {
      switch ( c ) {
        case '&':
          result.append( "&amp;" );
          break;
        case '<':
          result.append( "&lt;" );
          break;
        case '>':
          result.append( "&gt;" );
          break;
        case '"':
          result.append( "&quot;" );
          break;
        case '\'':
          result.append( "&apos;" );
          break;
        default:
          result.append( c );
      }
    }
    return result.toString();
  }
}
