import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One MIDlet serves every test, so the classes run in this order; exit ends the MIDlet. */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartTest.class, MenuTest.class, GameTest.class, ExitTest.class})
public class AllTests {
}
