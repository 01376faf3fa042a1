/*
 * Finds controllers on the local network by broadcasting one UDP probe. Each non-empty reply goes,
 * with the sender's address, to an IPacketReceived on the main thread. Start runs the blocking
 * receive loop in an AsyncTask on a one-off executor and posts a TaskCanceler that calls back into
 * OnTaskCancel. Closing the shared socket there is what ends the loop, since receive otherwise has
 * no timeout.
 */
package com.norrivo.ledlightmusiccontrol.MH;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Broadcasts a UDP probe (to the address that the system property ledlight.discover.address names,
 * 255.255.255.255 by default) and reports every reply on the main thread until the 15 s timer closes
 * the socket.
 */
public class DeviceDiscover implements IOnTaskCancel {
    private IPacketReceived packetReceived;
    /**
     * Written by the background task and cleared from either thread; null when no search is
     * listening.
     */
    private DatagramSocket socket = null;
    private Handler handler;
    private TaskCanceler taskCanceler;

    public DeviceDiscover(IPacketReceived PacketReceived){
        this.packetReceived = PacketReceived;
        this.handler = new Handler(Looper.getMainLooper());
    }
    public void StartDiscoverMH(){
        Start("HF-A11ASSISTHREAD".getBytes(), 48899);
    }

    public void Start(final byte[] packet, final int port){
        AsyncTask<Void, Object, Void> discover = new AsyncTask<Void, Object, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Binds the same port the probe is sent to, and listens for replies on it, so
                    // only one search per port can run at a time.
                    socket = new DatagramSocket(port);
                    socket.setBroadcast(true);
                    DatagramPacket datagramPacket = new DatagramPacket(packet, packet.length, InetAddress.getByName(System.getProperty("ledlight.discover.address", "255.255.255.255")), port);
                    socket.send(datagramPacket);
                    byte[] buffer = new byte[2048];
                    datagramPacket = new DatagramPacket(buffer, buffer.length);
                    while (true) {
                        socket.receive(datagramPacket);
                        // The reply is copied out because the next receive reuses buffer while the
                        // main thread may still hold this array.
                        byte[] answer = new byte[datagramPacket.getLength()];
                        byte[] tmp = datagramPacket.getData();
                        for (int i = 0; i < datagramPacket.getLength(); i++) {
                            answer[i] = tmp[i];
                        }
                        if (answer.length > 0 && packetReceived != null) {
                            publishProgress(datagramPacket.getAddress(), answer);
                        }
                    }
                } catch (Exception ex) {
                    if (!isCancelled()) {
                        ex.printStackTrace();
                    }
                    // The timer may clear the field meanwhile, so it is read once.
                    DatagramSocket opened = socket;
                    if(opened != null) {
                        opened.close();
                        socket = null;
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                packetReceived.packetReceived(((InetAddress)values[0]).getHostAddress(), (byte[])values[1]);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };
        // Each Start builds its own pool, and only one task is submitted to it, so with these
        // sizes that task starts at once.
        int CORE_POOL_SIZE = 60;
        int KEEP_ALIVE_TIME = 20;
        TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        int capacity = CORE_POOL_SIZE + 20;
        BlockingQueue<Runnable> workQueue  = new LinkedBlockingQueue<Runnable>(capacity);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,       // Initial pool size
                capacity,       // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                workQueue);

        discover.executeOnExecutor(executor);
        // The pool ends its thread once this search is over.
        executor.shutdown();

        // This canceler holds no IP, so OnTaskCancel below receives null; it closes the socket
        // before the task itself is cancelled.
        taskCanceler = new TaskCanceler(discover, this);
        handler.postDelayed(taskCanceler, 15000L);
    }

    @Override
    public void OnTaskCancel(String IP) {
        DatagramSocket opened = socket;
        if(opened != null) {
            opened.close();
            socket = null;
        }

    }
}
