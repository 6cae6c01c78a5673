/*
 * Click listener for one of five rooms, numbered 1 to 5. On a click it checks the room's status
 * drawable, which MessFromServerListener sets from AcceptUpdate. arrow_join means a join is
 * allowed, so it sends an informational line starting with '.', then JOINRAUMn, and calls
 * raumClickDisable; any other value sends only the informational line. A room number outside 1 to
 * 5 matches no case, so the click does nothing.
 */
package de.belrorel.tictactoeapp.functions;

import android.app.Activity;
import android.view.View;

import de.belrorel.tictactoeapp.MainActivity;
import de.belrorel.tictactoeapp.R;

public class OnRaumClick implements View.OnClickListener {
    int RaumNummer;
    Connection connection;
    Activity activity;

    public OnRaumClick(int RaumNummer, Connection connection, Activity activity){
        this.RaumNummer = RaumNummer;
        this.connection = connection;
        this.activity = activity;
    }

    public void onClick(View view) {
        // The five cases differ only in the room number and the status field they read.
        switch (RaumNummer) {
            case 1:
                // For example, room 3 with raum_3_status set to arrow_join sends the dot line and
                // then JOINRAUM3, in that order over the same writer.
                if (MainActivity.raum_1_status == R.drawable.arrow_join) {
                    MainActivity.connection.sendMessToServer(".Client will Raum 1 betreten");
                    MainActivity.connection.sendMessToServer("JOINRAUM1");
                    System.err.println("ready/waiting");
                    // Clicks stay disabled until the server answers: joinDeny calls
                    // raumClickEnable, while joinAccept moves to GameActivity.
                    MainActivity.raumClickDisable();
                } else {
                    // Reached for kreuz_join or any other value; no join request is sent.
                    MainActivity.connection.sendMessToServer(".Client betreten Raum 1 verweigert");
                    System.err.println("closed/ingame");
                }
                break;
            case 2:
                if (MainActivity.raum_2_status == R.drawable.arrow_join) {
                    MainActivity.connection.sendMessToServer(".Client will Raum 2 betreten");
                    MainActivity.connection.sendMessToServer("JOINRAUM2");
                    System.err.println("ready/waiting");
                    MainActivity.raumClickDisable();
                } else {
                    System.err.println("closed/ingame");
                    MainActivity.connection.sendMessToServer(".Client betreten Raum 2 verweigert");
                }
                break;
            case 3:
                if (MainActivity.raum_3_status == R.drawable.arrow_join) {
                    MainActivity.connection.sendMessToServer(".Client will Raum 3 betreten");
                    MainActivity.connection.sendMessToServer("JOINRAUM3");
                    System.err.println("ready/waiting");
                    MainActivity.raumClickDisable();
                } else {
                    System.err.println("closed/ingame");
                    MainActivity.connection.sendMessToServer(".Client betreten Raum 3 verweigert");
                }
                break;
            case 4:
                if (MainActivity.raum_4_status == R.drawable.arrow_join) {
                    MainActivity.connection.sendMessToServer(".Client will Raum 4 betreten");
                    MainActivity.connection.sendMessToServer("JOINRAUM4");
                    System.err.println("ready/waiting");
                    MainActivity.raumClickDisable();
                } else {
                    System.err.println("closed/ingame");
                    MainActivity.connection.sendMessToServer(".Client betreten Raum 4 verweigert");
                }
                break;
            case 5:
                if (MainActivity.raum_5_status == R.drawable.arrow_join) {
                    MainActivity.connection.sendMessToServer(".Client will Raum 5 betreten");
                    MainActivity.connection.sendMessToServer("JOINRAUM5");
                    System.err.println("ready/waiting");
                    MainActivity.raumClickDisable();
                } else {
                    System.err.println("closed/ingame");
                    MainActivity.connection.sendMessToServer(".Client betreten Raum 5 verweigert");
                }
                break;
        }
    }
}
