/*
 * Saves and restores a step's settings by reflecting over its fields, including inherited ones,
 * and their annotations. toXml writes each @Injection field of type String, int, long, double or
 * boolean as one tag, named by @InjectionAlias when present. Each field carrying both
 * @InjectionDeep and @InjectionTag becomes a nested tag block that is filled recursively. loadXml
 * mirrors this through loadFields, matching tags by the same names, and turns a null-marker block
 * back into a null member. The repository form stores the same XML text as one step attribute and
 * rebuilds a node from it on read.
 */
package com.calrodor.di.trans.injection;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.injection.Injection;
import org.pentaho.di.core.injection.InjectionDeep;
import org.pentaho.di.core.injection.InjectionSupported;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * This class contains all the logic to support xml & repository persistence.
 */
public class InjectionPersistence {
	
	/**
	 * Attribute name under which the repository copy of the XML is stored, also used as the
	 * wrapper element name when reading it back.
	 */
	private static final String REPO_XML_SETTINGS_KEY = "REPO_XML_SETTINGS";
	private static final String NULL_SUFFIX = "_IS_NULL";

	private InjectionPersistence() {}

	/**
	 * Adds the class's declared fields, then recurses into each superclass until Object, so
	 * subclass fields come first and Object's own are never included.
	 */
	private static void collectFields(Class<?> clazz, Collection<Field> fields) {
		fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
		if (clazz.getSuperclass()!=Object.class) {
			collectFields(clazz.getSuperclass(), fields);
		}
	}
	
	private static Collection<Field> listFields(Class<?> clazz) {
		List<Field> fields = new LinkedList<Field>();
		collectFields(clazz, fields);
		return fields;
	}
	
  /**
   * Writes one object's settings into xml at the indentation for depth, recursing with depth+1 for
   * deep fields.
   */
  private static void appendXml(StringBuilder xml, Object object, int depth) throws IllegalAccessException {

    // Annotated methods are not supported
    //
    for (Method method : object.getClass().getDeclaredMethods()) {
      if (method.getAnnotation(Injection.class)!=null) {
        throw new UnsupportedOperationException("@Injection based persistence does not currently support method injection!");
      }
      if (method.getAnnotation(InjectionDeep.class)!=null) {
        throw new UnsupportedOperationException("@Injection based persistence does not currently support method injection!");
      }
    }
    
    // Depth 0 gives 2 spaces, depth 1 gives 4, and so on.
    String prefix = StringUtils.repeat(" ", 2+(depth*2));

      
  	for (Field field : listFields(object.getClass())) {
  		// Fields with @Injection are scalar settings; every other field is checked for the
  		// deep-annotation pair.
  		Injection injection = field.getAnnotation(Injection.class);
  		if (injection!=null) {
  		  
  		  String injectionName = injection.name();
    		InjectionAlias injectionAlias = field.getAnnotation(InjectionAlias.class);
    		// The alias replaces the injection name as the tag name, and loadFields applies the
    		// same rule, so a saved value is read back from the same tag.
    		if (injectionAlias!=null) {
    			injectionName = injectionAlias.alias();
    		}
    		
  			// Store this field in the XML
  			// String, int, double, long, boolean
  			//
  			if (!field.getType().isPrimitive() && !field.getType().equals(String.class)) {
          // Any other object type, such as Integer, or a List without @InjectionDeep, fails before
          // any tag is written for it.
          throw new RuntimeException("@Injection based persistence only works on some types, otherwise use List or @InjectionDeep!");
  			}
  			
  			// Lets private fields be read.
  			field.setAccessible(true);
  			
  			// Dispatch is on the simple type name, so primitives other than int, boolean, long and
  			// double, e.g. float, pass the check above but throw in the default branch.
  			switch(field.getType().getSimpleName()) {
  			case "String" : 
  			  xml.append(prefix).append(XMLHandler.addTagValue(injectionName, (String) field.get(object))); 
  			  break;
  			case "int" : 
  			  xml.append(prefix).append(XMLHandler.addTagValue(injectionName, field.getInt(object))); 
  			  break;
  			case "boolean" : 
  			  xml.append(prefix).append(XMLHandler.addTagValue(injectionName, field.getBoolean(object))); 
  			  break;
  			case "long" : 
  			  xml.append(prefix).append(XMLHandler.addTagValue(injectionName, field.getLong(object))); 
  			  break;
  			case "double" : 
  			  xml.append(prefix).append(XMLHandler.addTagValue(injectionName, field.getDouble(object))); 
  			  break;
  			default:
  			    throw new RuntimeException("@Injection based persistence cannot persist the '"+field.getType()+"' type!");
  			}
  			
  		} else {
  			InjectionDeep injectionDeep = field.getAnnotation(InjectionDeep.class);
  			InjectionTag injectionTag = field.getAnnotation(InjectionTag.class);
  			
  			// Deep fields need both annotations: having only one of them throws below, and having
  			// neither means the field is skipped.
  			if (injectionDeep!=null && injectionTag!=null) {
  				// Get the tag(s) from the behind the injectionTag annotation...
  				// 
  				if (List.class.isAssignableFrom(field.getType())) {
  					// Ahh... a list of something
  					// All elements should be @InjectionDeep!
  					//
  					field.setAccessible(true);
  					@SuppressWarnings("rawtypes")
            List list = (List) field.get(object);
  					// A null list writes nothing, so loading leaves such a field unchanged.
  					if (list!=null) {
  						// Each member, null or not, gets its own tag block, so the number of
  						// blocks equals the list size and order is kept.
  						for (Object listObject : list) {
  							
  							xml.append(prefix).append(XMLHandler.openTag(injectionTag.tagName())).append('\n');
  							if (listObject!=null) {
  							  appendXml(xml, listObject, depth+1);
  							} else {
  							  // <NODE><NODE_IS_NULL>[null]</NODE_IS_NULL></NODE>
  							  xml.append(prefix+"  ").append(XMLHandler.addTagValue(injectionTag.tagName()+NULL_SUFFIX, (String) null));
  							}
  							xml.append(prefix).append(XMLHandler.closeTag(injectionTag.tagName())).append('\n');
  						}
  					}
  				} else if (field.getType().isArray()) {
            // @InjectionDeep elements...
            //
            field.setAccessible(true);
            Object[] array = (Object[]) field.get(object);
            // Handled member by member like the list branch above; a null array writes no blocks.
            if (Objects.nonNull(array)) {
              for (Object element : array) {
                xml.append(prefix).append(XMLHandler.openTag(injectionTag.tagName())).append('\n');
                if (element!=null) {
                  appendXml(xml, element, depth+1);
                } else {
                  // <NODE><NODE_IS_NULL>[null]</NODE_IS_NULL></NODE>
                  xml.append(prefix+"  ").append(XMLHandler.addTagValue(injectionTag.tagName()+NULL_SUFFIX, (String) null));
                }
                xml.append(prefix).append(XMLHandler.closeTag(injectionTag.tagName())).append('\n');
              }
            }
          } else if (!field.getType().isSynthetic() && !field.getType().isPrimitive()) {
  					// Single object
  					//
  					field.setAccessible(true);
  					Object fieldObject = field.get(object);
  					
  					// A null single object writes no block, and loading then keeps whatever value
  					// the field already has.
  					if (fieldObject!=null) {
  					  xml.append(prefix).append(XMLHandler.openTag(injectionTag.tagName())).append('\n');
  	  			// The nested object's fields are written one level deeper inside the tag block.
  	  			appendXml(xml, fieldObject, depth+1);
  	  			xml.append(prefix).append(XMLHandler.closeTag(injectionTag.tagName())).append('\n');
  					}
  				} else {
  					throw new RuntimeException("@Injection based persistence is not compatible with the deeply injected field '"+field+"'!");
  				}
  			} else if (injectionDeep!=null || injectionTag!=null) {
  				throw new RuntimeException("@Injection based persistence requires @InjectionDeep annotations to co-exist with @DeeplyInjectedField annotations on '"+field+"'");
  			}
  		}
  	}
  }

	public static String toXml(StepMetaInterface smi) throws KettleException {
		
		// Only steps annotated with @InjectionSupported can be persisted this way.
		//
		InjectionSupported stepSupported = smi.getClass().getAnnotation(InjectionSupported.class);
		if (stepSupported==null) {
			throw new UnsupportedOperationException("This step does not support injection based persistence!");
		}
		
		StringBuilder xml = new StringBuilder();
		try {
			appendXml(xml, smi, 0);
		} catch (Exception e) {
			throw new KettleException("Exception with @Injection based persistance!", e);
		}
 
		return xml.toString();
	}
	
	/**
	 * Fills object from the children of node, using the same field walk and naming as appendXml.
	 */
	private static void loadFields(Node node, Object object) throws Exception {

  	for (Field field : listFields(object.getClass())) {
  		Injection injection = field.getAnnotation(Injection.class);
  		if (injection!=null) {
        String injectionName = injection.name();
        InjectionAlias injectionAlias = field.getAnnotation(InjectionAlias.class);
        if (injectionAlias!=null) {
          injectionName = injectionAlias.alias();
        }

  			// Read this field from the XML
  			// String, int, double, long, boolean
  			//
  			if (!field.getType().isPrimitive() && !field.getType().equals(String.class)) {
          throw new RuntimeException("@Injection based persistence only works on some types, otherwise use @InjectionDeep!");
  			}
  			
  			field.setAccessible(true);
  			
  			// Extract the value to set
  			//
  			String valueString = XMLHandler.getNodeValue(XMLHandler.getSubNode(node, injectionName));
  			
  			// When no value comes back for the tag, the field keeps its current value.
  			if (valueString!=null) {
	  			switch (field.getType().getSimpleName()) {
	  			case "String" : 
	  				field.set(object, valueString);
	  				break;
	  			case "int" : 
	  				// A non-numeric value makes parseInt throw NumberFormatException, which
	  				// loadXml wraps as a KettleXMLException.
	  				field.setInt(object, Integer.parseInt(valueString));
	  				break;
	  			case "boolean" :
	  				// Only "Y" in any case, after trimming, gives true: " y " is true, while "N",
	  				// "true" or "1" give false.
	  				field.setBoolean(object, valueString.trim().equalsIgnoreCase("Y"));
	  				break;
	  			case "long" :
	  				field.setLong(object, Long.parseLong(valueString));
	  				break;
	  			// Double.parseDouble also accepts forms such as 1e3 and NaN.
	  			case "double" :
	  				field.setDouble(object, Double.parseDouble(valueString));
	    			break;
	  			default:
            throw new RuntimeException("@Injection based persistence cannot read the '"+field.getType()+"' type!");
	  			}
  			}
  			
  		} else {
  			InjectionDeep injectionDeep = field.getAnnotation(InjectionDeep.class);
  			InjectionTag injectionTag = field.getAnnotation(InjectionTag.class);
  			
  			if (injectionDeep!=null && injectionTag!=null) {
  				// Get the tag(s) from the behind the injectionTag annotation...
  				// 
  				if (List.class.isAssignableFrom(field.getType())) {
  					
  					field.setAccessible(true);
  					
  					// Ahh... a list of something
  					// All elements should be @InjectionDeep!
  					//
  					List<Node> elementNodes = XMLHandler.getNodes(node, injectionTag.tagName());
  					// With no matching child tags the existing list is left as it was. Otherwise
  					// it is created if null, cleared, and rebuilt from the blocks.
  					if (elementNodes!=null && !elementNodes.isEmpty()) {
  						
  		  				// On what class are we working?
  		  				//
  						@SuppressWarnings("rawtypes")
	              List list = (List) field.get(object);
  						if (list==null) {
  							list = new ArrayList<Object>();
  							field.set(object, list);
  						}
  						list.clear();
  						
  				        // The member class comes from the field's generic type, e.g. List<Item>
  				        // gives Item, which needs a no-argument constructor.
  				        ParameterizedType listType = (ParameterizedType) field.getGenericType();
  				        @SuppressWarnings("unchecked")
	                Class<Object> listClass = (Class<Object>) listType.getActualTypeArguments()[0];
  				        if (listClass!=null) {
  				        	for (Node elementNode : elementNodes) {
  				        		// Check for a NULL value...
  				        		//
  				        		if (XMLHandler.getSubNode(elementNode, injectionTag.tagName()+NULL_SUFFIX)!=null) {
  				        			list.add(null);
  				        		} else {
	  				          // Each non-null member is a new instance, so no object from the
	  				          // cleared list carries over.
	  				          Object element = listClass.getDeclaredConstructor().newInstance();
	  				          list.add(element);
	  				          
	  				          loadFields(elementNode, element);
  				        		}
  				        	}
  				        } else {
  				          throw new RuntimeException("@Injection based persistence could not determine the list element type!");
  				        }
  					}
  				} else if (field.getType().isArray()) {
            // An array of something
            // All elements should be @InjectionDeep!
            //
            field.setAccessible(true);
            
            List<Node> elementNodes = XMLHandler.getNodes(node, injectionTag.tagName());
            if (elementNodes!=null && !elementNodes.isEmpty()) {
              
              // On what class are we working?
              //
              Class<Object> arrayClass = (Class<Object>) field.getType().getComponentType();
              
              // A new array sized to the block count replaces the field's value; members from any
              // earlier array are not reused.
              Object[] array = (Object[]) Array.newInstance(arrayClass, elementNodes.size());
              field.set(object, array);
              
              if (arrayClass!=null) {
                int index=0;
                for (Node elementNode : elementNodes) {
                  // Check for a NULL value...
                  //
                  if (XMLHandler.getSubNode(elementNode, injectionTag.tagName()+NULL_SUFFIX)!=null) {
                    // index advances even for null markers so later elements keep their positions.
                    // Example: three nodes with the middle one null gives [obj, null, obj].
                    index++; // the slot stays null
                  } else {
                    // Members are created through a no-argument constructor of the array's
                    // component type and filled recursively.
                    Object element = arrayClass.getDeclaredConstructor().newInstance();
                    array[index++] = element;
                    
                    loadFields(elementNode, element);
                  }
                }
              } else {
                throw new RuntimeException("@Injection based persistence could not determine the list element type!");
              }
            }
  				} else if (!field.getType().isSynthetic() && !field.getType().isPrimitive()) {
  					// Single object
  					Node deepNode = XMLHandler.getSubNode(node, injectionTag.tagName());
  					// An existing object is reused and filled in place; a new one is built only
  					// when the field is null.
  					if (deepNode!=null) {
  						field.setAccessible(true);
  						Object deepObject = field.get(object);
  						if (deepObject==null) {
  							// Create a new object
  							deepObject = field.getType().getDeclaredConstructor().newInstance();
  							field.set(object, deepObject);
  						}
  						// Fill this baby up!
  						//
  						loadFields(deepNode, deepObject);
  					}
  				} else {
  					throw new RuntimeException("@Injection based persistence is not compatible with the deeply injected field '"+field+"'!");
  				}
  			} else if (injectionDeep!=null || injectionTag!=null) {
  				throw new RuntimeException("@Injection based persistence requires @InjectionDeep annotations to co-exist with @DeeplyInjectedField annotations on '"+field+"'");
  			}
  		}
  	}
	}
	
	/**
	 * Loads the annotated fields of the step from the given step node.
	 */
	public static void loadXml(StepMetaInterface smi, Node stepnode, List<DatabaseMeta> databases, IMetaStore metaStore) throws KettleXMLException {
		// Same @InjectionSupported guard as toXml; any reflection or parse failure inside
		// loadFields surfaces as KettleXMLException.
		InjectionSupported stepSupported = smi.getClass().getAnnotation(InjectionSupported.class);
		if (stepSupported==null) {
			throw new UnsupportedOperationException("This step does not support injection based persistence!");
		}

		try {
			loadFields(stepnode, smi);
		} catch(Exception e) {
			throw new KettleXMLException("Exception with @Injection based persistance!", e);
		}
    
	}

	
	public static void saveRep(StepMetaInterface smi, Repository rep, IMetaStore metaStore, ObjectId idTransformation, ObjectId idStep) throws KettleException {
		// The whole toXml output is stored as one string attribute of the step.
		rep.saveStepAttribute(idTransformation, idStep, REPO_XML_SETTINGS_KEY, toXml(smi));
	}

	
	/**
	 * Reads the attribute written by saveRep and loads it through loadXml, so both storage forms
	 * share one parsing path.
	 */
	public static void readRep(StepMetaInterface smi, Repository rep, IMetaStore metaStore, ObjectId idStep, List<DatabaseMeta> databases) throws KettleException {
		String xmlString = rep.getStepAttributeString(idStep, REPO_XML_SETTINGS_KEY);
		
		// The stored text is a sequence of sibling tags rather than one document, so it is wrapped
		// in a REPO_XML_SETTINGS element; the capacity is only an initial sizing hint.
		StringBuilder xml = new StringBuilder(xmlString.length() + (REPO_XML_SETTINGS_KEY.length()*2) + 6);
		xml.append(XMLHandler.openTag(REPO_XML_SETTINGS_KEY));
		xml.append(xmlString);
		xml.append(XMLHandler.closeTag(REPO_XML_SETTINGS_KEY));
		
		// The returned node plays the role of the step node, so loadXml sees the same child tags
		// as in the XML path.
		Node node = XMLHandler.loadXMLString(xml.toString(), REPO_XML_SETTINGS_KEY);
		
		// Pass this to the regular loadXML we wrote above...
		// This should result in the same setters being called as with the xml code above.
		//
		loadXml(smi, node, databases, metaStore);
	}

}
