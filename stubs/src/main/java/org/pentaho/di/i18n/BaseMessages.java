// Stand-in for the host API (org.pentaho.di): only the members this plug-in calls.
package org.pentaho.di.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages for the en_US locale. A key is looked up in the bundle of a package
 * (&lt;package path&gt;/messages/messages_en_US.properties on the class path), then in the host's own
 * bundle (System.* keys); a key found in neither comes back as !key!. Parameters fill {0}, {1}...
 */
public class BaseMessages {

  private static final String SYSTEM_PACKAGE = "org.pentaho.di.i18n";
  private static final String BUNDLE = "messages/messages_en_US.properties";

  private static final Map<ClassLoader, Map<String, Optional<Properties>>> BUNDLES = new WeakHashMap<>();

  private BaseMessages() {
  }

  /**
   * Looks the key up in the bundle of the class's package, loaded through the class's loader.
   */
  public static String getString( Class<?> packageClass, String key, String... parameters ) {
    ClassLoader loader = packageClass.getClassLoader() != null ? packageClass.getClassLoader() : defaultLoader();
    return lookup( packageClass.getPackageName(), loader, key, parameters );
  }

  public static String getString( String packageName, String key, String... parameters ) {
    return lookup( packageName, defaultLoader(), key, parameters );
  }

  /**
   * Looks the key up in the host's own bundle only.
   */
  public static String getString( String key ) {
    return lookup( SYSTEM_PACKAGE, BaseMessages.class.getClassLoader(), key );
  }

  private static String lookup( String packageName, ClassLoader loader, String key, String... parameters ) {
    String text = bundle( loader, packageName ).map( p -> p.getProperty( key ) ).orElse( null );
    if ( text == null ) {
      text = bundle( BaseMessages.class.getClassLoader(), SYSTEM_PACKAGE ).map( p -> p.getProperty( key ) )
        .orElse( null );
    }
    if ( text == null ) {
      return "!" + key + "!";
    }
    if ( parameters == null || parameters.length == 0 ) {
      return text;
    }
    return MessageFormat.format( text, (Object[]) parameters );
  }

  private static Optional<Properties> bundle( ClassLoader loader, String packageName ) {
    Map<String, Optional<Properties>> bundles;
    synchronized ( BUNDLES ) {
      bundles = BUNDLES.computeIfAbsent( loader, l -> new ConcurrentHashMap<>() );
    }
    return bundles.computeIfAbsent( packageName, p -> load( loader, p ) );
  }

  private static Optional<Properties> load( ClassLoader loader, String packageName ) {
    String path = packageName.isEmpty() ? BUNDLE : packageName.replace( '.', '/' ) + "/" + BUNDLE;
    try ( InputStream in = loader.getResourceAsStream( path ) ) {
      if ( in == null ) {
        return Optional.empty();
      }
      Properties properties = new Properties();
      try ( Reader reader = new InputStreamReader( in, StandardCharsets.UTF_8 ) ) {
        properties.load( reader );
      }
      return Optional.of( properties );
    } catch ( IOException e ) {
      throw new IllegalStateException( "Unable to read the message bundle " + path, e );
    }
  }

  private static ClassLoader defaultLoader() {
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    return context != null ? context : BaseMessages.class.getClassLoader();
  }
}
