/*
 * Runs the game from a cold start through the host and checks what start-up sets up: the canvas,
 * the descriptor values read into the QSendApi fields, the sound question, and the logo, demo and
 * loading timings. It then checks start-up's branches: a saved sound setting skipping the
 * question, the pause dialog, and a failed load of a cut game record shown in an Alert that
 * returns to the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;

import javax.microedition.lcdui.Alert;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class StartTest extends PhoneTest {
  @Test
  public void theHostRunsMWhichLoadsAndAsksAboutSound() throws Exception {
    phone = Phone.start();
    Phone.waitUntil(() -> phone.display().getCurrent() != null, "a current Displayable");
    // The current Displayable is an instance of Scene itself.
    assertSame(phone.scene, phone.display().getCurrent().getClass());
    // Read from the descriptor; noSms: 0 in the shipped one gives false.
    assertEquals(false, phone.get("QSendApi_smsNo"));
    assertEquals("SLOTS 100", phone.get("QSendApi_smsCode"));
    assertEquals("1234", phone.get("QSendApi_smsNumber"));
    assertEquals("localhost/games", phone.get("QSendApi_urlSite"));
    assertTrue(((String) phone.get("QSendApi_smsPaymentText")).startsWith("One message"));
    phone.waitFor(3);
    assertEquals(1, phone.getInt("DIALOG_CURRENT"));
    assertEquals("Turn the sound on?", phone.text(phone.dialog()[2]));
    // A stream may hand over fewer bytes than asked for in one read: resources are still read whole.
    DataInputStream pieces = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] {1, 2}),
        new ByteArrayInputStream(new byte[] {3, 4})));
    // SequenceInputStream reads from one stream at a time, so a single read of 4 would yield only
    // the first 2 bytes.
    assertArrayEquals(new byte[] {1, 2, 3, 4}, (byte[]) phone.call("QUtilsApi_readByteArray", pieces, 4));
  }

  @Test
  public void theDemoFollowsTheLogoThenTheLoadingAnimation() throws Exception {
    phone = Phone.start();
    long[] drawn = new long[4]; // when each step (logo, demo, first loading frame) was drawn
    // State 5 lasts through loading. Each step value 1–3 is timed when first seen, and the 100 ms
    // slack in the bounds allows for the 10 ms polling.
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

  @Test
  public void aSavedSoundOffSettingGoesStraightToTheMenu() throws Exception {
    phone = Phone.start();
    // First byte 0 is sound off, so there is no question (DIALOG_CURRENT -1) and sound stays off.
    Phone.saveRecord(0, new byte[] {0, 1, 1});
    phone.waitFor(1);
    assertEquals(-1, phone.getInt("DIALOG_CURRENT"));
    assertEquals(false, phone.get("QSndApi_snd_on"));
  }

  @Test
  public void yesToTheSoundQuestionTurnsSoundOnAndOpensTheMenu() throws Exception {
    phone = Phone.loaded();
    phone.key(Phone.SOFT_LEFT);
    phone.waitFor(1);
    assertEquals(true, phone.get("QSndApi_snd_on"));
  }

  @Test
  public void pauseShowsItsDialogWhichGoesBackOrCloses() throws Exception {
    phone = Phone.menu();
    phone.key(Phone.DOWN);
    // pauseApp switches to dialog state 3 at once, as the assertion without a wait shows.
    MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
    assertEquals(3, phone.state());
    assertEquals(44, phone.dialog()[2]);
    phone.key(Phone.SOFT_LEFT);
    phone.waitFor(1);
    // Resuming keeps the selection moved by DOWN.
    assertEquals(2, ((byte[]) phone.get("Menu_mnu_menu_item_state"))[0]);
    MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
    phone.key(Phone.SOFT_RIGHT);
    Phone.waitUntil(phone::closed, "the game to close");
  }

  @Test
  public void anErrorIsShownInAnAlertThatGoesBackToTheGame() throws Exception {
    phone = Phone.start();
    Phone.saveRecord(1, new byte[] {0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1}); // cut after the saved flag
    phone.waitFor(3);
    phone.key(Phone.SOFT_RIGHT);
    phone.waitFor(1);
    phone.keys(Phone.UP, Phone.FIRE); // Continue reads the cut record
    Phone.waitUntil(() -> phone.display().getCurrent() instanceof Alert, "an Alert");
    Alert alert = (Alert) phone.display().getCurrent();
    // Dismissing the Alert must bring the Scene canvas back.
    assertTrue(alert.getString().startsWith("Set Game State"));
    phone.display().commandAction(Alert.DISMISS_COMMAND, alert);
    Phone.waitUntil(() -> phone.display().getCurrent() != alert, "the Alert to close");
    assertSame(phone.scene, phone.display().getCurrent().getClass());
  }
}
