/*
 * Starts the app as the launcher does and checks where Splash sends it: to the lobby when WIFI is
 * connected and a GameServer listens, and to NoConnection, with the reason shown, when either is
 * missing.
 */
package de.belrorel.tictactoeapp;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashTest
{
    @Test
    public void withNetworkAndServerItSendsCloseAndOpensTheLobby() throws Exception
    {
        GameServer server = new GameServer();
        server.start();
        try
        {
            App.network(true);
            Intent next = App.nextStarted(App.launch());
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // App.network(true) reports WIFI as connected and MOBILE as not, so Splash passes
            // "W-Lan" as the connection type.
            assertEquals("W-Lan", next.getStringExtra("connectType"));
            // The app's first connection ends with CLOSE, which GameServer records before it stops
            // reading that client.
            assertTrue(server.received.contains("CLOSE"));
        } finally
        {
            // Stopped in finally so that port 3003 is free again even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void withoutServerOrNetworkItTellsWhy() throws Exception
    {
        // No server is started in this test, so the network is up and only the server is missing.
        App.network(true);
        assertEquals("No Server Connection", reason(App.launch()));
        App.network(false);
        assertEquals("No Internet Connection", reason(App.launch()));
    }

    private static String reason(Activity splash) throws Exception
    {
        // The reason is shown by the activity Splash asks for, so the test starts it from that
        // intent.
        Activity next = App.open(App.nextStarted(splash)).get();
        return ((TextView) next.findViewById(R.id.text)).getText().toString();
    }
}
