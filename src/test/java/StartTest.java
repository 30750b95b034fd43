import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
  private Phone phone;

  @After
  public void stop() throws Exception {
    phone.stop();
  }

  @Test
  public void theHostRunsMWhichLoadsAndAsksAboutSound() throws Exception {
    phone = Phone.start();
    Phone.waitUntil(() -> phone.display().getCurrent() != null, "a current Displayable");
    assertSame(phone.scene, phone.display().getCurrent().getClass());
    assertEquals(false, phone.get("QSendApi_smsNo"));
    assertEquals("SLOTS 100", phone.get("QSendApi_smsCode"));
    assertEquals("1234", phone.get("QSendApi_smsNumber"));
    assertEquals("localhost/games", phone.get("QSendApi_urlSite"));
    assertTrue(((String) phone.get("QSendApi_smsPaymentText")).startsWith("One message"));
    phone.waitFor(3);
    assertEquals(1, phone.getInt("DIALOG_CURRENT"));
    assertEquals("Turn the sound on?", phone.text(((short[]) phone.get("Dialog_dialog_values"))[2]));
  }

  @Test
  public void theDemoFollowsTheLogoThenTheLoadingAnimation() throws Exception {
    phone = Phone.start();
    long[] drawn = new long[4]; // when each step (logo, demo, first loading frame) was drawn
    while (phone.state() == 5) {
      int next = phone.getInt("sc_next_load_state");
      if (next > 0 && next < 4 && drawn[next] == 0) drawn[next] = System.currentTimeMillis();
      Thread.sleep(10);
    }
    long end = System.currentTimeMillis();
    assertTrue("the demo is next after the logo", drawn[1] > 0);
    assertTrue("the logo shows 3 s", drawn[2] - drawn[1] >= 2900);
    assertTrue("the demo shows 1 s", drawn[3] - drawn[2] >= 900);
    assertTrue("the loading animation runs 2 s", end - drawn[3] >= 1900);
    assertEquals(3, phone.state());
  }
}
