/*
 * Checks the text rules that the screens rest on by calling Scene's static text methods and
 * reading its text tables. Descriptor values decide the SMS texts: with noSms 0 the payment text
 * joins the offer, and with 1 the code and number go into the details. The SMS test checks what
 * the recording connection received. The wrap test rebuilds greedy wrapping from getTextUpdate's
 * output and font widths, then compares the line count with getTextLinesCount.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** The text rules that the screens rest on, through Scene's own methods. */
public class TextsTest extends PhoneTest {
  /**
   * The payment tail shared by the offer and the details texts.
   */
  private static final String PAYMENT = "\nOne message adds 1000.00 to the balance.\n";
  @Test
  public void theShippedDescriptorPutsThePaymentTextIntoTheSmsOffer() throws Exception {
    phone = Phone.start();
    assertEquals("Get more money by SMS? " + PAYMENT, phone.text(52));
    assertEquals("Your balance is too low for this bet.", phone.text(51));
    assertEquals("0123456789", phone.text(17));
  }

  @Test
  public void noSmsOnePutsCodeAndNumberIntoTheSmsDetails() throws Exception {
    Path jad = Files.createTempFile("sms", ".jad");
    String shipped = new String(Files.readAllBytes(Paths.get("target/slots.jad")), "UTF-8");
    // A copy of the shipped descriptor, with only noSms flipped to 1.
    Files.write(jad, shipped.replace("noSms: 0", "noSms: 1").getBytes("UTF-8"));
    phone = Phone.start(jad.toString());
    assertEquals("Send SLOTS 100 to 1234. " + PAYMENT, phone.text(53));
    assertEquals("Get more money by SMS?", phone.text(52));
  }

  @Test
  public void theSmsGoesWithTheCodeToTheShortNumber() throws Exception {
    phone = Phone.menu();
    org.microemu.cldc.sms.Connection.SENT.clear();
    // sendSms reports success, and exactly one message is recorded.
    assertEquals(true, phone.call("QSendApi_sendSms"));
    assertEquals(1, org.microemu.cldc.sms.Connection.SENT.size());
    assertArrayEquals(new String[] {"sms://1234", "SLOTS 100"}, org.microemu.cldc.sms.Connection.SENT.get(0));
    // Dialog 11, which this build's screens never open, offers the SMS: Yes sends it and goes to the menu.
    phone.set("DIALOG_CURRENT", 11);
    // call matches by name and count only, and invoke won't narrow an Integer, so the state is
    // passed as a byte.
    phone.call("setState", (byte) 3);
    phone.key(Phone.SOFT_LEFT);
    Phone.waitUntil(() -> org.microemu.cldc.sms.Connection.SENT.size() == 2, "the second SMS");
    phone.waitFor(1);
  }

  @Test
  public void aLongTextWrapsGreedilyWithinTheWidthAndScrolls() throws Exception {
    phone = Phone.start();
    int width = 144, text = 40;
    int[] wrapped = (int[]) phone.call("QTxtApi_getTextUpdate", 0, text, width);
    short[] index = (short[]) phone.get("QTxtApi__TextIndexes");
    byte[] w = ((byte[][]) phone.get("QTxtApi__FontW"))[0];
    int space = ((byte[]) phone.get("QTxtApi__FontSpace"))[0] + 2;
    int lines = 1, line = 0, word = 0;
    // wrapped is indexed by absolute text position. Entries of 0 or more are glyphs whose widths
    // sum into a word, -2 ends a line, and other negatives separate words by FontSpace + 2.
    for (int i = index[text]; i <= index[text + 1]; i++) {
      if (i < index[text + 1] && wrapped[i] >= 0) {
        word += w[wrapped[i]];
        continue;
      }
      if (i == index[text + 1] || wrapped[i] == -2) {
        assertTrue("line " + lines + " is " + (line + word) + " wide", line + word <= width);
        if (i < index[text + 1]) {
          int next = 0;
          for (int k = i + 1; k < index[text + 1] && wrapped[k] >= 0; k++) next += w[wrapped[k]];
          // Greedy: the next word plus a space must not have fitted on this line.
          assertTrue("the next word fits on line " + lines, line + word + space + next > width);
        }
        lines++;
        line = 0;
      } else {
        line += word + space;
      }
      word = 0;
    }
    // lines starts at 1 and counts the end too, so lines − 1 is the number of lines.
    assertEquals(lines - 1, phone.call("QTxtApi_getTextLinesCount", 0, text, width));
    assertTrue(lines - 1 > 12);
  }

  @Test
  public void lineBreaksInATextCountAsLines() throws Exception {
    phone = Phone.start();
    // A width of 1000 rules out wrapping, so all 5 lines come from text 38's own breaks.
    assertEquals(5, phone.call("QTxtApi_getTextLinesCount", 0, 38, 1000));
  }
}
