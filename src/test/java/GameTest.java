import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

public class GameTest {
  private Phone phone;

  @After
  public void stop() throws Exception {
    phone.stop();
  }

  /** From the menu, New game, and the hint dialogs (on by default) closed with OK. */
  private void newGame() throws Exception {
    phone.key(Phone.FIRE);
    okHints(3);
  }

  private void okHints(int count) throws Exception {
    for (int i = 0; i < count; i++) {
      phone.waitFor(3);
      phone.key(Phone.SOFT_LEFT);
    }
    phone.waitFor(0);
  }

  /** Left soft key, then waits until the reels have stopped and any win has been paid. */
  private void spin() throws Exception {
    phone.key(Phone.SOFT_LEFT);
    Phone.waitUntil(() -> phone.getInt("Game_gm_state_cur") == 0, "the end of the spin");
  }

  @Test
  public void continueRestoresStakeCountBalanceWinAndReels() throws Exception {
    phone = Phone.menu();
    newGame();
    phone.keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, '1', '3', '9', '7');
    spin();
    int[] reels = ((int[]) phone.get("Game_gm_spin_result")).clone();
    String[] kept = {"Game_gm_stake", "Game_gm_stake_count", "Game_gm_player_money", "Game_gm_player_money_win"};
    int[] values = new int[kept.length];
    for (int i = 0; i < kept.length; i++) values[i] = phone.getInt(kept[i]);
    phone.key(Phone.SOFT_RIGHT);
    phone.waitFor(1);
    assertNotNull(Phone.record(1));
    phone.keys(Phone.UP, Phone.FIRE);
    okHints(2);
    assertArrayEquals(reels, (int[]) phone.get("Game_gm_spin_result"));
    for (int i = 0; i < kept.length; i++) assertEquals(kept[i], values[i], phone.getInt(kept[i]));
  }
}
