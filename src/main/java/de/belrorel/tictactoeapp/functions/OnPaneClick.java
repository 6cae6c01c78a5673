/*
 * Click listener for one board field: only while MainActivity.isTurned is true does it send '*'
 * plus the field number, so field 4 sends "*4".
 */
package de.belrorel.tictactoeapp.functions;

import android.view.View;

import de.belrorel.tictactoeapp.MainActivity;

public class OnPaneClick implements View.OnClickListener {

    int feld;
    Connection connection;

    public OnPaneClick(Integer feld, Connection connection){
        this.feld = feld;
        this.connection = connection;
    }

    public void onClick(View view) {
        if (MainActivity.isTurned)
            connection.sendMessToServer("*" + feld);
    }
}
