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
}
