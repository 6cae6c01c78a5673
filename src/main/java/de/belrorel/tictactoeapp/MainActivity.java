/*
 * Runs the lobby screen: five rooms, each showing a player count and an open/closed icon, plus a
 * login overlay and a logout overlay that take turns with the main layout. onCreate loads the
 * stored credentials from shared preferences and binds every view before it attaches listeners. It
 * then opens a Connection on a worker thread, waits for it, sends a login check and starts a
 * refresher thread. Every few seconds the refresher posts button_reload to the UI thread. That
 * call sends "update", waits until doUpdateActivity is cleared or autoUpdate drops, and then
 * redraws the rooms from the static user_raum_N and raum_N_status fields. Showing an overlay sets
 * autoUpdate to false, which stops the refresher; hiding it starts a new one.
 */
package de.belrorel.tictactoeapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.belrorel.tictactoeapp.functions.Connection;
import de.belrorel.tictactoeapp.functions.OnRaumClick;

public class MainActivity extends Activity
{

    //VARIABLEN
    public static volatile boolean isConnectedToServer = false, doUpdateActivity = false;
    public static String version = "1.0.6", newestVersion;
    /**
     * ingame decides whether onStop closes the connection. autoUpdate keeps the refresher loop
     * alive: onCreate and main_layout_enable set it to true, and onPause and main_layout_disable
     * set it to false.
     */
    public static volatile boolean ingame, autoUpdate, isTurned;
    // the auto-updater that runs; one that a newer one has replaced ends
    static volatile Thread autoUpdater;

    static FrameLayout overlay_login, overlay_logout;

    /**
     * The rooms are numbered 1 to 5; these layouts receive the click listeners and are enabled or
     * disabled as a group.
     */
    public static FrameLayout layout_raum1, layout_raum2, layout_raum3, layout_raum4, layout_raum5, main_layout;
    public static TextView text_raum1_anz, text_raum2_anz, text_raum3_anz, text_raum4_anz, text_raum5_anz, text_raum1_isOpen, text_raum2_isOpen, text_raum3_isOpen, text_raum4_isOpen, text_raum5_isOpen, text_username, version_number;
    /**
     * user_raum_N is shown as "N/2". raum_N_status holds a drawable resource id, and
     * updateActivity only acts on arrow_join and kreuz_join.
     */
    public static int user_raum_1, user_raum_2, user_raum_3, user_raum_4, user_raum_5, raum_1_status, raum_2_status, raum_3_status, raum_4_status, raum_5_status;

    /**
     * Static reference to the running activity, used by the static updateActivity to reach
     * resources and by the refresher threads to post work to the UI thread.
     */
    public static Activity activity;
    public static SharedPreferences speicher_global, speicher_tictactoe;
    public static SharedPreferences.Editor editSpeicher_global, editSpeicher_tictactoe;
    /**
     * Assigned by the connect thread in onCreate and shared by the listeners, the login check and
     * sendDoUpdate.
     */
    public static Connection connection;


    //Overlays
    public static Button button_login, button_logout, button_login_overlay, button_logout_accept, button_logout_cancel;

    //Login
    static String username, temp_password;
    public static TextView text_wrong;
    static TextView text_register_link;
    public static EditText input_username, input_password;


    /**
     * Holds the "connectType" extra that the splash screen sets to "W-Lan" or "Mobil".
     */
    String connectType;

    /**
     * The order of steps matters: preferences, then views, then listeners, then the connection,
     * then the login check, and the refresher last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //EINSTELLUNGEN
        speicher_global = getApplicationContext().getSharedPreferences("GGEUser", MODE_PRIVATE);
        editSpeicher_global = speicher_global.edit();
        speicher_tictactoe = getApplicationContext().getSharedPreferences("TicTacToe_Settings", MODE_PRIVATE);
        editSpeicher_tictactoe = speicher_tictactoe.edit();


        //Variablen
        activity = this;
        // Reset on every start, so onStop closes the connection unless something sets ingame to
        // true in the meantime.
        ingame = false;
        connectType = getIntent().getStringExtra("connectType");
        // Both values are null if they were never stored, and "" after a logout, because logout
        // writes empty strings rather than removing the keys.
        username = speicher_global.getString("username", null);
        temp_password = speicher_global.getString("temp_password", null);

        //LAYOUT
        Thread layoutThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                initLayout();
            }
        });
        // initLayout runs on a separate thread, but join blocks onCreate until every view field is
        // bound, so setListener never sees a null view.
        layoutThread.start();
        try
        {
            layoutThread.join();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        //Listener
        setListener();

        // The socket is opened off the main thread, because Android rejects network calls on it;
        // the join below makes sure connection is assigned before the first message is sent.
        Thread conn = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                System.err.println("conn");
                connection = new Connection(Connection.SERVER_IP, 3003);
            }
        });
        conn.start();
        try
        {
            conn.join();
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // The login check goes out as three messages in a row, the command first and then the
        // stored username and password.
        connection.sendMessToServer(">CheckLogin");
        connection.sendMessToServer(username);
        connection.sendMessToServer(temp_password);
        // autoUpdate must be true before the thread starts, because the loop tests it before its
        // first pass and would otherwise end at once.
        autoUpdate = true;
        startAutoUpdater();
    }

    @Override
    protected void onStop()
    {
        // While ingame is true the connection stays open across the stop; otherwise it is closed.
        if (!ingame)
        {
            connection.close();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {

        // Back closes whichever overlay is shown and brings back the main layout. Re-enabling the
        // main layout also starts a delayed refresher. With no overlay shown, the default back
        // behaviour runs.
        if (overlay_login.isShown())
        {
            TransitionManager.beginDelayedTransition(overlay_login);
            overlay_login.setVisibility(View.INVISIBLE);
            TransitionManager.beginDelayedTransition(main_layout);
            main_layout.setVisibility(View.VISIBLE);
            overlay_login_disable();
            main_layout_enable();
        } else if (overlay_logout.isShown())
        {
            TransitionManager.beginDelayedTransition(overlay_logout);
            overlay_logout.setVisibility(View.INVISIBLE);
            TransitionManager.beginDelayedTransition(main_layout);
            main_layout.setVisibility(View.VISIBLE);
            overlay_logout_disable();
            main_layout_enable();
        } else
        {
            super.onBackPressed();
        }
    }


    @Override
    protected void onRestart()
    {
        // On every restart the app's launch activity is started with CLEAR_TOP, so returning to
        // this screen goes through a fresh launch.
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

        super.onRestart();
    }


    @Override
    protected void onPause()
    {
        // Stops the refresher: its loop ends at its next check of autoUpdate.
        autoUpdate = false;
        super.onPause();
    }

    /*
     *INITIALICE LAYOUT
     */
    private void initLayout()
    {
        // Only binds views. The five room statuses start as kreuz_join, so until new data arrives
        // every room shows that icon.
        main_layout = (FrameLayout) findViewById(R.id.main_layout);
        overlay_login = (FrameLayout) findViewById(R.id.overlay_login);
        input_username = (EditText) findViewById(R.id.input_username);
        input_password= (EditText) findViewById(R.id.input_password);
        text_wrong = (TextView) findViewById(R.id.text_wrong);
        text_register_link = (TextView) findViewById(R.id.text_register_link);
        button_login_overlay = (Button) findViewById(R.id.button_login_overlay);
        overlay_logout = (FrameLayout) findViewById(R.id.overlay_logout);
        button_logout_accept = (Button) findViewById(R.id.button_logout_accept);
        button_logout_cancel = (Button) findViewById(R.id.button_logout_cancel);
        text_username = (TextView) findViewById(R.id.text_username);
        version_number = (TextView) findViewById(R.id.version_number);


        button_login = (Button) findViewById(R.id.button_login);
        button_logout = (Button) findViewById(R.id.button_logout);

        layout_raum1 = (FrameLayout) findViewById(R.id.layout_raum1);
        layout_raum2 = (FrameLayout) findViewById(R.id.layout_raum2);
        layout_raum3 = (FrameLayout) findViewById(R.id.layout_raum3);
        layout_raum4 = (FrameLayout) findViewById(R.id.layout_raum4);
        layout_raum5 = (FrameLayout) findViewById(R.id.layout_raum5);

        text_raum1_anz = (TextView) findViewById(R.id.text_raum1_anz);
        text_raum2_anz = (TextView) findViewById(R.id.text_raum2_anz);
        text_raum3_anz = (TextView) findViewById(R.id.text_raum3_anz);
        text_raum4_anz = (TextView) findViewById(R.id.text_raum4_anz);
        text_raum5_anz = (TextView) findViewById(R.id.text_raum5_anz);

        text_raum1_isOpen = (TextView) findViewById(R.id.text_raum1_isOpen);
        text_raum2_isOpen = (TextView) findViewById(R.id.text_raum2_isOpen);
        text_raum3_isOpen = (TextView) findViewById(R.id.text_raum3_isOpen);
        text_raum4_isOpen = (TextView) findViewById(R.id.text_raum4_isOpen);
        text_raum5_isOpen = (TextView) findViewById(R.id.text_raum5_isOpen);
        raum_1_status = R.drawable.kreuz_join;
        raum_2_status = R.drawable.kreuz_join;
        raum_3_status = R.drawable.kreuz_join;
        raum_4_status = R.drawable.kreuz_join;
        raum_5_status = R.drawable.kreuz_join;
    }

    /*
     *LISTENERS
     */
    public void setListener()
    {

        // Each room gets its own listener, built with its room number, the connection and this
        // activity.
        layout_raum1.setOnClickListener(new OnRaumClick(1, connection, MainActivity.this));
        layout_raum2.setOnClickListener(new OnRaumClick(2, connection, MainActivity.this));
        layout_raum3.setOnClickListener(new OnRaumClick(3, connection, MainActivity.this));
        layout_raum4.setOnClickListener(new OnRaumClick(4, connection, MainActivity.this));
        layout_raum5.setOnClickListener(new OnRaumClick(5, connection, MainActivity.this));

        button_login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                System.err.println("TRANSITION");
                TransitionManager.beginDelayedTransition(overlay_login);
                overlay_login.setVisibility(View.VISIBLE);
                TransitionManager.beginDelayedTransition(main_layout);
                main_layout.setVisibility(View.INVISIBLE);
                // Enabling the overlay and disabling the main layout also sets autoUpdate to
                // false, so refreshing stops while the login form is open.
                overlay_login_enable();
                main_layout_disable();
            }
        });

        button_login_overlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button is disabled at once to block repeated taps. It is enabled again only
                // when validation fails here; after a send it stays disabled.
                button_login_overlay.setEnabled(false);
                // Trimmed text is used only for the emptiness check, so "   " is rejected, but "
                // bob" is sent as " bob", untrimmed.
                if (!(input_username.getText().toString().trim().equals("")))
                {
                    if (!(input_password.getText().toString().trim().equals("")))
                    {
                        // Appending the Editable to an empty string turns it into a plain String
                        // before it is sent.
                        String username = "";
                        String password = "";
                        username += input_username.getText();
                        password += input_password.getText();
                        // Same three-message pattern as the login check in onCreate, with the
                        // ">Login" command instead.
                        connection.sendMessToServer(">Login");
                        connection.sendMessToServer(username);
                        connection.sendMessToServer(password);
                    }
                    else
                    {
                        text_wrong.setText("Password oder Username Falsch!");
                        button_login_overlay.setEnabled(true);
                    }
                }
                else
                {
                    text_wrong.setText("Password oder Username Falsch!");
                    button_login_overlay.setEnabled(true);
                }
            }
        });

        text_register_link.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Uri uri = Uri.parse( "http://game-portal.example/registrierung/" );
                Intent webintent = new Intent( Intent.ACTION_VIEW, uri );
                startActivity( webintent );
            }
        });

        text_username.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The statistics page opens only while button_logout is visible; otherwise the tap
                // does nothing.
                if (button_logout.getVisibility() == View.VISIBLE)
                {
                    Uri uri = Uri.parse( "http://game-portal.example/login/?link=http://game-portal.example/statistiken/" );
                    Intent webintent = new Intent( Intent.ACTION_VIEW, uri );
                    startActivity( webintent );
                }
            }
        });

        button_logout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                System.err.println("TRANSITION");
                TransitionManager.beginDelayedTransition(overlay_logout);
                overlay_logout.setVisibility(View.VISIBLE);
                TransitionManager.beginDelayedTransition(main_layout);
                main_layout.setVisibility(View.INVISIBLE);
                overlay_logout_enable();
                main_layout_disable();
            }
        });

        button_logout_accept.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The credentials are overwritten with empty strings, and commit writes them
                // synchronously, so the relaunch below already reads the cleared values.
                editSpeicher_global.putString("username", "");
                editSpeicher_global.putString("temp_password", "");
                editSpeicher_global.commit();

                // Relaunches the app through its launch intent with CLEAR_TOP, so the screen
                // starts again from the beginning.
                Intent i = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        button_logout_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel undoes the logout overlay exactly as back does, which also restarts the
                // refresher.
                TransitionManager.beginDelayedTransition(overlay_logout);
                overlay_logout.setVisibility(View.INVISIBLE);
                TransitionManager.beginDelayedTransition(main_layout);
                main_layout.setVisibility(View.VISIBLE);
                overlay_logout_disable();
                main_layout_enable();
            }
        });
    }


    /**
     * Static, so it can be called without an instance. It only toggles the five rooms, unlike
     * main_layout_disable, which also touches button_login and the refresher.
     */
    public static void raumClickDisable()
    {
        layout_raum1.setEnabled(false);
        layout_raum2.setEnabled(false);
        layout_raum3.setEnabled(false);
        layout_raum4.setEnabled(false);
        layout_raum5.setEnabled(false);
    }

    public static void raumClickEnable()
    {
        layout_raum1.setEnabled(true);
        layout_raum2.setEnabled(true);
        layout_raum3.setEnabled(true);
        layout_raum4.setEnabled(true);
        layout_raum5.setEnabled(true);
    }

    /**
     * Runs on the UI thread when the refresher posts it. It flags a pending update and asks the
     * server for it, then spins until doUpdateActivity turns false or autoUpdate turns false.
     * After that it redraws from whatever values the room fields hold at that moment.
     */
    public void button_reload()
    {
        doUpdateActivity = true;
        sendDoUpdate();
        while (doUpdateActivity && autoUpdate)
        {
            //nix tun
            System.out.println(".");
        }
        updateActivity();
    }

    //REQUEST INTENTIONS
    public static void sendDoUpdate()
    {
        // Asks the server for fresh room data by sending the single line "update".
        connection.sendMessToServer("update");
    }

    /**
     * autoUpdate is set to true before the new refresher starts; otherwise its loop would exit at
     * once. Any older refresher ends because autoUpdater no longer points to it.
     */
    private void main_layout_enable()
    {
        layout_raum1.setEnabled(true);
        layout_raum2.setEnabled(true);
        layout_raum3.setEnabled(true);
        layout_raum4.setEnabled(true);
        layout_raum5.setEnabled(true);
        button_login.setEnabled(true);
        autoUpdate = true;
        startAutoUpdater_withStartDelay();
    }

    /**
     * Setting autoUpdate to false ends the running refresher at its next loop check and also
     * releases a button_reload that is still waiting.
     */
    private void main_layout_disable()
    {
        layout_raum1.setEnabled(false);
        layout_raum2.setEnabled(false);
        layout_raum3.setEnabled(false);
        layout_raum4.setEnabled(false);
        layout_raum5.setEnabled(false);
        button_login.setEnabled(false);
        autoUpdate = false;
    }

    private void overlay_login_enable()
    {
        button_login_overlay.setEnabled(true);
        text_register_link.setEnabled(true);
        input_username.setEnabled(true);
        input_password.setEnabled(true);
    }

    private void overlay_login_disable()
    {
        button_login_overlay.setEnabled(false);
        text_register_link.setEnabled(false);
        input_username.setEnabled(false);
        input_password.setEnabled(false);
    }

    private void overlay_logout_enable()
    {
        button_logout_accept.setEnabled(true);
        button_logout_cancel.setEnabled(true);
    }

    private void overlay_logout_disable()
    {
        button_logout_accept.setEnabled(false);
        button_logout_cancel.setEnabled(false);
    }


    //SHOW ROOM INFOS
    public static void updateActivity()
    {

        text_raum1_anz.setText(user_raum_1 + "/2");
        text_raum2_anz.setText(user_raum_2 + "/2");
        text_raum3_anz.setText(user_raum_3 + "/2");
        text_raum4_anz.setText(user_raum_4 + "/2");
        text_raum5_anz.setText(user_raum_5 + "/2");


        // The case labels work because R.drawable ids are compile-time constants here. A status
        // that is neither arrow_join nor kreuz_join leaves the current background unchanged.
        switch (raum_1_status)
        {
            case R.drawable.arrow_join:
                text_raum1_isOpen.setBackground(activity.getResources().getDrawable(R.drawable.arrow_join));
                break;
            case R.drawable.kreuz_join:
                text_raum1_isOpen.setBackground(activity.getResources().getDrawable(R.drawable.kreuz_join));
                break;
        }
        switch (raum_2_status)
        {
            case R.drawable.arrow_join:
                text_raum2_isOpen.setBackground(activity.getResources().getDrawable(R.drawable.arrow_join));
                break;
            case R.drawable.kreuz_join:
                text_raum2_isOpen.setBackground(activity.getResources().getDrawable(R.drawable.kreuz_join));
                break;
        }
        switch (raum_3_status)
        {
            case R.drawable.arrow_join:
                text_raum3_isOpen.setBackground(activity.getResources().getDrawable(R.drawable.arrow_join));
                break;
            case R.drawable.kreuz_join:
                text_raum3_isOpen.setBackground(activity.getResources().getDrawable(R.drawable.kreuz_join));
                break;
        }
        switch (raum_4_status)
        {
            case R.drawable.arrow_join:
                text_raum4_isOpen.setBackground(activity.getResources().getDrawable(R.drawable.arrow_join));
                break;
            case R.drawable.kreuz_join:
                text_raum4_isOpen.setBackground(activity.getResources().getDrawable(R.drawable.kreuz_join));
                break;
        }
        switch (raum_5_status)
        {
            case R.drawable.arrow_join:
                text_raum5_isOpen.setBackground(activity.getResources().getDrawable(R.drawable.arrow_join));
                break;
            case R.drawable.kreuz_join:
                text_raum5_isOpen.setBackground(activity.getResources().getDrawable(R.drawable.kreuz_join));
                break;
        }
    }

    /**
     * Loops for as long as autoUpdate is true and this thread is still the registered autoUpdater.
     * It posts a reload at once and then every 3000 ms. Registering before start ensures the first
     * identity check passes, and a later start replaces the registration so the older thread stops
     * after its current sleep.
     */
    public void startAutoUpdater()
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (autoUpdate && autoUpdater == Thread.currentThread())
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            button_reload();
                        }
                    });
                    try
                    {
                        Thread.sleep(3000);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        autoUpdater = t;
        t.start();
    }

    /**
     * Works like startAutoUpdater but sleeps 500 ms before each reload. The first reload therefore
     * comes 500 ms after the start, and later ones follow every 3500 ms.
     */
    public void startAutoUpdater_withStartDelay()
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (autoUpdate && autoUpdater == Thread.currentThread())
                {
                    try
                    {
                        Thread.sleep(500);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            button_reload();
                        }
                    });
                    try
                    {
                        Thread.sleep(3000);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
        autoUpdater = t;
        t.start();
    }

}
