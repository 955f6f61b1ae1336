/*
 * Receives events over a Jetty WebSocket connection and feeds them into a queue shared with the
 * caller. The constructor opens the connection and registers this object as the binary-message
 * handler. Each binary frame is deserialised as a sequence of Properties objects, and every
 * non-empty one is offered to the queue as a one-element array. When the socket closes, the
 * optional close hook runs, and disconnect closes the connection explicitly. The main method only
 * builds and configures a client from a started factory and then stops the factory.
 */
package org.syvaza.r.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;

public class ElasticEventsClient   implements WebSocket.OnBinaryMessage
{
    private final WebSocket.Connection connection;
    private ArrayBlockingQueue<Properties[]> queue;
    private Runnable closeHook;
    
    public ElasticEventsClient(WebSocketClient client,String address,ArrayBlockingQueue<Properties[]> queue, Runnable closeHook) throws Exception
    {
        this.closeHook=closeHook;
        this.queue=queue;
        // Blocks for at most ten seconds waiting for the handshake. On timeout or failure the
        // constructor throws, and no client is created.
        connection = client.open(new URI(address),this).get(10,TimeUnit.SECONDS);
        System.out.println("connection:"+connection);  
    }

    public void send(String message) throws IOException
    {
        
    }

    public void onOpen(Connection connection)
    {
        System.out.println("WebSocket Client onOpen");        
    }

    public void onClose(int closeCode,String message)
    {
        System.out.println("WebSocket Client onClose");
        // The hook may be null, in which case closing has no further effect.
        if (closeHook!=null) closeHook.run();
    }

    public void onMessage(byte[] buf,int offset,int length)
    {
        try {
            ByteArrayInputStream bin = new ByteArrayInputStream( buf,offset,length);
            // The overridden resolveClass accepts only Properties, Hashtable and String. Any other
            // class aborts with InvalidClassException, which the catch below prints, and the rest
            // of the frame is dropped.
            ObjectInputStream in = new ObjectInputStream(bin) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.equals(Properties.class.getName())
                            && !name.equals(java.util.Hashtable.class.getName())
                            && !name.equals(String.class.getName())) {
                        throw new InvalidClassException(name, "Unexpected class in event stream");
                    }
                    return super.resolveClass(desc);
                }
            };
            // One frame may carry several serialised events, so reading repeats until the byte
            // buffer is exhausted.
            while(bin.available()>0) {
                Properties event  = (Properties)in.readObject();
                // offer does not block. If the queue is full the event is silently lost, and empty
                // Properties are never queued.
                if (event.size()>0) queue.offer(new Properties[] {event});
            }
        } catch (Exception e) {e.printStackTrace();}        
    }

    public void disconnect() throws IOException
    {   
        connection.close();
    }

    public static void main(String... args) throws Exception
    {
        
        // Arguments are optional and positional, falling back to localhost, port 8080, 3 and 5.
        String host = args.length > 0?args[0]: "127.0.0.1";
        int port = args.length > 1?Integer.parseInt(args[1]): 8080;
        int tot_chats = args.length > 2?Integer.parseInt(args[2]): 3;
        int delay = args.length > 3?Integer.parseInt(args[3]): 5;

        WebSocketClientFactory factory = new WebSocketClientFactory();
        factory.start();
        WebSocketClient client = factory.newWebSocketClient();
        // Idle timeout is 30000 ms, and text messages are capped at 100*1024 = 102400 bytes.
        client.setMaxIdleTime(30000);
        client.setMaxTextMessageSize(100*1024);
        client.setProtocol("chat");
        factory.stop();
    }
}
