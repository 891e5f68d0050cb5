/*
 * Opens an RFCOMM socket to a Bluetooth device over the serial port profile in a background
 * AsyncTask, reports each stage to the listener, and writes raw bytes to the open socket. connect
 * has to come before sendData. The connected flag is set only in the task's onPostExecute, so
 * sendData throws until the connection has succeeded. disconnect cancels a pending task, closes
 * the socket and clears the state, so connect can be called again.
 */
package com.gardario.apostas;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.UUID;

// Conexao com a impressora Bluetooth pelo servico de porta serial (SPP)
public class P25Connector {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final P25ConnectionListener listener;
    private BluetoothSocket socket;
    private ConnectTask connectTask;
    private boolean connected;

    public P25Connector(P25ConnectionListener listener) {
        this.listener = listener;
    }

    public boolean isDisconnected() {
        return !connected;
    }

    public void connect(BluetoothDevice device) throws P25ConnectionException {
        // A pending connectTask also counts as busy, so a second connect while the first is still
        // running is refused with the same message.
        if (connected || connectTask != null) {
            throw new P25ConnectionException("Impressora já conectada");
        }

        try {
            // Creating the socket does not connect it; the blocking connect runs in ConnectTask,
            // off the main thread.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new P25ConnectionException(e.getMessage());
        }

        connectTask = new ConnectTask();
        connectTask.execute(socket);
    }

    public void disconnect() throws P25ConnectionException {
        if (connectTask != null) {
            // Closing the socket below is what makes a blocking connect that is still running
            // fail. Cancelling alone does not interrupt it.
            connectTask.cancel(true);
            connectTask = null;
            // A cancelled attempt reports onConnectionCancelled here and then, once the socket is
            // closed, onDisconnected as well.
            listener.onConnectionCancelled();
        }
        connected = false;

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            throw new P25ConnectionException(e.getMessage());
        } finally {
            // socket is cleared even when close throws, so the next connect starts over; in that
            // case the exception skips onDisconnected.
            socket = null;
        }

        listener.onDisconnected();
    }

    public void sendData(byte[] data) throws P25ConnectionException {
        if (!connected) {
            throw new P25ConnectionException("Impressora não conectada");
        }

        try {
            // Only an IOException is turned into P25ConnectionException. The bytes go to the
            // socket stream as given, with no framing.
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new P25ConnectionException(e.getMessage());
        }
    }

    public interface P25ConnectionListener {
        void onStartConnecting();

        void onConnectionSuccess();

        void onConnectionFailed(String error);

        void onConnectionCancelled();

        void onDisconnected();
    }

    private class ConnectTask extends AsyncTask<BluetoothSocket, Void, IOException> {
        @Override
        protected void onPreExecute() {
            listener.onStartConnecting();
        }

        @Override
        protected IOException doInBackground(BluetoothSocket... sockets) {
            try {
                // Runs on a background thread. The IOException is returned rather than thrown so
                // that onPostExecute, on the main thread, can report it.
                sockets[0].connect();
                return null;
            } catch (IOException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(IOException error) {
            // Cleared first so that connect is allowed again after either outcome.
            connectTask = null;

            if (error == null) {
                connected = true;
                listener.onConnectionSuccess();
            } else {
                try {
                    // Close errors are ignored because the connection has already failed; the
                    // listener gets the connect error's message.
                    socket.close();
                } catch (IOException ignored) {
                }
                socket = null;
                listener.onConnectionFailed(error.getMessage());
            }
        }
    }
}
