/*
 * Decides where the app goes at startup. A worker thread first checks whether a Wi-Fi or mobile
 * network is connected; if neither is, it opens NoConnection with the reason
 * "NoInternetConnection". Otherwise a second thread probes the server: it connects with a 6-second
 * timeout, sends "CLOSE", closes the socket and waits 1.5 seconds. On success it forwards to
 * MainActivity with the connection type, and on any exception it forwards to NoConnection with
 * "NoServerConnection". Each path finishes the splash so back does not return to it.
 */
package de.belrorel.tictactoeapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.WindowManager;

import de.belrorel.tictactoeapp.functions.Connection;

import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Splash extends Activity
{

    /**
     * Stays null until a connected network is found, then holds "W-Lan" or "Mobil" and is passed
     * on to MainActivity as an extra.
     */
    String connectType;

    /**
     * The probe socket is used only to test reachability; MainActivity opens its own connection
     * later.
     */
    Socket client;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Thread splashThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // Every matching connected entry overwrites connectType, so if both Wi-Fi and
                // mobile are connected, the one that comes later in the array wins.
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                for (NetworkInfo NI : netInfo)
                {
                    if (NI.getTypeName().equalsIgnoreCase("WIFI"))
                        if (NI.isConnected())
                            connectType = "W-Lan";
                    if (NI.getTypeName().equalsIgnoreCase("MOBILE"))
                        if (NI.isConnected())
                            connectType = "Mobil";
                }
                // A null value here means no entry of type WIFI or MOBILE reported a connection.
                if (connectType == null)
                {
                    connectType = "Kein Internet";
                    Intent Weiterleitung = new Intent(Splash.this, NoConnection.class);
                    Weiterleitung.putExtra("CancelType", "NoInternetConnection");
                    startActivity(Weiterleitung);
                    finish();
                } else
                {
                    System.err.println("Hier schon?!?!??!?!?!ß");
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            try
                            {
                                client = new Socket();
                                // The connect call gives up after 6000 ms. A timeout, a refused
                                // connection or any other exception in this block goes to the
                                // catch, which reports "NoServerConnection".
                                client.connect(new InetSocketAddress(Connection.SERVER_IP, 3003),6000);
                                PrintWriter writer = new PrintWriter(client.getOutputStream());
                                // The probe only sends a "CLOSE" line and disconnects at once; no
                                // reply is read.
                                writer.write("CLOSE\n");
                                writer.flush();
                                writer.close();
                                client.close();
                                // Starting a thread that sleeps 1500 ms and joining it pauses the
                                // probe thread for about 1.5 seconds before it forwards, which
                                // keeps the splash screen on display.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            Thread.sleep(1500);
                                        } catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                t.start();
                                t.join();
                                Intent Weiterleitung = new Intent(Splash.this, MainActivity.class);
                                Weiterleitung.putExtra("connectType", connectType);
                                Weiterleitung.putExtra("isUpdate", false);
                                startActivity(Weiterleitung);
                                // Finishing the splash keeps it out of the back stack, so back
                                // from the lobby does not land here.
                                finish();
                            } catch (Exception e)
                            {
                                Intent Weiterleitung = new Intent(Splash.this, NoConnection.class);
                                Weiterleitung.putExtra("CancelType", "NoServerConnection");
                                startActivity(Weiterleitung);
                                finish();
                            }

                        }
                    });
                    thread.start();
                }
            }
        });
        splashThread.start();


    }
}
