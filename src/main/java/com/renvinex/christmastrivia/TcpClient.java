/*
 * Keeps one TCP socket and reports through ConnectionListener.onStateChanged with codes: 1
 * connected, 2 connect failed, 3 a received JSON array, 4 disconnected or reconnect failed, 5
 * reconnected. connect stores host and port and opens the socket on a new thread. send starts a
 * one-shot writer thread per message; the first send also starts the reader thread. A read error
 * calls disconnect, whose timestamp reconnect uses to decide whether to try again. Most callbacks
 * arrive on the connect or reader thread, not the UI thread.
 */
package com.renvinex.christmastrivia;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

// Provides tcp client functionality.
// After connection, send requests and receive JSON responses via a listener interface.
class TcpClient {
	/**
	 * Milliseconds socket.connect waits; static, so it applies to every instance.
	 */
	protected static int connectTimeout = 4000;
	private Socket socket;
	/**
	 * Zero until the first disconnect, so a reconnect before any disconnect is refused with state
	 * 2.
	 */
	private long lastDisconnectTime = 0;
	private Thread readerThread;
	private Thread writerThread;
	private String host = "127.0.0.1";
	private int port = 33000;
	private WriteTask writeTask;
	private ReadTask readTask;
	/**
	 * true makes ConnectTask report 5 or 4, false makes it report 1 or 2.
	 */
	private boolean reconnecting = false;
	private boolean stopped = false;
	protected ConnectionListener listener;
	/**
	 * The listener is called from background threads without a null check, so it must be non-null.
	 */
	public TcpClient(ConnectionListener listener) {
		this.listener = listener;
		this.reconnecting = false;
		this.stopped = false;
	}
	private void startReader(){
        try {
            readTask = new ReadTask(socket);
            readerThread = new Thread(readTask);
            readerThread.start();
        } catch (Exception e) {
        }
    }
	private void startWriter(){
        try {
            writeTask = new WriteTask(socket);
            writerThread = new Thread(writeTask);
            writerThread.start();
        } catch (Exception e) {
        }
    }
    private void stopWriter(){
        try {
            if (writerThread != null) {
                writerThread.interrupt();
            }
        } catch (Exception e) {
        }
    }
	private void stopThreads(){
        try {
            if (readerThread != null) {
                readerThread.interrupt();
            }
            if (writerThread != null) {
                writerThread.interrupt();
            }
        } catch (Exception e) {
        }
    }
	protected void stop(){
        stopped = true;
    }
	protected void connect(String host, String port){
        try {
            this.host = host;
            // A port that is not a number throws here, and the catch ends the call with no thread
            // and no callback.
            this.port = Integer.parseInt(port);
            this.reconnecting = false;
            // Resolving and connecting block, and Android forbids network calls on the main
            // thread.
            new Thread(new ConnectTask()).start();
        } catch (Exception e) {
        }
    }
	public class ConnectTask implements Runnable {
		protected void notifyConnectFailed(){
            if (reconnecting){
                listener.onStateChanged(4, "");
            } else {
                listener.onStateChanged(2, "");
            }
        }
		protected void notifyConnected(){
            if (reconnecting){
                listener.onStateChanged(5, "");
            } else {
                listener.onStateChanged(1, "");
            }
        }
		@Override
        public void run() {
            try {
                InetAddress serverAddr = InetAddress.getByName(host);
                socket = new Socket();
                socket.connect(new InetSocketAddress(serverAddr, port), TcpClient.connectTimeout);
                notifyConnected();
            } catch (Exception tcpConnectionFailed) {
                notifyConnectFailed();
            }
        }
    }
    protected void disconnect(){
        try {
            // Stamped first, so reconnect's 9-second window starts here even if the close below
            // throws.
            lastDisconnectTime = System.currentTimeMillis();
            stopThreads();
            socket.close();
            listener.onStateChanged(4, "");
        } catch (Exception e) {
        }
    }
    public void send(String message){
        try {
            if (isConnected()) {
                // The new writer loops until setPayload marks the message pending.
                startWriter();
                writeTask.setPayload(message.getBytes());
            }
        } catch (Exception e) {
        }
    }
	public class WriteTask implements Runnable {
		private OutputStream output;
		/**
		 * setPayload assigns payload before this volatile flag, so a writer that sees pending true
		 * also sees the payload.
		 */
		private volatile boolean pending = false;
		byte[] payload;
		public WriteTask(Socket socket){
            try {
                this.output = socket.getOutputStream();
            } catch (IOException ignored) {
            }
        }
		public void setPayload(byte[] payload){
            this.payload = payload;
            this.pending = true;
        }
		@Override
        public void run() {
            while (!Thread.currentThread().isInterrupted() && isConnected()) {
                if (pending) {
                    try {
                        output.write(payload, 0, payload.length);
                        output.flush();
                    } catch (IOException e) {
                    }
                    pending = false;
                    payload = null;
                    // Interrupting itself ends the loop, so each WriteTask sends one payload.
                    Thread.currentThread().interrupt();
                    // The reader starts only once a message has gone out, so replies are read only
                    // after the first send.
                    boolean running = (readerThread != null) && readerThread.isAlive();
                    if (!running) {
                        startReader();
                    }
                } 
            }
        }
    }
	public class ReadTask implements Runnable {
		private Socket socket;
		private InputStream input;
		public ReadTask(Socket socket){
            try {
                this.socket = socket;
                this.input = this.socket.getInputStream();
            } catch (Exception e) {
            }
        }
		@Override
        public void run() {
            // Each pass reads one complete JSON array and hands it to the listener as state 3.
            // The reader keeps a character split across two reads until its last byte arrives.
            InputStreamReader reader = new InputStreamReader(new BufferedInputStream(this.input));
            // Text read past the end of the last array: the start of the next message.
            String rest = "";
            while (!Thread.currentThread().isInterrupted() && isConnected()) {
                try {
                    char[] buffer = new char[4096];
                    StringBuilder messageBuilder = new StringBuilder(rest);
                    // Checks the leftover first, so an array already buffered behind the previous
                    // one is delivered without another read.
                    boolean jsonMessageCompleted = isValidJson(rest);
                    while (!jsonMessageCompleted) {
                        int mostRecentReadCount = reader.read(buffer);
                        // At end of stream read returns -1, so this constructor throws and the
                        // catch disconnects.
                        String mostRecentPart = new String(buffer, 0, mostRecentReadCount);
                        messageBuilder.append(mostRecentPart);
                        jsonMessageCompleted = isValidJson(messageBuilder.toString());
                    }

                    // Only the first array is this message; what follows it is kept for the next.
                    JSONTokener tokener = new JSONTokener(messageBuilder.toString());
                    tokener.nextValue();
                    StringBuilder next = new StringBuilder();
                    while (tokener.more()) next.append(tokener.next());
                    rest = next.toString();
                    // Text "[1][2" parses, nextValue consumes "[1]", rest is "[2", and message is
                    // the first 5 - 2 = 3 characters, "[1]"; next pass "[2" is incomplete, so
                    // reading resumes.
                    String message = messageBuilder.substring(0, messageBuilder.length() - rest.length());
                    listener.onStateChanged(3, message);
                } catch (Exception e) {
                    // close interrupts this thread first and then ends the read; only a dropped
                    // link disconnects.
                    if (!Thread.currentThread().isInterrupted()) disconnect();
                }
            }
        }
    }
	protected void close(){
        try {
            stopThreads();
            // Unlike disconnect, sets no timestamp and sends no callback.
            socket.close();
        } catch (Exception e) {
        }
    }
	public boolean isValidJson(String message) {
		try {
			// Only an array counts: "[1,2]" is true, "{}" and "[1," are false.
			new JSONArray(message);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}
	protected boolean isConnected(){
		return (socket != null)  && (socket.isConnected()) && (!socket.isClosed());
	}
	protected boolean isStopped(){
		return stopped;
	}
	protected void reconnect(){
        try {
            reconnecting = true;
            stopped = false;
            long now = System.currentTimeMillis();
            long last = lastDisconnectTime;
            // Disconnect at 10000 ms and reconnect at 15000 gives 5000 < 9000, so an attempt
            // starts; at 20000 state 2 is sent without trying.
            if ((now - last) < 9000L) {
                new Thread(new ConnectTask()).start();
            } else {
                listener.onStateChanged(2, "");
            }
        } catch (Exception e) {
        }
    }
}
