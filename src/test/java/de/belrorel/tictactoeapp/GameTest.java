/*
 * Plays whole games between the app and an App.Peer socket through a GameServer on port 3003.
 * startGame opens the lobby, clicks room 1 and starts the GameActivity from the intent that the
 * click produced. The peer then joins room 1 as the second player, which makes the server start a
 * game in which the app, having joined first, is player 0 and plays X. play alternates the app's
 * clicks and the peer's "*n" lines. drawn reads which drawable each field shows, so the tests can
 * check the colours for a win, a loss and a draw.
 */
package de.belrorel.tictactoeapp;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

import de.belrorel.tictactoeapp.functions.Connection;
import stubs.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    /**
     * JUnit creates a new GameTest for each test method, so each test gets its own server, which
     * has no accounts.
     */
    GameServer server = new GameServer();
    /**
     * Set by startGame and used by peerPlays and by the tests that wait for the server's END or
     * close the socket.
     */
    App.Peer peer;

    @After
    public void stop() throws Exception
    {
        // App.stop turns the auto-updater off, stops the server and waits until no thread runs
        // code of MainActivity's inner classes, so nothing of this test keeps running into the
        // next one.
        App.stop(server);
    }

    // the app joins room 1 from the lobby, then the peer joins as the second player
    private void startGame() throws Exception
    {
        server.start();
        ActivityController<MainActivity> lobby = App.lobby();
        // The click only asks for the next activity; the test starts it itself from the intent
        // that Robolectric records.
        MainActivity.layout_raum1.performClick();
        Intent intent = App.nextStarted(lobby.get());
        // Pausing the lobby before the game activity opens, and stopping and destroying it only
        // afterwards, follows the order in which Android switches activities.
        lobby.pause();
        App.open(intent);
        lobby.stop().destroy();
        // Until a second player is in the room, the overlay stays up with the loading text.
        assertEquals(View.VISIBLE, GameActivity.overlay.getVisibility());
        assertEquals("Neues Spiel wird geladen", GameActivity.textView_overlay_text.getText().toString());

        // join sends JOINRAUM1 and waits for joinAccept. With two players in the room, GameServer
        // sends GameStart and #S00 to both and gives its first player, the app, #YourTurn.
        peer = new App.Peer().join(1);
        App.until(() -> GameActivity.overlay.getVisibility() == View.INVISIBLE);
        App.until(() -> GameActivity.textView_isTurned.getText().toString().equals("Du bist dran"));
        // The score follows the #S00 line that came with GameStart.
        assertEquals("0 : 0", GameActivity.textView_score.getText().toString());
    }

    // the app plays X and the peer O, in turns, the app first; each waits until its symbol shows
    private void play(int... fields) throws Exception
    {
        for (int i = 0; i < fields.length; i++)
        {
            // Even positions are the app's moves and odd ones the peer's, so play(1, 4, 2, 5, 3)
            // puts X on 1, 2 and 3 and O on 4 and 5.
            if (i % 2 == 0)
                appPlays(fields[i]);
            else
                peerPlays(fields[i]);
        }
    }

    private void appPlays(final int field) throws Exception
    {
        // A click before the app knows it is its turn sends nothing (the second test checks this),
        // so the test waits for isTurned first.
        App.until(() -> MainActivity.isTurned);
        // The click goes to the image's parent, the pane that takes the click.
        pane(field).performClick();
        // The symbol only appears once the server has sent the move back as ">X" plus the field,
        // so this wait covers the round trip.
        App.until(() -> drawn(field) != 0);
    }

    private void peerPlays(final int field) throws Exception
    {
        // GameServer ignores a move from a player whose turn it is not, so the peer moves only
        // after its #YourTurn.
        peer.readUntil("#YourTurn");
        peer.send("*" + field);
        App.until(() -> drawn(field) != 0);
    }

    private static View pane(int field)
    {
        // Fields are numbered 1 to 9 and the image list from 0, so field 1 is at index 0.
        return ((View) GameActivity.imageViews.get(field - 1).getParent());
    }

    private static int drawn(int field)
    {
        ImageView image = GameActivity.imageViews.get(field - 1);
        // Gives 0 for an empty field and otherwise the resource id the drawable was made from,
        // which the tests compare with R.drawable ids.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aGameIsPlayedToAWinAndTheNextOneStarts() throws Exception
    {
        startGame();
        // X on 1, 2 and 3 fills the top row, so the app wins with its third move, the fifth of the
        // game, and the server sends it "##W123".
        play(1, 4, 2, 5, 3);
        // The symbol on field 3 can show before the winning colour, so the test waits for the
        // green one.
        App.until(() -> drawn(3) == R.drawable.x_modern_gruen);
        assertEquals(R.drawable.x_modern_gruen, drawn(1));
        assertEquals(R.drawable.x_modern_gruen, drawn(2));
        assertEquals(R.drawable.o_modern_orange, drawn(4));
        assertEquals("Du hast gewonnen", GameActivity.textView_isTurned.getText().toString());
        // The app is player 0 and gets "#S10", which shows as "1 : 0".
        App.until(() -> GameActivity.textView_score.getText().toString().equals("1 : 0"));
        App.until(() -> GameActivity.textView_time.getText().toString().equals("neues Spiel in 3"));
        App.until(() -> GameActivity.textView_time.getText().toString().equals("neues Spiel in 1"));

        // GameServer sends #ClearGame and GameStart three seconds after the end, and only while
        // the same two players are still in the room.
        peer.readUntil("#ClearGame");
        App.until(() -> drawn(1) == 0 && GameActivity.textView_time.length() == 0);
        // GameServer starts every game with its first player, so the app moves first again.
        App.until(() -> GameActivity.overlay.getVisibility() == View.INVISIBLE && MainActivity.isTurned);

        GameActivity.button_backToTitleScreen_overlay.performClick();
        App.restarted(MainActivity.activity);
        // The app's leaving removes it from the room, and GameServer then sends END to the player
        // left there.
        peer.readUntil("END");
    }

    @Test
    public void aClickOutOfTurnSendsNothingAndLossAndDrawColourTheirFields() throws Exception
    {
        startGame();
        appPlays(1);
        // Now the peer is to move, so the click on field 2 that follows must send nothing.
        App.until(() -> GameActivity.textView_isTurned.getText().toString().equals("Dein Gegner spielt"));
        pane(2).performClick();
        peerPlays(4);
        // The peer's O on 4, 5 and 6 fills the middle row, so the app loses. The app's real move
        // on 2 here is why the server counts exactly one "*2".
        play(2, 5, 9, 6);
        assertEquals(1, App.received(server, "*2"));
        App.until(() -> drawn(6) == R.drawable.o_modern_rot);
        assertEquals(R.drawable.o_modern_rot, drawn(4));
        assertEquals(R.drawable.o_modern_rot, drawn(5));
        assertEquals(R.drawable.x_modern_orange, drawn(1));
        assertEquals("Du hast verloren", GameActivity.textView_isTurned.getText().toString());
        // The app, as player 0, gets "#S01".
        App.until(() -> GameActivity.textView_score.getText().toString().equals("0 : 1"));

        peer.readUntil("GameStart");
        App.until(() -> drawn(1) == 0);
        // X ends on 1, 3, 4, 8 and 9 and O on 2, 5, 6 and 7. Neither completes a row, column or
        // diagonal, so after the ninth move the board is full and the server sends "##U".
        play(1, 2, 3, 5, 4, 6, 8, 7, 9);
        App.until(() -> drawn(9) == R.drawable.x_modern_gelb);
        for (int field : new int[]{1, 3, 4, 8})
            assertEquals(R.drawable.x_modern_gelb, drawn(field));
        for (int field : new int[]{2, 5, 6, 7})
            assertEquals(R.drawable.o_modern_gelb, drawn(field));
        assertEquals("Keiner hat gewonnen", GameActivity.textView_isTurned.getText().toString());

        // The in-game back button, not the overlay's, takes the same way back to the start and
        // ends the peer's game.
        GameActivity.button_backToTitleScreen.performClick();
        App.restarted(MainActivity.activity);
        peer.readUntil("END");
    }

    @Test
    public void theServersEchoIsAnsweredAndItsEndRestartsTheApp() throws Exception
    {
        startGame();
        // GameServer's greeting ends with "echo". The app's reply is in the list by the time the
        // game has started.
        assertTrue(server.received.contains("echo"));
        // Closing the peer makes the server remove it from the room and send END to the app, which
        // then restarts at Splash.
        peer.socket.close();
        App.restarted(MainActivity.activity);
        try
        {
            // ready() on a closed reader throws IOException, so reaching fail means the app left
            // its connection open.
            Connection.getReader().ready();
            fail("the connection is still open");
        } catch (IOException closed)
        {
        }
    }
}
