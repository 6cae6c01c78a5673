/*
 * Shows a networked tic-tac-toe board and updates it from text messages that the static methods
 * decode. onCreate takes the shared Connection from MainActivity, looks up every widget into
 * static fields, and gives each of the nine panes a click listener bound to its field number and
 * that connection. The static methods then place X/O symbols, change the turn, result and score
 * labels, colour the winning or drawn fields, clear the board and show or hide the loading
 * overlay. Leaving by back, either title button, pause or restart closes the connection and starts
 * the app's launch activity again.
 */
package de.belrorel.tictactoeapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.belrorel.tictactoeapp.functions.Connection;
import de.belrorel.tictactoeapp.functions.OnPaneClick;

import java.util.ArrayList;

public class GameActivity extends Activity {

    /**
     * Widgets are static so the static update methods can reach them without an activity instance;
     * they point at whichever GameActivity last ran init.
     */
    public static LinearLayout gamestage;
    public static FrameLayout overlay;
    public static TextView textView_time, textView_score, textView_isTurned, textView_overlay_text;
    public static Button button_backToTitleScreen, button_backToTitleScreen_overlay;
    public static ProgressBar progressBar;
    public static LinearLayout gamestage_pane_1, gamestage_pane_2, gamestage_pane_3, gamestage_pane_4, gamestage_pane_5, gamestage_pane_6, gamestage_pane_7, gamestage_pane_8, gamestage_pane_9;
    public static ImageView gamestage_image_1, gamestage_image_2, gamestage_image_3, gamestage_image_4, gamestage_image_5, gamestage_image_6, gamestage_image_7, gamestage_image_8, gamestage_image_9;
    public static RelativeLayout gamestage_top;
    /**
     * Holds the nine field images in field order, so field number n is at index n - 1.
     */
    static ArrayList<ImageView> imageViews;
    /**
     * Filled by makeSymbol the first time an X or an O is placed; until then each stays null and
     * no drawable state equals it.
     */
    static Drawable.ConstantState constantState_x, constantState_o;
    /**
     * The same Connection object as MainActivity.connection; it is closed on every way out of this
     * screen.
     */
    Connection connection;

    /**
     * init must run before setListener, because the listeners are attached to the pane fields that
     * init fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game2);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // MainActivity.connection must be set before this activity starts, or the closes and pane
        // listeners below hold null.
        connection = MainActivity.connection;

        init();
        setListener();
    }

    /**
     * The back key does not simply finish this screen; it closes the connection and brings the
     * app's launch activity to the front.
     */
    @Override
    public void onBackPressed() {
        connection.close();
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        // With CLEAR_TOP, if the launch activity is already in the task, the activities above it,
        // this one included, are removed.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * The connection is closed on every pause, so a game can't continue after the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        connection.close();
    }

    /**
     * Because onPause already closed the connection, returning to this screen starts the launch
     * activity again instead of resuming a game that can no longer talk to its peer.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Stage widgets are looked up inside gamestage; the overlay button, overlay text and progress
     * bar are looked up from the whole window.
     */
    private void init() {
        //Textviews, Buttons, Layouts
        gamestage = (LinearLayout) findViewById(R.id.gamestage);
        overlay = (FrameLayout) findViewById(R.id.overlay);
        gamestage_top = (RelativeLayout) gamestage.findViewById(R.id.gamestage_top);
        button_backToTitleScreen = (Button) gamestage.findViewById(R.id.button_backToTitleScreen);
        button_backToTitleScreen_overlay = (Button) this.findViewById(R.id.button_backToTitleScreen_overlay);
        textView_overlay_text = (TextView) this.findViewById(R.id.textView_overlay_text);
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

        gamestage_pane_1 = (LinearLayout) gamestage.findViewById(R.id.gamestage_pane_1);
        gamestage_pane_2 = (LinearLayout) gamestage.findViewById(R.id.gamestage_pane_2);
        gamestage_pane_3 = (LinearLayout) gamestage.findViewById(R.id.gamestage_pane_3);
        gamestage_pane_4 = (LinearLayout) gamestage.findViewById(R.id.gamestage_pane_4);
        gamestage_pane_5 = (LinearLayout) gamestage.findViewById(R.id.gamestage_pane_5);
        gamestage_pane_6 = (LinearLayout) gamestage.findViewById(R.id.gamestage_pane_6);
        gamestage_pane_7 = (LinearLayout) gamestage.findViewById(R.id.gamestage_pane_7);
        gamestage_pane_8 = (LinearLayout) gamestage.findViewById(R.id.gamestage_pane_8);
        gamestage_pane_9 = (LinearLayout) gamestage.findViewById(R.id.gamestage_pane_9);

        gamestage_image_1 = (ImageView) gamestage.findViewById(R.id.gamestage_image_1);
        gamestage_image_2 = (ImageView) gamestage.findViewById(R.id.gamestage_image_2);
        gamestage_image_3 = (ImageView) gamestage.findViewById(R.id.gamestage_image_3);
        gamestage_image_4 = (ImageView) gamestage.findViewById(R.id.gamestage_image_4);
        gamestage_image_5 = (ImageView) gamestage.findViewById(R.id.gamestage_image_5);
        gamestage_image_6 = (ImageView) gamestage.findViewById(R.id.gamestage_image_6);
        gamestage_image_7 = (ImageView) gamestage.findViewById(R.id.gamestage_image_7);
        gamestage_image_8 = (ImageView) gamestage.findViewById(R.id.gamestage_image_8);
        gamestage_image_9 = (ImageView) gamestage.findViewById(R.id.gamestage_image_9);

        // The add order must stay 1 to 9, since colorFields maps a field number to index field -
        // 1.
        imageViews = new ArrayList<>();
        imageViews.add(gamestage_image_1);
        imageViews.add(gamestage_image_2);
        imageViews.add(gamestage_image_3);
        imageViews.add(gamestage_image_4);
        imageViews.add(gamestage_image_5);
        imageViews.add(gamestage_image_6);
        imageViews.add(gamestage_image_7);
        imageViews.add(gamestage_image_8);
        imageViews.add(gamestage_image_9);

        textView_time = (TextView) gamestage.findViewById(R.id.textView_time);
        textView_isTurned = (TextView) gamestage.findViewById(R.id.textView_isTurned);
        textView_score = (TextView) gamestage.findViewById(R.id.textView_score);
    }

    /**
     * Both title buttons do the same as onBackPressed: close the connection, then start the launch
     * activity with CLEAR_TOP.
     */
    private void setListener() {
        button_backToTitleScreen_overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.close();
                Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        button_backToTitleScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.close();
                Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        // Each pane gets its own OnPaneClick built with its field number 1 to 9 and the shared
        // connection.
        gamestage_pane_1.setOnClickListener(new OnPaneClick(1, connection));
        gamestage_pane_2.setOnClickListener(new OnPaneClick(2, connection));
        gamestage_pane_3.setOnClickListener(new OnPaneClick(3, connection));
        gamestage_pane_4.setOnClickListener(new OnPaneClick(4, connection));
        gamestage_pane_5.setOnClickListener(new OnPaneClick(5, connection));
        gamestage_pane_6.setOnClickListener(new OnPaneClick(6, connection));
        gamestage_pane_7.setOnClickListener(new OnPaneClick(7, connection));
        gamestage_pane_8.setOnClickListener(new OnPaneClick(8, connection));
        gamestage_pane_9.setOnClickListener(new OnPaneClick(9, connection));
    }

    // Second character is the symbol (X or O), third the field number 1-9
    public static void makeSymbol(String in) {
        // Any exception, such as a null or too short string, is caught and printed, so a bad
        // message leaves the board unchanged.
        try {
            if (in.charAt(1) == 'X') {
                // For a message whose second character is 'X' and third '5', feld is 5 and field 5
                // gets the orange X.
                int feld = Character.getNumericValue(in.charAt(2));

                switch (feld) {
                    case 1:
                        gamestage_image_1.setImageResource(R.drawable.x_modern_orange);
                        // The constant state of the X drawable is kept so colorFields and
                        // colorAllFields can later tell an X field from an O field.
                        constantState_x = gamestage_image_1.getDrawable().getConstantState();
                        break;
                    case 2:
                        gamestage_image_2.setImageResource(R.drawable.x_modern_orange);
                        constantState_x = gamestage_image_2.getDrawable().getConstantState();
                        break;
                    case 3:
                        gamestage_image_3.setImageResource(R.drawable.x_modern_orange);
                        constantState_x = gamestage_image_3.getDrawable().getConstantState();
                        break;
                    case 4:
                        gamestage_image_4.setImageResource(R.drawable.x_modern_orange);
                        constantState_x = gamestage_image_4.getDrawable().getConstantState();
                        break;
                    case 5:
                        gamestage_image_5.setImageResource(R.drawable.x_modern_orange);
                        constantState_x = gamestage_image_5.getDrawable().getConstantState();
                        break;
                    case 6:
                        gamestage_image_6.setImageResource(R.drawable.x_modern_orange);
                        constantState_x = gamestage_image_6.getDrawable().getConstantState();
                        break;
                    case 7:
                        gamestage_image_7.setImageResource(R.drawable.x_modern_orange);
                        constantState_x = gamestage_image_7.getDrawable().getConstantState();
                        break;
                    case 8:
                        gamestage_image_8.setImageResource(R.drawable.x_modern_orange);
                        constantState_x = gamestage_image_8.getDrawable().getConstantState();
                        break;
                    case 9:
                        gamestage_image_9.setImageResource(R.drawable.x_modern_orange);
                        constantState_x = gamestage_image_9.getDrawable().getConstantState();
                        break;
                    // A non-digit third character gives -1 from getNumericValue, and a digit
                    // outside 1 to 9 also lands here, so nothing is drawn.
                    default:
                        break;
                }

            } else if (in.charAt(1) == 'O') {
                // A second character other than 'X' or 'O' places nothing.
                int feld = Character.getNumericValue(in.charAt(2));

                switch (feld) {
                    case 1:
                        gamestage_image_1.setImageResource(R.drawable.o_modern_orange);
                        constantState_o = gamestage_image_1.getDrawable().getConstantState();
                        break;
                    case 2:
                        gamestage_image_2.setImageResource(R.drawable.o_modern_orange);
                        constantState_o = gamestage_image_2.getDrawable().getConstantState();
                        break;
                    case 3:
                        gamestage_image_3.setImageResource(R.drawable.o_modern_orange);
                        constantState_o = gamestage_image_3.getDrawable().getConstantState();
                        break;
                    case 4:
                        gamestage_image_4.setImageResource(R.drawable.o_modern_orange);
                        constantState_o = gamestage_image_4.getDrawable().getConstantState();
                        break;
                    case 5:
                        gamestage_image_5.setImageResource(R.drawable.o_modern_orange);
                        constantState_o = gamestage_image_5.getDrawable().getConstantState();
                        break;
                    case 6:
                        gamestage_image_6.setImageResource(R.drawable.o_modern_orange);
                        constantState_o = gamestage_image_6.getDrawable().getConstantState();
                        break;
                    case 7:
                        gamestage_image_7.setImageResource(R.drawable.o_modern_orange);
                        constantState_o = gamestage_image_7.getDrawable().getConstantState();
                        break;
                    case 8:
                        gamestage_image_8.setImageResource(R.drawable.o_modern_orange);
                        constantState_o = gamestage_image_8.getDrawable().getConstantState();
                        break;
                    case 9:
                        gamestage_image_9.setImageResource(R.drawable.o_modern_orange);
                        constantState_o = gamestage_image_9.getDrawable().getConstantState();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes two message kinds: whole command strings such as "#YourTurn" in the switch, then the
     * result and score forms checked by character. activity is used only by "#NewGameCountdown"
     * and may be null otherwise.
     */
    public static void updateTopLabels(String in, final Activity activity) {
        // These cases match only the exact strings; any other text passes through the switch
        // untouched.
        switch (in) {
            case "#YourTurn":
                textView_isTurned.setText("Du bist dran");
                // The turn flag lives in MainActivity, so the turn state that other code reads
                // changes together with the label.
                MainActivity.isTurned = true;
                break;
            case "#NoYourTurn":
                textView_isTurned.setText("Dein Gegner spielt");
                MainActivity.isTurned = false;
                break;
            case "#ClearGame":
                // The overlay is shown before the fields are emptied, so the clearing happens
                // behind the loading screen.
                showOverlay();
                clearGame();
                break;
            case "#NewGameCountdown":

                // The countdown runs on a new thread so the sleeps don't block the caller; each
                // label change is posted back with runOnUiThread because widgets may only be
                // touched on the UI thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    textView_time.setText("neues Spiel in 3");
                                }
                            });

                            // Labels change at about 0, 1 and 2 seconds; the last text "neues
                            // Spiel in 1" stays until clearGame or a result message empties
                            // textView_time.
                            Thread.sleep(1000);
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    textView_time.setText("neues Spiel in 2");
                                }
                            });

                            Thread.sleep(1000);
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    textView_time.setText("neues Spiel in 1");
                                }
                            });

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                break;
        }
        // This check runs for every input, after the switch, so in must have at least two
        // characters or charAt throws. The command strings above have a letter in position 1 and
        // fall through here without effect.
        if (in.charAt(1) == '#') {
            // 'W', 'L' and 'U' show win, loss and draw and also clear the countdown text; any
            // other third character changes nothing.
            switch (in.charAt(2)) {
                case 'W':
                    textView_isTurned.setText("Du hast gewonnen");
                    textView_time.setText("");
                    break;
                case 'L':
                    textView_isTurned.setText("Du hast verloren");
                    textView_time.setText("");
                    break;
                case 'U':
                    textView_isTurned.setText("Keiner hat gewonnen");
                    textView_time.setText("");
                    break;
                default:
                    break;
            }
        } else if (in.charAt(1) == 'S') {
            // Takes single characters, so each score shows as one digit: a message with 'S' second
            // and then "3" and "1" shows "3 : 1".
            textView_score.setText(in.charAt(2) + " : " + in.charAt(3));
        }
    }

    /**
     * Position 2 picks the result and positions 3 to 5 hold the three field digits of the winning
     * line. After recolouring, the same string goes to updateTopLabels, which reads position 1 as
     * '#' and position 2 as the result to set the label. For example, with '#' at position 1 and
     * "W357" from position 2, fields 3, 5 and 7 turn green and "Du hast gewonnen" is shown.
     */
    public static void colWinner(final String in) {
        if (in.charAt(2) == 'W') {
            colorFields(in.charAt(2), Character.getNumericValue(in.charAt(3)), Character.getNumericValue(in.charAt(4)), Character.getNumericValue(in.charAt(5)));
            // Passing null is possible because a result string never matches "#NewGameCountdown",
            // the only case that uses activity.
            updateTopLabels(in, null);
        } else if (in.charAt(2) == 'L') {
            colorFields(in.charAt(2), Character.getNumericValue(in.charAt(3)), Character.getNumericValue(in.charAt(4)), Character.getNumericValue(in.charAt(5)));
            updateTopLabels(in, null);
        } else if (in.charAt(2) == 'U') {
            // A draw ('U') ignores any field digits and recolours the whole board.
            colorAllFields();
            updateTopLabels(in, null);
        }
    }

    /**
     * feld1 to feld3 must each be 1 to 9 and refer to filled fields; a 0 or a non-digit (-1) gives
     * an index outside the list.
     */
    private static void colorFields(Character c, Integer feld1, Integer feld2, Integer feld3) {

        // Field numbers are 1-based and the list is 0-based, so field 7 is imageViews.get(6).
        ImageView image1 = imageViews.get(feld1 - 1);
        ImageView image2 = imageViews.get(feld2 - 1);
        ImageView image3 = imageViews.get(feld3 - 1);

        switch (c) {
            case 'W':
                // A field is treated as X only when its drawable state equals the remembered X
                // state; every other filled field is recoloured as O. 'W' uses the green images
                // and 'L' the red ones.
                if (image1.getDrawable().getConstantState().equals(constantState_x))
                    image1.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.x_modern_gruen));
                else
                    image1.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.o_modern_gruen));

                if (image2.getDrawable().getConstantState().equals(constantState_x))
                    image2.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.x_modern_gruen));
                else
                    image2.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.o_modern_gruen));

                if (image3.getDrawable().getConstantState().equals(constantState_x))
                    image3.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.x_modern_gruen));
                else
                    image3.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.o_modern_gruen));
                break;
            // Same test as the 'W' case, but with the red images; any other c leaves all three
            // fields as they are.
            case 'L':
                if (image1.getDrawable().getConstantState().equals(constantState_x))
                    image1.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.x_modern_rot));
                else
                    image1.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.o_modern_rot));

                if (image2.getDrawable().getConstantState().equals(constantState_x))
                    image2.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.x_modern_rot));
                else
                    image2.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.o_modern_rot));

                if (image3.getDrawable().getConstantState().equals(constantState_x))
                    image3.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.x_modern_rot));
                else
                    image3.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.o_modern_rot));
                break;
        }
    }

    /**
     * Every one of the nine fields becomes yellow X or yellow O by the same constant-state test as
     * colorFields, so the board must be full when this runs.
     */
    private static void colorAllFields() {
        for (ImageView image : imageViews) {
            if (image.getDrawable().getConstantState().equals(constantState_x)) {
                image.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.x_modern_gelb));
            } else {
                image.setImageDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.o_modern_gelb));
            }
        }
    }

    private static void clearGame() {
        // A null drawable leaves the field empty. colorFields and colorAllFields must not run on
        // empty fields until makeSymbol fills them again.
        gamestage_image_1.setImageDrawable(null);
        gamestage_image_2.setImageDrawable(null);
        gamestage_image_3.setImageDrawable(null);
        gamestage_image_4.setImageDrawable(null);
        gamestage_image_5.setImageDrawable(null);
        gamestage_image_6.setImageDrawable(null);
        gamestage_image_7.setImageDrawable(null);
        gamestage_image_8.setImageDrawable(null);
        gamestage_image_9.setImageDrawable(null);
        // Also clears a countdown left over from "#NewGameCountdown".
        textView_time.setText("");
    }

    /**
     * INVISIBLE hides the overlay but keeps its space in the layout; the stage's title button is
     * enabled again for the running game.
     */
    public static void hideOverlay() {
        // beginDelayedTransition makes the following visibility change animate instead of
        // switching at once.
        TransitionManager.beginDelayedTransition(overlay);
        overlay.setVisibility(View.INVISIBLE);
        button_backToTitleScreen.setEnabled(true);
    }

    /**
     * Covers the stage with the loading text and disables the stage's title button, leaving only
     * the overlay's own title button active until hideOverlay runs.
     */
    public static void showOverlay() {
        TransitionManager.beginDelayedTransition(overlay);
        overlay.setVisibility(View.VISIBLE);
        textView_overlay_text.setText("Neues Spiel wird geladen");
        button_backToTitleScreen.setEnabled(false);

    }
}
