package Quake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The host's end of the networked game: listens on PORT for one user; commands are ints.
 */
final class Server implements Runnable {

    static final int PORT = 5125;
    /** The user's greeting and the server's answer. */
    static final int HELLO = 1;

    /** The handshake status, never null: "user ok" once the user has greeted. */
    String message = "";
    /** The last command received. */
    int command;
    private StreamConnectionNotifier notifier;
    private StreamConnection connection;
    private DataInputStream input;
    private DataOutputStream output;
    private int accepting;

    /** Starts listening; while listening or connected it changes nothing. */
    public void open() {
        if (notifier != null) {
            return;
        }
        try {
            notifier = (StreamConnectionNotifier) Connector.open("socket://:" + PORT);
        } catch (IOException ex) {
            System.out.println("Failed to open server " + ex);
        }
    }

    /** Waits for one user in the background; while waiting or connected it changes nothing. */
    public void accept() {
        if (notifier != null && accepting == 0 && connection == null) {
            accepting = 1;
            new Thread(this).start();
        }
    }

    public void run() {
        try {
            connection = notifier.acceptAndOpen();
            input = connection.openDataInputStream();
            output = connection.openDataOutputStream();
            if (input.readInt() == HELLO) {
                output.writeInt(HELLO);
                output.flush();
                message = "user ok";
            }
        } catch (IOException ex) {
            System.out.println("Failed to accept user " + ex);
        }
        accepting = 0;
    }

    /** Waits for one command and puts it in command. */
    public void receive() {
        try {
            command = input.readInt();
        } catch (IOException ex) {
            System.out.println("Failed to receive " + ex);
        }
    }

    /** Sends one command, then pauses delay ms. */
    public void send(int command, int delay) {
        try {
            output.writeInt(command);
            output.flush();
        } catch (IOException ex) {
            System.out.println("Failed to send " + ex);
        }
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /** Clears the last session's command. */
    public void restart() {
        command = 0;
    }

    /** Ends the connection and stops listening, so that the next session can open again. */
    public void close() {
        try {
            if (connection != null) {
                input.close();
                output.close();
                connection.close();
            }
            if (notifier != null) {
                notifier.close();
            }
        } catch (IOException ex) {
            System.out.println("Failed to close server " + ex);
        }
        connection = null;
        notifier = null;
        message = "";
    }
}
