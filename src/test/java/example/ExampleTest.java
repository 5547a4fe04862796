/*
 * Runs the example program's modes with System.out captured and checks the printed text. One test
 * checks the listing of registered steps and the value type. The other runs a sample
 * transformation that prints each step's output fields before the licence check refuses and the
 * run returns 1.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.Test;

public class ExampleTest {

  /**
   * Like Runnable, except that a mode may throw.
   */
  private interface Mode {
    void run() throws Exception;
  }

  private static String output( Mode mode ) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // Autoflush is on, and the finally block restores the old stream even when registration or the
    // mode fails.
    System.setOut( new PrintStream( out, true ) );
    try {
      Example.register();
      mode.run();
    } finally {
      System.setOut( old );
    }
    return out.toString();
  }

  @Test
  public void stepsListsTheFiveStepsAndTheValueType() throws Exception {
    String out = output( Example::steps );
    for ( String name : new String[] { "Hierarchical JSON Input", "Hierarchical Extract", "Hierarchical JSON Output",
      "Hierarchical Group Modify", "Hierarchical Single Modify", "Value type 100: Hierarchical" } ) {
      assertTrue( name, out.contains( name ) );
    }
    // Any "!" or "(missing)" in the listing fails the test.
    assertTrue( out, !out.contains( "!" ) && !out.contains( "(missing)" ) );
  }

  @Test
  public void runPrintsTheFieldsAlongTheChainThenTheLicenceRefuses() throws Exception {
    // A one-element array lets the lambda store the exit code; the starting -1 shows if run was
    // never reached.
    int[] code = { -1 };
    String out = output( () -> code[ 0 ] = Example.run( Paths.get( "example/orders.ktr" ) ) );
    assertEquals( 1, code[ 0 ] );
    assertTrue( out, out.contains( "Step 'Items as JSON' (HierarchicalJsonOutput) output fields:\n  order : Hierarchical\n"
      + "  id : Integer\n  item : Hierarchical\n  item_path : String\n  item_json : String" ) );
    assertTrue( out, out.contains( "licence service refused" ) );
  }
}
