/*
 * Builds a game's binary resource files by drawing flat placeholder art with Java2D and writing it
 * out in compact custom formats. main runs the steps in a fixed order: fonts, character map,
 * texts, art, frame table, then the packed sheets, the two screens and the tones. art() fills two
 * static tables, sub (sub-image rectangles) and sheets (the images). frames() then serializes sub
 * together with the frames it builds, and main packs sheets afterwards, so art() must run before
 * both. Every output goes through write(), which replaces any existing file of that name.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the resources that Scene reads into src/main/resources, in Scene's own formats: the frame
 * table "ch", the character map "m", the texts "t", the fonts f0/f1 (.def and sheets), the packed
 * image sheets m0..m17, logo, demo and the three sounds. The art is placeholder art: flat
 * rectangles, digits on the balance and reel symbols; the glyphs are rendered from DejaVu Sans.
 * Run from the repository root: java tools/MakeResources.java
 */
public class MakeResources {
  /**
   * A relative path, resolved against the working directory; main creates it with mkdirs before
   * anything is written.
   */
  static final File OUT = new File("src/main/resources");
  /**
   * A glyph's position in this string is its code in the font .def files, the character map and
   * the texts. The string holds ASCII 33..126, so 94 glyphs, and has no space: indexOf gives -1
   * for a space or any character not listed.
   */
  static final String GLYPHS = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
  // Text escapes: PIC then a digit is an inline picture (-4), CODE and NUMBER mark the SMS code (-5)
  // and short number (-6).
  static final char PIC = 1, CODE = 5, NUMBER = 6;

  static final Color DARK = new Color(0x1c2a4a), PANEL = new Color(0xf0e8cc), BAR = new Color(0xc4cdf0),
      BUTTON = new Color(0xdcdcdc), TEXT = new Color(0x101028), FELT = new Color(0x1f6b3a), GOLD = new Color(0xffd21e);
  /**
   * Index s is the colour of reel symbol s; it is used for the reel faces, the spinning stripes,
   * the pay table rows and the inline pictures.
   */
  static final Color[] SYMBOL = {new Color(0xe04040), new Color(0xf0a020), new Color(0xe8e040), new Color(0x50c050),
      new Color(0x40a0e0), new Color(0x8060e0), new Color(0xe060c0)};

  // Sub-images: sheet, x, y, w, h. Ids the code names are fixed; the rest are this art's own.
  static final int N = 112;
  /**
   * Each entry is {sheet, x, y, w, h}. art() first gives every id a 1x1 default, then rect()
   * overwrites the ids it draws.
   */
  static int[][] sub = new int[N][];
  /**
   * Slot i is written as file m<i>. art() fills all 18 slots (0..9 directly, 10..17 in the level
   * loop) before main packs them.
   */
  static BufferedImage[] sheets = new BufferedImage[18];
  static final int BG_LOAD = 0, BAR_PART = 1, BG_MENU = 2, BG_LIST = 3, BG_DIALOG = 4, SOFT = 5, BG_GAME = 6,
      GAME_SOFT = 7, PAYTABLE = 8, CURSOR = 9; // CURSOR..CURSOR+7: edges of the four cursor frames

  /**
   * The position in this list is the frame number, so the order of the frame() calls in frames()
   * fixes every frame id. Each part is {sub id, x, y}.
   */
  static List<List<int[]>> frames = new ArrayList<>();

  public static void main(String[] args) throws Exception {
    OUT.mkdirs();
    // fonts() hardcodes a cell height of 15, so both entries are 15; they are only printed at the
    // end.
    int[] heights = {fonts(0, new Font("DejaVu Sans", Font.PLAIN, 10)), fonts(1, new Font("DejaVu Sans", Font.BOLD, 10))};
    charMap();
    texts();
    art();
    frames();
    // pack() throws IllegalStateException if a sheet's compressed pixels reach 65535 bytes.
    for (int i = 0; i < sheets.length; i++) write("m" + i, pack(sheets[i]));
    write("logo", pack(screen(new Color(0x102040), 0)));
    write("demo", pack(screen(FELT, 1)));
    // These files hold the RIFF/WAV data from wav(), despite the .amr names.
    write("change.amr", wav(880, 100));
    write("lost.amr", wav(220, 250));
    write("win.amr", wav(660, 200));
    System.out.println("font heights " + heights[0] + ", " + heights[1] + "; written to " + OUT);
  }

  // ---- fonts: a sheet of glyph cells, each cell 2 spare rows, the glyph, a leading row, 2 spare rows
  static int fonts(int id, Font font) throws Exception {
    // A throwaway 1x1 image supplies a Graphics, only so the font metrics can be read before the
    // sheet exists.
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    FontMetrics fm = probe.createGraphics().getFontMetrics(font);
    // base is the baseline offset inside a cell: glyphs are drawn at y + 10 within each 15-pixel
    // row.
    int height = 15, base = 10, x = 0, y = 0;
    // Wrapping happens only once x is past 127, so a glyph can start as far right as x = 127. The
    // extra 16 columns give room for it, and the extra 15 rows add a spare cell row.
    BufferedImage sheet = new BufferedImage(128 + 16, 128 + height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = text(sheet.createGraphics(), font, TEXT);
    // Three parallel tables of glyph x, y and width, each cast to byte. The wrap keeps x at 127 or
    // less, so it fits a signed byte.
    byte[][] xyw = new byte[3][GLYPHS.length()];
    for (int i = 0; i < GLYPHS.length(); i++) {
      char c = GLYPHS.charAt(i);
      int w = fm.charWidth(c);
      // The wrap is checked before placing. Example: a glyph at x = 124 with width 6 leaves x =
      // 130, so the next glyph starts at x = 0, y + 15.
      if (x > 127) {
        x = 0;
        y += height;
      }
      // The clip keeps each glyph, antialiasing included, inside its own cell so it cannot spill
      // onto its neighbours.
      g.setClip(x, y, w, height);
      g.drawString(String.valueOf(c), x, y + base);
      xyw[0][i] = (byte) x;
      xyw[1][i] = (byte) y;
      xyw[2][i] = (byte) w;
      x += w;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Layout of the .def file: the glyph count, then all x bytes, all y bytes and all widths, then
    // the cell height, the space width and a closing 0.
    out.writeByte(GLYPHS.length());
    for (byte[] row : xyw) out.write(row);
    out.writeByte(height);
    // Space has no cell; it is stored only as an advance, two pixels narrower than the font's
    // space and never below 1.
    out.writeByte(Math.max(1, fm.charWidth(' ') - 2));
    out.writeByte(0);
    write("f" + id + ".def", bytes.toByteArray());
    write("f" + id, pack(sheet));
    return height;
  }

  /**
   * Returns the same Graphics it was given, so calls can be chained, as in label().
   */
  static Graphics2D text(Graphics2D g, Font font, Color color) {
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setFont(font);
    g.setColor(color);
    return g;
  }

  // ---- character map: one block of 128 chars
  static byte code(char c) {
    if (c == '\n') return -2;
    if (c == PIC) return -4;
    if (c == CODE) return -5;
    if (c == NUMBER) return -6;
    return (byte) GLYPHS.indexOf(c);
  }

  /**
   * Table for ASCII 0..127. The leading short 131 counts the three zero bytes plus the 128
   * entries. Only newline is special here, so the escape characters 1, 5 and 6 map to -1.
   */
  static void charMap() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(3 + 128);
    out.write(new byte[] {0, 0, 0});
    // writeByte keeps the low 8 bits, so -1 and -2 are stored as 0xFF and 0xFE.
    for (char c = 0; c < 128; c++) out.writeByte(c == '\n' ? -2 : GLYPHS.indexOf(c));
    write("m", bytes.toByteArray());
  }

  // ---- texts 0..53
  static void texts() throws Exception {
    // The array index is the text id, giving 54 texts numbered 0..53. In text 39, PIC followed by
    // '0' is encoded as -4 and then the glyph code of the digit.
    String[] t = {
      "Hints", "Continue", "New game", "Settings", "Order", "More games", "Help", "About",
      "Rules", "Keys", "Pay table", "Tables", "Win:", "Bet:", "x", ".", "$", "0123456789",
      "Sound", "Vibration", "Hints", "On", "Off", "-", "OK", "Spin", "Yes", "No", "Change", "-",
      "Exit", "Select", "Back", "Back", "-", "Slots",
      "Turn the sound on?",
      "Exit the game?",
      "Slots\nVersion 1.0\n\nA three-reel slot machine.\nPlaceholder art.",
      // 39: pay table (topic 10), with inline pictures
      "Each spin costs coins times stake. A 0 on any reel pays 2 times the bet. Three equal symbols pay more:\n"
          + PIC + "0 0 0 0 pays 5\n" + PIC + "1 1 1 1 pays 10\n" + PIC + "2 2 2 2 pays 20\n3 3 3 pays 40\n"
          + "4 4 4 pays 80\n5 5 5 pays 200\n6 6 6 pays 800\ntimes the bet. While a win is paid the pay table is"
          + " shown and the winning row blinks in the column of the coins you bet.",
      // 40: rules (topic 8)
      "You start with a balance of 1000.00. Choose how many coins to bet, from 1 to 3, and the stake of"
          + " each coin, then spin. The bet is taken from the balance and the three reels spin, then stop"
          + " one by one. If the symbols make a winning line, the win is added to the balance. The"
          + " richer you get, the finer the table you play at. Leave with the right soft key: the game is"
          + " saved and Continue in the menu brings it back.",
      // 41: keys (topic 9)
      "Up and down, or 2 and 8, move through lists and scroll texts. Left and right, or 4 and 6, pick one"
          + " of the four bet controls. Fire, or 5, changes it: the coins 1 to 3, the stake down, the"
          + " stake up, or all three coins. The left soft key spins the reels and answers Yes or OK. The"
          + " right soft key goes back, and leaves the game for the menu. In Settings the left soft key,"
          + " fire, left and right all change the chosen row.",
      // 42: tables (topic 11), with an inline picture
      "There are eight tables. " + PIC + "1 A new one opens as your balance grows past 108000,"
          + " 116000, 132000, 164000, 228000, 356000 and 612000. The picture at the top of the game"
          + " shows the table you are at, and it follows your balance up and down. Reaching the last"
          + " table for the first time is announced once. Your best table is kept with a saved game.",
      "Start a new game? The saved game will be lost.",
      "The game is paused. OK goes on, No closes the game.",
      "Left and right pick a bet control, fire changes it. The left soft key spins.",
      "Hint",
      "Coins times stake is your bet. Set both before the first spin.",
      "Your balance is at the bottom. A higher balance takes you to a finer table.",
      "You have reached the last table!",
      "-",
      "Your balance is too low for this bet.",
      "Get more money by SMS?",
      "Send " + CODE + " to " + NUMBER + ".",
    };
    // codes collects every text's bytes back to back; bytes gets the offset table first and then
    // the code block.
    ByteArrayOutputStream codes = new ByteArrayOutputStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // One start offset per text plus a closing end offset, so text i spans
    // offsets[i]..offsets[i+1]. For "Hints" then "Continue" the offsets begin 0, 5, 13.
    out.writeShort(t.length + 1);
    for (String s : t) {
      out.writeShort(codes.size());
      for (char c : s.toCharArray()) codes.write(code(c));
    }
    out.writeShort(codes.size());
    // The total is written twice: once as the closing offset and once ahead of the code bytes.
    // frames() ends its offset table the same way.
    out.writeShort(codes.size());
    out.write(codes.toByteArray());
    write("t", bytes.toByteArray());
  }

  // ---- art: the sheets and their sub-images
  static Graphics2D sheet(int id, int w, int h) {
    sheets[id] = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    return sheets[id].createGraphics();
  }

  /**
   * Records the rectangle as sub-image id. A null colour registers it without painting, and the
   * caller draws the content itself.
   */
  static void rect(Graphics2D g, int id, int sheet, int x, int y, int w, int h, Color c) {
    sub[id] = new int[] {sheet, x, y, w, h};
    if (c != null) {
      g.setColor(c);
      g.fillRect(x, y, w, h);
    }
  }

  /**
   * Centres s in the box. With an ascent of 10 and a descent of 3 in a 13-pixel box, the baseline
   * lands at y + (13 + 7) / 2 = y + 10.
   */
  static void label(Graphics2D g, String s, int x, int y, int w, int h, int size, Color c) {
    Font font = new Font("DejaVu Sans", Font.BOLD, size);
    FontMetrics fm = text(g, font, c).getFontMetrics();
    g.drawString(s, x + (w - fm.stringWidth(s)) / 2, y + (h + fm.getAscent() - fm.getDescent()) / 2);
  }

  /**
   * Registers a full 176x208 dark screen as id. panel is {x, y, w, h}, and bar > 0 paints a title
   * strip that tall across the top of the panel.
   */
  static void screenBackground(Graphics2D g, int id, int sheet, int[] panel, int bar) {
    rect(g, id, sheet, 0, 0, 176, 208, DARK);
    g.setColor(PANEL);
    g.fillRect(panel[0], panel[1], panel[2], panel[3]);
    if (bar > 0) {
      g.setColor(BAR);
      g.fillRect(panel[0], panel[1], panel[2], bar);
    }
  }

  /**
   * up puts the apex at the top edge; otherwise the apex is at the bottom.
   */
  static void triangle(Graphics2D g, int x, int y, int w, int h, boolean up, Color c) {
    g.setColor(c);
    int[] xs = {x, x + w / 2, x + w}, ys = up ? new int[] {y + h, y, y + h} : new int[] {y, y + h, y};
    g.fillPolygon(xs, ys, 3);
  }

  static void art() {
    for (int i = 0; i < N; i++) sub[i] = new int[] {0, 0, 0, 1, 1}; // markers and unused ids: 1x1, never drawn
    Graphics2D g = sheet(0, 160, 60);
    for (int d = 0; d <= 10; d++) {
      // d = 0..9 gives ids 45..54, the digit tiles 11 pixels apart. d = 10 gives id 56, a gold
      // tile at x = 110.
      rect(g, d < 10 ? 45 + d : 56, 0, 11 * d, 0, 11, 13, d < 10 ? PANEL : GOLD);
      if (d < 10) label(g, String.valueOf(d), 11 * d, 0, 11, 13, 10, TEXT);
    }
    for (int i = 0; i < 4; i++) { // 58, 59 arrows up and down, 62, 63 pressed
      // Ids: i = 0 and 1 give 58 and 59; i = 2 and 3 give 62 and 63. Even i points up.
      rect(g, i < 2 ? 58 + i : 60 + i, 0, 12 * i, 14, 12, 7, null);
      triangle(g, 12 * i, 14, 11, 6, i % 2 == 0, i < 2 ? BAR : GOLD);
    }
    for (int i = 0; i < 4; i++) { // 60, 61 settings arrows left and right, 64, 65 pressed
      // Ids: i = 0 and 1 give 60 and 61; i = 2 and 3 give 64 and 65. Even i has its apex on the
      // left edge, odd i on the right.
      rect(g, i < 2 ? 60 + i : 62 + i, 0, 48 + 6 * i, 14, 5, 7, null);
      g.setColor(i < 2 ? TEXT : GOLD);
      g.fillPolygon(i % 2 == 0 ? new int[] {48 + 6 * i + 4, 48 + 6 * i, 48 + 6 * i + 4} : new int[] {48 + 6 * i, 48 + 6 * i + 4, 48 + 6 * i},
          new int[] {14, 17, 20}, 3);
    }
    rect(g, 71, 0, 72, 14, 5, 6, GOLD);
    // Each of these ids gets a 20x13 cell at x = 80 + 22i showing symbol i with its digit.
    int[] pictures = {110, 72, 111};
    for (int i = 0; i < 3; i++) {
      rect(g, pictures[i], 0, 80 + 22 * i, 14, 20, 13, null);
      g.setColor(SYMBOL[i]);
      g.fillRect(80 + 22 * i, 16, 20, 11);
      label(g, String.valueOf(i), 80 + 22 * i, 16, 20, 11, 8, TEXT);
    }
    rect(g, 108, 0, 0, 28, 38, 2, GOLD);
    rect(g, 109, 0, 40, 28, 2, 8, GOLD);
    rect(g, SOFT, 0, 0, 40, 60, 15, BUTTON);

    g = sheet(1, 176, 208);
    screenBackground(g, BG_LIST, 1, new int[] {8, 0, 160, 188}, 34);
    g = sheet(2, 176, 208);
    rect(g, BG_GAME, 2, 0, 0, 176, 208, FELT);
    for (int i = 0; i < 3; i++) {
      g.setColor(DARK);
      g.fillRect(24 + 46 * i, 86, 37, 37);
    }
    g.setColor(PANEL);
    g.fillRect(4, 125, 168, 30);
    for (int i = 0; i < 4; i++) { // the four bet controls: coins 1..3, stake down, stake up, three coins
      int x = 4 + 43 * i;
      g.setColor(BUTTON);
      g.fillRect(x, 158, 40, 14);
      // Control 1 gets a down triangle and control 2 an up one. Control 0 gets bars rising 3, 6, 9
      // pixels, and control 3 gets three equal 9-pixel bars, all standing on y = 169.
      if (i == 1 || i == 2) triangle(g, x + 14, 161, 12, 8, i == 2, TEXT);
      else for (int b = 0; b < 3; b++) {
        g.setColor(TEXT);
        int bh = i == 0 ? 3 + 3 * b : 9;
        g.fillRect(x + 12 + 6 * b, 169 - bh, 4, bh);
      }
    }
    g.setColor(DARK);
    g.fillRect(46, 175, 85, 17);
    g = sheet(3, 12, 8);
    rect(g, BAR_PART, 3, 0, 0, 12, 8, GOLD);
    g = sheet(4, 60, 40);
    Color[] glow = {GOLD, new Color(0xffe680), Color.WHITE, new Color(0xffe680)};
    for (int f = 0; f < 4; f++) {
      // Frame f's top edge is id CURSOR + 2f, 44x2 at (0, 2f), and its side is id CURSOR + 2f + 1,
      // 2x14 at (46 + 3f, 0). The colour cycles gold, pale, white, pale.
      rect(g, CURSOR + 2 * f, 4, 0, 2 * f, 44, 2, glow[f]);
      rect(g, CURSOR + 2 * f + 1, 4, 46 + 3 * f, 0, 2, 14, glow[f]);
    }
    rect(g, GAME_SOFT, 4, 0, 20, 60, 15, BUTTON);
    g = sheet(5, 176, 208);
    rect(g, BG_LOAD, 5, 0, 0, 176, 208, DARK);
    g.setColor(PANEL);
    g.fillRect(36, 146, 104, 16);
    g = sheet(6, 176, 208);
    screenBackground(g, BG_MENU, 6, new int[] {16, 38, 144, 94}, 0);
    g = sheet(7, 66, 33);
    for (int i = 0; i < 2; i++) { // spinning reel: stripes in two phases
      rect(g, 90 + i, 7, 33 * i, 0, 33, 33, Color.WHITE);
      for (int s = 0; s < 7; s++) {
        g.setColor(SYMBOL[s]);
        // Phase 1 shifts every stripe down 3 pixels modulo 33. For s = 6 that moves it from y = 30
        // to y = 0, so the two phases alternate as motion.
        g.fillRect(33 * i, (5 * s + 3 * i) % 33, 33, 2);
      }
    }
    g = sheet(8, 7 * 33, 33);
    for (int s = 0; s < 7; s++) {
      rect(g, 92 + s, 8, 33 * s, 0, 33, 33, SYMBOL[s]);
      label(g, String.valueOf(s), 33 * s, 0, 33, 33, 20, TEXT);
    }
    // The dialog background fills the top 208 rows and the 176x84 pay table sits below it at y =
    // 208.
    g = sheet(9, 176, 208 + 84);
    screenBackground(g, BG_DIALOG, 9, new int[] {10, 34, 156, 128}, 32);
    rect(g, PAYTABLE, 9, 0, 208, 176, 84, DARK);
    for (int row = 0; row < 8; row++) { // row 0: a 0 on any reel; row s + 1: three symbols s
      // Rows are drawn bottom-up, row 0 at y = 279 and row 7 at 209. The three coin columns start
      // at x = 61 + 36c; row 0 shows only one symbol square, later rows show three.
      int y = 208 + 71 - 10 * row;
      for (int c = 0; c < 3; c++) {
        g.setColor(c % 2 == 0 ? PANEL : BUTTON);
        g.fillRect(61 + 36 * c, y + 1, 35, 9);
        if (row > 0 || c == 0) {
          g.setColor(SYMBOL[Math.max(0, row - 1)]);
          g.fillRect(8 + 16 * c, y + 1, 12, 9);
        }
      }
    }
    for (int level = 0; level < 8; level++) { // the table pictures: one more square per level
      g = sheet(10 + level, 176, 84);
      // The hue steps by level / 8, so each table picture has its own colour, and level + 1 gold
      // squares are drawn on it.
      rect(g, 100 + level, 10 + level, 0, 0, 176, 84, Color.getHSBColor(level / 8f, 0.45f, 0.55f));
      for (int k = 0; k <= level; k++) {
        g.setColor(GOLD);
        g.fillRect(12 + 20 * k, 66, 12, 12);
      }
    }
  }

  static BufferedImage screen(Color background, int kind) {
    BufferedImage im = new BufferedImage(176, 208, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = im.createGraphics();
    g.setColor(background);
    g.fillRect(0, 0, 176, 208);
    for (int i = 0; i < 3; i++) {
      // kind 0 paints all three squares in symbol 6's colour; any other kind paints symbols 0, 1
      // and 2.
      g.setColor(SYMBOL[kind == 0 ? 6 : i]);
      g.fillRect(22 + 46 * i, 80, 40, 40);
    }
    return im;
  }

  // ---- the frame table
  static List<int[]> frame(int... parts) { // sub, x, y, sub, x, y...
    List<int[]> f = new ArrayList<>();
    for (int i = 0; i < parts.length; i += 3) f.add(new int[] {parts[i], parts[i + 1], parts[i + 2]});
    frames.add(f);
    return f;
  }

  static void frames() throws Exception {
    // Frame 0 is the loading screen, frames 1..7 add one bar part each (12 wide, 14 apart, from x
    // = 40), and frame 8 is empty.
    frame(BG_LOAD, 0, 0);
    for (int k = 1; k <= 7; k++) { // loading animation: k bar parts
      List<int[]> f = frame();
      for (int j = 0; j < k; j++) f.add(new int[] {BAR_PART, 40 + 14 * j, 150});
    }
    frame();
    frame(BG_MENU, 0, 0, 75, 24, 56, 75, 152, 116, 58, 82, 44, 59, 82, 122); // 9 main menu
    frame(BG_LIST, 0, 0, 74, 88, 17, 75, 16, 48, 75, 160, 176, 58, 82, 38, 59, 82, 180); // 10 lists
    frame();
    frame(GAME_SOFT, 2, 193, 73, 32, 200); // 12, 13 game soft keys
    frame(GAME_SOFT, 114, 193, 73, 144, 200);
    frame(PAYTABLE, 0, 0, 74, 60, 79); // 14 pay table
    frame(74, 26, 88, 74, 72, 88, 74, 118, 88, 80, 2, 156, 80, 45, 156, 80, 88, 156, 80, 131, 156); // 15
    frame(BG_GAME, 0, 0); // 16
    frame(82, 56, 132, 82, 56, 147, 80, 110, 132, 80, 110, 147); // 17 win and bet panel
    List<int[]> desk = frame(); // 18 balance desk
    // Seven slots 11 pixels apart at y = 177 lie inside the dark strip painted at 46..131 on the
    // game sheet.
    for (int k = 0; k < 7; k++) desk.add(new int[] {79, 50 + 11 * k, 177});
    for (int f = 0; f < 4; f++) { // 19..22 cursor, around a 40x14 control
      int h = CURSOR + 2 * f, v = h + 1;
      // The top edge at y = 0, the bottom at y = 16, and the sides at x = 0 and x = 42 from y = 2
      // leave exactly 40x14 inside.
      frame(h, 0, 0, h, 0, 16, v, 0, 2, v, 42, 2);
    }
    frame(BG_DIALOG, 0, 0, 74, 88, 50, 75, 20, 78, 75, 156, 134, 58, 82, 66, 59, 82, 150); // 23 dialogs
    frame(SOFT, 2, 192, 73, 32, 199); // 24, 25 soft keys
    frame(SOFT, 114, 192, 73, 144, 199);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Layout of ch: the sub-image count, a sheet byte per sub-image, then the x, y, w and h
    // columns as shorts. Then the frame offsets and the parts, written as three columns: ids, x,
    // y.
    out.writeShort(N);
    // The sheet index is stored as one byte; the ids used here run from 0 to 17.
    for (int[] s : sub) out.writeByte(s[0]);
    for (int k = 1; k <= 4; k++) for (int[] s : sub) out.writeShort(s[k]);
    out.writeShort(frames.size() + 1);
    int start = 0;
    for (List<int[]> f : frames) {
      out.writeShort(start);
      start += f.size();
    }
    out.writeShort(start);
    out.writeShort(start);
    for (int k = 0; k < 3; k++) for (List<int[]> f : frames) for (int[] p : f) out.writeShort(p[k]);
    write("ch", bytes.toByteArray());
  }

  // ---- packed images: IHDR, PLTE, tRNS, IDAT as u16 length (65535 = absent), data, CRC
  static byte[] pack(BufferedImage im) throws Exception {
    // Pixels follow PNG conventions: each row is a filter byte 0 then RGBA bytes, deflated with a
    // zlib wrapper. The header bytes mean 8-bit depth, colour type 6 (RGBA), and default
    // compression, filter and interlace.
    int w = im.getWidth(), h = im.getHeight();
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    DeflaterOutputStream z = new DeflaterOutputStream(raw);
    for (int y = 0; y < h; y++) {
      z.write(0);
      for (int x = 0; x < w; x++) {
        int p = im.getRGB(x, y);
        // getRGB returns packed ARGB; the bytes are reordered to R, G, B, A.
        z.write(new byte[] {(byte) (p >> 16), (byte) (p >> 8), (byte) p, (byte) (p >>> 24)});
      }
    }
    z.close();
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    DataOutputStream hd = new DataOutputStream(header);
    hd.writeInt(w);
    hd.writeInt(h);
    hd.write(new byte[] {8, 6, 0, 0, 0});
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    chunk(out, "IHDR", header.toByteArray());
    // The PLTE and tRNS slots are always marked absent, because every image is written as
    // true-colour RGBA.
    out.writeShort(65535);
    out.writeShort(65535);
    chunk(out, "IDAT", raw.toByteArray());
    return bytes.toByteArray();
  }

  static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
    // The length is an unsigned 16-bit field with 65535 reserved for "absent". A 176x208 sheet is
    // 208 * 705 = 146640 raw bytes, so it fits only once deflate has compressed it.
    if (data.length >= 65535) throw new IllegalStateException(type + " chunk too large");
    CRC32 crc = new CRC32();
    crc.update(type.getBytes("US-ASCII"));
    crc.update(data);
    out.writeShort(data.length);
    out.write(data);
    // As in PNG, the CRC covers the type name and the data. The name itself is not written, so
    // readers must know the chunks by their order.
    out.writeInt((int) crc.getValue());
  }

  // ---- sounds: WAV data, 8 kHz 8-bit mono, a plain tone
  static byte[] wav(int hz, int ms) throws Exception {
    // 8000 samples per second is 8 per millisecond, so 100 ms gives 800 samples.
    int n = 8 * ms;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes("RIFF");
    // DataOutputStream writes big-endian and WAV fields are little-endian, hence reverseBytes. 36
    // + n counts everything after this field.
    out.writeInt(Integer.reverseBytes(36 + n));
    out.writeBytes("WAVEfmt ");
    out.writeInt(Integer.reverseBytes(16));
    // In order: PCM format 1, one channel, 8000 Hz, a byte rate of 8000 (1 byte times 8000), a
    // block align of 1 and 8 bits per sample.
    out.writeShort(Short.reverseBytes((short) 1));
    out.writeShort(Short.reverseBytes((short) 1));
    out.writeInt(Integer.reverseBytes(8000));
    out.writeInt(Integer.reverseBytes(8000));
    out.writeShort(Short.reverseBytes((short) 1));
    out.writeShort(Short.reverseBytes((short) 8));
    out.writeBytes("data");
    out.writeInt(Integer.reverseBytes(n));
    // 8-bit WAV samples are unsigned around 128. An amplitude of 60 keeps every sample within
    // 68..188.
    for (int i = 0; i < n; i++) out.writeByte(128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / 8000)));
    return bytes.toByteArray();
  }

  static void write(String name, byte[] data) throws Exception {
    // FileOutputStream truncates an existing file, so each run replaces the earlier output.
    try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
      out.write(data);
    }
  }
}
