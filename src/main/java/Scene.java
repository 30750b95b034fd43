/*
 * Runs a full-screen three-reel slot machine with a main menu, a help submenu, a settings page and
 * text dialogs, all kept in static fields grouped by name prefix. The constructor loads the frame
 * layout, the texts and two fonts, enters the loading state 5 and starts a thread whose run loop
 * calls repaint and getAction every 20 ms. paint draws the screen chosen by sc_current_state,
 * keyPressed sends keys to that screen's handlers, and getAction turns pending game and menu
 * actions into setState calls. setState saves the screen being left to a record store and sets up
 * the next one, loading only the image sheets and fonts it lists.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Scene extends FullCanvas implements Runnable {
  /**
   * Set by the constructor. setState(6) starts a second thread on it, and that thread takes the
   * send branch of run because SC_RUN_STATE is 1 by then.
   */
  private static Scene sc_instance;
  /**
   * Loop flag of run; cleared only by setState(-1), reached directly or by falling through from
   * state 7.
   */
  private static boolean sc_run = true;
  /**
   * Chooses the branch of run: 0 is the repaint loop the constructor starts, 1 sends the SMS once.
   * It is read only when a thread starts, so changing it does not affect the loop thread already
   * running.
   */
  private static byte SC_RUN_STATE = 0;
  /**
   * Whether the saved game record says a spin was made. Refreshed by Game_getGameWas each time the
   * menu is entered; it decides whether the first main-menu item is reachable and whether starting
   * a new game goes through dialog 0.
   */
  public static boolean GAME_WAS = false;
  /**
   * State the right soft key returns to from the game and from settings: setState sets it to 1 on
   * entering either and to -1 on entering the menu.
   */
  public static byte SC_BACK = -1;
  /**
   * The last four key codes pressed during the game, newest first; -1 marks an empty slot.
   * getCheatId compares it with Port_cheat.
   */
  private static int[] keys_pressed = new int[]{-1, -1, -1, -1};
  /**
   * Screen codes: 0 game, 1 menu, 2 settings, 3 dialog, 5 loading, -1 exit screen. Only setState
   * writes it.
   */
  private static byte sc_current_state;
  /**
   * Step of the loading sequence in paint: 0 and 1 show the two still images, 2 and 3 show the
   * loading animation, and 3 also leaves loading once its time is up.
   */
  private static byte sc_next_load_state;
  /**
   * Time before which paint leaves the loading screen as it is.
   */
  private static long sc_next_load_state_time;
  /**
   * End time of the animated loading steps, set on the first pass through step 2; -1 until then.
   */
  private static long sc_next_load_after = -1L;

  /**
   * Seeded with the start time; QUtilsApi_randomize may reseed it later.
   */
  private static final Random QUtilsApi__random;

  /**
   * True when the noSms application property is "1"; it chooses how loadTexts splices the payment
   * text into the texts and which buttons dialog 11 gets.
   */
  public static final boolean QSendApi_smsNo;
  /**
   * The SMS code, short number, payment text and site address all come from application properties
   * read in the static initializer.
   */
  public static final String QSendApi_smsCode;
  public static final String QSendApi_smsNumber;
  public static final String QSendApi_smsPaymentText;
  public static final String QSendApi_urlSite;
  /**
   * Set to 0 by key handlers after moving up and 1 after moving down. drawFrame draws a part whose
   * sub-image is 58 plus this value as the sub-image 4 higher, and sets this back to -1 once
   * Port_game_delays[0] ms have passed since the first such draw.
   */
  public static int QFrmApi_ARROW_CURRENT;
  /**
   * Sub-image id that drawFrame skips, or -1 to draw all; list screens hide 58 at the top of a
   * list and 59 at the bottom.
   */
  public static int QFrmApi_IMG_DONT_SHOW;
  /**
   * 0 makes drawFrame skip the arrow sub-images 58 to 65; list screens set it through
   * QFrmApi_checkArrowNecessary before drawing their frame.
   */
  private static int QFrmApi_ARROW_WITHOUT;
  /**
   * Loaded image sheets by id; the matching OnLoad flag tells which slots hold an image right now.
   */
  private static Image[] QFrmApi_gameImages;
  private static boolean[] QFrmApi_gameImagesOnLoad;
  /**
   * Frame f draws parts frame_start[f] up to frame_start[f + 1], so the table holds one more entry
   * than there are frames.
   */
  private static short[] QFrmApi_frame_start;
  /**
   * Sub-image s is the rectangle subimage_x, subimage_y, subimage_w, subimage_h inside sheet
   * subimage_image[s].
   */
  private static short[] QFrmApi_subimage_x;
  private static short[] QFrmApi_subimage_y;
  private static short[] QFrmApi_subimage_w;
  private static short[] QFrmApi_subimage_h;
  /**
   * Part i draws sub-image part_sub[i] at offset part_x[i], part_y[i] from the frame origin; a
   * negative part_sub names a nested frame instead.
   */
  private static short[] QFrmApi_part_x;
  private static short[] QFrmApi_part_y;
  private static short[] QFrmApi_part_sub;
  private static byte[] QFrmApi_subimage_image;
  /**
   * Expiry time of the current arrow highlight, 0 while none is timed.
   */
  private static long QFrmApi_frm_arrow_delay;
  /**
   * Hold the image being rebuilt by QFrmApi_loadImage; QFrmApi_loadFrames also reads its layout
   * through QFrmApi_dis.
   */
  private static ByteArrayOutputStream QFrmApi_baos;
  private static DataInputStream QFrmApi_dis;
  private static DataOutputStream QFrmApi_dos;
  /**
   * Clip window for drawFrame in screen pixels, kept both as far corners and as size; set by
   * QFrmApi_setClip.
   */
  private static int QFrmApi_iClipX1;
  private static int QFrmApi_iClipY1;
  private static int QFrmApi_iClipX2;
  private static int QFrmApi_iClipY2;
  private static int QFrmApi_iClipW;
  private static int QFrmApi_iClipH;
  /**
   * Two four-key sequences; the index of the matched row is passed to Game_setCheatOn.
   */
  public static final int[][] Port_cheat;
  public static final int[] Port_VibraLength = new int[]{200, 300, 300};
  public static final int[] Port_SoundType = new int[]{1, 1, 1};
  /**
   * How many milliseconds each sound is treated as playing, indexed like Port_SoundFile.
   */
  public static final int[] Port_SoundLength = new int[]{100, 250, 200};
  public static final String[] Port_SoundFile;
  public static final int[] Port_imagesInTextSubImageId;
  public static final int[] Port_imagesInTextImageId;
  public static final String[] Port_imagesName;
  /**
   * Minimum time in ms spent on each loading step in paint.
   */
  public static final short[] Port_load_delays;
  /**
   * Times in ms: index 0 arrow highlight, 1 settings arrow highlight, 3 wait before the first reel
   * stops, 4 wait between reels and after the last, 6 win blink step, 7 reel flicker and base reel
   * speed, 8 balance digit roll.
   */
  public static final short[] Port_game_delays;
  public static final int[][] Port_imagesToNotLoad = new int[][]{{1, 15104}, {15, 15774002}};
  /**
   * Each row is first frame, frame count and delay in ms; row 0 drives the loading animation and
   * row 1 the game cursor, whose frames start at frame 19.
   */
  public static final int[][] Port_ANIMATIONS;
  /**
   * Holds the end time of the most recent sound; playSound compares each new sound's end time with
   * it.
   */
  private static long QSndApi_snd_sound_time;
  private static int QSndApi_snd_sound_last;
  private static int QSndApi_snd_sound_next;
  /**
   * One player per sound file, created by QSndApi_init; a slot stays null when its file fails to
   * load.
   */
  private static final Sound[] QSndApi_snd_players;
  /**
   * Set after the first load attempt, so the sound files are read at most once.
   */
  private static boolean QSndApi_snd_inited;
  public static boolean QSndApi_snd_on;
  /**
   * Font sheets for fonts 0 and 1 with their loaded flags; QTxtApi_updateFonts fills and frees
   * them.
   */
  private static Image[] QTxtApi__FontImage;
  private static boolean[] QTxtApi__FontImageOnLoad;
  private static final byte[] QTxtApi___anchorShift;
  /**
   * Per font, glyph rectangles in the sheet, then height, space width and the gap between glyphs,
   * all read by QTxtApi_loadFont.
   */
  private static byte[][] QTxtApi__FontX;
  private static byte[][] QTxtApi__FontY;
  private static byte[][] QTxtApi__FontW;
  private static byte[] QTxtApi__FontH;
  private static byte[] QTxtApi__FontSpace;
  private static byte[] QTxtApi__FontInterChar;
  /**
   * All texts in one byte array of glyph ids. Bytes from -12 to -1 are controls, such as -2 for a
   * line break and -4 before an inline image; drawChar draws bytes of -13 and below as glyph ids
   * 243 down to 128.
   */
  public static byte[] QTxtApi__Texts;
  /**
   * Text t spans Texts[TextIndexes[t]] up to TextIndexes[t + 1]. Several methods use the start of
   * a text as the position of one glyph, and text 17 holds the ten digit glyphs in order.
   */
  public static short[] QTxtApi__TextIndexes;
  /**
   * Character-to-glyph table from the resource named by Port_imagesName[2], read through
   * QTxtApi_char2Symbol.
   */
  public static byte[] QTxtApi__FontRtbl;
  /**
   * First line and text id of the last QTxtApi_drawTextLines call.
   */
  private static int[] QTxtApi_lastDrawn = new int[]{-1, -1};
  /**
   * Per animation, frame count, step delay, start frame and start time; getFrame derives the
   * current frame from the clock, so nothing has to be advanced each tick.
   */
  private static int[] QAnimApi_anim_frame_count;
  private static long[] QAnimApi_anim_frame_delay;
  private static int[] QAnimApi_anim_frame_current;
  private static long[] QAnimApi_anim_time_begin;
  /**
   * Per store id, whether the store exists: -1 unknown, 0 present, 1 absent. Id 0 holds settings,
   * 1 the saved game and 2 the menu selections.
   */
  private static final int[] QRsApi_arrHasRsBuffered;
  /**
   * Either dialog button sets it to 0, but the left button does so before calling setState and the
   * right one after, so setState(1) sees 0 after a left press and otherwise the value an earlier
   * press left, -13 at first.
   */
  public static byte Dialog_DIALOG_BUTTON_PRESSED;
  /**
   * Sheet and font ids Dialog_init loads; Dialog_render draws nothing until all three sheets are
   * present.
   */
  private static final byte[] Dialog_Images;
  private static final byte[] Dialog_Fonts;
  /**
   * Copy of one DIALOG_ATTRIBUTE row: title text, title font, body text, left button text, left
   * target state, right button text, right target state and frame. -13 in a button's text or
   * target slot means that button is absent.
   */
  private static short[] Dialog_dialog_values;
  /**
   * Body anchor: x is the screen middle 88 and y the top of the content area, moved down when the
   * text is shorter than the area.
   */
  private static int[] Dialog_dialog_content_center_point;
  private static int[] Dialog_dialog_title_center_point;
  /**
   * Label points of the left and right buttons, taken once from frames 24 and 25.
   */
  private static int[][] Dialog_dialog_cmd_points;
  /**
   * Scroll state: lines shown at once, first shown line counted from 1, and total wrapped lines.
   */
  private static int Dialog_dialog_line_visible_count;
  private static int Dialog_dialog_line_current;
  private static int Dialog_dialog_line_count;
  private static int Dialog_dialog_content_width;
  private static int Dialog_dialog_content_height;
  /**
   * Frame the dialog used last; Dialog_init redoes the layout only when the frame changes.
   */
  private static short Dialog_dialog_frame_last;
  private static final byte[] Settings_Images;
  private static byte[] Settings_Fonts;
  /**
   * Values of the three settings; index 0 is the sound flag and index 2 turns on the dialog
   * sequence Game_setState raises.
   */
  private static boolean[] Settings_st_settings;
  private static byte Settings_st_current_state;
  private static boolean Settings_st_active;
  /**
   * Arrow highlight for the settings value: -1 none, 0 left, 1 right, 2 both.
   */
  private static byte Settings_st_arrow_selected;
  /**
   * One row per settings state of which items are shown; Settings_st_current_state stays 0, so row
   * true, false, true shows items 0 and 2.
   */
  private static boolean[][] Settings_st_items;
  /**
   * Index of the first shown item, found once by Settings_init and kept afterwards.
   */
  private static byte Settings_st_item_first;
  private static byte Settings_st_item_count;
  private static byte Settings_st_item_height;
  private static byte Settings_st_item_visible_count;
  private static byte Settings_st_item_current;
  /**
   * Per item, x of the label, the value text centre, the left arrow and the right arrow, in index
   * order 0 to 3.
   */
  private static short[][] Settings_st_item_x;
  private static short Settings_st_content_y_top;
  private static int[][] Settings_st_cmd_points;
  private static int[] Settings_st_title_point;
  private static long Settings_st_arrow_select_delay;
  private static final byte[] Game_Fonts;
  private static final byte[][] Game_Images;
  /**
   * Balance thresholds of the eight tables; Game_updateTable picks the highest one not above the
   * balance.
   */
  private static final int[] Game_GAME_GIRLS_MONEY;
  /**
   * Paytable multipliers: index 0 pays when any reel shows fruit 0, index r + 1 when all three
   * reels show fruit r.
   */
  private static final int[] Game_GAME_WIN_MONEY;
  /**
   * Coin value per stake index; index 0 is 0, so a spin needs stake index 1 or more.
   */
  private static final int[] Game_GAME_STAKES;
  /**
   * Per row, how many frames each reel cycles through during a spin; row 0 also bounds the random
   * reels of a new game.
   */
  private static final int[][] Game_GAME_FORTUNA_COMBINATION;
  /**
   * Anchor points read from frames; each is filled once and reused.
   */
  private static int[][] Game_gm_output_text_points;
  private static int[][] Game_gm_cmd_points;
  private static int[][] Game_gm_slot_points;
  private static int[][] Game_gm_deposit_points;
  private static int[][] Game_gm_cursor_points;
  private static int[] Game_gm_result_points;
  /**
   * Spin timing: next reel stop time, next flicker swap time and next blink step time.
   */
  private static long Game_gm_spin_begin_time;
  private static long Game_gm_spin_change;
  private static long Game_gm_result_blink_time;
  /**
   * During a spin, blink step, flicker phase 0 or 1, and the index of the next reel to stop.
   */
  private static byte Game_gm_blink_current;
  private static byte Game_gm_spin_current;
  private static byte Game_gm_spin_first;
  /**
   * Set by the first spin and saved, so a later menu can offer to continue.
   */
  private static boolean Game_gm_was;
  /**
   * Reel results; they also seed the next spin's animation.
   */
  private static int[] Game_gm_spin_result;
  private static int Game_gm_fruit_offset_x;
  private static int Game_gm_fruit_offset_y;
  /**
   * Game screen: 0 betting, 1 spinning, 2 showing a win.
   */
  private static byte Game_gm_state_cur;
  /**
   * Coins bet, 0 to 3, and the index into Game_GAME_STAKES.
   */
  private static byte Game_gm_stake_count;
  private static int Game_gm_stake;
  /**
   * Last win. player_money is the shown balance with the current bet taken off, while
   * player_money_previous is the balance before the bet and is the one saved.
   */
  private static int Game_gm_player_money_win;
  private static int Game_gm_player_money;
  private static byte Game_gm_cursor_pos;
  private static byte Game_gm_table_id;
  /**
   * Pending action for getAction: 0 back to the menu, 1 to 3 open dialogs 6 to 8, 4 opens dialog
   * 10; go_action says one is pending.
   */
  private static byte Game_gm_action;
  private static boolean Game_gm_go_action;
  /**
   * True between Game_init and Game_deInit; a Game_init call while true keeps the running game.
   */
  private static boolean Game_gm_active;
  /**
   * Raised when a key changed the balance, so renderDepositDesk chooses a place to start its digit
   * roll.
   */
  private static boolean Game_gm_money_changed;
  /**
   * Set the first time table 7 is reached, so dialog 10 appears once per game.
   */
  private static boolean Game_gm_last_girl;
  /**
   * Digit place being rolled on the deposit desk, counted from the units; -1 when idle.
   */
  private static int Game_gm_desk_last_change_character;
  private static long Game_gm_desk_last_change_time;
  /**
   * Balance shown before the latest recomputation, compared digit by digit by the deposit desk.
   */
  private static int Game_gm_player_money_previous;
  private static int Game_gm_player_money_previous_temp;
  /**
   * Descending thresholds on Game_gm_fortuna_cur; Game_getFortunaValue maps that counter to a row
   * of Game_GAME_FORTUNA_COMBINATION.
   */
  private static final int[] Game_GAME_FORTUNA_VAR;
  /**
   * Starts at 100000; each losing spin takes 90 and each winning one adds 80.
   */
  private static int Game_gm_fortuna_cur;
  private static final byte[][] Menu_Images;
  private static byte[] Menu_Fonts;
  /**
   * Per menu: frame, title text or -1 for none, font and right button text.
   */
  private static final byte[][] Menu_MENU_ATTRIBUTE;
  private static boolean[] Menu_MENU_INITED;
  /**
   * Action values for the order item, the site and the about dialog. Menu_initMenu(0) removes the
   * order item and moves the other two down, and Menu_init restores these values first so the
   * shift happens once per entry.
   */
  public static byte Menu_MENU_GO_ORDER;
  public static byte Menu_MENU_GO_MORE_GAMES;
  public static byte Menu_MENU_GO_ABOUT;
  private static byte Menu_mnu_action;
  private static boolean Menu_mnu_go_action;
  private static boolean Menu_mnu_active;
  /**
   * Main-menu item indices; they shift with the action values above.
   */
  private static byte Menu_MENU_MAIN_ITEM_ORDER;
  private static byte Menu_MENU_MAIN_ITEM_MORE_GAMES;
  private static byte Menu_MENU_MAIN_ITEM_HELP;
  private static byte Menu_MENU_MAIN_ITEM_ABOUT;
  /**
   * First reachable main-menu item: 0 when a saved game exists, else 1.
   */
  private static byte Menu_MENU_GAME_WAS;
  /**
   * Selected item per menu; saved in store 2 by Menu_deInit.
   */
  private static byte[] Menu_mnu_menu_item_state;
  /**
   * Per menu, the first reachable item and the end of the range, exclusive.
   */
  private static byte[][] Menu_mnu_menu_item_count;
  private static byte Menu_mnu_current_state;
  private static int[] Menu_content_y;
  /**
   * Per menu layout: rows that fit, row height and the scroll step, half of the rows that fit.
   */
  private static int[] Menu_mnu_item_visible_count;
  private static int[] Menu_mnu_item_height;
  private static byte[] Menu_mnu_item_step;
  private static int[] Menu_mnu_title_point;
  private static int[][] Menu_mnu_cmd_points;
  /**
   * Indexed by text id minus 1: x of the left and right selection marks around the centred label.
   */
  private static int[][] Menu_mnu_item_mark_x_points;
  /**
   * Sheets loaded by the loading screen.
   */
  private static final byte[] Images;
  /**
   * Row of DIALOG_ATTRIBUTE shown now, -1 for none, and the row shown before it.
   */
  private static int DIALOG_CURRENT;
  private static int DIALOG_LAST;
  private static final short[][] DIALOG_ATTRIBUTE;

  public static final void QUtilsApi_randomize()
  {
    // Reseeds from the clock only when the next random value is odd, so about half the calls
    // change the sequence.
    if ((QUtilsApi__random.nextInt() & 0x1) != 0)
      QUtilsApi__random.setSeed(System.currentTimeMillis());
  }

  public static final int QUtilsApi_rnd(int start, int size)
  {
    // Clearing the sign bit keeps the remainder non-negative, so the result runs from start to
    // start + size - 1: rnd(0, 7) yields 0 to 6. size must be positive.
    return start + (QUtilsApi__random.nextInt() & 0x7FFFFFFF) % size;
  }

  public static byte[] QUtilsApi_readByteArray(DataInputStream dis, int size) throws Exception {
    // readFully throws EOFException when the stream ends early, so a short resource fails the
    // whole load.
    byte[] arr = new byte[size];
    dis.readFully(arr);
    return arr;
  }

  public static short[] QUtilsApi_readShortArray(DataInputStream dis, int size) throws Exception {
    short[] arr = new short[size];
    for (int i = 0; i < size; i++) {
      // Values are read as consecutive big-endian 16-bit words.
      arr[i] = dis.readShort();
    }
    return arr;
  }

  public static DataInputStream QUtilsApi_getFile(String name) {
    // The leading slash makes the name relative to the root of the application's resources.
    return new DataInputStream(M.m_instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
  }

  /**
   * Returns true only when send completed. Both references are closed in finally, and a null left
   * by a failed open is absorbed by the catch.
   */
  public static boolean QSendApi_sendSms() {
    boolean res = false;
    MessageConnection conn = null;
    Connection con = null;
    try {
      if ((con = Connector.open(new StringBuffer().append("sms://").append(QSendApi_smsNumber).toString())) != null) {
        conn = (MessageConnection)con;
        TextMessage textMessage = (TextMessage)conn.newMessage("text");
        // The payload is the SMS code property, and the short number is used again as the message
        // address.
        textMessage.setPayloadText(String.valueOf(QSendApi_smsCode));
        textMessage.setAddress(new StringBuffer().append("sms://").append(QSendApi_smsNumber).toString());
        conn.send(textMessage);
        res = true;
      }
    } catch (Exception e) {
    }
    finally {
      try {
        conn.close();
      }
      catch (Exception d) {
      }
      try {
        con.close();
      }
      catch (Exception d)
      {
      }
    }
    return res;
  }

  public static void QSendApi_openUrl()
  {
    try {
      // Does nothing when the SiteURL property is absent.
      if (QSendApi_urlSite != null) {
        String url = new StringBuffer().append("http://").append(QSendApi_urlSite).toString();
        M.m_instance.platformRequest(url);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the layout resource named by Port_imagesName[4] in a fixed order: sub-image count, sheet
   * ids, then x, y, width and height arrays; frame count and frame starts; part count, then part
   * sub-image ids and x and y offsets. count only sizes the sheet arrays.
   */
  public static void QFrmApi_loadFrames(byte count) throws Exception {
    QFrmApi_gameImages = new Image[count];
    QFrmApi_gameImagesOnLoad = new boolean[count];

    QFrmApi_dis = QUtilsApi_getFile(Port_imagesName[4]);
    int size = QFrmApi_dis.readShort();
    QFrmApi_subimage_image = QUtilsApi_readByteArray(QFrmApi_dis, size);
    QFrmApi_subimage_x = QUtilsApi_readShortArray(QFrmApi_dis, size);
    QFrmApi_subimage_y = QUtilsApi_readShortArray(QFrmApi_dis, size);
    QFrmApi_subimage_w = QUtilsApi_readShortArray(QFrmApi_dis, size);
    QFrmApi_subimage_h = QUtilsApi_readShortArray(QFrmApi_dis, size);
    size = QFrmApi_dis.readShort();
    QFrmApi_frame_start = QUtilsApi_readShortArray(QFrmApi_dis, size);
    size = QFrmApi_dis.readShort();
    QFrmApi_part_sub = QUtilsApi_readShortArray(QFrmApi_dis, size);
    QFrmApi_part_x = QUtilsApi_readShortArray(QFrmApi_dis, size);
    QFrmApi_part_y = QUtilsApi_readShortArray(QFrmApi_dis, size);

    QFrmApi_dis.close();
  }

  /**
   * Counts the needed sheet ids that are loaded; screens call it before drawing, so nothing is
   * drawn from a sheet still missing. An empty list gives true.
   */
  public static boolean QFrmApi_isUpdatedImages(byte[] needed) {
    int countLoaded = 0;
    for (int i = 0; i < needed.length; i++) {
      if (QFrmApi_gameImagesOnLoad[needed[i]]) {
        countLoaded++;
      }
    }
    return countLoaded == needed.length;
  }

  /**
   * A 16-bit length in the resource becomes a 32-bit length, followed by the type and the data
   * together with the four bytes PNG places after each chunk's data. A length of 65535 marks an
   * absent chunk and nothing is written.
   */
  private static final void QFrmApi_readChunk(int chunkType) throws Exception {
    int i = QFrmApi_dis.readUnsignedShort();
    if (i == 65535) return;
    byte[] data = QUtilsApi_readByteArray(QFrmApi_dis, i + 4);
    QFrmApi_dos.writeInt(i);
    QFrmApi_dos.writeInt(chunkType);
    QFrmApi_dos.write(data);
  }

  // Rebuilds a PNG stream (signature, stored chunks, IEND) from the packed resource.
  public static synchronized Image QFrmApi_loadImage(String filename) throws Exception {
    // Uses the shared static streams, so two images are never rebuilt at the same time.
    QFrmApi_dis = QUtilsApi_getFile(filename);
    QFrmApi_baos = new ByteArrayOutputStream();
    QFrmApi_dos = new DataOutputStream(QFrmApi_baos);

    QFrmApi_dos.writeInt(-1991225785);
    QFrmApi_dos.writeInt(218765834);

    // Chunks are copied in a fixed order that must match the resource, since each call consumes
    // its part of the stream.
    QFrmApi_readChunk(1229472850);

    QFrmApi_readChunk(1347179589);

    QFrmApi_readChunk(1951551059);

    QFrmApi_readChunk(1229209940);

    QFrmApi_dis.close();
    QFrmApi_dos.writeInt(0);
    QFrmApi_dos.writeInt(1229278788);
    QFrmApi_dos.writeInt(-1371381630);

    QFrmApi_dos.close();

    // Image.createImage decodes the rebuilt bytes; a decoding error propagates to the caller.
    Image im = Image.createImage(QFrmApi_baos.toByteArray(), 0, QFrmApi_baos.size());
    QFrmApi_baos.close();

    return im;
  }

  public static void QFrmApi_updateImages(byte[] needed) throws Exception {
    // Sheet resource names are the Port_imagesName[2] prefix followed by the id, so sheet 9 is
    // read from m9.
    StringBuffer imname = new StringBuffer(Port_imagesName[2]);
    // First pass frees each loaded sheet that needed does not list and calls System.gc, so memory
    // is released before new sheets are decoded.
    for (int i = 0; i < QFrmApi_gameImages.length; i++) {
      if (QFrmApi_gameImagesOnLoad[i]) {
        int pos = 0;
        for (pos = 0; (pos < needed.length) && 
          (i != needed[pos]); pos++);
        if (pos == needed.length) {
          QFrmApi_gameImagesOnLoad[i] = false;
          QFrmApi_gameImages[i] = null;
          System.gc();
        }
      }
    }
    // Second pass loads each needed sheet not yet present. setLength(1) cuts the name back to the
    // prefix, which relies on Port_imagesName[2] being one character long.
    for (int i = 0; i < needed.length; i++) {
      if (!QFrmApi_gameImagesOnLoad[needed[i]]) {
        imname.append(needed[i]);
        QFrmApi_gameImages[needed[i]] = QFrmApi_loadImage(imname.toString());
        QFrmApi_gameImagesOnLoad[needed[i]] = true;
        imname.setLength(1);
      }
    }
  }

  public static void QFrmApi_checkArrowNecessary(int visible, int count) {
    // Arrows are drawn only when fewer rows fit than there are items.
    if (visible >= count)
      QFrmApi_ARROW_WITHOUT = 0;
    else
      QFrmApi_ARROW_WITHOUT = 1;
  }

  public static void QFrmApi_setImgDontShow(int imageId)
  {
    QFrmApi_IMG_DONT_SHOW = imageId;
  }

  public static void QFrmApi_setImgShow() {
    QFrmApi_IMG_DONT_SHOW = -1;
  }

  public static void QFrmApi_drawFrame(Graphics g, int frame, int x, int y) {
    // The clip window is the full 176 by 208 screen placed at the frame origin.
    QFrmApi_setClip(x, y, 176, 208);
    int top = QFrmApi_frame_start[frame + 1];
    for (int i = QFrmApi_frame_start[frame]; i < top; i++) {
      int s = QFrmApi_part_sub[i];
      int px = x + QFrmApi_part_x[i];
      int py = y + QFrmApi_part_y[i];
      // With ARROW_WITHOUT at 0, arrow parts are skipped before any other test.
      if ((QFrmApi_ARROW_WITHOUT == 0) && (QFrmApi_isArrow(s))) continue;
      if ((QFrmApi_IMG_DONT_SHOW == -1) || (s != QFrmApi_IMG_DONT_SHOW)) {
        // A negative part id is a nested frame: adding 32768 gives its frame id, so -32763 names
        // frame 5. The nested frame is drawn at 0, 0 and sets the clip window back to the screen.
        if (s < 0) {
          QFrmApi_drawFrame(g, s + 32768, 0, 0);
        }
        else {
          if (s == QFrmApi_ARROW_CURRENT + 58) {
            s += 4;
            if (QFrmApi_frm_arrow_delay == 0L) {
              QFrmApi_frm_arrow_delay = System.currentTimeMillis() + Port_game_delays[0];
            } else if (QFrmApi_frm_arrow_delay < System.currentTimeMillis()) {
              QFrmApi_ARROW_CURRENT = -1;
              QFrmApi_frm_arrow_delay = 0L;
            }
          }
          short scrx = QFrmApi_subimage_w[s];
          short scry = QFrmApi_subimage_h[s];
          // Parts off the clip window, and parts one pixel wide or high, are not drawn; when
          // clipBool returns true it has already set the graphics clip for the part.
          if ((!QFrmApi_clipBool(g, px, py, scrx, scry)) || (scrx == 1) || (scry == 1))
          {
            continue;
          }
          // A part whose sheet is not loaded is skipped instead of being drawn from a null image.
          if (!QFrmApi_gameImagesOnLoad[QFrmApi_subimage_image[s]]) continue;
          // The sheet is shifted so that the sub-image's top-left lands on px, py.
          g.drawImage(QFrmApi_gameImages[QFrmApi_subimage_image[s]], px - QFrmApi_subimage_x[s], py - QFrmApi_subimage_y[s], Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  public static void QFrmApi_drawImage(Graphics g, int imageIndex, int subImage, int px, int py) {
    // Fruit sub-images 92 to 97 are centred in a 33-pixel slot: width 27 moves px right by 3,
    // width 39 moves it left by 3.
    if (QFrmApi_isFruit(subImage)) {
      if (QFrmApi_subimage_w[subImage] > 33)
        px -= QFrmApi_subimage_w[subImage] - 33 >> 1;
      else {
        px += 33 - QFrmApi_subimage_w[subImage] >> 1;
      }
    }
    // The clip limits drawing to the sub-image and replaces the caller's clip; the text routines
    // reset it to the full screen after drawing.
    g.setClip(px, py, QFrmApi_subimage_w[subImage], QFrmApi_subimage_h[subImage]);
    g.drawImage(QFrmApi_gameImages[imageIndex], px - QFrmApi_subimage_x[subImage], py - QFrmApi_subimage_y[subImage], Graphics.TOP | Graphics.LEFT);
  }

  public static short QFrmApi_getImageWidth(int subImage) {
    return QFrmApi_subimage_w[subImage];
  }

  public static short QFrmApi_getImageHeight(int subImage) {
    return QFrmApi_subimage_h[subImage];
  }

  private static boolean QFrmApi_isFruit(int subImage) {
    for (int i = 92; i <= 97; i++) {
      if (subImage == i) {
        return true;
      }
    }
    return false;
  }

  private static boolean QFrmApi_isArrow(int subImage) {
    for (int i = 58; i <= 65; i++) {
      if (subImage == i) {
        return true;
      }
    }
    return false;
  }

  public static int[][] QFrmApi_getPoints(int frame, int s, int count) {
    // Collects the offsets of up to count parts of the frame that use sub-image s, in part order;
    // rows left unfilled stay 0, 0. Screens use such parts as anchor points for text, buttons and
    // reels.
    int c = 0;
    int[][] pts = new int[count][2];
    int top = QFrmApi_frame_start[frame + 1];
    for (int i = QFrmApi_frame_start[frame]; i < top; i++) {
      if (QFrmApi_part_sub[i] == s) {
        pts[c][0] = QFrmApi_part_x[i];
        pts[c][1] = QFrmApi_part_y[i];
        c++;
        if (c == count) return pts;
      }
    }
    return pts;
  }

  private static boolean QFrmApi_clipBool(Graphics g, int x, int y, int w, int h) {
    // Rejects a part lying wholly outside the window; the left and top tests use <, so a part
    // ending exactly on the window's left or top edge still passes.
    if (w + x < QFrmApi_iClipX1)
      return false;
    if (h + y < QFrmApi_iClipY1)
      return false;
    if (x >= QFrmApi_iClipX2)
      return false;
    if (y >= QFrmApi_iClipY2) {
      return false;
    }
    // The part's rectangle is intersected with the window, so a part crossing the edge is cut
    // there.
    g.setClip(x, y, w, h);
    g.clipRect(QFrmApi_iClipX1, QFrmApi_iClipY1, QFrmApi_iClipW, QFrmApi_iClipH);
    return true;
  }

  public static void QFrmApi_setClip(int clipX, int clipY, int clipW, int clipH) {
    QFrmApi_iClipX1 = clipX;
    QFrmApi_iClipY1 = clipY;
    QFrmApi_iClipW = clipW;
    QFrmApi_iClipH = clipH;
    QFrmApi_iClipX2 = (clipX + clipW);
    QFrmApi_iClipY2 = (clipY + clipH);
  }

  public static void QSndApi_init(boolean on)
    throws Exception
  {
    // Sound files are read only when the flag changes and no earlier load happened; since snd_on
    // starts false, the first call with true loads them.
    if ((QSndApi_snd_on != on) && (!QSndApi_snd_inited)) {
      int type = 5;
      for (int i = 0; i < 3; i++) {
        try {
          if (Port_SoundFile[i] != null) {
            InputStream inputStreamraw = QUtilsApi_getFile(Port_SoundFile[i]);
            // Sound 0 gets a 35000-byte buffer and sounds 1 and 2 get 15000. The read loop stops
            // when the buffer is full or the stream ends, and the whole buffer goes to the Sound
            // constructor.
            byte[] dataraw = new byte[(i == 0) || (i > 4) ? 35000 : 15000];
            for (int n = 0, r; (r = inputStreamraw.read(dataraw, n, dataraw.length - n)) > 0; n += r);
            inputStreamraw.close();
            QSndApi_snd_players[i] = new Sound(dataraw, type);
          }
        } catch (Exception e) {
          // A failed file is reported and the loop moves to the next one, leaving that player
          // null.
          M.DisplayError("Sound Init Error");
        }
      }
      QSndApi_snd_inited = true;
    }
    QSndApi_snd_on = on;
  }

  public static void QSndApi_playSound(int type) {
    // Plays only while sound is on; the new sound's end time, now plus Port_SoundLength[type], is
    // compared with the stored one.
    if (QSndApi_snd_on) {
      long time = System.currentTimeMillis() + Port_SoundLength[type];
      if (time > QSndApi_snd_sound_time) {
        QSndApi_snd_sound_last = type;
        QSndApi_snd_sound_time = time;
      } else {
        QSndApi_snd_sound_next = type;
      }
      QSndApi_startSound(type);
    }
  }

  private static void QSndApi_startSound(int type) {
    // All three players are stopped and the thread yields before the new sound plays once.
    QSndApi_stopSound();
    Thread.yield();
    try {
      QSndApi_snd_players[type].play(1);
      QSndApi_snd_sound_last = -1;
    } catch (Exception e) {
      M.DisplayError("Play Sound Error 2");
    }
    if (QSndApi_snd_sound_next != -1) {
      QSndApi_snd_sound_time = System.currentTimeMillis() + Port_SoundLength[type];
      QSndApi_startSound(QSndApi_snd_sound_next);
      QSndApi_snd_sound_next = -1;
    }
  }

  public static void QSndApi_stopSound()
  {
    // Does nothing while sound is off; each player is stopped in its own try, so one failure does
    // not keep the others from being stopped.
    if (QSndApi_snd_on)
      for (int i = 0; i < 3; i++)
        try {
          QSndApi_snd_players[i].stop();
        } catch (Exception e) {
          M.DisplayError("Stop Sound Error 1");
        }
  }

  public static void QTxtApi_loadTexts()
    throws Exception
  {
    // Reads the text resource named by Port_imagesName[5]: an unsigned 16-bit count of text
    // starts, then an unsigned 16-bit byte count and the glyph bytes. loadMap runs first because
    // the SMS values are turned into glyphs through its table.
    DataInputStream dis = QUtilsApi_getFile(Port_imagesName[5]);
    QTxtApi__FontImage = new Image[2];
    QTxtApi__FontImageOnLoad = new boolean[2];
    QTxtApi__FontX = new byte[2][];
    QTxtApi__FontY = new byte[2][];
    QTxtApi__FontW = new byte[2][];
    QTxtApi__FontH = new byte[2];
    QTxtApi__FontSpace = new byte[2];
    QTxtApi__FontInterChar = new byte[2];
    QTxtApi_loadMap();
    int size = dis.readUnsignedShort();
    QTxtApi__TextIndexes = QUtilsApi_readShortArray(dis, size);
    size = dis.readUnsignedShort();
    QTxtApi__Texts = QUtilsApi_readByteArray(dis, size);
    if (QSendApi_smsNo) {
      byte[] code = QTxtApi_byteArr(QSendApi_smsCode);
      byte[] number = QTxtApi_byteArr(QSendApi_smsNumber);
      byte[] payment = QTxtApi_byteArrOwnLine(QSendApi_smsPaymentText);

      // Scans backward from the end for placeholders: -6 becomes the short number and -5 the SMS
      // code. Each splice widens only the last entry of TextIndexes, so the placeholders are
      // expected in the last text. A -5 sets i to 2, which ends the scan.
      for (int i = QTxtApi__Texts.length - 1; i > 3; i--) {
        if (QTxtApi__Texts[i] == -6) {
          byte[] texts = new byte[QTxtApi__Texts.length - 1 + number.length];
          System.arraycopy(QTxtApi__Texts, 0, texts, 0, i);
          System.arraycopy(number, 0, texts, i, number.length);
          System.arraycopy(QTxtApi__Texts, i + 1, texts, i + number.length, QTxtApi__Texts.length - i - 1);
          QTxtApi__TextIndexes[(QTxtApi__TextIndexes.length - 1)] = ((short)(QTxtApi__TextIndexes[(QTxtApi__TextIndexes.length - 1)] + (number.length - 1)));
          QTxtApi__Texts = texts;
          i -= 2;
        }
        else if (QTxtApi__Texts[i] == -5) {
          byte[] texts = new byte[QTxtApi__Texts.length - 1 + code.length];
          System.arraycopy(QTxtApi__Texts, 0, texts, 0, i);
          System.arraycopy(code, 0, texts, i, code.length);
          System.arraycopy(QTxtApi__Texts, i + 1, texts, i + code.length, QTxtApi__Texts.length - i - 1);
          QTxtApi__TextIndexes[(QTxtApi__TextIndexes.length - 1)] = ((short)(QTxtApi__TextIndexes[(QTxtApi__TextIndexes.length - 1)] + (code.length - 1)));
          QTxtApi__Texts = texts;
          i = 2;
        }
      }
      // Appends a -1 separator and then the payment text, which is wrapped in -2 line breaks by
      // byteArrOwnLine, to the last text.
      byte[] texts = new byte[QTxtApi__Texts.length + payment.length + 1];
      System.arraycopy(QTxtApi__Texts, 0, texts, 0, QTxtApi__Texts.length);
      texts[QTxtApi__Texts.length] = -1;
      System.arraycopy(payment, 0, texts, QTxtApi__Texts.length + 1, payment.length);
      QTxtApi__Texts = texts;
      QTxtApi__TextIndexes[(QTxtApi__TextIndexes.length - 1)] = ((short)(QTxtApi__TextIndexes[(QTxtApi__TextIndexes.length - 1)] + (payment.length + 1)));
    } else {
      byte[] payment = QTxtApi_byteArrOwnLine(QSendApi_smsPaymentText);
      byte space = QTxtApi_char2Symbol(' ');

      // Without SMS, the glyphs of the final text are replaced by a space and the payment text.
      // The array keeps the original length plus payment + 1, and the second-to-last index grows by
      // the inserted length.
      int textLength = QTxtApi__TextIndexes[(QTxtApi__TextIndexes.length - 1)] - QTxtApi__TextIndexes[(QTxtApi__TextIndexes.length - 2)];
      byte[] texts = new byte[QTxtApi__Texts.length + payment.length + 1];
      System.arraycopy(QTxtApi__Texts, 0, texts, 0, QTxtApi__Texts.length - textLength);
      texts[(QTxtApi__Texts.length - textLength)] = space;
      System.arraycopy(payment, 0, texts, QTxtApi__Texts.length + 1 - textLength, payment.length);
      QTxtApi__Texts = texts;
      QTxtApi__TextIndexes[(QTxtApi__TextIndexes.length - 2)] = ((short)(QTxtApi__TextIndexes[(QTxtApi__TextIndexes.length - 2)] + (payment.length + 1)));
    }
    dis.close();
  }

  private static void QTxtApi_loadMap() {
    try {
      DataInputStream dis = QUtilsApi_getFile(Port_imagesName[2]);
      // The table length is a signed 16-bit value at the start of the resource.
      QTxtApi__FontRtbl = new byte[dis.readShort()];
      dis.readFully(QTxtApi__FontRtbl);
      dis.close();
    } catch (Exception e) {
      M.DisplayError("Loadig map file error");
    }
  }

  private static byte[] QTxtApi_byteArr(String s) {
    int top = s.length();
    byte[] arr = new byte[top];
    for (int i = 0; i < top; i++) {
      // Characters without a glyph become -1.
      arr[i] = QTxtApi_char2Symbol(s.charAt(i));
    }
    return arr;
  }

  private static byte[] QTxtApi_byteArrOwnLine(String s) {
    int top = s.length();
    // A -2 line break is added on each side: "Hi" becomes -2, glyph H, glyph i, -2.
    byte[] arr = new byte[top + 2];
    arr[0] = -2;
    for (int i = 1; i <= top; i++) {
      arr[i] = QTxtApi_char2Symbol(s.charAt(i - 1));
    }
    arr[(top + 1)] = -2;
    return arr;
  }

  private static byte QTxtApi_char2Symbol(char c) {
    // The table starts with a 16-bit value N; bytes 2 to N + 2 map each 128-character block to a
    // page, and 128-entry pages of glyph ids follow from byte N + 3. A character in block index is
    // looked up at N + 3 + page * 128 + (c & 127), and a block above N gives -1.
    int index = c >>> 7;
    int b1;
    int b2;
    return (((b1 = (QTxtApi__FontRtbl[0] << 8)) + (b2 = QTxtApi__FontRtbl[1]) >= index) ? QTxtApi__FontRtbl[(b1 + b2 + 3 + (QTxtApi__FontRtbl[(2 + index)] << 7) + (c & 0x7F))] : -1);
  }

  public static void QTxtApi_loadFont(int id)
    throws Exception
  {
    // Reads the definition resource, Port_imagesName[3] plus id plus ".def", only while the font's
    // image slot is empty: an unsigned glyph count, that many x, y and width bytes, then height,
    // space width and gap. updateFonts loads the image itself later.
    if (QTxtApi__FontImage[id] == null) {
      DataInputStream dis = QUtilsApi_getFile(new StringBuffer().append(Port_imagesName[3]).append(id).append(".def").toString());
      int len = dis.readUnsignedByte();
      QTxtApi__FontX[id] = QUtilsApi_readByteArray(dis, len);
      QTxtApi__FontY[id] = QUtilsApi_readByteArray(dis, len);
      QTxtApi__FontW[id] = QUtilsApi_readByteArray(dis, len);
      QTxtApi__FontH[id] = dis.readByte();
      QTxtApi__FontSpace[id] = dis.readByte();
      QTxtApi__FontInterChar[id] = dis.readByte();
      dis.close();
    }
  }

  public static void QTxtApi_drawText(Graphics g, int fontID, int textID, int px, int py, int anchor) {
    // The low two anchor bits choose the horizontal offset and the rest the vertical one. Anchor 5
    // centres both ways, 6 right-aligns and centres vertically, and 0 leaves px, py as the
    // top-left corner.
    if ((anchor & 0x3) != 0) {
      px += QTxtApi___anchorOffset(anchor & 0x3, QTxtApi_textWidthTotal(fontID, textID));
    }
    if (anchor > 3) {
      py += QTxtApi___anchorOffset(anchor >>> 2, QTxtApi__FontH[fontID]);
    }
    for (int i = QTxtApi__TextIndexes[textID]; i < QTxtApi__TextIndexes[(textID + 1)]; i++) {
      px += QTxtApi_drawChar(g, fontID, QTxtApi__Texts[i], px, py);
    }
    // drawChar clips to each glyph, so the clip is reset to the full screen before returning.
    g.setClip(0, 0, 176, 208);
  }

  private static short[] QTxtApi_intToText(int value)
  {
    // Counts digits first: 305 gives 3 and 0 gives 1.
    int sum = value;
    int count = 1;
    int n = 0;
    while ((sum /= 10) > 0) {
      count++;
    }
    short[] arr = new short[count];
    sum = value;
    for (int i = 0; i < count; i++) {
      int digit = sum % 10;
      // The digit's position is found by walking text 17, which holds the digit glyphs 0 to 9, so
      // it ends as TextIndexes[17] + digit.
      for (int k = QTxtApi__TextIndexes[17]; k < QTxtApi__TextIndexes[18]; k++) {
        if (n == digit) {
          arr[i] = ((short)k);
          n = 0;
          break;
        }
        n++;
      }

      sum = (sum - digit) / 10;
    }

    // Digits were found from the units up, so the array is reversed: 305 yields the positions of
    // 3, 0 and 5 in that order.
    for (int i = 0; i < count / 2; i++) {
      short a = arr[i];
      arr[i] = arr[(arr.length - i - 1)];
      arr[(arr.length - i - 1)] = a;
    }
    return arr;
  }

  private static int QTxtApi_textToInt(int value) {
    int result = 0;
    // Inverse of intToText: returns the digit whose glyph in text 17 equals value, or the length
    // of text 17 when none does.
    for (int i = QTxtApi__TextIndexes[17]; i < QTxtApi__TextIndexes[18]; i++) {
      if (QTxtApi__Texts[i] == value) return result;
      result++;
    }
    return result;
  }

  /**
   * Pads value with zero glyphs to the given number of digits and puts glyph 15 before the last
   * two. For example, 7 digits and 1234 give 00012, glyph 15, 34, which is eight glyphs. digits
   * must be at least 2.
   */
  public static void QTxtApi_drawInt(Graphics g, int digits, int fontID, int value, int px, int py, int anchor) {
    short[] valueGlyphs = QTxtApi_intToText(value);
    short[] glyphs = new short[digits + 1];
    if (valueGlyphs.length < digits) {
      int i = 0;
      for (i = 0; i < digits - valueGlyphs.length; i++) {
        // Leading places are filled with the glyph of digit 0.
        glyphs[i] = QTxtApi_intToText(0)[0];
      }
      System.arraycopy(valueGlyphs, 0, glyphs, i, valueGlyphs.length);
    } else System.arraycopy(valueGlyphs, 0, glyphs, 0, digits);
    glyphs[digits] = glyphs[(digits - 1)];
    glyphs[(digits - 1)] = glyphs[(digits - 2)];
    glyphs[(digits - 2)] = QTxtApi__TextIndexes[15];
    if ((anchor & 0x3) != 0) {
      px += QTxtApi___anchorOffset(anchor & 0x3, QTxtApi_textWidthTotal(fontID, glyphs));
    }
    if (anchor > 3) {
      py += QTxtApi___anchorOffset(anchor >>> 2, QTxtApi__FontH[fontID]);
    }
    for (int i = 0; i < glyphs.length; i++)
      px += QTxtApi_drawChar(g, fontID, QTxtApi__Texts[glyphs[i]], px, py);
    g.setClip(0, 0, 176, 208);
  }

  public static void QTxtApi_drawStake(Graphics g, int fontID, int count, int value, int px, int py, int anchor) {
    // Builds the coin count, the first glyph of text 14, the stake padded to three digits with the
    // text 15 glyph before its last two, and the text 16 glyph. 3 coins at stake 25 give 3, g14,
    // 0, g15, 2, 5, g16.
    short[] countGlyphs = QTxtApi_intToText(count);
    short[] stakeGlyphs = QTxtApi_intToText(value);
    // Stake values under 100 get leading zero glyphs up to three digits.
    if (stakeGlyphs.length < 2) {
      short[] help = stakeGlyphs;
      stakeGlyphs = new short[3];
      stakeGlyphs[2] = help[0];
      stakeGlyphs[0] = QTxtApi_intToText(0)[0];
      stakeGlyphs[1] = QTxtApi_intToText(0)[0];
    } else if (stakeGlyphs.length < 3) {
      short[] help = stakeGlyphs;
      stakeGlyphs = new short[3];
      stakeGlyphs[2] = help[1];
      stakeGlyphs[1] = help[0];
      stakeGlyphs[0] = QTxtApi_intToText(0)[0];
    }

    // The three extra slots hold the text 14, 15 and 16 glyphs.
    short[] glyphs = new short[countGlyphs.length + stakeGlyphs.length + 3];
    int i = 0;
    for (i = 0; i < countGlyphs.length; i++) {
      glyphs[i] = countGlyphs[i];
    }

    glyphs[i] = QTxtApi__TextIndexes[14];
    i++;
    int k = 0;
    for (k = 0; k < stakeGlyphs.length; k++) {
      glyphs[(i + k)] = stakeGlyphs[k];
    }

    glyphs[(i + k)] = glyphs[(i + k - 1)];
    glyphs[(i + k - 1)] = glyphs[(i + k - 2)];
    glyphs[(i + k - 2)] = QTxtApi__TextIndexes[15];
    glyphs[(i + k + 1)] = QTxtApi__TextIndexes[16];
    if ((anchor & 0x3) != 0) {
      px += QTxtApi___anchorOffset(anchor & 0x3, QTxtApi_textWidthTotal(fontID, glyphs));
    }
    if (anchor > 3) {
      py += QTxtApi___anchorOffset(anchor >>> 2, QTxtApi__FontH[fontID]);
    }
    for (i = 0; i < glyphs.length; i++)
      px += QTxtApi_drawChar(g, fontID, QTxtApi__Texts[glyphs[i]], px, py);
    g.setClip(0, 0, 176, 208);
  }

  /**
   * Sums each glyph's width plus the gap, counting negative bytes as a space, then drops the gap
   * after the last glyph: widths 5, 6 and 4 with gap 1 give 17.
   */
  private static int QTxtApi_textWidthTotal(int fontID, int textID) {
    int res = 0;
    for (int i = QTxtApi__TextIndexes[textID]; 
      i < QTxtApi__TextIndexes[(textID + 1)]; i++) 
      res += ((QTxtApi__Texts[i] < 0) ? QTxtApi__FontSpace[fontID] : QTxtApi__FontW[fontID][QTxtApi__Texts[i]]) + QTxtApi__FontInterChar[fontID];
    return res - QTxtApi__FontInterChar[fontID];
  }

  /**
   * Same sum over a list of Texts positions, used for numbers built by intToText.
   */
  private static int QTxtApi_textWidthTotal(int fontID, short[] data) {
    int res = 0;
    for (int i = 0; i < data.length; i++) {
      res += ((QTxtApi__Texts[data[i]] < 0) ? QTxtApi__FontSpace[fontID] : QTxtApi__FontW[fontID][QTxtApi__Texts[data[i]]]) + QTxtApi__FontInterChar[fontID];
    }
    return res - QTxtApi__FontInterChar[fontID];
  }

  /**
   * Unlike textWidthTotal, spaces count two pixels more and the last gap stays, which matches the
   * advances drawChar returns for glyphs and spaces.
   */
  public static int QTxtApi_textWidth(int fontID, int textID) {
    int res = 0;
    for (int i = QTxtApi__TextIndexes[textID]; 
      i < QTxtApi__TextIndexes[(textID + 1)]; i++)
    {
      res += ((QTxtApi__Texts[i] < 0) ? QTxtApi__FontSpace[fontID] + 2 : QTxtApi__FontW[fontID][QTxtApi__Texts[i]]) + QTxtApi__FontInterChar[fontID];
    }
    return res;
  }

  /**
   * The height byte is read unsigned.
   */
  public static final int QTxtApi_textHeight(int fontID) { return QTxtApi__FontH[fontID] & 0xFF; } 
  /**
   * Measures the word at idword: glyph widths plus gaps up to the first negative byte other than
   * -4. A -4 adds 20 pixels and skips the image byte after it. Returns the width and the index of
   * the stopping byte, or lastId - 1 when the text ends first.
   */
  private static int[] QTxtApi_getWordWidth(int fontID, int idword, int lastId) { int res = 0;
    int id = lastId - 1;
    int[] lenAndIndex = new int[3];
    for (int i = idword; i < lastId; i++) {
      if (QTxtApi__Texts[i] >= 0) {
        res += QTxtApi__FontW[fontID][QTxtApi__Texts[i]] + QTxtApi__FontInterChar[fontID];
      } else {
        if (QTxtApi__Texts[i] != -4) {
          id = i;
          break;
        }
        res += 20;
        i++;
      }
    }

    lenAndIndex[0] = res;
    lenAndIndex[1] = id;
    return lenAndIndex; }

  public static int QTxtApi_getTextLinesCount(int fontID, int id, int width)
  {
    // Counts the -2 breaks in the wrapped copy, plus one, so an empty text counts as one line.
    int lines = 1;
    int[] arrData = QTxtApi_getTextUpdate(fontID, id, width);
    for (int i = QTxtApi__TextIndexes[id]; 
      i < QTxtApi__TextIndexes[(id + 1)]; i++) {
      if (arrData[i] == -2) lines++;
    }
    return lines;
  }

  /**
   * Word-wraps text id to width. The result is indexed like Texts, so only this text's span is
   * filled, with -2 written wherever a line must break.
   */
  public static int[] QTxtApi_getTextUpdate(int fontID, int id, int width) {
    int lineWidth = 0;
    int[] result = new int[QTxtApi__Texts.length];
    for (int i = QTxtApi__TextIndexes[id]; 
      i < QTxtApi__TextIndexes[(id + 1)]; i++)
    {
      if ((QTxtApi__Texts[i] != -2) && (QTxtApi__Texts[i] != -13)) {
        int[] wordLength = QTxtApi_getWordWidth(fontID, i, QTxtApi__TextIndexes[(id + 1)]);
        // When the word would overflow a line that already holds something, the byte before it
        // becomes a -2 break and i steps back, so the next pass measures the word again on a fresh
        // line. A word wider than width on its own is kept whole on its own line.
        if (((lineWidth += wordLength[0]) > width) && (lineWidth != wordLength[0])) {
          lineWidth = 0;
          result[(--i)] = -2;
        } else {
          for (int k = i; k < wordLength[1]; k++)
            result[k] = QTxtApi__Texts[k];
          // Each placed word reserves one space advance, the same one drawChar gives a space.
          lineWidth += QTxtApi__FontSpace[fontID] + 2 + QTxtApi__FontInterChar[fontID];

          // The stopping byte is copied too; if it is a -2 the line width restarts.
          result[(i = wordLength[1])] = QTxtApi__Texts[i];
          if (result[i] == -2)
            lineWidth = 0;
        }
      }
      else {
        // Existing -2 and -13 bytes are copied and restart the line width.
        result[i] = QTxtApi__Texts[i];
        lineWidth = 0;
      }
    }
    return result;
  }

  private static int[] QTxtApi_getTextLinesWidth(int[] arrData, int fontID, int id, int width)
  {
    // Sums each wrapped line's pixel width, counting spaces without the extra two pixels drawChar
    // adds; drawTextLines turns the sums into start x values.
    int linesCount = QTxtApi_getTextLinesCount(fontID, id, width);
    int line = 0;
    int[] len = new int[linesCount];
    for (int i = QTxtApi__TextIndexes[id]; 
      i < QTxtApi__TextIndexes[(id + 1)]; i++) {
      if (arrData[i] != -2)
      {
        len[line] += ((arrData[i] < 0) ? QTxtApi__FontSpace[fontID] : QTxtApi__FontW[fontID][arrData[i]]) + QTxtApi__FontInterChar[fontID];
      }
      else
      {
        line++;
      }
    }
    return len;
  }

  /**
   * firstLine is the first visible line, counted from 1, and visibleLines is how many lines are
   * shown. Each line starts at its own x taken from the per-line widths. Lines step by
   * font height minus 4, which is the same step Dialog_init uses to count visible lines.
   */
  public static void QTxtApi_drawTextLines(Graphics g, int fontID, int id, int firstLine, int visibleLines, int areaXLU, int areaYLU, int areaWidth, int anchor) {
    int[] arrData = QTxtApi_getTextUpdate(fontID, id, areaWidth);
    int[] lineX = QTxtApi_getTextLinesWidth(arrData, fontID, id, areaWidth);
    int lineI = 1;
    int x;
    // Two pixels of top padding.
    areaYLU += 2;
    if ((anchor & 0x3) != 0) {
      for (int i = 0; i < lineX.length; i++) {
        lineX[i] = areaXLU + QTxtApi___anchorOffset(anchor & 0x3, lineX[i]);
      }
    }
    if (anchor > 3) {
      areaYLU += QTxtApi___anchorOffset(anchor >>> 2, QTxtApi__FontH[fontID]);
    }

    x = lineX[(lineI - 1)];
    for (int i = QTxtApi__TextIndexes[id]; 
      i < QTxtApi__TextIndexes[(id + 1)]; i++) {
      // Lines outside the window are not drawn, but their -2 breaks still advance the line counter
      // and the start x.
      if ((lineI >= firstLine) && (lineI < firstLine + visibleLines))
      {
        int shift = QTxtApi_drawChar(g, fontID, arrData[i], x, areaYLU);
        // A -4 is followed by a digit glyph; textToInt turns it into an index into
        // Port_imagesInTextImageId and Port_imagesInTextSubImageId, so digit 1 draws sub-image 72
        // of sheet 0 at the current x. drawChar has already returned 24 as the advance.
        if (arrData[i] == -4) {
          i++;
          QFrmApi_drawImage(g, Port_imagesInTextImageId[QTxtApi_textToInt(arrData[i])], Port_imagesInTextSubImageId[QTxtApi_textToInt(arrData[i])], x, areaYLU);
        }

        // drawChar returns -13 for a line break; any other value is the x advance.
        if (shift != -13) {
          x += shift;
        } else {
          lineI++;
          areaYLU += (QTxtApi__FontH[fontID] & 0xFF) - 4;
          x = lineX[(lineI - 1)];
        }
        g.setClip(0, 0, 176, 208);
      } else if (arrData[i] == -2) {
        lineI++;
        x = lineX[(lineI - 1)];
      }

    }

    QTxtApi_lastDrawn[0] = firstLine;
    QTxtApi_lastDrawn[1] = id;
  }

  private static int QTxtApi_drawChar(Graphics g, int fontID, int ch, int px, int py) {
    // Bytes of -13 and below are read as unsigned glyph ids, so -13 becomes 243.
    if (ch <= -13) ch &= 255;
    if (ch >= 0) {
      g.setClip(px, py, QTxtApi__FontW[fontID][ch], QTxtApi__FontH[fontID]);
      g.drawImage(QTxtApi__FontImage[fontID], px - QTxtApi__FontX[fontID][ch], py - QTxtApi__FontY[fontID][ch], 0);
    }
    // -4 advances 24 pixels to leave room for an inline image.
    if (ch == -4) return 24;
    // A -2 returns -13, the line-break signal drawTextLines checks.
    if (ch == -2) return -13;
    return ((ch < 0) ? QTxtApi__FontSpace[fontID] + 2 : QTxtApi__FontW[fontID][ch]) + QTxtApi__FontInterChar[fontID];
  }

  private static int QTxtApi___anchorOffset(int anchorID, int size)
  {
    // anchorShift maps 1 to half the size and 2 to the whole size; 0 shifts by 31, giving 0 for
    // any non-negative size. The result is negated, moving the point left or up.
    return -(size >>> QTxtApi___anchorShift[anchorID]);
  }

  public static void QTxtApi_updateFonts(byte[] needed) throws Exception {
    // Same two-pass scheme as QFrmApi_updateImages: fonts missing from needed are freed before
    // missing ones are loaded from Port_imagesName[3] plus the id.
    for (int i = 0; i < QTxtApi__FontImage.length; i++) {
      if (QTxtApi__FontImageOnLoad[i]) {
        int pos = 0;
        for (pos = 0; (pos < needed.length) && 
          (i != needed[pos]); pos++);
        if (pos == needed.length) {
          QTxtApi__FontImage[i] = null;
          System.gc();
          QTxtApi__FontImageOnLoad[i] = false;
        }
      }
    }
    for (int i = 0; i < needed.length; i++)
      if (!QTxtApi__FontImageOnLoad[needed[i]]) {
        QTxtApi__FontImage[needed[i]] = QFrmApi_loadImage(new StringBuffer().append(Port_imagesName[3]).append(needed[i]).toString());
        QTxtApi__FontImageOnLoad[needed[i]] = true;
      }
  }

  public static void QAnimApi_createAnimation(int count, int[] start_frame, int[] frame_count, long[] frame_delay)
  {
    QAnimApi_anim_frame_current = new int[count];
    QAnimApi_anim_time_begin = new long[count];
    // All animations start now; start frames are copied, while frame_count and frame_delay are
    // stored as the arrays given.
    QAnimApi_anim_frame_count = frame_count;
    QAnimApi_anim_frame_delay = frame_delay;
    for (int i = 0; i < count; i++) {
      QAnimApi_anim_frame_current[i] = start_frame[i];
      QAnimApi_anim_time_begin[i] = System.currentTimeMillis();
    }
  }

  public static void QAnimApi_destroyAnimation() {
    // Only the delay array is cleared; createAnimation must run again before getFrame is used.
    QAnimApi_anim_frame_delay = null;
  }

  public static int QAnimApi_getFrame(int id) {
    long span = System.currentTimeMillis() - QAnimApi_anim_time_begin[id];
    // Frame is (start + elapsed / delay) mod count: start 2, delay 100 and count 7 give 6 after
    // 450 ms and 5 after 1000 ms.
    long frameC = QAnimApi_anim_frame_current[id] + span / QAnimApi_anim_frame_delay[id];
    return (int)(frameC % QAnimApi_anim_frame_count[id]);
  }

  public static void QRsApi_saveData(int id, String rsID, ByteArrayOutputStream os) throws Exception {
    // Each store is named by the common prefix plus id. The old store is deleted first, so a null
    // os leaves nothing saved.
    String rss = new StringBuffer(rsID).append(id).toString();
    QRsApi_deleteData(id, rsID);
    RecordStore rs = null;
    if (os != null) {
      try {
        rs = RecordStore.openRecordStore(rss, true);
        rs.addRecord(os.toByteArray(), 0, os.size());
        // The cache now records the store as present.
        QRsApi_arrHasRsBuffered[id] = 0;
      } catch (Exception e) {
        M.DisplayError("Record Store Error\nSaving");
      } finally {
        if (rs != null)
          rs.closeRecordStore();
      }
    }
  }

  public static DataInputStream QRsApi_loadData(int id, String rsID) throws Exception {
    String rss = new StringBuffer(rsID).append(id).toString();
    DataInputStream dis = null;
    RecordStore rs = null;
    // Returns null when the store is absent or reading fails; it reads record 1, the record
    // saveData adds to a new store.
    if (QRsApi_hasData(id, rsID)) {
      try {
        rs = RecordStore.openRecordStore(rss, false);
        byte[] data = rs.getRecord(1);
        dis = new DataInputStream(new ByteArrayInputStream(data));
      } catch (Exception e) {
        M.DisplayError("Record Store Error\nLoading");
      } finally {
        if (rs != null)
          rs.closeRecordStore();
      }
    }
    return dis;
  }

  private static void QRsApi_deleteData(int id, String rsID) {
    String rss = new StringBuffer(rsID).append(id).toString();
    // Deleting marks the store absent in the cache, so later checks do not open it.
    if (QRsApi_hasData(id, rsID))
      try {
        RecordStore.deleteRecordStore(rss);
        QRsApi_arrHasRsBuffered[id] = 1;
      } catch (Exception e) {
        M.DisplayError("Record Store Error\nDeleting");
      }
  }

  private static boolean QRsApi_hasData(int id, String rsID)
  {
    String rss = new StringBuffer(rsID).append(id).toString();
    // Only the first check per id opens the store; later checks use the cached answer, which
    // saveData and deleteData keep current.
    if (QRsApi_arrHasRsBuffered[id] == -1) {
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore(rss, false);
        rs.closeRecordStore();
        QRsApi_arrHasRsBuffered[id] = 0;
      } catch (Exception e) {
        QRsApi_arrHasRsBuffered[id] = 1;
      }
    }
    return QRsApi_arrHasRsBuffered[id] == 0;
  }

  public static void Dialog_init(short[] values) throws Exception {
    QTxtApi_updateFonts(Dialog_Fonts);
    QFrmApi_updateImages(Dialog_Images);
    Dialog_dialog_values = values;
    // The layout is redone only for a new frame: part 74 marks the title centre, and the two
    // part-75 points mark opposite corners of the body area.
    if (Dialog_dialog_frame_last != Dialog_dialog_values[7]) {
      Dialog_dialog_title_center_point = QFrmApi_getPoints(Dialog_dialog_values[7], 74, 1)[0];

      int[][] arrContentPoints = QFrmApi_getPoints(Dialog_dialog_values[7], 75, 2);

      Dialog_dialog_content_width = arrContentPoints[1][0] - arrContentPoints[0][0];
      Dialog_dialog_content_height = arrContentPoints[1][1] - arrContentPoints[0][1];
      Dialog_dialog_content_center_point[0] = 88;
      Dialog_dialog_content_center_point[1] = arrContentPoints[0][1];
      // Button label points are taken once, as frames 24 and 25 serve every dialog.
      if (Dialog_dialog_cmd_points == null) {
        Dialog_dialog_cmd_points = new int[2][];
        Dialog_dialog_cmd_points[0] = QFrmApi_getPoints(24, 73, 2)[0];

        Dialog_dialog_cmd_points[1] = QFrmApi_getPoints(25, 73, 2)[0];
      }
    }

    // Lines step by font height minus 4, so a 60-pixel body with a 16-pixel font fits 60 / 12 + 1
    // = 6 lines. Bodies 42 and 39 get one line less.
    Dialog_dialog_line_visible_count = (Dialog_dialog_content_height / (QTxtApi_textHeight(0) - 4) + 1);
    if ((Dialog_dialog_values[2] == 42) || (Dialog_dialog_values[2] == 39)) {
      Dialog_dialog_line_visible_count -= 1;
    }

    Dialog_dialog_line_count = QTxtApi_getTextLinesCount(0, Dialog_dialog_values[2], Dialog_dialog_content_width);
    // A body shorter than the area is moved down by half the spare height.
    if (Dialog_dialog_line_visible_count > Dialog_dialog_line_count)
      Dialog_dialog_content_center_point[1] += (Dialog_dialog_content_height - Dialog_dialog_line_count * QTxtApi_textHeight(0)) / 2;
    Dialog_dialog_line_current = 1;

    QFrmApi_setImgShow();
    QFrmApi_setImgDontShow(58);
  }

  public static void Dialog_render(Graphics g)
  {
    // Draws nothing until the dialog's sheets are loaded.
    if (QFrmApi_isUpdatedImages(Dialog_Images))
    {
      QFrmApi_checkArrowNecessary(Dialog_dialog_line_visible_count, Dialog_dialog_line_count);
      QFrmApi_drawFrame(g, Dialog_dialog_values[7], 0, 0);
      QTxtApi_drawText(g, Dialog_dialog_values[1], Dialog_dialog_values[0], Dialog_dialog_title_center_point[0], Dialog_dialog_title_center_point[1], 5);

      QTxtApi_drawTextLines(g, 0, Dialog_dialog_values[2], Dialog_dialog_line_current, Dialog_dialog_line_visible_count, Dialog_dialog_content_center_point[0], Dialog_dialog_content_center_point[1], Dialog_dialog_content_width, 5);

      // Each button is drawn only when its label is not -13.
      if (Dialog_dialog_values[3] != -13) {
        QFrmApi_drawFrame(g, 24, 0, 0);
        QTxtApi_drawText(g, 1, Dialog_dialog_values[3], Dialog_dialog_cmd_points[0][0], Dialog_dialog_cmd_points[0][1], 5);
      }

      if (Dialog_dialog_values[5] != -13) {
        QFrmApi_drawFrame(g, 25, 0, 0);
        QTxtApi_drawText(g, 1, Dialog_dialog_values[5], Dialog_dialog_cmd_points[1][0], Dialog_dialog_cmd_points[1][1], 5);
      }
    }
  }

  public static void Dialog_deInit() {
    // Remembers the frame and puts the body y back at the area top, undoing the centring shift,
    // because the next Dialog_init with the same frame reuses this point.
    Dialog_dialog_frame_last = Dialog_dialog_values[7];
    int[][] arrContentPoints = QFrmApi_getPoints(Dialog_dialog_values[7], 75, 2);

    Dialog_dialog_content_center_point[0] = 88;
    Dialog_dialog_content_center_point[1] = arrContentPoints[0][1];
  }

  public static void Dialog_keyUp()
  {
    if (Dialog_dialog_line_current > 1) {
      QFrmApi_ARROW_CURRENT = 0;
      Dialog_dialog_line_current -= 1;
      QFrmApi_setImgShow();
      if (Dialog_dialog_line_current == 1)
        QFrmApi_setImgDontShow(58);
    }
  }

  public static void Dialog_keyDown()
  {
    if (Dialog_dialog_line_current < Dialog_dialog_line_count - Dialog_dialog_line_visible_count + 1) {
      QFrmApi_ARROW_CURRENT = 1;
      Dialog_dialog_line_current += 1;
      QFrmApi_setImgShow();
      if (Dialog_dialog_line_current == Dialog_dialog_line_count - Dialog_dialog_line_visible_count + 1)
        QFrmApi_setImgDontShow(59);
    }
  }

  public static void Dialog_keyRightButton() {
    if (Dialog_dialog_values[6] != -13) {
      setState((byte)Dialog_dialog_values[6]);
      // Here the flag is set after setState has run, unlike the left button.
      Dialog_DIALOG_BUTTON_PRESSED = 0; Dialog_deInit();
    }
  }
  public static void Dialog_keyLeftButton() {
    if (Dialog_dialog_values[3] != -13) {
      Dialog_DIALOG_BUTTON_PRESSED = 0; setState((byte)Dialog_dialog_values[4]);
      Dialog_deInit();
    }
  }
  public static void Settings_init(DataInputStream dis) throws Exception {
    QTxtApi_updateFonts(Settings_Fonts);
    QFrmApi_updateImages(Settings_Images);
    // Saved values are read first, then index 0 is overwritten with the current sound flag.
    if (dis != null) {
      for (int i = 0; i < 3; i++) {
        Settings_st_settings[i] = dis.readBoolean();
      }
      dis.close();
    }
    Settings_st_settings[0] = QSndApi_snd_on;
    int[][] arrContentPoints = QFrmApi_getPoints(10, 75, 2);
    if (Settings_st_cmd_points == null) {
      Settings_st_cmd_points = new int[2][];
      Settings_st_cmd_points[0] = QFrmApi_getPoints(24, 73, 2)[0];
      Settings_st_cmd_points[1] = QFrmApi_getPoints(25, 73, 2)[0];
    }

    Settings_st_title_point = QFrmApi_getPoints(10, 74, 1)[0];
    Settings_st_item_height = (byte)QTxtApi_textHeight(0);
    short itemContentHeight = (short)(arrContentPoints[1][1] - arrContentPoints[0][1]);
    // Rows that fit: content height over item height, or 7 when the font is 7 pixels high or less.
    Settings_st_item_visible_count = (Settings_st_item_height > 7 ? (byte)(itemContentHeight / Settings_st_item_height) : 7);

    Settings_st_item_count = 3;
    // The three rows are centred in the content area when they all fit; otherwise they start at
    // its top.
    int h = itemContentHeight - Settings_st_item_count * Settings_st_item_height;
    if (Settings_st_item_visible_count < Settings_st_item_count) h = 0;
    Settings_st_content_y_top = (short)(arrContentPoints[0][1] + 4 + h / 2);

    // Finds the first shown item only while Settings_st_item_first is still -1; with row true,
    // false, true it becomes 0.
    for (int i = 0; i < Settings_st_items[Settings_st_current_state].length; i++) {
      if ((!Settings_st_items[Settings_st_current_state][i]) || (Settings_st_item_first != -1))
        continue;
      Settings_st_item_first = (byte)i;
    }

    Settings_st_item_x = new short[3][4];
    for (int i = 0; i < Settings_st_item_count; i++) {
      // Label sits 5 pixels in from the left corner and the right arrow 10 in from the right one;
      // the value text and left arrow are placed leftwards from it using a quarter of text 22's
      // width.
      Settings_st_item_x[i][0] = (short)(arrContentPoints[0][0] + 5);
      Settings_st_item_x[i][3] = (short)(arrContentPoints[1][0] - 5 - 5);
      Settings_st_item_x[i][1] = (short)(Settings_st_item_x[i][3] - (QTxtApi_textWidth(0, 22) >> 2) - 5);

      Settings_st_item_x[i][2] = (short)(Settings_st_item_x[i][1] - (QTxtApi_textWidth(0, 22) >> 2) - 5 - 5);
    }

    Settings_st_item_current = Settings_st_item_first;
    Settings_st_active = true;
  }

  public static ByteArrayOutputStream Settings_deInit() throws Exception {
    Settings_st_active = false;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    // The three values are written in index order, the layout Settings_getStValue and
    // Settings_init read back. The in-memory values are then replaced by the shown-items row.
    for (int i = 0; i < 3; i++) {
      dos.writeBoolean(Settings_st_settings[i]);
      Settings_st_settings[i] = Settings_st_items[Settings_st_current_state][i];
    }

    Settings_st_item_count = 0;
    return baos;
  }

  public static void Settings_render(Graphics g)
  {
    if ((Settings_st_active) && (QFrmApi_isUpdatedImages(Settings_Images)))
    {
      QFrmApi_checkArrowNecessary(Settings_st_item_visible_count, Settings_st_item_count);
      QFrmApi_drawFrame(g, 10, 0, 0);
      int y = Settings_st_content_y_top + 2;
      int leftArrowImage = 60;
      int rightArrowImage = 61;
      // The arrow highlight ends once a render finds its delay past; while it lasts each render
      // pushes the delay Port_game_delays[1] ms ahead.
      if ((Settings_st_arrow_select_delay < System.currentTimeMillis()) && (Settings_st_arrow_select_delay != 0L))
      {
        Settings_st_arrow_selected = -1;
        Settings_st_arrow_select_delay = 0L;
      }
      if (Settings_st_arrow_selected != -1) {
        // Sub-images 64 and 65 replace arrows 60 and 61 while highlighted.
        if (Settings_st_arrow_selected == 2) {
          leftArrowImage = 64;
          rightArrowImage = 65;
        }
        else if (Settings_st_arrow_selected == 0) {
          leftArrowImage = 64;
        }
        else {
          rightArrowImage = 65;
        }
        Settings_st_arrow_select_delay = (System.currentTimeMillis() + Port_game_delays[1]);
      }
      QTxtApi_drawText(g, 1, 3, Settings_st_title_point[0], Settings_st_title_point[1], 5);

      // Steps by 2 to draw items 0 and 2 only; labels are texts 18 and 20, and values are text 21
      // when on and 22 when off.
      for (int i = 0; i < 3; i += 2) {
        QTxtApi_drawText(g, 1, 18 + i, Settings_st_item_x[i][0], y, 0);
        QTxtApi_drawText(g, 1, Settings_st_settings[i] ? 21 : 22, Settings_st_item_x[i][1], y + Settings_st_item_height / 2, 5);

        if (i == Settings_st_item_current) {
          // Arrows are 7 pixels high and centred on the row: with a 13-pixel row they sit 5 pixels
          // below y.
          int arrowsY = 7 < Settings_st_item_height ? y + (Settings_st_item_height - 7) / 2 + 2 : y - (7 - Settings_st_item_height) / 2;

          QFrmApi_drawImage(g, 0, leftArrowImage, Settings_st_item_x[i][2], arrowsY);
          QFrmApi_drawImage(g, 0, rightArrowImage, Settings_st_item_x[i][3], arrowsY);
        }
        y += Settings_st_item_height;
      }
      QFrmApi_drawFrame(g, 24, 0, 0);
      QFrmApi_drawFrame(g, 25, 0, 0);
      QTxtApi_drawText(g, 1, 28, Settings_st_cmd_points[0][0], Settings_st_cmd_points[0][1], 5);

      QTxtApi_drawText(g, 1, 33, Settings_st_cmd_points[1][0], Settings_st_cmd_points[1][1], 5);
    }
  }

  public static void Settings_keyUp()
  {
    if (Settings_st_item_current > Settings_st_item_first) {
      // Moves by 2 to skip the hidden item 1.
      Settings_st_item_current -= 2;
      QFrmApi_ARROW_CURRENT = 0;
    }
  }

  public static void Settings_keyDown()
  {
    // With first item 0 and count 3, the last reachable item is 2.
    if (Settings_st_item_current < Settings_st_item_first + Settings_st_item_count - 1) {
      Settings_st_item_current += 2;
      QFrmApi_ARROW_CURRENT = 1;
    }
  }

  public static void Settings_keyLeft()
  {
    Settings_st_arrow_selected = 0;
    Settings_keyFire();
  }

  public static void Settings_keyRight()
  {
    Settings_st_arrow_selected = 1;
    Settings_keyFire();
  }

  public static void Settings_keyFire() {
    // The fire key sets no arrow, so both arrows are highlighted; the left and right keys set
    // theirs before calling here.
    if (Settings_st_arrow_selected == -1) {
      Settings_st_arrow_selected = 2;
    }
    Settings_st_settings[Settings_st_item_current] = !Settings_st_settings[Settings_st_item_current];
  }

  public static void Settings_keyLeftButton() {
    Settings_keyFire();
  }

  public static void Settings_keyRightButton() {
    setState(SC_BACK);
  }

  public static boolean Settings_getStValue(byte index) {
    boolean value = true;
    try {
      // Reads setting index from store 0 by skipping the booleans before it; when nothing is saved
      // or a read fails, the value is true.
      DataInputStream dis = QRsApi_loadData(0, "rssm2007073019");
      if (dis != null) {
        for (int i = 0; i < index; i++) {
          dis.readBoolean();
        }
        value = dis.readBoolean();
      }
    }
    catch (Exception e) {
    }
    return value;
  }

  public static byte Game_getAction() {
    // -1 while no action is pending.
    if (Game_gm_go_action) return Game_gm_action;
    return -1;
  }

  public static void Game_init(DataInputStream dis, boolean was)
    throws Exception
  {
    QTxtApi_updateFonts(Game_Fonts);
    // A game that is already running is resumed: only its pending action is cleared.
    if (!Game_gm_active) {
      Game_gm_active = true;
      Game_gm_go_action = false;
      // Restores the saved game in the order Game_deInit wrote it. The saved balance is the one
      // before the unplaced bet, and it becomes both player_money and player_money_previous.
      if ((dis != null) && (was)) {
        Game_gm_stake = dis.readInt();
        Game_gm_stake_count = dis.readByte();
        Game_gm_player_money = dis.readInt();
        Game_gm_player_money_win = dis.readInt();
        Game_gm_was = dis.readBoolean();
        Game_gm_last_girl = dis.readBoolean();
        for (int i = 0; i < 3; i++)
          Game_gm_spin_result[i] = dis.readInt();
        dis.close();
      }
      else {
        Game_gm_was = false;
        Game_gm_stake = 0;
        Game_gm_stake_count = 0;
        // A new game starts with 100000 and random reels, each 0 to 6 from row 0 of
        // Game_GAME_FORTUNA_COMBINATION.
        Game_gm_player_money = 100000;
        Game_gm_player_money_previous = Game_gm_player_money;
        Game_gm_player_money_win = 0;
        QUtilsApi_randomize();
        for (int i = 0; i < 3; i++)
          Game_gm_spin_result[i] = QUtilsApi_rnd(0, Game_GAME_FORTUNA_COMBINATION[0][i]);
      }
      Game_gm_player_money_previous = Game_gm_player_money;
      if (Game_gm_cmd_points == null) {
        Game_gm_cmd_points = new int[2][];
        Game_gm_cmd_points[0] = QFrmApi_getPoints(12, 73, 1)[0];

        Game_gm_cmd_points[1] = QFrmApi_getPoints(13, 73, 1)[0];
      }

      // Reel positions are the three part-74 points of frame 15.
      Game_gm_slot_points = QFrmApi_getPoints(15, 74, 3);

      Game_gm_action = -1;
    }
    else {
      Game_gm_go_action = false;
    }
    Game_setState((byte)0);
  }

  public static ByteArrayOutputStream Game_deInit() throws Exception {
    if (Game_gm_active) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Writes stake, coins, balance before the bet, last win, the played flag, the top-table flag
      // and the reels, then resets the game to its starting values. Returns null when no game is
      // active, which makes saveData delete the saved game.
      dos.writeInt(Game_gm_stake);
      dos.writeByte(Game_gm_stake_count);
      dos.writeInt(Game_gm_player_money_previous);
      dos.writeInt(Game_gm_player_money_win);
      dos.writeBoolean(Game_gm_was);

      dos.writeBoolean(Game_gm_last_girl);

      for (int i = 0; i < 3; i++) {
        dos.writeInt(Game_gm_spin_result[i]);
      }
      QAnimApi_destroyAnimation();
      Game_gm_stake = 0;
      Game_gm_stake_count = 0;
      Game_gm_player_money = 100000;
      Game_gm_player_money_win = 0;
      Game_gm_was = false;
      Game_gm_active = false;
      Game_gm_go_action = false;
      Game_gm_last_girl = false;
      return baos;
    }
    return null;
  }

  public static void Game_render(Graphics g)
  {
    // Draws nothing while an action is pending or the state's sheets are still loading.
    if ((!Game_gm_go_action) && (QFrmApi_isUpdatedImages(Game_Images[Game_gm_state_cur]))) {
      switch (Game_gm_state_cur) {
      case 0:
        Game_renderTable(g);
        Game_renderFruits(g, 3);
        Game_renderTextOutput(g);
        Game_renderButtons(g);
        Game_renderDepositDesk(g);
        Game_renderCursor(g);
        break;
      case 1:
        Game_renderTable(g);
        Game_renderTextOutput(g);
        Game_renderDepositDesk(g);
        Game_renderFruits(g, Game_gm_spin_first);
        // Until the next stop time, the reels not yet stopped flicker between sub-images 90 and
        // 91, swapping every Port_game_delays[7] ms.
        if (System.currentTimeMillis() < Game_gm_spin_begin_time) {
          if (System.currentTimeMillis() > Game_gm_spin_change) {
            Game_gm_spin_change = System.currentTimeMillis() + Port_game_delays[7];
            Game_gm_spin_current = (byte)((Game_gm_spin_current != 0) ? 0 : 1);
          } else {
            for (int i = Game_gm_spin_first; i < 3; i++)
            {
              Game_gm_fruit_offset_x = (33 - QFrmApi_getImageWidth(90 + Game_gm_spin_current) >> 1);

              Game_gm_fruit_offset_y = (33 - QFrmApi_getImageWidth(90 + Game_gm_spin_current) >> 1);

              QFrmApi_drawImage(g, 7, 90 + Game_gm_spin_current, Game_gm_slot_points[i][0] + Game_gm_fruit_offset_x, Game_gm_slot_points[i][1]);
            }
          }
          break;
        }
        // At each stop time the next reel takes its current animation frame as its result and
        // sound 0 plays; the following reel waits Port_game_delays[4] ms.
        if (Game_gm_spin_first < 3) {
          Game_gm_spin_result[Game_gm_spin_first] = QAnimApi_getFrame(Game_gm_spin_first);

          QSndApi_playSound(0);
          Game_gm_spin_first += 1;
          if (Game_gm_spin_first != 3) {
            Game_gm_spin_begin_time = System.currentTimeMillis() + Port_game_delays[4];
            break;
          }

          // After the third reel the win is worked out; a win waits one more delay before the
          // blink screen, and a loss returns to betting on the next frame.
          Game_gm_player_money_win = Game_getWinMoney(Game_gm_spin_result);
          if (Game_gm_player_money_win != 0) {
            Game_gm_spin_begin_time = System.currentTimeMillis() + Port_game_delays[4];
            break;
          }
        }
        else {
          QAnimApi_destroyAnimation();
          if (Game_gm_player_money_win == 0) {
            Game_setState((byte)0);
            break;
          }

          Game_setState((byte)2);
        }
        break;
      case 2:
        Game_renderTable(g);
        Game_renderFruits(g, 3);
        Game_renderDepositDesk(g);
        // Blinks in steps of Port_game_delays[6] ms: the paytable highlight shows on steps 1, 3
        // and 5, and after step 5 the win is added, unless the balance would reach 9999999, and
        // betting resumes.
        if ((Game_gm_result_blink_time > System.currentTimeMillis()) && (Game_gm_blink_current < 6))
        {
          if (Game_gm_blink_current % 2 == 1)
            Game_renderFrameLight(g);
        }
        else if (Game_gm_blink_current >= 6) {
          if (Game_gm_player_money + Game_gm_player_money_win < 9999999)
          {
            Game_gm_player_money += Game_gm_player_money_win;
            Game_gm_player_money_previous = Game_gm_player_money;
          }
          Game_gm_blink_current = 0;
          Game_setState((byte)0);
          return;
        }
        else {
          Game_gm_blink_current += 1;

          Game_gm_result_blink_time = System.currentTimeMillis() + Port_game_delays[6];
        }
      }
    }
  }

  private static final void Game_renderCursor(Graphics g)
  {
    // The cursor frame is 19 plus the running cursor animation frame, placed at the current cursor
    // point.
    QFrmApi_drawFrame(g, Port_ANIMATIONS[1][0] + QAnimApi_getFrame(0), Game_gm_cursor_points[Game_gm_cursor_pos][0], Game_gm_cursor_points[Game_gm_cursor_pos][1]);
  }

  private static final void Game_renderFruits(Graphics g, int count)
  {
    for (int i = 0; i < count; i++) {
      // Fruit r is sub-image 92 + r on sheet 8, centred vertically in the 33-pixel slot; drawImage
      // centres it horizontally.
      int frame = 92 + Game_gm_spin_result[i];
      Game_gm_fruit_offset_y = (33 - QFrmApi_getImageHeight(frame)) / 2;

      QFrmApi_drawImage(g, 8, frame, Game_gm_slot_points[i][0], Game_gm_slot_points[i][1] + Game_gm_fruit_offset_y);
    }
  }

  private static final void Game_renderTable(Graphics g)
  {
    QFrmApi_drawFrame(g, 16, 0, 0);
    // While betting and spinning the table picture is sheet 10 + id, sub-image 100 + id; the win
    // screen shows frame 14 instead.
    if (Game_gm_state_cur != 2)
      QFrmApi_drawImage(g, 10 + Game_gm_table_id, 100 + Game_gm_table_id, 0, 0);
    else
      QFrmApi_drawFrame(g, 14, 0, 0);
  }

  private static final void Game_renderFrameLight(Graphics g)
  {
    int index = 0;
    // Finds the paytable row whose payout at the current bet equals the win; when none matches,
    // row 0 is used.
    for (int i = 0; i < Game_GAME_WIN_MONEY.length; i++) {
      if (Game_gm_player_money_win == Game_GAME_WIN_MONEY[i] * Game_gm_stake_count * Game_GAME_STAKES[Game_gm_stake]) index = i;
    }
    // The box moves up one row per paytable index, by the heights of sub-images 108 and 109, and
    // right one column per coin beyond the first.
    int topY = Game_gm_result_points[1] - index * QFrmApi_getImageHeight(108) - index * QFrmApi_getImageHeight(109);

    int bottomY = topY - QFrmApi_getImageHeight(109);

    int leftX = Game_gm_result_points[0] + (Game_gm_stake_count - 1) * (QFrmApi_getImageWidth(108) - QFrmApi_getImageWidth(109));

    int rightX = leftX + QFrmApi_getImageWidth(108) - QFrmApi_getImageWidth(109);

    QFrmApi_drawImage(g, 0, 109, leftX, bottomY);
    QFrmApi_drawImage(g, 0, 109, rightX, bottomY);
    QFrmApi_drawImage(g, 0, 108, leftX, bottomY);
    QFrmApi_drawImage(g, 0, 108, leftX, topY);
  }

  private static final void Game_renderTextOutput(Graphics g)
  {
    QFrmApi_drawFrame(g, 17, 0, 0);
    // Anchor 6 right-aligns the two labels at their points.
    QTxtApi_drawText(g, 1, 12, Game_gm_output_text_points[0][0], Game_gm_output_text_points[0][1], 6);

    QTxtApi_drawText(g, 1, 13, Game_gm_output_text_points[1][0], Game_gm_output_text_points[1][1], 6);
    // The win is shown with 7 digit places.
    QTxtApi_drawInt(g, 7, 1, Game_gm_player_money_win, Game_gm_output_text_points[2][0], Game_gm_output_text_points[2][1], 5);

    QTxtApi_drawStake(g, 1, Game_gm_stake_count, Game_GAME_STAKES[Game_gm_stake], Game_gm_output_text_points[3][0], Game_gm_output_text_points[3][1], 5);
  }

  private static final void Game_renderDepositDesk(Graphics g)
  {
    QFrmApi_drawFrame(g, 18, 0, 0);
    // Seven digit places come from part 79 of frame 18; place i, counted from the units, uses
    // point length - i - 1.
    if (Game_gm_deposit_points == null) Game_gm_deposit_points = QFrmApi_getPoints(18, 79, 7);

    int size = 1;
    int tempMoney = Game_gm_player_money;
    int size_prev = 1;
    while ((tempMoney /= 10) > 0) size++;
    int moneyWhole = Game_gm_player_money;
    // When the balance has just changed, a start place for the roll is chosen; with a different
    // number of digits it is the leading digit.
    if (Game_gm_money_changed) {
      int moneyWhole_prev = Game_gm_player_money_previous_temp;
      while ((moneyWhole_prev /= 10) > 0) size_prev++;
      if (size_prev != size) {
        Game_gm_desk_last_change_character = (size - 1);
      } else {
        for (int i = 0; i < size; i++) {
          int symbol_curr = moneyWhole % 10;
          int symbol_prev = moneyWhole_prev % 10;
          if (symbol_curr != symbol_prev) {
            Game_gm_desk_last_change_character = i;
          }

          moneyWhole = (moneyWhole - symbol_curr) / 10;
          moneyWhole_prev = (moneyWhole_prev - symbol_prev) / 10;
        }
      }
      Game_gm_money_changed = false;
    }
    moneyWhole = Game_gm_player_money;
    int moneyWhole_prev = Game_gm_player_money_previous_temp;
    // The place being rolled shows sub-image 56 for Port_game_delays[8] ms before the roll moves
    // one place toward the units; other places show digit sub-image 45 + d.
    for (int i = 0; i < size; i++) {
      int symbol_curr = moneyWhole % 10;
      int symbol_prev = moneyWhole_prev % 10;
      if ((symbol_curr != symbol_prev) && (i == Game_gm_desk_last_change_character)) {
        if (Game_gm_desk_last_change_time == 0L)
          Game_gm_desk_last_change_time = System.currentTimeMillis() + Port_game_delays[8];

        if (Game_gm_desk_last_change_time > System.currentTimeMillis())
          QFrmApi_drawImage(g, 0, 56, Game_gm_deposit_points[(Game_gm_deposit_points.length - i - 1)][0], Game_gm_deposit_points[(Game_gm_deposit_points.length - i - 1)][1]);
        else {
          Game_gm_desk_last_change_character -= 1;
          Game_gm_desk_last_change_time = System.currentTimeMillis() + Port_game_delays[8];
        }
      }
      else {
        if (i == Game_gm_desk_last_change_character) Game_gm_desk_last_change_character -= 1;

        QFrmApi_drawImage(g, 0, 45 + symbol_curr, Game_gm_deposit_points[(Game_gm_deposit_points.length - i - 1)][0], Game_gm_deposit_points[(Game_gm_deposit_points.length - i - 1)][1]);
      }

      moneyWhole = (moneyWhole - symbol_curr) / 10;
      moneyWhole_prev = (moneyWhole_prev - symbol_prev) / 10;
    }
    // The roll ends once it moves past the units place.
    if ((Game_gm_desk_last_change_character == -1) || (Game_gm_desk_last_change_character == size + 1)) {
      Game_gm_desk_last_change_time = 0L;
      Game_gm_desk_last_change_character = -1;
    }
    // Places above the balance's digits show the zero sub-image 45.
    if (size < 7) {
      for (int i = size; i < 7; i++)
        QFrmApi_drawImage(g, 0, 45, Game_gm_deposit_points[(Game_gm_deposit_points.length - i - 1)][0], Game_gm_deposit_points[(Game_gm_deposit_points.length - i - 1)][1]);
    }
  }

  private static final void Game_renderButtons(Graphics g) { if (Game_isLeftButton()) {
      QFrmApi_drawFrame(g, 12, 0, 0);
      QTxtApi_drawText(g, 1, 25, Game_gm_cmd_points[0][0], Game_gm_cmd_points[0][1], 5);
    }

    QFrmApi_drawFrame(g, 13, 0, 0);
    QTxtApi_drawText(g, 1, 33, Game_gm_cmd_points[1][0], Game_gm_cmd_points[1][1], 5);
  }

  private static final boolean Game_isLeftButton() {
    // A spin needs at least one coin and a stake index above 0.
    return (Game_gm_stake_count != 0) && (Game_gm_stake != 0);
  }

  private static void Game_setState(byte state) {
    // Entering betting refreshes the table first, because that changes the sheet ids in
    // Game_Images loaded next.
    if (state == 0) {
      Game_updateTable();
    }
    try {
      QFrmApi_updateImages(Game_Images[state]);
    } catch (Exception e) {
      M.DisplayError("Game State Change Error");
    }
    switch (state) {
    case 0:
      // With setting 2 on, each return to betting raises the next step of a sequence: -1 goes to
      // 1, or to 2 if a spin was already made, then 2, then 3; getAction opens dialogs 6, 7 and 8
      // for them.
      if (Settings_getStValue((byte)2)) {
        switch (Game_gm_action) {
        case -1:
          Game_gm_go_action = true;
          Game_gm_action = 1;
          if (Game_gm_was)
          {
            Game_gm_go_action = true;
            Game_gm_action = 2;
          }
          break;
        case 1:
          Game_gm_go_action = true;
          Game_gm_action = 2;
          break;
        case 2:
          Game_gm_go_action = true;
          Game_gm_action = 3;
          break;
        }
      }

      if (Game_gm_output_text_points == null) {
        Game_gm_output_text_points = new int[4][2];
        int[][] gm_output_text_points = QFrmApi_getPoints(17, 82, 2);

        Game_gm_output_text_points[0] = gm_output_text_points[0];
        Game_gm_output_text_points[1] = gm_output_text_points[1];
        gm_output_text_points = QFrmApi_getPoints(17, 80, 2);

        Game_gm_output_text_points[2] = gm_output_text_points[0];
        Game_gm_output_text_points[3] = gm_output_text_points[1];
      }

      // Restarts the cursor animation from frame 0.
      QAnimApi_createAnimation(1, new int[] { 0 }, new int[] { Port_ANIMATIONS[1][1] }, new long[] { Port_ANIMATIONS[1][2] });

      // Sound 1 plays only when a spin ended without a win.
      if (Game_gm_state_cur == 1)
        QSndApi_playSound(1);
      break;
    case 1:
      long[] arrDelay = new long[3];
      // The bet is taken from the balance before it, and the result becomes the new committed
      // balance.
      Game_gm_player_money = (Game_gm_player_money_previous - Game_gm_stake_count * Game_GAME_STAKES[Game_gm_stake]);

      Game_gm_player_money_previous = Game_gm_player_money;
      int i;
      // Reel speeds: with Port_game_delays[7] at 280 the delays are 260, 270 and 280 ms.
      for (i = 1; i <= 3; i++) {
        arrDelay[(i - 1)] = (Port_game_delays[7] - 10 * (3 - i));
      }

      // Each reel's animation starts at its last result and cycles through the frame counts of the
      // row Game_getFortunaValue picks.
      QAnimApi_createAnimation(3, Game_gm_spin_result, Game_GAME_FORTUNA_COMBINATION[Game_getFortunaValue()], arrDelay);

      // The first reel stops Port_game_delays[3] ms after the spin starts.
      Game_gm_spin_begin_time = System.currentTimeMillis() + Port_game_delays[3];
      Game_gm_spin_current = 0;
      Game_gm_spin_first = 0;
      Game_gm_spin_change = 0L;
      break;
    case 2:
      Game_gm_blink_current = 0;
      if (Game_gm_result_points == null) Game_gm_result_points = QFrmApi_getPoints(14, 74, 1)[0];

      Game_gm_result_blink_time = System.currentTimeMillis() + Port_game_delays[6];

      QSndApi_playSound(2);
    }

    Game_gm_state_cur = state;
  }

  public static void Game_keyRight() {
    // The cursor wraps over places 0 to 3.
    Game_gm_cursor_pos += 1;
    if (Game_gm_cursor_pos > 3) Game_gm_cursor_pos = 0;
  }
  public static void Game_keyLeft() {
    Game_gm_cursor_pos -= 1;
    if (Game_gm_cursor_pos < 0) Game_gm_cursor_pos = 3;
  }
  public static void Game_keyFire() {
    if (Game_gm_state_cur == 0) {
      // Place 0 cycles the coins 1, 2, 3, 1; place 1 lowers the stake index down to 1; place 2
      // raises it; place 3 sets 3 coins. Increases apply only when Game_isMoney allows them.
      switch (Game_gm_cursor_pos) {
      case 0:
        byte count = (byte)(Game_gm_stake_count < 3 ? Game_gm_stake_count + 1 : 1);
        if (Game_isMoney(count, Game_gm_stake)) Game_gm_stake_count = count;
        break;
      case 1:
        if (Game_gm_stake > 1)
          Game_gm_stake -= 1;
        break;
      case 2:
        if ((Game_gm_stake < Game_GAME_STAKES.length - 1) && (Game_isMoney(Game_gm_stake_count, Game_gm_stake + 1)))
          Game_gm_stake += 1;
        break;
      case 3:
        if (Game_isMoney(3, Game_gm_stake)) Game_gm_stake_count = 3;
        break;
      }
    }
    // Runs after every fire key, so the shown balance always reflects the current bet.
    Game_updatePlayerMoney();
  }

  /**
   * Checks the bet a key would set, count coins of stake, against the balance held before staking.
   */
  private static final boolean Game_isMoney(int count, int stake) {
    if (Game_gm_player_money_previous - count * Game_GAME_STAKES[stake] < 0) {
      return false;
    }
    return true;
  }

  public static void Game_keyLeftButton() {
    if ((Game_gm_state_cur == 0) && (Game_isLeftButton())) {
      // Marks the game as played before the spin, so it is saved as a game to continue.
      Game_gm_was = true;
      Game_setState((byte)1);
    }
  }

  public static void Game_keyRightButton() {
    if (Game_gm_state_cur == 0) {
      setState(SC_BACK);
      Game_gm_go_action = true;
      Game_gm_action = 0;
    }
  }
  private static int Game_getWinMoney(int[] arr) {
    int result = 0;
    // Any reel on fruit 0 pays multiplier 0; three equal reels pay multiplier r + 1 instead. Three
    // 2s with 3 coins at stake index 1 pay 20 * 3 * 25 = 1500.
    for (int i = 0; i < 3; i++) {
      if (arr[i] == 0) {
        result = Game_GAME_WIN_MONEY[0] * Game_gm_stake_count * Game_GAME_STAKES[Game_gm_stake];

        break;
      }
    }

    if ((arr[0] == arr[1]) && (arr[1] == arr[2]))
      result = Game_GAME_WIN_MONEY[(arr[0] + 1)] * Game_gm_stake_count * Game_GAME_STAKES[Game_gm_stake];

    // Losses lower Game_gm_fortuna_cur by 90 and wins raise it by 80.
    if (result == 0)
      Game_gm_fortuna_cur -= 90;
    else {
      Game_gm_fortuna_cur += 80;
    }

    return result;
  }
  private static int Game_getFortunaValue() {
    int i = 0;
    // Returns the first row whose threshold is below the counter, capped at the last row: 100000
    // gives row 1, 89950 gives row 2, and 0 gives row 5, where each reel cycles one frame and
    // stops on fruit 0.
    for (i = 0; (i < Game_GAME_FORTUNA_VAR.length - 1) && 
      (Game_gm_fortuna_cur <= Game_GAME_FORTUNA_VAR[i]); i++);
    return i;
  }

  private static final void Game_updatePlayerMoney() {
    // Recomputes the shown balance from the committed one and flags a change for the deposit desk.
    Game_gm_player_money_previous_temp = Game_gm_player_money;
    Game_gm_player_money = (Game_gm_player_money_previous - Game_gm_stake_count * Game_GAME_STAKES[Game_gm_stake]);

    Game_gm_money_changed = (Game_gm_player_money != Game_gm_player_money_previous_temp);
  }

  private static final void Game_updateTable() {
    int i = 0;
    // A balance of 120000 stops at threshold 116000, table 2; the table's sheet, 10 + id, is
    // written into the sheet lists for betting and spinning.
    for (i = Game_GAME_GIRLS_MONEY.length - 1; 
      (i >= 0) && (Game_gm_player_money < Game_GAME_GIRLS_MONEY[i]); i--);
    Game_gm_table_id = (byte)i;
    Game_Images[0][1] = (byte)(10 + Game_gm_table_id);
    Game_Images[1][1] = (byte)(10 + Game_gm_table_id);
    if (Game_gm_cursor_points == null) Game_gm_cursor_points = QFrmApi_getPoints(15, 80, 4);

    // Reaching table 7 for the first time raises action 4, shown as dialog 10.
    if ((Game_gm_table_id == 7) && 
      (!Game_gm_last_girl)) {
      Game_gm_last_girl = true;
      Game_gm_action = 4;
      Game_gm_go_action = true;
    }
  }

  public static void Game_setCheatOn(byte id)
  {
    // Cheat 0 sets the counter to 0, which selects the last row of Game_GAME_FORTUNA_COMBINATION;
    // cheat 1 adds 600000 to both balances.
    switch (id) {
    case 0:
      Game_gm_fortuna_cur = 0;
      break;
    case 1:
      Game_gm_player_money_previous += 600000;
      Game_gm_player_money += 600000;
    }
  }

  public static boolean Game_getGameWas()
  {
    // Without an active game, reads the saved played flag by skipping stake, coins, balance and
    // win; any failure gives false.
    if (!Game_gm_active) {
      boolean was = false;
      try {
        DataInputStream dis = QRsApi_loadData(1, "rssm2007073019");
        if (dis != null)
          try {
            dis.readInt();
            dis.readByte();
            dis.readInt();
            dis.readInt();
            was = dis.readBoolean();
          } catch (Exception e) {
            was = false;
          }
        else {
          was = false;
        }
      }
      catch (Exception e) {
      }
      return was;
    }
    return Game_gm_was;
  }

  public static void Menu_init(DataInputStream dis)
    throws Exception
  {
    QTxtApi_updateFonts(Menu_Fonts);
    // First entry resets the ids Menu_initMenu(0) shifts and the end of the main list, then reads
    // the saved selections.
    if (!Menu_mnu_active) {
      Menu_MENU_GO_ORDER = 2;

      Menu_MENU_GO_MORE_GAMES = 3;

      Menu_MENU_GO_ABOUT = 5;

      Menu_MENU_MAIN_ITEM_ORDER = 3;
      Menu_MENU_MAIN_ITEM_MORE_GAMES = 4;
      Menu_MENU_MAIN_ITEM_HELP = 5;
      Menu_MENU_MAIN_ITEM_ABOUT = 6;
      Menu_mnu_menu_item_count[0][1] = 7;
      Menu_mnu_active = true;
      if (dis != null) {
        dis.read(Menu_mnu_menu_item_state);
        dis.close();
      }
      // The first main item, index 0, is reachable only when a saved game exists.
      Menu_MENU_GAME_WAS = (byte)(GAME_WAS ? 0 : 1);
      Menu_mnu_menu_item_count[0][0] = Menu_MENU_GAME_WAS;
      Menu_mnu_go_action = false;
      Menu_setState((byte)0);
    } else {
      // Re-entry keeps the selection and hides the arrow matching a list end.
      if (Menu_mnu_menu_item_state[Menu_mnu_current_state] == Menu_mnu_menu_item_count[Menu_mnu_current_state][0])
      {
        QFrmApi_setImgShow();
        QFrmApi_setImgDontShow(58);
      }
      else if (Menu_mnu_menu_item_state[Menu_mnu_current_state] == Menu_mnu_menu_item_count[Menu_mnu_current_state][1] - 1)
      {
        QFrmApi_setImgShow();
        QFrmApi_setImgDontShow(59);
      }
      else {
        QFrmApi_setImgShow();
      }
      QFrmApi_updateImages(Menu_Images[Menu_mnu_current_state]);
      Menu_mnu_go_action = false;
      Menu_mnu_action = -13;
    }
  }

  public static ByteArrayOutputStream Menu_deInit()
    throws Exception
  {
    if (Menu_mnu_active) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // Saves the selections and clears the inited flags, so the next entry lays the menus out
      // again.
      dos.write(Menu_mnu_menu_item_state);
      Menu_mnu_active = false;
      Menu_mnu_go_action = false;
      Menu_mnu_action = -13;
      Menu_MENU_INITED[0] = false;
      Menu_MENU_INITED[1] = false;
      return baos;
    }
    return null;
  }

  public static byte Menu_getAction()
  {
    // -13 while no action is pending.
    if (Menu_mnu_go_action) return Menu_mnu_action;
    return -13;
  }

  public static void Menu_keyDown()
  {
    // Moves down while above the last item and hides the down arrow, 59, on reaching it.
    if ((!Menu_mnu_go_action) && (Menu_mnu_menu_item_state[Menu_mnu_current_state] < Menu_mnu_menu_item_count[Menu_mnu_current_state][1] - 1))
    {
      Menu_mnu_menu_item_state[Menu_mnu_current_state] += 1;
      QFrmApi_ARROW_CURRENT = 1;
      QFrmApi_setImgShow();
      if (Menu_mnu_menu_item_state[Menu_mnu_current_state] == Menu_mnu_menu_item_count[Menu_mnu_current_state][1] - 1)
        QFrmApi_setImgDontShow(59);
    }
  }

  public static void Menu_keyUp()
  {
    if ((!Menu_mnu_go_action) && (Menu_mnu_menu_item_state[Menu_mnu_current_state] > Menu_mnu_menu_item_count[Menu_mnu_current_state][0]))
    {
      Menu_mnu_menu_item_state[Menu_mnu_current_state] -= 1;
      QFrmApi_ARROW_CURRENT = 0;
      QFrmApi_setImgShow();
      if (Menu_mnu_menu_item_state[Menu_mnu_current_state] == Menu_mnu_menu_item_count[Menu_mnu_current_state][0]) {
        QFrmApi_setImgDontShow(58);
      }
    }
  }
  public static void Menu_keyFire() {
    Menu_keyLeftButton();
  }
  public static void Menu_keyLeftButton() {
    // The help item opens the submenu; any other item reports its index minus 1 as the action.
    if (Menu_mnu_menu_item_state[Menu_mnu_current_state] == Menu_MENU_MAIN_ITEM_HELP) {
      Menu_setState((byte)1);
      return;
    }

    Menu_mnu_action = (byte)(Menu_mnu_menu_item_state[Menu_mnu_current_state] - 1);
    Menu_mnu_go_action = true;
  }
  public static void Menu_keyRightButton() {
    if (Menu_mnu_current_state == 1)
      Menu_setState((byte)0);
    else {
      // In the main menu the right button raises action 13, which getAction shows as dialog 2; in
      // the submenu it returns to the main menu.
      Menu_mnu_action = 13; Menu_mnu_go_action = true;
    }
  }

  private static void Menu_initMenu(byte id) {
    if (Menu_mnu_cmd_points == null) {
      Menu_mnu_cmd_points = new int[2][];
      Menu_mnu_cmd_points[0] = QFrmApi_getPoints(24, 73, 2)[0];

      Menu_mnu_cmd_points[1] = QFrmApi_getPoints(25, 73, 2)[0];
    }

    if (Menu_MENU_ATTRIBUTE[id][1] != -1) {
      Menu_mnu_title_point = QFrmApi_getPoints(Menu_MENU_ATTRIBUTE[id][0], 74, 1)[0];
    }

    int[][] arrContentPoints = QFrmApi_getPoints(Menu_MENU_ATTRIBUTE[id][0], 75, 2);

    // Rows that fit are the content height over the font height, and the scroll step is half of
    // that.
    int height = arrContentPoints[1][1] - arrContentPoints[0][1];
    Menu_mnu_item_height[id] = QTxtApi_textHeight(1);
    Menu_mnu_item_visible_count[id] = (height / Menu_mnu_item_height[id]);
    Menu_mnu_item_step[id] = (byte)(Menu_mnu_item_visible_count[id] / 2);
    // The main menu drops one item: its end shrinks by one, the about item becomes 5 and its
    // action 4, and the order ids become -13.
    if (id == 0) {
      Menu_mnu_menu_item_count[0][1] -= 1;
      Menu_MENU_MAIN_ITEM_ABOUT = Menu_MENU_MAIN_ITEM_HELP;

      Menu_MENU_MAIN_ITEM_HELP = Menu_MENU_MAIN_ITEM_MORE_GAMES;

      Menu_MENU_MAIN_ITEM_MORE_GAMES = Menu_MENU_MAIN_ITEM_ORDER;

      Menu_MENU_MAIN_ITEM_ORDER = -13;
      Menu_MENU_GO_ABOUT -= 1;

      Menu_MENU_GO_MORE_GAMES = Menu_MENU_GO_ORDER;

      Menu_MENU_GO_ORDER = -13;
    }

    int h;
    // Rows are centred in the content area using the visible rows or, when all fit, the item
    // count.
    if (Menu_mnu_item_visible_count[id] < Menu_mnu_menu_item_count[id][1] - Menu_mnu_menu_item_count[id][0])
      h = height - Menu_mnu_item_visible_count[id] * Menu_mnu_item_height[id];
    else {
      h = height - (Menu_mnu_menu_item_count[id][1] - Menu_mnu_menu_item_count[id][0]) * Menu_mnu_item_height[id];
    }
    Menu_content_y[id] = (arrContentPoints[0][1] + 4 + h / 2);

    // Marks sit 8 pixels left and 3 pixels right of each label centred on x 88: a 40-pixel label
    // gives 60 and 111.
    for (int i = 0; i < Menu_mnu_item_mark_x_points.length; i++) {
      int w = QTxtApi_textWidth(1, i + 1) / 2;

      Menu_mnu_item_mark_x_points[i][0] = (88 - w - 8);

      Menu_mnu_item_mark_x_points[i][1] = (88 + w + 3);
    }
    Menu_MENU_INITED[id] = true;
  }

  private static void Menu_setState(byte state) {
    // Lays the menu out on first use.
    if (!Menu_MENU_INITED[state]) Menu_initMenu(state);
    try {
      QFrmApi_updateImages(Menu_Images[state]);
    } catch (Exception e) {
      M.DisplayError("Menu SetState Error\nImageLoading");
    }
    if (Menu_mnu_menu_item_state[state] == Menu_mnu_menu_item_count[state][0])
    {
      QFrmApi_setImgShow();
      QFrmApi_setImgDontShow(58);
    }
    else if (Menu_mnu_menu_item_state[state] == Menu_mnu_menu_item_count[state][1] - 1)
    {
      QFrmApi_setImgShow();
      QFrmApi_setImgDontShow(59);
    }
    else {
      QFrmApi_setImgShow();
    }
    Menu_mnu_current_state = state;
  }

  public static void Menu_render(Graphics g) throws Exception
  {
    if ((Menu_mnu_go_action) || (!QFrmApi_isUpdatedImages(Menu_Images[Menu_mnu_current_state]))) {
      return;
    }
    QFrmApi_checkArrowNecessary(Menu_mnu_item_visible_count[Menu_mnu_current_state], Menu_mnu_menu_item_count[Menu_mnu_current_state][1] - Menu_mnu_menu_item_count[Menu_mnu_current_state][0]);

    QFrmApi_drawFrame(g, Menu_MENU_ATTRIBUTE[Menu_mnu_current_state][0], 0, 0);

    QFrmApi_drawFrame(g, 25, 0, 0);
    QTxtApi_drawText(g, 1, Menu_MENU_ATTRIBUTE[Menu_mnu_current_state][3], Menu_mnu_cmd_points[1][0], Menu_mnu_cmd_points[1][1], 5);

    if (Menu_MENU_ATTRIBUTE[Menu_mnu_current_state][1] != -1) {
      QTxtApi_drawText(g, Menu_MENU_ATTRIBUTE[Menu_mnu_current_state][2], Menu_MENU_ATTRIBUTE[Menu_mnu_current_state][1], Menu_mnu_title_point[0], Menu_mnu_title_point[1], 5);
    }

    int i = 0;
    int controlValueTOP = Menu_mnu_menu_item_count[Menu_mnu_current_state][0];
    int controlValueBOTTOM = Menu_mnu_menu_item_count[Menu_mnu_current_state][1];
    // Scroll the visible window only when not all items fit
    if (Menu_mnu_item_visible_count[Menu_mnu_current_state] < Menu_mnu_menu_item_count[Menu_mnu_current_state][1] - Menu_mnu_menu_item_count[Menu_mnu_current_state][0]) {
      // The window top keeps the selected item step rows above the bottom: 4 visible, step 2,
      // first item 0 and item 2 selected give top 1 and bottom 5.
      if ((Menu_mnu_menu_item_state[Menu_mnu_current_state] + Menu_mnu_item_step[Menu_mnu_current_state] - Menu_mnu_menu_item_count[Menu_mnu_current_state][0]) >= Menu_mnu_item_visible_count[Menu_mnu_current_state])
        controlValueTOP = Menu_mnu_menu_item_state[Menu_mnu_current_state] + Menu_mnu_item_step[Menu_mnu_current_state] - Menu_mnu_item_visible_count[Menu_mnu_current_state] + 1;

      controlValueBOTTOM = controlValueTOP + Menu_mnu_item_visible_count[Menu_mnu_current_state];
      // Near the end the window is pinned to the last rows.
      if (controlValueBOTTOM >= Menu_mnu_menu_item_count[Menu_mnu_current_state][1]) {
        controlValueBOTTOM = Menu_mnu_menu_item_count[Menu_mnu_current_state][1];
        controlValueTOP = controlValueBOTTOM - Menu_mnu_item_visible_count[Menu_mnu_current_state];
      }
    }
    int y = Menu_content_y[Menu_mnu_current_state] + 2;
    // Text ids follow the item index plus 1 but skip text 4, so main items 0 to 5 show texts 1, 2,
    // 3, 5, 6 and 7.
    int strID = controlValueTOP + 1;

    for (i = controlValueTOP; i < controlValueBOTTOM; i++) {
      if (strID == 4) {
        strID++;
      }
      QTxtApi_drawText(g, Menu_MENU_ATTRIBUTE[Menu_mnu_current_state][2], strID, 88, y, 5);

      // The selected row gets sub-image 71 on both sides, 3 pixels above the text.
      if (i == Menu_mnu_menu_item_state[Menu_mnu_current_state]) {
        QFrmApi_drawImage(g, 0, 71, Menu_mnu_item_mark_x_points[(strID - 1)][0], y - 3);

        QFrmApi_drawImage(g, 0, 71, Menu_mnu_item_mark_x_points[(strID - 1)][1], y - 3);
      }
      y += Menu_mnu_item_height[Menu_mnu_current_state];
      strID++;
    }
    QFrmApi_drawFrame(g, 24, 0, 0);
    QTxtApi_drawText(g, 1, 31, Menu_mnu_cmd_points[0][0], Menu_mnu_cmd_points[0][1], 5);
  }

  public Scene()
  {
    try {
      // Loads the layout with 19 sheet slots, then the texts and both font definitions; a failure
      // is reported and construction continues.
      QFrmApi_loadFrames((byte)19);

      QTxtApi_loadTexts();
      for (byte i = 0; i < 2; i++)
        QTxtApi_loadFont(i);
    }
    catch (Exception e)
    {
      M.DisplayError("Canvas init error");
    }

    // Enters the loading screen before the loop thread starts repainting.
    setState((byte)5);

    sc_instance = this;
    new Thread(sc_instance).start();
  }

  private static void updateKeys(int value) {
    int size = 0;
    // Finds the first empty slot; when all four are full, the oldest key is dropped.
    for (size = 0; size < 4; size++) { if (keys_pressed[size] == -1) {
        break;
      }
    }
    if (size == 4) size = 3;

    for (int i = size; i > 0; i--)
      keys_pressed[i] = keys_pressed[(i - 1)];
    keys_pressed[0] = value;
  }

  private static int getCheatId()
  {
    int id = 0;
    for (id = 0; id < Port_cheat.length; id++) {
      int i = 0;
      // keys_pressed holds the newest key first, so it is compared with the cheat row reversed:
      // pressing 1, 3, 9, 7 matches row 0.
      for (i = 0; (i < 4) && 
        (keys_pressed[i] == Port_cheat[id][(3 - i)]); i++);
      if (i == 4) {
        return id;
      }
    }
    return -1;
  }

  /**
   * Cheats are checked only during the game. Arrow keys and the digit keys 2, 8, 4, 6 and 5 give
   * the same actions.
   */
  public void keyPressed(int keyCode)
  {
    // Keys are recorded for cheats only during the game.
    if (sc_current_state == 0) {
      updateKeys(keyCode);
      int id = getCheatId();
      if (id != -1)
        Game_setCheatOn((byte)id);
    }
    switch (keyCode) {
    case -1:
    case KEY_NUM2:
      switch (sc_current_state) {
      case 1:
        Menu_keyUp();
        break;
      case 2:
        Settings_keyUp();
        break;
      case 3:
        Dialog_keyUp();
      }

      break;
    case -2:
    case KEY_NUM8:
      switch (sc_current_state) {
      case 1:
        Menu_keyDown();
        break;
      case 2:
        Settings_keyDown();
        break;
      case 3:
        Dialog_keyDown();
      }
    }

    switch (keyCode) {
    case -3:
    case KEY_NUM4:
      switch (sc_current_state) {
      case 0:
        Game_keyLeft();
        break;
      case 2:
        Settings_keyLeft();
      }

      break;
    case -4:
    case KEY_NUM6:
      switch (sc_current_state) {
      case 0:
        Game_keyRight();
        break;
      case 2:
        Settings_keyRight();
      }

      break;
    case -5:
    case 8:
    case KEY_NUM5:
      switch (sc_current_state) {
      case 0:
        Game_keyFire();
        break;
      case 1:
        Menu_keyFire();
        break;
      case 2:
        Settings_keyFire();
      }

      break;
    case -6:
    case KEY_STAR:
      switch (sc_current_state) {
      case 0:
        Game_keyLeftButton();
        break;
      case 1:
        Menu_keyLeftButton();
        break;
      case 2:
        Settings_keyLeftButton();
        break;
      case 3:
        Dialog_keyLeftButton();
      }

      break;
    case -7:
    case KEY_POUND:
      switch (sc_current_state) {
      case 0:
        Game_keyRightButton();
        break;
      case 1:
        Menu_keyRightButton();
        break;
      case 2:
        Settings_keyRightButton();
        break;
      case 3:
        Dialog_keyRightButton();
      }
    }
  }

  public void paint(Graphics g)
  {
    try {
      switch (sc_current_state) {
      // Loading: step 0 shows the first image and holds 3000 ms, step 1 the second for 1000 ms,
      // then steps 2 and 3 alternate every animation delay, drawing frame 0 and the loading
      // animation, until 2000 ms after step 2 began.
      case 5:
        if (sc_next_load_state_time > System.currentTimeMillis())
          return;
        // Steps 0 and 1 set their hold time before drawing.
        if (sc_next_load_state < 2) {
          sc_next_load_state_time = System.currentTimeMillis() + Port_load_delays[sc_next_load_state];
        }
        else
        {
          if (sc_next_load_after == -1L) {
            sc_next_load_after = System.currentTimeMillis() + Port_load_delays[sc_next_load_state];

            QAnimApi_createAnimation(1, new int[] { 0 }, new int[] { Port_ANIMATIONS[0][1] }, new long[] { Port_ANIMATIONS[0][2] });
          }

          // Before the end time the step is set back to 2, so after the increment below it returns
          // here as 3.
          if (sc_next_load_state_time < sc_next_load_after) {
            sc_next_load_state_time = (System.currentTimeMillis() + Port_ANIMATIONS[0][2]);

            sc_next_load_state = 2;
          }
        }
        switch (sc_next_load_state) {
        case 0:
          g.drawImage(QFrmApi_loadImage(Port_imagesName[0]), 0, 0, 0);
          System.gc();
          break;
        case 1:
          g.drawImage(QFrmApi_loadImage(Port_imagesName[1]), 0, 0, 0);
          System.gc();
          break;
        case 2:
          // The loading sheets are requested on every pass, which loads them the first time and
          // then finds them present.
          QFrmApi_updateImages(Images);
          QFrmApi_drawFrame(g, 0, 0, 0);
          QFrmApi_drawFrame(g, 1 + QAnimApi_getFrame(0), 0, 0);
          break;
        default:
          QAnimApi_destroyAnimation();

          // After loading, the saved sound setting decides the next screen: dialog 1 when it is
          // true or nothing is saved, the menu when it is false.
          DataInputStream dis = QRsApi_loadData(0, "rssm2007073019");
          if (dis != null) {
            if (dis.readBoolean()) {
              DIALOG_CURRENT = 1;
              setState((byte)3);
            }
            else {
              setState((byte)1);
            }
          }
          else {
            DIALOG_CURRENT = 1;
            setState((byte)3);
          }
        }
        // Advances the step after every draw.
        sc_next_load_state += 1;
        break;
      case 1:
        Menu_render(g);
        break;
      case 0:
        Game_render(g);
        break;
      case 2:
        Settings_render(g);
        break;
      case 3:
        Dialog_render(g);
        break;
      case -1:
        // The exit screen draws frame 23.
        QFrmApi_drawFrame(g, 23, 0, 0);
      case 4:
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      M.DisplayError(new StringBuffer().append("Game Paint").append("\n").append(sc_current_state).append("\n").append(e.toString()).toString());
    }
  }

  public final void run()
  {
    switch (SC_RUN_STATE) {
    case 0:
      // Each pass asks for a repaint and then polls for actions; getAction sleeps a further 25 ms.
      while (sc_run) {
        repaint();
        getAction();
        try {
          Thread.sleep(20L);
        } catch (Exception e) {
          M.DisplayError("Game Run");
        }
      }
      break;
    case 1:
      // The second thread sends the SMS and ends.
      QSendApi_sendSms();
    }
  }

  private static void getAction()
  {
    try {
      switch (sc_current_state) {
      case 0:
        // Game actions: 0 returns to the menu, 1 to 4 open dialogs 6, 7, 8 and 10, and 6 opens
        // dialog 9.
        switch (Game_getAction()) {
        case 0:
          setState((byte)1);
          break;
        case 1:
          DIALOG_CURRENT = 6;
          setState((byte)3);
          break;
        case 2:
          DIALOG_CURRENT = 7;
          setState((byte)3);
          break;
        case 3:
          DIALOG_CURRENT = 8;
          setState((byte)3);
          break;
        case 4:
          DIALOG_CURRENT = 10;
          setState((byte)3);
          break;
        case 6:
          DIALOG_CURRENT = 9;
          setState((byte)3);
        case 5:
        }

        break;
      case 1:
        int menu_action = Menu_getAction();
        switch (menu_action) {
        // Menu actions are the item index minus 1: -1 continues the game, 0 starts a new one,
        // through dialog 0 when a saved game exists, 1 opens settings, 13 opens dialog 2, and 6 to
        // 9 open help dialog 5.
        case -1:
          setState((byte)0);
          break;
        case 0:
          if (GAME_WAS)
          {
            DIALOG_CURRENT = 0;
            setState((byte)3);
          }
          else {
            setState((byte)0);
          }
          break;
        case 1:
          setState((byte)2);
          break;
        case 13:
          DIALOG_CURRENT = 2;
          setState((byte)3);
          break;
        case 6:
        case 7:
        case 8:
        case 9:
          DIALOG_CURRENT = 5;
          setState((byte)3);
          break;
        case 2:
        case 3:
        case 4:
        case 5:
        default:
          // The remaining values are compared with the shifted action ids: about opens dialog 4
          // and the site id opens the site. After the shift Menu_MENU_GO_ORDER is -13, the value
          // Menu_getAction returns while idle, so the idle case lands in the empty branch.
          if (menu_action == Menu_MENU_GO_ABOUT) {
            DIALOG_CURRENT = 4;
            setState((byte)3);
          }
          else if (menu_action == Menu_MENU_GO_ORDER);
          else
          {
            if (menu_action != Menu_MENU_GO_MORE_GAMES) break;
            setState((byte)7);
          }break;
        }
      }
      Thread.sleep(25L);
    } catch (Exception e) {
      M.DisplayError("Get game action error");
    }
  }

  public static void setState(byte state)
  {
    try
    {
      switch (state) {
      case 7:
        // Opening the site falls through to the exit.
        QSendApi_openUrl();
      case -1:
        sc_run = false;
        M.m_instance.notifyDestroyed();
        break;
      case 0:
        // Coming from dialogs 0 to 5 clears GAME_WAS so Game_init starts a new game; dialogs 6 and
        // above are shown over a running game and keep it.
        if ((sc_current_state == 3) && (DIALOG_CURRENT < 6)) {
          GAME_WAS = false;
          DIALOG_CURRENT = -1;
        }
        if (Menu_mnu_active) QRsApi_saveData(2, "rssm2007073019", Menu_deInit());

        SC_BACK = 1;
        // Passes saved game store 1; Game_init reads it only when GAME_WAS is true.
        Game_init(QRsApi_loadData(1, "rssm2007073019"), GAME_WAS);
        break;
      case 1:
        switch (sc_current_state) {
        case 0:
          // Saves the game, or deletes the saved one when Game_deInit returns null.
          QRsApi_saveData(1, "rssm2007073019", Game_deInit());

          break;
        case 2:
          // Saves settings, then applies the saved sound flag.
          QRsApi_saveData(0, "rssm2007073019", Settings_deInit());

          QSndApi_init(Settings_getStValue((byte)0));
          break;
        case 3:
          // Leaving dialog 1 turns sound on when Dialog_DIALOG_BUTTON_PRESSED reads 0, else off.
          if (DIALOG_CURRENT == 1) {
            if (Dialog_DIALOG_BUTTON_PRESSED == 0)
              QSndApi_init(true);
            else {
              QSndApi_init(false);
            }
          }

          Dialog_deInit();
          DIALOG_CURRENT = -1;
        case 1:
        }

        SC_BACK = -1;
        // The played flag is refreshed before Menu_init uses it.
        GAME_WAS = Game_getGameWas();
        Menu_init(QRsApi_loadData(2, "rssm2007073019"));
        break;
      case 2:
        if (sc_current_state == 1) {
          QRsApi_saveData(2, "rssm2007073019", Menu_deInit());
        }
        SC_BACK = 1;
        Settings_init(QRsApi_loadData(0, "rssm2007073019"));
        break;
      case 3:
        // The row is changed in place, so values set here stay in DIALOG_ATTRIBUTE for later
        // showings.
        short[] a = DIALOG_ATTRIBUTE[DIALOG_CURRENT];
        if (DIALOG_CURRENT == 5) {
          // The help dialog takes its title and body from the submenu item chosen.
          switch (Menu_getAction()) {
          case 6:
            a[0] = 8;
            a[2] = 40;
            break;
          case 7:
            a[0] = 9;
            a[2] = 41;
            break;
          case 8:
            a[0] = 10;
            a[2] = 39;
            break;
          case 9:
            a[0] = 11;
            a[2] = 42;
          }
        }
        else if (DIALOG_CURRENT == 10) {
          a[2] = 49;

          a[3] = 24;

          a[4] = 0;
        }
        else if (DIALOG_CURRENT == 11) {
          if (QSendApi_smsNo) {
            a[2] = 53;

            a[3] = 24;

            // The left target returns to the game when dialog 10 came before, else to the menu.
            a[4] = ((short)(DIALOG_LAST == 10 ? 0 : 1));

          }
          else
          {
            a[2] = 52;

            a[3] = 26;

            a[4] = 6;

            a[5] = 27;

            a[6] = ((short)(DIALOG_LAST == 10 ? 0 : 1));
          }
        }
        else if (DIALOG_CURRENT == 3) {
          // Dialog 3 returns with its left button to the screen it covered.
          a[4] = sc_current_state;
        }
        Dialog_init(a);
        DIALOG_LAST = DIALOG_CURRENT;
        break;
      case 5:
        sc_next_load_state = 0;
        break;
      case 6:
        if (DIALOG_CURRENT == 10) {
          DIALOG_CURRENT = 11;
          setState((byte)3);
        } else {
          // Any other dialog: a second thread sends the SMS while the code below enters the menu.
          SC_RUN_STATE = 1;
          new Thread(sc_instance).start();
        }
        break;
      case 4:
      }
      // States 6 and 7 are actions, not screens: they are never recorded as current, and the menu
      // is entered instead.
      if ((state != 6) && (state != 7)) sc_current_state = state; else
        setState((byte)1);
    }
    catch (Exception e) {
      M.DisplayError(new StringBuffer().append("Set Game State").append("\n").append(sc_current_state).append("\n").append(e.toString()).toString());
    }
  }

  public static synchronized void deactNotify()
  {
    // Shows dialog 3 over the current screen.
    DIALOG_CURRENT = 3;
    setState((byte)3);
  }

  static
  {
    QUtilsApi__random = new Random(System.currentTimeMillis());

    QSendApi_smsNo = M.m_instance.getAppProperty("noSms").equals("1");

    QSendApi_smsCode = M.m_instance.getAppProperty("Code");

    QSendApi_smsNumber = M.m_instance.getAppProperty("Short-Number");

    QSendApi_smsPaymentText = M.m_instance.getAppProperty("Payment-Text");

    QSendApi_urlSite = M.m_instance.getAppProperty("SiteURL");
    QFrmApi_ARROW_CURRENT = -1;

    QFrmApi_IMG_DONT_SHOW = -1;

    QFrmApi_ARROW_WITHOUT = 1;

    Port_cheat = new int[][] { { KEY_NUM1, KEY_NUM3, KEY_NUM9, KEY_NUM7 }, { KEY_NUM9, KEY_NUM1, KEY_NUM3, KEY_NUM7 } };

    Port_SoundFile = new String[] { "change.amr", "lost.amr", "win.amr" };

    Port_imagesInTextSubImageId = new int[] { 110, 72, 111 };

    Port_imagesInTextImageId = new int[] { 0, 0, 0 };

    Port_imagesName = new String[] { "logo", "demo", "m", "f", "ch", "t" };

    Port_load_delays = new short[] { 3000, 1000, 2000 };
    Port_game_delays = new short[] { 30, 30, 90, 2000, 1000, 2000, 400, 280, 80 };

    Port_ANIMATIONS = new int[][] { { 1, 7, 100 }, { 19, 4, 100 } };

    QSndApi_snd_sound_last = -1;
    QSndApi_snd_sound_next = -1;

    QSndApi_snd_players = new Sound[3];

    QSndApi_snd_inited = false;

    QSndApi_snd_on = false;

    // Indexed by the anchor bits in QTxtApi___anchorOffset.
    QTxtApi___anchorShift = new byte[] { 31, 1, 0 };

    QRsApi_arrHasRsBuffered = new int[] { -1, -1, -1 };

    Dialog_DIALOG_BUTTON_PRESSED = -13;

    Dialog_Images = new byte[] { 0, 1, 9 };
    Dialog_Fonts = new byte[] { 1, 0 };

    Dialog_dialog_values = new short[8];
    Dialog_dialog_content_center_point = new int[2];

    Dialog_dialog_frame_last = -13;

    Settings_Images = new byte[] { 0, 1 };
    Settings_Fonts = new byte[] { 1 };

    Settings_st_settings = new boolean[] { true, true, true };
    Settings_st_current_state = 0;

    Settings_st_active = false;
    Settings_st_arrow_selected = -1;

    Settings_st_items = new boolean[][] { { true, false, true }, { false, false, true } };

    Settings_st_item_first = -1;
    Settings_st_item_count = 0;

    Settings_st_arrow_select_delay = 0L;
    Game_Fonts = new byte[] { 1 };

    Game_Images = new byte[][] { { 0, 10, 7, 2, 8, 4 }, { 0, 10, 7, 2, 8, 4 }, { 0, 9, 7, 2, 8, 4 } };

    Game_GAME_GIRLS_MONEY = new int[] { 0, 108000, 116000, 132000, 164000, 228000, 356000, 612000 };

    Game_GAME_WIN_MONEY = new int[] { 2, 5, 10, 20, 40, 80, 200, 800 };

    Game_GAME_STAKES = new int[] { 0, 25, 50, 100, 500 };

    Game_GAME_FORTUNA_COMBINATION = new int[][] { { 7, 7, 7 }, { 5, 7, 7 }, { 4, 7, 7 }, { 5, 5, 7 }, { 3, 5, 3 }, { 1, 1, 1 } };

    Game_gm_spin_begin_time = 0L;
    Game_gm_spin_change = 0L;
    Game_gm_result_blink_time = 0L;

    Game_gm_blink_current = 1;
    Game_gm_spin_current = 0;
    Game_gm_spin_first = 0;
    Game_gm_was = false;
    Game_gm_spin_result = new int[3];

    Game_gm_stake_count = 0;
    Game_gm_stake = 0;
    Game_gm_player_money_win = 0;
    Game_gm_player_money = 100000;
    Game_gm_cursor_pos = 0;
    Game_gm_table_id = 0;
    Game_gm_action = -1;
    Game_gm_go_action = false;
    Game_gm_active = false;
    Game_gm_money_changed = false;
    Game_gm_last_girl = false;
    Game_gm_desk_last_change_character = -1;

    Game_gm_desk_last_change_time = 0L;
    Game_gm_player_money_previous = Game_gm_player_money;

    Game_gm_player_money_previous_temp = Game_gm_player_money_previous;

    Game_GAME_FORTUNA_VAR = new int[] { 100000, 90000, 70000, 40000, 30000, 500 };
    Game_gm_fortuna_cur = Game_GAME_FORTUNA_VAR[0];

    Menu_Images = new byte[][] { { 0, 6, 1 }, { 0, 1 } };
    Menu_Fonts = new byte[] { 1 };

    Menu_MENU_ATTRIBUTE = new byte[][] { { 9, -1, 1, 30 }, { 10, 6, 1, 33 } };

    Menu_MENU_INITED = new boolean[] { false, false };

    Menu_MENU_GO_ORDER = 2;

    Menu_MENU_GO_MORE_GAMES = 3;

    Menu_MENU_GO_ABOUT = 5;
    Menu_mnu_action = -13;
    Menu_mnu_go_action = false;
    Menu_mnu_active = false;
    Menu_MENU_MAIN_ITEM_ORDER = 3;
    Menu_MENU_MAIN_ITEM_MORE_GAMES = 4;
    Menu_MENU_MAIN_ITEM_HELP = 5;
    Menu_MENU_MAIN_ITEM_ABOUT = 6;
    Menu_MENU_GAME_WAS = 1;
    // The main list starts at the first reachable item and ends before 7; the help submenu holds
    // items 7 to 10.
    Menu_mnu_menu_item_state = new byte[] { Menu_MENU_GAME_WAS, 7 };

    Menu_mnu_menu_item_count = new byte[][] { new byte[] { Menu_MENU_GAME_WAS, 7 }, { 7, 11 } };

    Menu_content_y = new int[2];
    Menu_mnu_item_visible_count = new int[2];
    Menu_mnu_item_height = new int[2];
    Menu_mnu_item_step = new byte[2];

    Menu_mnu_item_mark_x_points = new int[11][2];

    Images = new byte[] { 0, 5, 1, 6, 3 };

    DIALOG_CURRENT = -1;
    DIALOG_LAST = -1;

    // Rows follow the Dialog_dialog_values layout. Row 3 takes SC_BACK's value at class
    // initialization, -1, and setState overwrites that slot each time dialog 3 opens.
    DIALOG_ATTRIBUTE = new short[][] { { 35, 0, 43, 26, 0, 27, 1, 23 }, { 35, 0, 36, 26, 1, 27, 1, 23 }, { 35, 0, 37, 26, -1, 27, 1, 23 }, { 35, 0, 44, 24, SC_BACK, 27, -1, 23 }, { 7, 1, 38, -13, -13, 33, 1, 10 }, { -13, 1, -13, -13, -13, 32, 1, 10 }, { 0, 1, 45, 24, 0, -13, -13, 23 }, { 46, 0, 47, 24, 0, -13, -13, 23 }, { 46, 0, 48, 24, 0, -13, -13, 23 }, { 35, 0, 51, 24, 1, -13, -13, 23 }, { 35, 0, -13, -13, -13, -13, -13, 23 }, { 4, 1, -13, -13, -13, -13, -13, 23 } };
  }
}
