/*
 * Drives the main menu and the screens it opens, through key presses, Scene's static fields, the
 * painted frame and the record stores. selected reads the selected item id of whichever menu is
 * open, and markerRow finds the marker's row on a freshly painted frame. The tests cover moving
 * and scrolling the selection, toggling and saving settings, the help menu and its scrolling
 * texts, about, more games, exit, and the selection restored from record 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu and what it opens: settings, help, about, more games and exit. */
public class MenuTest extends PhoneTest {
  /**
   * item_state keeps a selected item id per menu, and mnu_current_state is the menu open (0 main,
   * 1 help, per the help test). The result is therefore the id selected in the menu showing.
   */
  private int selected() throws Exception {
    return ((byte[]) phone.get("Menu_mnu_menu_item_state"))[phone.getInt("Menu_mnu_current_state")];
  }

  @Test
  public void theMarkerMovesAndTheArrowsHideAtTheEnds() throws Exception {
    phone = Phone.menu();
    assertEquals(1, selected()); // New game; Continue is not listed without a saved game
    // The test expects 58 at the first item, -1 between the ends and 59 at the last.
    assertEquals(58, phone.getInt("QFrmApi_IMG_DONT_SHOW"));
    // UP on the first item doesn't wrap.
    phone.key(Phone.UP);
    assertEquals(1, selected());
    // '8' moves down like DOWN, and '2' moves up like UP.
    phone.keys(Phone.DOWN, '8');
    assertEquals(3, selected());
    assertEquals(-1, phone.getInt("QFrmApi_IMG_DONT_SHOW"));
    phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
    assertEquals(5, selected()); // About, the last
    assertEquals(59, phone.getInt("QFrmApi_IMG_DONT_SHOW"));
    phone.keys('2');
    assertEquals(4, selected());
  }

  /** The row of the menu marker on screen, counted from the top of the list window. */
  private int markerRow() throws Exception {
    Thread.sleep(100); // a pressed arrow is drawn lit for 30 ms
    int[] screen = phone.screen();
    // Scans x 16–87 on each row for the marker colour, ignoring alpha. The first hit's y becomes a
    // 15-pixel row count; for example y = 59 gives 0 and y = 74 gives 1. It returns -1 when the
    // colour is absent.
    for (int y = 0; y < 208; y++) {
      for (int x = 16; x < 88; x++) {
        if ((screen[176 * y + x] & 0xffffff) == 0xffd21e) return (y + 3 - 62) / 15;
      }
    }
    return -1;
  }

  @Test
  public void theListWindowScrollsWithTheSelection() throws Exception {
    phone = Phone.menu();
    int[] rows = new int[5];
    for (int i = 0; i < 5; i++) {
      // The row is read before each DOWN. Where it repeats, the window scrolled instead of the
      // marker moving.
      rows[i] = markerRow();
      phone.key(Phone.DOWN);
    }
    assertArrayEquals(new int[] {0, 1, 1, 2, 3}, rows); // four rows show five items
  }

  @Test
  public void settingsAreToggledSavedAndApplied() throws Exception {
    phone = Phone.menu();
    phone.keys(Phone.DOWN, Phone.FIRE);
    phone.waitFor(2);
    boolean[] shown = (boolean[]) phone.get("Settings_st_settings");
    // Off because the sound question was answered No.
    assertEquals(false, shown[0]); // No to the sound question
    assertEquals(true, shown[2]);
    phone.keys(Phone.FIRE, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.SOFT_LEFT);
    assertEquals(true, shown[0]);
    assertEquals(false, shown[2]);
    phone.key(Phone.SOFT_RIGHT);
    phone.waitFor(1);
    // Record 0 holds the three flags as bytes in the array's order, and the sound flag is applied
    // at once.
    assertArrayEquals(new byte[] {1, 1, 0}, Phone.record(0));
    assertEquals(true, phone.get("QSndApi_snd_on"));
    phone.keys(Phone.UP, Phone.FIRE); // New game, without hints
    phone.waitFor(0);
    Thread.sleep(300);
    assertEquals(0, phone.state());
  }

  @Test
  public void helpListsFourTopicsEachOpeningItsText() throws Exception {
    phone = Phone.menu();
    phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(1, phone.getInt("Menu_mnu_current_state"));
    // Text ids of the four topics in list order; titles run 8 + topic and selected ids 7 + topic.
    int[] texts = {40, 41, 39, 42};
    for (int topic = 0; topic < 4; topic++) {
      phone.key(Phone.FIRE);
      phone.waitFor(3);
      assertEquals(8 + topic, phone.dialog()[0]);
      assertEquals(texts[topic], phone.dialog()[2]);
      phone.key(Phone.SOFT_RIGHT);
      phone.waitFor(1);
      // Going back keeps the topic just read selected.
      assertEquals(7 + topic, selected());
      phone.key(Phone.DOWN);
    }
    phone.key(Phone.SOFT_RIGHT);
    assertEquals(0, phone.getInt("Menu_mnu_current_state"));
  }

  @Test
  public void helpTextsScrollBetweenTheirFirstAndLastLines() throws Exception {
    phone = Phone.menu();
    phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.waitFor(3);
    assertEquals(42, phone.dialog()[2]);
    assertEquals(11, phone.getInt("Dialog_dialog_line_visible_count")); // a line less than the frame holds
    // Lines count from 1, so the last first line shows the final 11 lines: line_count − 11 + 1.
    int last = phone.getInt("Dialog_dialog_line_count") - 11 + 1;
    assertTrue(last > 1);
    phone.key(Phone.UP);
    assertEquals(1, phone.getInt("Dialog_dialog_line_current"));
    assertEquals(58, phone.getInt("QFrmApi_IMG_DONT_SHOW"));
    // Two presses more than needed: scrolling must stop at the last first line.
    for (int i = 0; i < last + 2; i++) phone.key(Phone.DOWN);
    assertEquals(last, phone.getInt("Dialog_dialog_line_current"));
    assertEquals(59, phone.getInt("QFrmApi_IMG_DONT_SHOW"));
    phone.keys(Phone.UP);
    assertEquals(last - 1, phone.getInt("Dialog_dialog_line_current"));
  }

  @Test
  public void aboutShowsItsTextAndGoesBack() throws Exception {
    phone = Phone.menu();
    phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.waitFor(3);
    assertEquals("About", phone.text(phone.dialog()[0]));
    assertTrue(phone.text(phone.dialog()[2]).startsWith("Slots\nVersion 1.0"));
    phone.key(Phone.SOFT_RIGHT);
    phone.waitFor(1);
  }

  @Test
  public void moreGamesAsksTheDeviceToOpenTheSiteAndCloses() throws Exception {
    phone = Phone.menu();
    phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitUntil(phone::closed, "the game to close");
    // The host's messages collect in MESSAGES, and the URL comes from QSendApi_urlSite.
    Phone.waitUntil(() -> Phone.MESSAGES.toString().contains("URL: http://localhost/games"), "the URL");
  }

  @Test
  public void exitAsksFirstThenNoGoesBackAndYesCloses() throws Exception {
    phone = Phone.menu();
    phone.key(Phone.SOFT_RIGHT);
    phone.waitFor(3);
    assertEquals("Exit the game?", phone.text(phone.dialog()[2]));
    phone.key(Phone.SOFT_RIGHT);
    phone.waitFor(1);
    // '#' opens the exit question as the right soft key did, and '*' answers Yes.
    phone.key('#');
    phone.waitFor(3);
    phone.key('*');
    Phone.waitUntil(phone::closed, "the game to close");
    assertEquals(false, phone.get("sc_run"));
  }

  @Test
  public void theSelectedItemIsKeptWhenTheMenuIsLeft() throws Exception {
    phone = Phone.start();
    // Saved after start but before loading ends, so the game reads it when it loads.
    Phone.saveRecord(2, new byte[] {4, 7}); // Help was selected when the menu was left last
    phone.waitFor(3);
    phone.key(Phone.SOFT_RIGHT);
    phone.waitFor(1);
    assertEquals(4, selected());
    phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
    phone.waitFor(2);
    // Leaving the menu for Settings (id 2) stores that selection in the first byte, and the second
    // byte is kept.
    assertArrayEquals(new byte[] {2, 7}, Phone.record(2));
    phone.key(Phone.SOFT_RIGHT);
    phone.waitFor(1);
    assertEquals(2, selected());
  }
}
