/*
 * Stand-in for the RIDL core, the native program that serves 127.0.0.1:5001 for the UI
 * (cSocketThread) and 127.0.0.1:5000 for C2S (RiddleSocketThread). It has no logic of its own:
 * it accepts the app's connection and lets its caller send messages and read the app's messages.
 * Each message is a little-endian header (type, transaction id, body length) and its body.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CoreStub implements AutoCloseable
{
    public static class Message
    {
        public final int type;
        public final int txID;
        public final byte[] body;

        Message(int type, int txID, byte[] body)
        {
            this.type = type;
            this.txID = txID;
            this.body = body;
        }

        /** The little-endian 32-bit value at offset in the body. */
        public int getInt(int offset)
        {
            return ByteBuffer.wrap(body, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        /** A string given by its 32-bit length at offset and its bytes after it. */
        public String getString(int offset)
        {
            return new String(body, offset + 4, getInt(offset));
        }
    }

    private final ServerSocket mServer;
    private final BlockingQueue<Message> mReceived = new LinkedBlockingQueue<Message>();
    private volatile Socket mClient;

    public CoreStub(int port) throws IOException
    {
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread acceptor = new Thread(this::acceptLoop, "CoreStub-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop()
    {
        while (!mServer.isClosed())
        {
            try
            {
                Socket client = mServer.accept();
                synchronized (this)
                {
                    mClient = client;
                    notifyAll();
                }
                Thread reader = new Thread(() -> readLoop(client), "CoreStub-reader");
                reader.setDaemon(true);
                reader.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    private void readLoop(Socket client)
    {
        try
        {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] header = new byte[12];
            while (true)
            {
                in.readFully(header);
                ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int type = b.getInt();
                int txID = b.getInt();
                byte[] body = new byte[b.getInt()];
                in.readFully(body);
                mReceived.add(new Message(type, txID, body));
            }
        }
        catch (IOException e)
        {
            // the app closed this connection
        }
    }

    /** Waits until the app has connected. */
    public synchronized boolean awaitConnection(long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (mClient == null && System.currentTimeMillis() < end)
        {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return mClient != null;
    }

    /** Forgets the current connection and what came on it, so that the next awaitConnection waits for a new one. */
    public synchronized void forgetConnection()
    {
        mClient = null;
        mReceived.clear();
    }

    /** Sends a message to the app on its newest connection. */
    public void send(int type, int txID, byte[] body) throws IOException
    {
        ByteBuffer b = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(type).putInt(txID).putInt(body.length).put(body);
        OutputStream out = mClient.getOutputStream();
        synchronized (out)
        {
            out.write(b.array());
            out.flush();
        }
    }

    /** The next message the app sent, or null after the timeout. */
    public Message receive(long timeoutMs) throws InterruptedException
    {
        return mReceived.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The next message of this type, dropping others before it; null after the timeout. */
    public Message receive(int type, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        Message m;
        while ((m = receive(Math.max(1, end - System.currentTimeMillis()))) != null)
        {
            if (m.type == type)
            {
                return m;
            }
            if (System.currentTimeMillis() >= end)
            {
                break;
            }
        }
        return null;
    }

    /** Builds a little-endian body from ints, longs (big-endian as the core writes event ids), strings and bytes. */
    public static byte[] body(Object... parts)
    {
        ByteBuffer b = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
        for (Object p : parts)
        {
            if (p instanceof Integer)
            {
                b.putInt((Integer) p);
            }
            else if (p instanceof Long)
            {
                b.order(ByteOrder.BIG_ENDIAN).putLong((Long) p).order(ByteOrder.LITTLE_ENDIAN);
            }
            else if (p instanceof String)
            {
                byte[] s = ((String) p).getBytes();
                b.putInt(s.length).put(s);
            }
            else
            {
                b.put((byte[]) p);
            }
        }
        byte[] out = new byte[b.position()];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    @Override
    public void close() throws IOException
    {
        mServer.close();
        if (mClient != null)
        {
            mClient.close();
        }
    }
}
