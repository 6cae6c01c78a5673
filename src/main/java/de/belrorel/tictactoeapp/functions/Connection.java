/*
 * Opens a TCP socket to the given host and port, wraps its streams in a line writer and a buffered
 * reader, and starts a thread running MessFromServerListener over that reader. Outgoing messages
 * go out as newline-terminated lines through sendMessToServer, and close shuts the socket and both
 * streams.
 */
package de.belrorel.tictactoeapp.functions;

import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class Connection {

    // the game server's address; the system property tictactoe.server points it elsewhere
    public static final String SERVER_IP = System.getProperty("tictactoe.server", "203.0.113.10");

    /**
     * Static, so every Connection shares it and each constructor call replaces it; getReader
     * returns the latest one.
     */
    static BufferedReader reader;
    PrintWriter writer;
    Socket client;
    Thread getMessageFromServer;

    public Connection(String ip, int port) {

        // If the socket cannot be opened, the exception is caught below, writer and client stay
        // null and no listener thread starts.
        try {
            client = new Socket(ip, port);
            writer = new PrintWriter(client.getOutputStream());
            reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
            getMessageFromServer = new Thread(new MessFromServerListener(reader, this));
            getMessageFromServer.start();
        }catch(SocketTimeoutException e){
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendMessToServer(String mess){
        writer.write(mess + "\n");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            // write only buffers the line; the flush that sends it runs on an AsyncTask, off the
            // calling thread.
            new Flush().execute();
        }else{
            writer.flush();
        }
    }

    public static BufferedReader getReader(){
        return reader;
    }

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    private class Flush extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            writer.flush();
            return null;
        }
    }

    public void close(){
        try {
            client.close();
            writer.close();

            reader.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
