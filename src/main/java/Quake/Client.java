package Quake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The user's end of the networked game. The server's host is the system property quake.host,
 * this machine by default.
 */
final class Client extends NetStatus implements Runnable {

    /** The last command received. */
    int command;
    private StreamConnection connection;
    private DataInputStream input;
    private DataOutputStream output;
    private int connecting;

    /** Connects in the background; while connecting or connected it changes nothing. */
    public void connect(int unused) {
        if (connecting == 0 && connection == null) {
            connecting = 1;
            new Thread(this).start();
        }
    }

    public void run() {
        String host = System.getProperty("quake.host");
        if (host == null) {
            host = "localhost";
        }
        try {
            StreamConnection opened = (StreamConnection) Connector.open("socket://" + host + ":" + Server.PORT);
            input = opened.openDataInputStream();
            DataOutputStream stream = opened.openDataOutputStream();
            stream.writeInt(Server.HELLO);
            stream.flush();
            // send() writes only once the greeting is out.
            output = stream;
            connection = opened;
            if (input.readInt() == Server.HELLO) {
                message = "server ok";
            }
        } catch (IOException ex) {
            System.out.println("Failed to connect " + ex);
        }
        connecting = 0;
    }

    /** Waits for one command and puts it in command. */
    public void receive() {
        try {
            command = input.readInt();
        } catch (IOException ex) {
            System.out.println("Failed to receive " + ex);
        }
    }

    /** Sends one command once connected, then pauses delay ms. */
    public void send(int command, int delay, int flag) {
        if (output != null) {
            try {
                output.writeInt(command);
                output.flush();
            } catch (IOException ex) {
                System.out.println("Failed to send " + ex);
            }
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

    /** Ends the connection; the status text goes back to what it was before connecting. */
    public void close() {
        try {
            if (connection != null) {
                input.close();
                output.close();
                connection.close();
            }
        } catch (IOException ex) {
            System.out.println("Failed to close client " + ex);
        }
        connection = null;
        output = null;
        message = "";
    }
}
