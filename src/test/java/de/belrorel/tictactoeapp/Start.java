/*
 * Builds one text report of the lobby after App.lobby has brought it up. The report has the
 * version, then for each of the five rooms its player count and the resource name of its picture,
 * then whether the login button is shown and enabled. The report is printed to standard output,
 * and App.stop in finally stops the server and waits for MainActivity's threads to end, even when
 * the lobby never shows.
 */
package de.belrorel.tictactoeapp;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

import static org.robolectric.Shadows.shadowOf;

// The start, not a test: runs the app in its host from the launcher activity against the
// stand-in server until the lobby shows, prints what the lobby shows and ends.
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        GameServer server = new GameServer();
        server.start();
        try
        {
            MainActivity lobby = App.lobby().get();
            StringBuilder shown = new StringBuilder("\nLobby, version " + MainActivity.version_number.getText() + "\n");
            TextView[] counts = {MainActivity.text_raum1_anz, MainActivity.text_raum2_anz, MainActivity.text_raum3_anz, MainActivity.text_raum4_anz, MainActivity.text_raum5_anz};
            TextView[] pictures = {MainActivity.text_raum1_isOpen, MainActivity.text_raum2_isOpen, MainActivity.text_raum3_isOpen, MainActivity.text_raum4_isOpen, MainActivity.text_raum5_isOpen};
            // counts and pictures use the same order, so index i is room i + 1.
            for (int i = 0; i < 5; i++)
                shown.append("Raum " + (i + 1) + ": " + counts[i].getText() + " "
                        + lobby.getResources().getResourceEntryName(shadowOf(pictures[i].getBackground()).getCreatedFromResId()) + "\n");
            shown.append("Login button " + (MainActivity.button_login.isShown() ? "shown" : "hidden") + (MainActivity.button_login.isEnabled() ? ", enabled" : ", disabled") + "\n");
            System.out.println(shown);
        } finally
        {
            App.stop(server);
        }
    }
}
