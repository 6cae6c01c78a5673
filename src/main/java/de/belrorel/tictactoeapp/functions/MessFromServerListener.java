/*
 * Runs on the thread that Connection starts and reads server lines in an endless loop, matching
 * each line against fixed commands and then against its first character. Several commands are
 * followed by a fixed number of extra lines that are read right away, so the server must send them
 * in that order. Results land in static fields and views of MainActivity and GameActivity. View
 * changes are posted with runOnUiThread, and some commands reply through the same Connection. The
 * loop ends when the server sends END or when any exception is thrown.
 */
package de.belrorel.tictactoeapp.functions;

import android.content.Intent;
import android.transition.TransitionManager;
import android.view.View;

import de.belrorel.tictactoeapp.GameActivity;
import de.belrorel.tictactoeapp.MainActivity;
import de.belrorel.tictactoeapp.R;

import java.io.BufferedReader;

public class MessFromServerListener implements Runnable {

    BufferedReader reader;
    Connection connection;

    public MessFromServerListener(BufferedReader reader, Connection connection) {
        this.reader = reader;
        this.connection = connection;
    }

    public void run() {
        try {
            while (true) {
                // At end of stream readLine returns null, so the equals call below throws and
                // control passes to the catch block, which closes the connection.
                final String message = reader.readLine();
                System.err.println("Mess: " + message);
                // Exact matches are checked before the prefix tests further down, so a command
                // line is never treated as a move; lines that match nothing are skipped.
                if(message.equals("echo")) {
                    connection.sendMessToServer("echo");
                }
                else if(message.equals("END")){
                    // The connection is closed before the app's launch intent is started with
                    // FLAG_ACTIVITY_CLEAR_TOP, and the return ends this thread.
                    connection.close();
                    Intent i = MainActivity.activity.getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(MainActivity.activity.getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MainActivity.activity.startActivity(i);
                    return;
                }
                else if (message.equals("AcceptUpdate")) {
                    // AcceptUpdate is followed by ten lines read in place: five status words for
                    // rooms 1 to 5, then five user counts. ready or waiting maps to arrow_join,
                    // closed or ingame to kreuz_join, and any other word leaves the earlier
                    // drawable; for example, waiting on the second line sets raum_2_status to
                    // arrow_join, which OnRaumClick needs before it sends a join.
                    String raum_1_status_string = reader.readLine();
                    if (raum_1_status_string.equals("ready") || raum_1_status_string.equals("waiting")) {
                        MainActivity.raum_1_status = R.drawable.arrow_join;
                    } else if (raum_1_status_string.equals("closed") || raum_1_status_string.equals("ingame")) {
                        MainActivity.raum_1_status = R.drawable.kreuz_join;
                    }

                    String raum_2_status_string = reader.readLine();
                    if (raum_2_status_string.equals("ready") || raum_2_status_string.equals("waiting")) {
                        MainActivity.raum_2_status = R.drawable.arrow_join;
                    } else if (raum_2_status_string.equals("closed") || raum_2_status_string.equals("ingame")) {
                        MainActivity.raum_2_status = R.drawable.kreuz_join;
                    }

                    String raum_3_status_string = reader.readLine();
                    if (raum_3_status_string.equals("ready") || raum_3_status_string.equals("waiting")) {
                        MainActivity.raum_3_status = R.drawable.arrow_join;
                    } else if (raum_3_status_string.equals("closed") || raum_3_status_string.equals("ingame")) {
                        MainActivity.raum_3_status = R.drawable.kreuz_join;
                    }

                    String raum_4_status_string = reader.readLine();
                    if (raum_4_status_string.equals("ready") || raum_4_status_string.equals("waiting")) {
                        MainActivity.raum_4_status = R.drawable.arrow_join;
                    } else if (raum_4_status_string.equals("closed") || raum_4_status_string.equals("ingame")) {
                        MainActivity.raum_4_status = R.drawable.kreuz_join;
                    }

                    String raum_5_status_string = reader.readLine();
                    if (raum_5_status_string.equals("ready") || raum_5_status_string.equals("waiting")) {
                        MainActivity.raum_5_status = R.drawable.arrow_join;
                    } else if (raum_5_status_string.equals("closed") || raum_5_status_string.equals("ingame")) {
                        MainActivity.raum_5_status = R.drawable.kreuz_join;
                    }

                    // Each count must be a decimal integer: "3" gives 3, while a non-numeric line
                    // throws NumberFormatException and ends the loop through the catch block.
                    MainActivity.user_raum_1 = Integer.valueOf(reader.readLine());
                    MainActivity.user_raum_2 = Integer.valueOf(reader.readLine());
                    MainActivity.user_raum_3 = Integer.valueOf(reader.readLine());
                    MainActivity.user_raum_4 = Integer.valueOf(reader.readLine());
                    MainActivity.user_raum_5 = Integer.valueOf(reader.readLine());

                    // The main layout is revealed only after all ten lines are stored, with a
                    // delayed transition animating the change on the UI thread.
                    MainActivity.doUpdateActivity = false;
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TransitionManager.beginDelayedTransition(MainActivity.main_layout);
                            MainActivity.main_layout.setVisibility(View.VISIBLE);
                        }
                    });

                } else if (message.equals("Connect")) {
                    // Connect is followed by two lines: the first is kept in newestVersion, the
                    // second is read and dropped so the next pass does not take it for a command.
                    MainActivity.newestVersion = reader.readLine();
                    reader.readLine();
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The label shows MainActivity.version, not the newestVersion just
                            // read.
                            MainActivity.version_number.setText(MainActivity.version);
                        }
                    });
                    MainActivity.isConnectedToServer = true;
                    connection.sendMessToServer("TicTac");
                } else if (message.equals("GameStart")) {
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.hideOverlay();
                        }
                    });
                } else if (message.equals("joinAccept")) {
                    // joinAccept starts GameActivity and finishes MainActivity directly from this
                    // thread, without runOnUiThread.
                    MainActivity.ingame = true;
                    Intent Weiterleitung = new Intent(MainActivity.activity, GameActivity.class);
                    MainActivity.activity.startActivity(Weiterleitung);
                    MainActivity.activity.finish();
                } else if (message.equals("joinDeny")) {
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Undoes the raumClickDisable that OnRaumClick calls when it sends a
                            // join request.
                            MainActivity.raumClickEnable();
                        }
                    });
                } else if(message.charAt(0) == '>'){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GameActivity.makeSymbol(message);
                        }
                    });

                }else if(message.charAt(0) == '#' ){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A second '#' selects colWinner, so "##..." goes there and "#..."
                            // goes to updateTopLabels; this test runs inside the posted task, on
                            // the UI thread.
                            if( message.charAt(1) == '#'){
                                GameActivity.colWinner(message);
                            } else{
                                GameActivity.updateTopLabels(message, MainActivity.activity);
                            }
                        }
                    });
                }else if(message.equals("Login")){
                    // Login is followed by the username and then a temporary password; both are
                    // stored and committed before the app's launch intent is posted to the UI
                    // thread.
                    String username = reader.readLine();
                    String temp_password = reader.readLine();

                    MainActivity.editSpeicher_global.putString("username", username);
                    MainActivity.editSpeicher_global.putString("temp_password", temp_password);
                    MainActivity.editSpeicher_global.commit();

                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = MainActivity.activity.getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(MainActivity.activity.getBaseContext().getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            MainActivity.activity.startActivity(i);
                        }
                    });

                }else if(message.equals("LoginFailed")){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-enables the overlay's login button, clears both inputs and shows
                            // the error text.
                            MainActivity.button_login_overlay.setEnabled(true);

                            MainActivity.input_username.setText("");
                            MainActivity.input_password.setText("");
                            MainActivity.text_wrong.setText("Password oder Username Falsch!");
                        }
                    });
                }else if( message.equals("Checked")){
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.button_login.setVisibility(View.INVISIBLE);
                            MainActivity.button_logout.setVisibility(View.VISIBLE);
                            MainActivity.button_logout.setEnabled(true);

                            // Shows the stored username, or an empty string if none was saved.
                            MainActivity.text_username.setText(MainActivity.speicher_global.getString("username", ""));
                        }
                    });
                }else if(message.equals("CheckFailed")){
                    // Both stored credentials are overwritten with empty strings rather than
                    // removed, then the login button is enabled again.
                    MainActivity.editSpeicher_global.putString("username", "");
                    MainActivity.editSpeicher_global.putString("temp_password", "");
                    MainActivity.editSpeicher_global.commit();

                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.button_login.setEnabled(true);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception, whether from readLine, a parse or a missing line, lands here:
            // autoUpdate is cleared, the connection is closed and this thread then ends.
            e.printStackTrace();
            MainActivity.autoUpdate = false;
            connection.close();
        }
    }

}
