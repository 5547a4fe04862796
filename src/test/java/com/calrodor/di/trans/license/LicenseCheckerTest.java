package com.calrodor.di.trans.license;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepMeta;

import com.calrodor.commons.dsc.i;
import com.calrodor.di.trans.steps.extract.HierarchicalExtractMeta;

public class LicenseCheckerTest {

  @Test
  public void creatingAStepAsTheHostDoesFailsOnTheLicence() {
    HierarchicalExtractMeta meta = new HierarchicalExtractMeta();
    TransMeta transMeta = new TransMeta();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream old = System.err;
    System.setErr( new PrintStream( err, true ) );
    try {
      meta.getStep( new StepMeta( "extract", meta ), meta.getStepData(), 0, transMeta, new Trans( transMeta ) );
      fail( "the licence service refuses" );
    } catch ( i refused ) {
      assertTrue( err.toString(), err.toString().contains( "Invalid license." ) );
    } finally {
      System.setErr( old );
    }
  }
}
