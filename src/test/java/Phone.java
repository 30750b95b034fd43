import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;
import org.microemu.app.ui.Message;

/**
 * Starts the game as the README does, but headless (so with in-memory record stores), and reads
 * the game's state. Keys are the MIDP codes that the phone's keys send.
 */
public class Phone {
  /**
   * In MIDP, '0' to '9', '*' and '#' are their own key codes, so chars go straight to key().
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  /** What the host was asked to tell the user, such as the URL of a platform request. */
  public static final List<String> MESSAGES = new Vector<String>();

  static {
    // Registered once for all tests; start() clears the list.
    Message.addListener((level, title, text, throwable) -> MESSAGES.add(text));
  }

  public final MIDlet midlet;
  public final Class<?> scene;

  private Phone(MIDlet midlet) throws Exception {
    this.midlet = midlet;
    // Through the MIDlet's class loader, which holds the game's jar; the test's own loader does
    // not.
    scene = midlet.getClass().getClassLoader().loadClass("Scene");
  }

  public static Phone start() throws Exception {
    return start("target/slots.jad");
  }

  public static Phone start(String descriptor) throws Exception {
    MESSAGES.clear();
    Main.main(new String[] {"--headless", "--appclassloader", "relaxed", "--appclasspath", "target/slots.jar", "M",
        "--propertiesjad", descriptor});
    return new Phone(MIDletBridge.getCurrentMIDlet());
  }

  /** Starts the game and waits until loading has ended on the sound question (state 3). */
  public static Phone loaded() throws Exception {
    Phone phone = start();
    phone.waitFor(3);
    return phone;
  }

  /** Starts the game, answers No to the sound question and waits for the main menu. */
  public static Phone menu() throws Exception {
    Phone phone = loaded();
    phone.key(SOFT_RIGHT);
    phone.waitFor(1);
    return phone;
  }

  /**
   * Ends the game's loop and closes the game as the host does, then waits for the host's launcher,
   * so that neither runs on into the next test's game.
   */
  public void stop() throws Exception {
    set("sc_run", false);
    // The loop is told to end first; destroyApp only when the game hasn't closed itself.
    if (!closed()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    // The host's launcher becoming current shows the game is gone.
    waitUntil(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null, "the launcher");
  }

  /** True once the game has closed: the host has gone on to its launcher. */
  public boolean closed() {
    return MIDletBridge.getCurrentMIDlet() != midlet;
  }

  /** What the canvas paints now, as 176x208 RGB pixels. */
  public int[] screen() throws Exception {
    Image image = Image.createImage(176, 208);
    // Paints through Scene.paint into a fresh image, so this is what would be drawn now, not what
    // the screen last showed.
    scene.getMethod("paint", Graphics.class).invoke(get("sc_instance"), image.getGraphics());
    int[] rgb = new int[176 * 208];
    image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
    return rgb;
  }

  public DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Presses a key and waits until the host has handed it to the canvas. */
  public void key(int code) throws Exception {
    DisplayAccess display = display();
    display.keyPressed(code);
    CountDownLatch handled = new CountDownLatch(1);
    // callSerially runs after the events queued before it, the key press among them.
    display.getDisplay().callSerially(handled::countDown);
    // A key that closes the game can leave the serial call unrun, hence closed().
    waitUntil(() -> handled.await(20, TimeUnit.MILLISECONDS) || closed(), "the key to be handled");
  }

  public void keys(int... codes) throws Exception {
    for (int code : codes) key(code);
  }

  /** The dialog showing: title text, title font, text, left label and state, right label and state, frame. */
  public short[] dialog() throws Exception {
    return (short[]) get("Dialog_dialog_values");
  }

  public int state() throws Exception {
    return ((Number) get("sc_current_state")).intValue();
  }

  /** Waits, on the game's own clock, until Scene's state is the one given. */
  public void waitFor(int state) throws Exception {
    try {
      waitUntil(() -> state() == state, "state " + state);
    } catch (AssertionError e) {
      Object current = display().getCurrent();
      // Names state, dialog and any Alert text, so a timeout shows where the game stopped.
      throw new AssertionError(e.getMessage() + " in state " + state() + ", dialog " + get("DIALOG_CURRENT") + ", showing "
          + (current instanceof javax.microedition.lcdui.Alert ? ((javax.microedition.lcdui.Alert) current).getString() : current));
    }
  }

  public interface Check {
    boolean ok() throws Exception;
  }

  public static void waitUntil(Check check, String what) throws Exception {
    // Fails after 20 s, polling every 20 ms.
    long end = System.currentTimeMillis() + 20000;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  public Object get(String field) throws Exception {
    // Static fields of Scene only, read with a null receiver; private ones too.
    Field f = scene.getDeclaredField(field);
    f.setAccessible(true);
    return f.get(null);
  }

  public void set(String field, Object value) throws Exception {
    Field f = scene.getDeclaredField(field);
    f.setAccessible(true);
    // A primitive field takes its own box type: an Integer into a byte field throws.
    f.set(null, value);
  }

  public int getInt(String field) throws Exception {
    return ((Number) get(field)).intValue();
  }

  public Object call(String method, Object... args) throws Exception {
    for (Method m : scene.getDeclaredMethods()) {
      // Matches by name and argument count only, so among overloads of equal arity any one may be
      // called.
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(method);
  }

  /** Text id as the player reads it, through the game's own tables and character map. */
  public String text(int id) throws Exception {
    short[] index = (short[]) get("QTxtApi__TextIndexes");
    // Text id spans index[id] up to, not including, index[id + 1].
    return glyphs(index[id], index[id + 1]);
  }

  public String glyphs(int from, int to) throws Exception {
    byte[] codes = (byte[]) get("QTxtApi__Texts");
    byte[] map = (byte[]) get("QTxtApi__FontRtbl");
    StringBuilder s = new StringBuilder();
    for (int i = from; i < to; i++) {
      char c = '?';
      for (char k = 0; k < 128; k++) {
        // Reverse lookup through the font map, whose entries from offset 3 go by ASCII code: the
        // last match wins, -1 matches only space, no match gives '?'.
        if (map[3 + k] == codes[i] && (codes[i] != -1 || k == ' ')) c = k;
      }
      s.append(c);
    }
    return s.toString();
  }

  /** The one record of store id (0 settings, 1 game, 2 menu), or null when there is none. */
  public static byte[] record(int id) throws Exception {
    try {
      // A missing store throws here instead of being created.
      RecordStore rs = RecordStore.openRecordStore("rssm2007073019" + id, false);
      // RMS numbers records from 1, so this is the first one added.
      byte[] data = rs.getRecord(1);
      rs.closeRecordStore();
      return data;
    } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
      return null;
    }
  }

  public static void saveRecord(int id, byte[] data) throws Exception {
    RecordStore rs = RecordStore.openRecordStore("rssm2007073019" + id, true);
    // Appends; on an empty store this becomes record 1, the one record() reads.
    rs.addRecord(data, 0, data.length);
    rs.closeRecordStore();
  }
}
