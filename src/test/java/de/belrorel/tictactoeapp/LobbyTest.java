/*
 * Tests the lobby, MainActivity, against a GameServer that knows only alice:secret. The server is
 * started before each test and stopped after it. Room counts and pictures come from the app's
 * update requests, which the tests change by joining rooms with App.Peer sockets. The login tests
 * prepare SharedPreferences before App.lobby starts the app. storeLogin logs in over a peer so
 * that the stored temp password is one the server has really issued and will accept on the app's
 * check.
 */
package de.belrorel.tictactoeapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.belrorel.tictactoeapp.functions.Connection;
import stubs.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest
{
    /**
     * Any other user name, or any other password for alice, gets LoginFailed.
     */
    GameServer server = new GameServer("alice:secret");
    SharedPreferences stored;

    @Before
    public void startServer() throws Exception
    {
        server.start();
        // The file and the keys username and temp_password are the ones the tests expect the app
        // to read the stored login from and to clear.
        stored = RuntimeEnvironment.getApplication().getSharedPreferences("GGEUser", Context.MODE_PRIVATE);
    }

    @After
    public void stop() throws Exception
    {
        App.stop(server);
    }

    // a login that the server has issued, stored as the app stores it
    private void storeLogin() throws Exception
    {
        App.Peer peer = new App.Peer();
        peer.send(">Login", "alice", "secret");
        // GameServer answers a good ">Login" with "Login", the user name and a new random temp
        // password. The two lines after "Login" are stored, and the server keeps that password as
        // alice's until her next login.
        peer.readUntil("Login");
        stored.edit().putString("username", peer.in.readLine()).putString("temp_password", peer.in.readLine()).commit();
    }

    private static int picture(TextView isOpen)
    {
        // The resource id of the background drawable, compared with R.drawable ids.
        return shadowOf(isOpen.getBackground()).getCreatedFromResId();
    }

    @Test
    public void roomsShowTheirPlayersAndState() throws Exception
    {
        App.lobby();
        assertEquals("0/2", MainActivity.text_raum1_anz.getText().toString());
        assertEquals(R.drawable.arrow_join, picture(MainActivity.text_raum1_isOpen));

        // One peer in room 2 and two in room 3. The second one in room 3 fills it and starts a
        // game there.
        new App.Peer().join(2);
        new App.Peer().join(3);
        new App.Peer().join(3);
        // The counts change only on the auto-updater's next request, so the test waits for the
        // last one.
        App.until(() -> MainActivity.text_raum3_anz.getText().toString().equals("2/2"));
        assertEquals("1/2", MainActivity.text_raum2_anz.getText().toString());
        assertEquals(R.drawable.arrow_join, picture(MainActivity.text_raum2_isOpen));
        // A full room shows the cross picture, while a room with one player still shows the join
        // arrow.
        assertEquals(R.drawable.kreuz_join, picture(MainActivity.text_raum3_isOpen));
    }

    @Test
    public void theServersGreetingIsAnsweredWhileTheLobbyShows() throws Exception
    {
        App.lobby();
        // App.stop also turns the auto-updater off and waits for MainActivity's threads to end, so
        // the first server's connections are gone before the second server binds the port.
        App.stop(server);
        server = new GameServer();
        server.start();
        // a connection whose greeting comes while the lobby shows
        new Connection(Connection.SERVER_IP, 3003);
        // waitFor does not run the UI thread, so this passes only if the reply to the greeting is
        // sent off the UI thread.
        App.waitFor(() -> server.received.contains("TicTac"));
    }

    @Test
    public void theLobbyStopsWaitingForTheServerWhenItIsGone() throws Exception
    {
        MainActivity lobby = App.lobby().get();
        // Only the server stops here and autoUpdate is left alone, so the wait below checks that
        // the app clears it itself.
        server.stop();
        App.waitFor(() -> !MainActivity.autoUpdate);
        // a reload that the auto-updater had left for the UI thread ends too
        lobby.button_reload();
    }

    @Test
    public void openingAndClosingAnOverlayLeavesOneAutoUpdater() throws Exception
    {
        MainActivity lobby = App.lobby().get();
        // Three rounds of opening the login overlay and closing it with back. Each round must not
        // leave another updater behind.
        for (int i = 0; i < 3; i++)
        {
            MainActivity.button_login.performClick();
            lobby.onBackPressed();
        }
        final long start = System.currentTimeMillis();
        App.until(() -> System.currentTimeMillis() > start + 1000);
        int before = App.received(server, "update");
        // The window from 1 s to 6 s after the start is 5 s long. At one request every 3.5 s that
        // is one or two requests, depending on when the window starts, while several updaters
        // would send more.
        App.until(() -> System.currentTimeMillis() > start + 6000);
        // one auto-updater asks every 3.5 s
        assertTrue(App.received(server, "update") - before <= 2);
    }

    @Test
    public void storedLoginIsCheckedWithTheServer() throws Exception
    {
        storeLogin();
        App.lobby();
        // The logout button shows only after the server has answered the app's check of the stored
        // temp password with Checked.
        App.until(() -> MainActivity.button_logout.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, MainActivity.button_login.getVisibility());
        assertEquals("alice", MainActivity.text_username.getText().toString());
    }

    @Test
    public void storedLoginThatFailsTheCheckIsCleared() throws Exception
    {
        // The server has issued no temp password yet, so "old" matches nothing and the check gets
        // CheckFailed.
        stored.edit().putString("username", "alice").putString("temp_password", "old").commit();
        App.lobby();
        // After a failed check the app writes empty strings to both keys rather than removing
        // them.
        App.until(() -> stored.getString("username", null).isEmpty());
        assertEquals("", stored.getString("temp_password", null));
        assertTrue(MainActivity.button_login.isEnabled());
        assertEquals(View.INVISIBLE, MainActivity.button_logout.getVisibility());
    }

    @Test
    public void loginWithAnEmptyFieldAsksNoServer() throws Exception
    {
        App.lobby();
        MainActivity.button_login.performClick();
        assertTrue(MainActivity.overlay_login.isShown());
        MainActivity.input_username.setText("alice");
        // With the password empty, the app shows the error itself.
        MainActivity.button_login_overlay.performClick();
        assertEquals("Password oder Username Falsch!", MainActivity.text_wrong.getText().toString());
        assertTrue(MainActivity.button_login_overlay.isEnabled());
        // The pause gives a request, had one been sent, time to reach the server before the check
        // that it never came.
        Thread.sleep(200);
        assertFalse(server.received.contains(">Login"));
    }

    @Test
    public void loginFailsOnAWrongPasswordAndStoresTheRightOne() throws Exception
    {
        MainActivity lobby = App.lobby().get();
        MainActivity.button_login.performClick();
        MainActivity.input_username.setText("alice");
        MainActivity.input_password.setText("wrong");
        MainActivity.button_login_overlay.performClick();
        App.until(() -> MainActivity.text_wrong.length() > 0);
        assertEquals("Password oder Username Falsch!", MainActivity.text_wrong.getText().toString());
        // After LoginFailed both fields are emptied, so the test types the user name and password
        // again.
        assertEquals("", MainActivity.input_username.getText().toString());
        assertEquals("", MainActivity.input_password.getText().toString());
        assertTrue(MainActivity.button_login_overlay.isEnabled());

        MainActivity.input_username.setText("alice");
        MainActivity.input_password.setText("secret");
        MainActivity.button_login_overlay.performClick();
        // A good login stores the login and restarts the app at Splash.
        App.restarted(lobby);
        assertEquals("alice", stored.getString("username", null));
        // The stored temp password is the random one the server sent, so it is not empty.
        assertFalse(stored.getString("temp_password", "").isEmpty());
    }

    @Test
    public void logoutAsksFirstAndClearsTheStoredLogin() throws Exception
    {
        storeLogin();
        MainActivity lobby = App.lobby().get();
        App.until(() -> MainActivity.button_logout.getVisibility() == View.VISIBLE);

        MainActivity.button_logout.performClick();
        assertTrue(MainActivity.overlay_logout.isShown());
        MainActivity.button_logout_cancel.performClick();
        assertFalse(MainActivity.overlay_logout.isShown());
        MainActivity.button_logout.performClick();
        // Back closes an open logout overlay and brings back the main layout, like Cancel.
        lobby.onBackPressed();
        assertFalse(MainActivity.overlay_logout.isShown());
        assertTrue(MainActivity.main_layout.isShown());

        MainActivity.button_logout.performClick();
        // Only after the confirmation are the stored values cleared and the app restarted.
        MainActivity.button_logout_accept.performClick();
        App.restarted(lobby);
        assertEquals("", stored.getString("username", null));
        assertEquals("", stored.getString("temp_password", null));
    }

    @Test
    public void registerLinkAndUsernameOpenWebPages() throws Exception
    {
        storeLogin();
        MainActivity lobby = App.lobby().get();
        MainActivity.text_register_link.performClick();
        Intent register = App.nextStarted(lobby);
        // The register link opens a fixed web page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        assertEquals("http://game-portal.example/registrierung/", register.getDataString());

        // The user name is only shown once the stored login has been checked, so the test waits
        // for that before clicking it.
        App.until(() -> MainActivity.button_logout.getVisibility() == View.VISIBLE);
        MainActivity.text_username.performClick();
        Intent statistics = App.nextStarted(lobby);
        assertEquals(Intent.ACTION_VIEW, statistics.getAction());
        assertTrue(statistics.getDataString().endsWith("statistiken/"));
    }

    @Test
    public void joiningARoom() throws Exception
    {
        MainActivity lobby = App.lobby().get();
        new App.Peer().join(3);
        new App.Peer().join(3);
        // Room 3 becomes full with a game running, and room 4 has one player.
        new App.Peer().join(4);
        App.until(() -> picture(MainActivity.text_raum3_isOpen) == R.drawable.kreuz_join
                && MainActivity.text_raum4_anz.getText().toString().equals("1/2"));

        // The lobby already shows room 3 as full, so the app logs its refusal and sends no
        // JOINRAUM3. That is why the server counts only the peers' two JOINRAUM3 lines.
        MainActivity.layout_raum3.performClick();
        App.until(() -> server.received.contains(".Client betreten Raum 3 verweigert"));

        // join waits for joinAccept, so room 4 is full before the app's click, while the lobby may
        // still show it as 1/2. The app therefore asks the server and gets joinDeny.
        new App.Peer().join(4);
        MainActivity.layout_raum4.performClick();
        // While the app waits for the answer, the rooms stay disabled. They are enabled again
        // after the denial.
        assertFalse(MainActivity.layout_raum1.isEnabled());
        App.until(() -> MainActivity.layout_raum1.isEnabled() && MainActivity.layout_raum5.isEnabled());
        // the peers sent two of each
        assertEquals(3, App.received(server, "JOINRAUM4"));
        assertEquals(2, App.received(server, "JOINRAUM3"));

        // Room 1 is empty, so the join is accepted and the app logs the request, sends JOINRAUM1
        // and starts GameActivity.
        MainActivity.layout_raum1.performClick();
        Intent game = App.nextStarted(lobby);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(server.received.containsAll(Arrays.asList(".Client will Raum 1 betreten", "JOINRAUM1")));
    }
}
