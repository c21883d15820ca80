package com.obvirel.be2share;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * The sending phone, as seen by the app that receives: it sends from 127.0.0.2 to the group
 * owner's 127.0.0.1:12345 and takes the app's answers on 127.0.0.2:12345.
 */
public class SenderPeer {
    private final ServerSocket answers = new ServerSocket();

    public SenderPeer() throws IOException {
        answers.setReuseAddress(true);
        answers.bind(new InetSocketAddress("127.0.0.2", 12345));
    }

    /** One connection: the command, then the bytes from..to of data. */
    public void send(String command, byte[] data, int from, int to) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            Socket socket = new Socket();
            socket.bind(new InetSocketAddress("127.0.0.2", 0));
            try {
                socket.connect(new InetSocketAddress("127.0.0.1", 12345));
            } catch (ConnectException notYetListening) {
                socket.close();
                if (System.currentTimeMillis() > end)
                    throw notYetListening;
                Thread.sleep(50);
                continue;
            }
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(command);
            if (data != null)
                out.write(data, from, to - from);
            out.close();
            return;
        }
    }

    /** The app's next command; the app's main looper runs meanwhile, as its messages lead there. */
    public String answer() throws IOException {
        answers.setSoTimeout(20);
        long end = System.currentTimeMillis() + 10000;
        Socket s = null;
        while (s == null) {
            try {
                s = answers.accept();
            } catch (SocketTimeoutException notYet) {
                if (System.currentTimeMillis() > end)
                    throw notYet;
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            }
        }
        String command = new DataInputStream(s.getInputStream()).readUTF();
        s.close();
        return command;
    }

    public void close() throws IOException {
        answers.close();
    }
}
