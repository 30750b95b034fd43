/*
 * Drives the slot game through the emulated phone's keys and checks the game's state by reading
 * and writing Scene's static fields, or calling its static methods, through Phone. Each test
 * starts from the main menu, after No to the sound question. The helpers newGame, okHints, bet and
 * spin chain the key presses and state waits that a round needs. Their order matters: a game must
 * be entered and its hint dialogs closed before bets, cheats or spins reach the game screen. The
 * rule tests (pay, fortuna, table) call the game's methods directly with values set by hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest extends PhoneTest {
  /** From the menu, New game, and the hint dialogs (on by default) closed with OK. */
  private void newGame() throws Exception {
    // FIRE opens the selected menu item. With no saved game that item is New game, so the three
    // hint dialogs follow.
    phone.key(Phone.FIRE);
    okHints(6, 7, 8);
  }

  /**
   * Each expected dialog id must be the one showing (state 3) before the left soft key closes it.
   * A dialog out of order fails here instead of being closed blindly. After the last one it waits
   * for state 0.
   */
  private void okHints(int... dialogs) throws Exception {
    for (int dialog : dialogs) {
      phone.waitFor(3);
      assertEquals(dialog, phone.getInt("DIALOG_CURRENT"));
      phone.key(Phone.SOFT_LEFT);
    }
    phone.waitFor(0);
  }

  /** One coin of 25: the coins control once, then the stake-up control once. */
  private void bet() throws Exception {
    // The controls run coins, stake down, stake up, and the coins control is selected on entering
    // the game, so two RIGHT presses reach stake up. The stake index goes from 0 to 1, which the
    // round test prices at 25 a coin.
    phone.keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
  }

  private int money() throws Exception {
    return phone.getInt("Game_gm_player_money");
  }

  /** Left soft key, then waits until the reels have stopped and any win has been paid. */
  private void spin() throws Exception {
    phone.key(Phone.SOFT_LEFT);
    // The round test shows state_cur going through 1 while the reels turn and 2 while the win row
    // blinks. Waiting for 0 therefore covers the payout as well.
    Phone.waitUntil(() -> phone.getInt("Game_gm_state_cur") == 0, "the end of the spin");
  }

  @Test
  public void continueRestoresStakeCountBalanceWinAndReels() throws Exception {
    phone = Phone.menu();
    newGame();
    bet();
    // 1397 sets the best odds. With them the round test gets reels 0,0,0 and a win of 125, so the
    // saved state has a win to compare.
    phone.keys('1', '3', '9', '7');
    spin();
    // get returns the field's array itself. If loading wrote into that same array, a comparison
    // without this copy would compare the array with itself.
    int[] reels = ((int[]) phone.get("Game_gm_spin_result")).clone();
    String[] kept = {"Game_gm_stake", "Game_gm_stake_count", "Game_gm_player_money", "Game_gm_player_money_win"};
    int[] values = new int[kept.length];
    for (int i = 0; i < kept.length; i++) values[i] = phone.getInt(kept[i]);
    // Leaving the game for the menu must have written the game record, store 1.
    phone.key(Phone.SOFT_RIGHT);
    phone.waitFor(1);
    assertNotNull(Phone.record(1));
    // With a saved game, Continue is listed above New game, so UP selects it.
    phone.keys(Phone.UP, Phone.FIRE);
    okHints(7, 8); // a saved game skips the first hint
    assertArrayEquals(reels, (int[]) phone.get("Game_gm_spin_result"));
    // Each field is compared under its own name, so a failure names the value that was not
    // restored.
    for (int i = 0; i < kept.length; i++) assertEquals(kept[i], values[i], phone.getInt(kept[i]));
  }

  @Test
  public void hintsShowInTurnOnEnteringTheGame() throws Exception {
    phone = Phone.menu();
    phone.key(Phone.FIRE);
    phone.waitFor(3);
    // dialog()[0] is the title's text id and [2] the body's text id.
    assertEquals("Hints", phone.text(phone.dialog()[0]));
    assertEquals(45, phone.dialog()[2]);
    okHints(6, 7, 8);
    // After the third hint closes, the state must stay 0 for 300 ms, so no further dialog opens.
    Thread.sleep(300);
    assertEquals(0, phone.state());
  }

  @Test
  public void newGameStartsWith100000AndAsksFirstOverASavedGame() throws Exception {
    phone = Phone.menu();
    newGame();
    assertEquals(100000, money());
    bet();
    spin();
    phone.key(Phone.SOFT_RIGHT);
    phone.waitFor(1);
    // With a saved game, New game asks first (text 43) instead of starting.
    phone.key(Phone.FIRE);
    phone.waitFor(3);
    assertEquals(43, phone.dialog()[2]);
    phone.key(Phone.SOFT_RIGHT); // No: back to the menu
    phone.waitFor(1);
    phone.key(Phone.FIRE);
    phone.waitFor(3);
    phone.key(Phone.SOFT_LEFT); // Yes: a new game
    // Unlike Continue, a new game shows all three hints again.
    okHints(6, 7, 8);
    // The earlier spin and save leave no trace: the balance and the stake count start over.
    assertEquals(100000, money());
    assertEquals(0, phone.getInt("Game_gm_stake_count"));
  }

  @Test
  public void aRoundTakesTheBetStopsTheReelsOneByOneAndPaysTheWin() throws Exception {
    phone = Phone.menu();
    newGame();
    bet();
    phone.keys('1', '3', '9', '7');
    assertEquals(99975, money()); // 1 coin of 25
    phone.key(Phone.SOFT_LEFT);
    // key returns only after the canvas has handled the press, so the spin state can be checked at
    // once.
    assertEquals(1, phone.getInt("Game_gm_state_cur"));
    long[] stopped = new long[4];
    boolean blinked = false;
    while (phone.getInt("Game_gm_state_cur") != 0) {
      // spin_first is used as an index, and each entry keeps the last time that value was seen. A
      // gap of over 500 ms between entries shows the reels stopping one at a time.
      stopped[phone.getInt("Game_gm_spin_first")] = System.currentTimeMillis();
      blinked |= phone.getInt("Game_gm_state_cur") == 2;
      Thread.sleep(10);
    }
    assertTrue(stopped[1] - stopped[0] > 500 && stopped[2] - stopped[1] > 500);
    assertTrue("the win row blinks", blinked);
    // 125 is 5 × one coin of 25, the rate thePayRule finds for 0,0,0, and the balance ends at
    // 99975 + 125 = 100100.
    assertArrayEquals(new int[] {0, 0, 0}, (int[]) phone.get("Game_gm_spin_result"));
    assertEquals(125, phone.getInt("Game_gm_player_money_win"));
    assertEquals(99975 + 125, money());
  }

  @Test
  public void cheatsGiveTheBestOddsAndMoney() throws Exception {
    phone = Phone.menu();
    newGame();
    phone.keys('1', '3', '9', '7');
    // 1397 sets the fortuna value to 5, and 9137 sets the balance to 700000.
    assertEquals(5, phone.call("Game_getFortunaValue"));
    phone.keys('9', '1', '3', '7');
    assertEquals(700000, money());
  }

  @Test
  public void cheatsNeedTheirKeysInOrderAndInTheGame() throws Exception {
    phone = Phone.menu();
    // Typed on the menu, the code changes nothing.
    phone.keys('1', '3', '9', '7');
    newGame();
    // Both codes' digits appear here, but neither code appears as an unbroken run, so fortuna and
    // balance stay at their start values.
    phone.keys('7', '7', '9', '3', '1', '1', '3', '7', '9');
    assertEquals(100000, phone.getInt("Game_gm_fortuna_cur"));
    assertEquals(100000, money());
  }

  @Test
  public void thePayRule() throws Exception {
    phone = Phone.menu();
    // The field is a byte, and reflection won't narrow an Integer to it, so the value is cast
    // first.
    phone.set("Game_gm_stake_count", (byte) 2);
    phone.set("Game_gm_stake", 1); // 2 coins of 25
    // The bet is 2 × 25 = 50: 3,0,5 pays 2 × 50 = 100, 2,2,2 pays 20 × 50 = 1000, 0,0,0 pays 5 ×
    // 50 = 250, and 1,2,3 pays nothing.
    assertEquals(2 * 50, phone.call("Game_getWinMoney", new int[] {3, 0, 5}));
    assertEquals(20 * 50, phone.call("Game_getWinMoney", new int[] {2, 2, 2}));
    assertEquals(5 * 50, phone.call("Game_getWinMoney", new int[] {0, 0, 0}));
    assertEquals(0, phone.call("Game_getWinMoney", new int[] {1, 2, 3}));
  }

  @Test
  public void fortunaFallsOnLossesAndRisesOnWins() throws Exception {
    phone = Phone.menu();
    assertEquals(1, phone.call("Game_getFortunaValue"));
    phone.set("Game_gm_stake_count", (byte) 1);
    phone.set("Game_gm_stake", 1);
    phone.set("Game_gm_fortuna_cur", 90050);
    // getWinMoney also updates fortuna_cur, so the order of calls matters. A loss on one coin of
    // 25 takes 90 off: 90050 → 89960, and the value goes from 1 to 2.
    phone.call("Game_getWinMoney", new int[] {1, 2, 3});
    assertEquals(89960, phone.getInt("Game_gm_fortuna_cur"));
    assertEquals(2, phone.call("Game_getFortunaValue"));
    phone.call("Game_getWinMoney", new int[] {4, 0, 6});
    assertEquals(1, phone.call("Game_getFortunaValue"));
    // A deeply negative fortuna gives the highest value, 5.
    phone.set("Game_gm_fortuna_cur", -1000);
    assertEquals(5, phone.call("Game_getFortunaValue"));
  }

  @Test
  public void theTableFollowsTheBalanceAndTheLastIsAnnouncedOnce() throws Exception {
    phone = Phone.menu();
    newGame();
    // Pairs either side of each boundary: 107999 gives table 0, 108000 table 1, 131999 table 2,
    // 132000 table 3, 611999 table 6. Images[0][1] follows as 10 + table id.
    int[] balances = {107999, 108000, 131999, 132000, 611999};
    int[] tables = {0, 1, 2, 3, 6};
    for (int i = 0; i < balances.length; i++) {
      phone.set("Game_gm_player_money", balances[i]);
      phone.call("Game_updateTable");
      assertEquals(tables[i], phone.getInt("Game_gm_table_id"));
      assertEquals(10 + tables[i], ((byte[][]) phone.get("Game_Images"))[0][1]);
    }
    bet();
    // The 700000 from 9137 lifts the table to 7 on the next spin. Dialog 10 announces it once, and
    // a later spin stays in state 0.
    phone.keys('9', '1', '3', '7');
    spin();
    phone.waitFor(3);
    assertEquals(10, phone.getInt("DIALOG_CURRENT"));
    assertEquals(7, phone.getInt("Game_gm_table_id"));
    phone.key(Phone.SOFT_LEFT);
    phone.waitFor(0);
    spin();
    Thread.sleep(300);
    assertEquals(0, phone.state());
  }

  @Test
  public void theBetControlsKeepToTheBalance() throws Exception {
    phone = Phone.menu();
    newGame();
    // The left soft key only spins once there is a bet.
    phone.key(Phone.SOFT_LEFT); // no bet yet: no spin
    assertEquals(0, phone.getInt("Game_gm_state_cur"));
    phone.keys(Phone.RIGHT, Phone.FIRE);
    assertEquals(0, phone.getInt("Game_gm_stake")); // stake down stops at the lowest stake
    phone.keys(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    assertEquals(4, phone.getInt("Game_gm_stake")); // the highest stake
    phone.keys(Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    assertEquals(1, phone.getInt("Game_gm_stake")); // down stops at index 1
    // The bet controls measure against money_previous, so setting it alone limits them. The
    // balance then ends at 30 − 25 = 5.
    phone.set("Game_gm_player_money_previous", 30);
    phone.keys(Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
    assertEquals(1, phone.getInt("Game_gm_stake_count"));
    assertEquals(1, phone.getInt("Game_gm_stake")); // 30 covers one coin of 25, not one of 50
    phone.keys(Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
    assertEquals(1, phone.getInt("Game_gm_stake_count")); // neither three coins nor two are in reach
    assertEquals(30 - 25, money());
  }
}
