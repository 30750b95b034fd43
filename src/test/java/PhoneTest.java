import org.junit.After;

/** A test of the game on its phone: each test starts it, and it is stopped after. */
public abstract class PhoneTest {
  protected Phone phone;

  @After
  public void stop() throws Exception {
    // Runs after failures too; null when a test failed before starting.
    if (phone != null) phone.stop();
  }
}
