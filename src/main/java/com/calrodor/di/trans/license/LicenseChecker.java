/*
 * Passes the caller's class to a library check and, if that check throws, logs an invalid-license
 * error and rethrows the same exception unchanged.
 */
package com.calrodor.di.trans.license;

import com.calrodor.commons.dsc.i;
import com.calrodor.commons.dsc.o;
import com.calrodor.commons.dsc.params.KParam;

import org.pentaho.di.core.logging.LogChannelInterface;

public class LicenseChecker {

  private LicenseChecker() {
  }

  public static void checkLicense( Class<?> clazz, LogChannelInterface log ) {
    try {
      o.a( new KParam( (Class) clazz ) );
    } catch ( i e ) {
      log.logError( "Invalid license." );
      throw e;
    }
  }
}
