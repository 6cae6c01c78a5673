package de.belrorel.tictactoeapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.GameServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

// What the device and the system do for the app in the tests and the start
class App
{
    // the device's MOBILE and WIFI networks, as it reports them; WIFI connected or not
    static void network(boolean wifiConnected)
    {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", wifiConnected));
    }

    private static NetworkInfo networkInfo(int type, String typeName, boolean connected)
    {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    // the launcher's start of the app
    static Activity launch() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();
    }

    static ActivityController<? extends Activity> open(Intent intent) throws Exception
    {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    // from Splash to the lobby, with the network up, until it shows the rooms
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> lobby() throws Exception
    {
        network(true);
        ActivityController<MainActivity> lobby = (ActivityController<MainActivity>) open(nextStarted(launch()));
        until(() -> MainActivity.text_raum1_anz.getText().length() > 0);
        return lobby;
    }

    static Intent nextStarted(final Activity from) throws Exception
    {
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    // the app's start again, as the activity asks for it with the launch intent
    static void restarted(Activity from) throws Exception
    {
        assertEquals(Splash.class.getName(), nextStarted(from).getComponent().getClassName());
    }

    // runs the UI thread until the condition holds, 10 s at most
    static void until(final Callable<Boolean> condition) throws Exception
    {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.call();
        });
    }

    // waits until the condition holds, 10 s at most, without running the UI thread
    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
        }
    }

    // how often the server got the line; read under the list's lock, as the server adds to it
    static int received(GameServer server, String line)
    {
        synchronized (server.received)
        {
            return Collections.frequency(server.received, line);
        }
    }

    // stops the auto-updater, without running what it left for the UI thread, and the stand-in,
    // whose end closes the app's connection
    static void stop(GameServer server) throws Exception
    {
        MainActivity.autoUpdate = false;
        server.stop();
        peers.clear();
        while (Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(MainActivity.class.getName() + "$"))))
            Thread.sleep(10);
    }

    // another player: a plain socket that speaks the protocol; held until the test stops, as an
    // unreachable socket is closed
    static final List<Peer> peers = new ArrayList<>();

    static class Peer
    {
        final Socket socket;
        final PrintWriter out;
        final BufferedReader in;

        Peer() throws IOException
        {
            socket = new Socket("127.0.0.1", 3003);
            socket.setSoTimeout(10000);
            out = new PrintWriter(socket.getOutputStream());
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            peers.add(this);
        }

        void send(String... lines)
        {
            for (String line : lines)
                out.print(line + "\n");
            out.flush();
        }

        // reads up to and with the given line
        void readUntil(String last) throws IOException
        {
            for (String line = ""; !line.equals(last); )
            {
                line = in.readLine();
                if (line == null)
                    throw new IOException("connection ended before " + last);
            }
        }

        // the player joins room n and waits there
        Peer join(int room) throws IOException
        {
            send("JOINRAUM" + room);
            readUntil("joinAccept");
            return this;
        }
    }
}
