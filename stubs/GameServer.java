/*
 * A plain stand-in for the tic-tac-toe game server, which is not part of this project. It speaks
 * the client's line protocol by plain rules: the lobby's room states, login and the stored-login
 * check, joining a room and the game of two players in it.
 *
 * On its own:  java stubs/GameServer.java alice:secret bob:pass   (accounts as user:password)
 * It listens on 127.0.0.1:3003; the tests start it in-process.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GameServer
{
    static final int PORT = 3003;
    static final String NEWEST_VERSION = "1.0.6";
    static final int[][] LINES = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {1, 4, 7}, {2, 5, 8}, {3, 6, 9}, {1, 5, 9}, {3, 5, 7}};

    final Map<String, String> accounts = new HashMap<>(), tempPasswords = new HashMap<>();
    final Room[] rooms = new Room[5];
    final List<Player> players = new ArrayList<>();
    // every line that the clients sent, in order
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    ServerSocket server;

    public static void main(String[] args) throws IOException
    {
        new GameServer(args).start();
        System.out.println("GameServer listening on 127.0.0.1:" + PORT);
    }

    public GameServer(String... accounts)
    {
        for (String account : accounts)
        {
            String[] userAndPassword = account.split(":", 2);
            this.accounts.put(userAndPassword[0], userAndPassword[1]);
        }
        for (int i = 0; i < rooms.length; i++)
            rooms[i] = new Room();
    }

    public void start() throws IOException
    {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (true)
                        new Thread(new Player(server.accept())).start();
                } catch (IOException e)
                {
                    // the server socket was closed
                }
            }
        }).start();
    }

    public synchronized void stop() throws IOException
    {
        server.close();
        for (Player player : players)
            player.socket.close();
    }

    class Room
    {
        final List<Player> players = new ArrayList<>();
        final char[] board = new char[9];
        final int[] wins = new int[2];
        int turn = -1; // index of the player whose turn it is, -1 while no game runs

        String state()
        {
            return players.isEmpty() ? "ready" : players.size() == 1 ? "waiting" : "ingame";
        }

        void newGame(String... toBoth)
        {
            for (Player player : players)
                player.send(toBoth);
            Arrays.fill(board, '\0');
            turn(0);
        }

        void turn(int player)
        {
            turn = player;
            players.get(player).send("#YourTurn");
            players.get(1 - player).send("#NoYourTurn");
        }

        void move(Player player, int field)
        {
            int i = players.indexOf(player);
            if (turn != i || board[field - 1] != '\0')
                return;
            char symbol = i == 0 ? 'X' : 'O';
            board[field - 1] = symbol;
            for (Player each : players)
                each.send(">" + symbol + field);
            for (int[] line : LINES)
            {
                if (board[line[0] - 1] == symbol && board[line[1] - 1] == symbol && board[line[2] - 1] == symbol)
                {
                    wins[i]++;
                    String fields = "" + line[0] + line[1] + line[2];
                    player.send("##W" + fields);
                    players.get(1 - i).send("##L" + fields);
                    end();
                    return;
                }
            }
            if (new String(board).indexOf('\0') < 0)
            {
                for (Player each : players)
                    each.send("##U");
                end();
            } else
            {
                turn(1 - i);
            }
        }

        // scores and countdown; after 3 s the same two players start the next game
        void end()
        {
            turn = -1;
            for (int i = 0; i < 2; i++)
                players.get(i).send("#S" + wins[i] + wins[1 - i], "#NewGameCountdown");
            final List<Player> these = new ArrayList<>(players);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(3000);
                    } catch (InterruptedException e)
                    {
                        return;
                    }
                    synchronized (GameServer.this)
                    {
                        if (players.equals(these))
                            newGame("#ClearGame", "GameStart");
                    }
                }
            }).start();
        }

        void leave(Player player)
        {
            if (!players.remove(player))
                return;
            for (Player other : players)
                other.send("END");
            players.clear();
            turn = -1;
        }
    }

    class Player implements Runnable
    {
        final Socket socket;
        final PrintWriter out;
        final BufferedReader in;
        Room room;

        Player(Socket socket) throws IOException
        {
            this.socket = socket;
            out = new PrintWriter(socket.getOutputStream());
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }

        synchronized void send(String... lines)
        {
            for (String line : lines)
                out.print(line + "\n");
            out.flush();
        }

        @Override
        public void run()
        {
            synchronized (GameServer.this)
            {
                players.add(this);
            }
            try
            {
                send("Connect", NEWEST_VERSION, "TicTacToe stand-in server", "echo");
                String line;
                while ((line = next()) != null)
                {
                    received.add(line);
                    if (line.equals("CLOSE"))
                        break;
                    if (line.equals(">Login") || line.equals(">CheckLogin"))
                        account(line, next(), next());
                    else
                        handle(line);
                }
            } catch (IOException e)
            {
                // the connection ended
            } finally
            {
                synchronized (GameServer.this)
                {
                    players.remove(this);
                    if (room != null)
                        room.leave(this);
                }
                try
                {
                    socket.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // the next line of a request; the client sends TicTac and its echo from another thread than
        // its requests, so they may come between a request's lines: they and the log lines are
        // printed wherever they come
        String next() throws IOException
        {
            String line;
            while ((line = in.readLine()) != null && (line.equals("TicTac") || line.equals("echo") || line.startsWith(".")))
            {
                received.add(line);
                System.out.println(line);
            }
            return line;
        }

        void account(String request, String user, String password)
        {
            synchronized (GameServer.this)
            {
                if (request.equals(">Login") && password.equals(accounts.get(user)))
                {
                    String temp_password = UUID.randomUUID().toString();
                    tempPasswords.put(user, temp_password);
                    send("Login", user, temp_password);
                } else if (request.equals(">Login"))
                    send("LoginFailed");
                else
                    send(password.equals(tempPasswords.get(user)) ? "Checked" : "CheckFailed");
            }
        }

        void handle(String line)
        {
            synchronized (GameServer.this)
            {
                if (line.equals("update"))
                {
                    send("AcceptUpdate");
                    for (Room each : rooms)
                        send(each.state());
                    for (Room each : rooms)
                        send("" + each.players.size());
                } else if (line.matches("JOINRAUM[1-5]"))
                {
                    Room wanted = rooms[line.charAt(8) - '1'];
                    if (wanted.players.size() >= 2)
                    {
                        send("joinDeny");
                        return;
                    }
                    room = wanted;
                    room.players.add(this);
                    send("joinAccept");
                    if (room.players.size() == 2)
                    {
                        Arrays.fill(room.wins, 0);
                        room.newGame("GameStart", "#S00");
                    }
                } else if (line.matches("\\*[1-9]") && room != null)
                {
                    room.move(this, line.charAt(1) - '0');
                }
            }
        }
    }
}
