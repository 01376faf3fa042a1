/*
 * Sends command frames to one LED controller over TCP port 5577 and returns any answer on the main
 * thread. SendCommand writes a checksum into the last byte of the frame. It then queues an
 * AsyncTask on a one-thread executor that reuses a single socket, and posts a TaskCanceler that
 * fires timeOut ms after submission. A failed write or read closes the socket, so the next command
 * reconnects.
 */
package com.norrivo.ledlightmusiccontrol.MH;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommandSender {
    private String ipAddress;
    /**
     * Read timeout and cancel delay, in milliseconds: 5000 by default, or timeOutSecond × 1000.
     */
    private int timeOut;
    /**
     * Shared by every queued command; null means the next command opens a new connection.
     */
    private Socket socket = null;
    private Handler handler;
    private TaskCanceler taskCanceler;
    private ThreadPoolExecutor executor = null;

    public CommandSender(String IpAddress){
        this.ipAddress = IpAddress;
        this.timeOut = 5000;
        this.handler = new Handler(Looper.getMainLooper());
    }
    public CommandSender(String IpAddress, int timeOutSecond){
        this.ipAddress = IpAddress;
        this.timeOut = timeOutSecond * 1000;
        this.handler = new Handler(Looper.getMainLooper());
    }
    /**
     * Overwrites the last byte with the low 8 bits of the sum of all earlier bytes, so callers
     * must leave that slot free. Signed bytes give the same result: {0xF0, 0x20, 0x05, _} sums to
     * -16+32+5 = 21, and 240+32+5 = 277 & 0xFF is also 21 = 0x15.
     */
    private void calculateCheckDigit(byte[] buffer){
        int sum = 0;
        for(int i=0; i<buffer.length-1; i++){
            sum += buffer[i];
        }
        buffer[buffer.length - 1] = (byte)(sum & 0xFF);
    }
    /**
     * Both callbacks run on the main thread. packetReceived gets the answer, or an empty array
     * when answerLength is 0 or less or a step failed; cancelled runs only when the timer cancels
     * the task. The command array itself is changed, because its last byte receives the checksum.
     */
    public void SendCommand(final byte[] command, int answerLength, final IPacketReceived packetReceived, final IOnTaskCancel cancelled){
        AsyncTask<Object, Void, byte[]> task = new AsyncTask<Object, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Object... params) {
                byte[] buffer = (byte[])params[0];
                calculateCheckDigit(buffer);

                int answerLength = (Integer)params[1];
                try {
                    // The socket is opened on first use and kept for later commands until Close() or
                    // a failure. A read waits at most timeOut ms, so a silent device ends the task.
                    if (socket == null) {
                        socket = new Socket(ipAddress, 5577);
                        socket.setSoTimeout(timeOut);
                    }
                    OutputStream outputStream = socket.getOutputStream();
                    outputStream.write(buffer, 0, buffer.length);
                    outputStream.flush();

                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Command sent: IP:" + ipAddress + " 0x");
                    // command is the same array as buffer, so the logged frame includes the
                    // checksum.
                    for(byte b : command){
                        stringBuilder.append(String.format(" %02x", b));
                    }

                    Log.d("LedLightMusic\u00A0Control", stringBuilder.toString());

                } catch (Exception ex) {
                   ex.printStackTrace();
                   Close();
                   return new byte[0];
                }

                buffer = new byte[0];
                // Waits until answerLength bytes have arrived; later bytes stay for the next read. A
                // stream that closes early yields an empty array.
                if(answerLength > 0) {
                    buffer = new byte[answerLength];
                    try {
                        byte[] tmp = new byte[2048];
                        int length = 0;
                        int readLength = 0;
                        while(length < answerLength){
                            // The min keeps each read within what is still missing. For example,
                            // answerLength 88 first asks for 88 bytes, and then for the remaining
                            // 38 if only 50 came.
                            readLength = socket.getInputStream().read(tmp, 0, Math.min(tmp.length, answerLength - length));
                            // Connection closed before the full answer arrived
                            if(readLength < 0){
                                Close();
                                return new byte[0];
                            }
                            for(int i=0; i<readLength; i++){
                                buffer[i+length] = tmp[i];
                            }
                            length += readLength;
                        }
                    } catch (Exception ex) {
                        // A read that waits longer than timeOut ms also ends here and drops the
                        // connection.
                        ex.printStackTrace();
                        Close();
                        return new byte[0];
                    }

                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Received: 0x");
                    for(byte b : buffer){
                        stringBuilder.append(String.format(" %02x", b));
                    }

                    Log.d("LedLightMusic\u00A0Control", stringBuilder.toString());
                }

                return buffer;
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                super.onPostExecute(bytes);
                if(packetReceived != null) {
                    packetReceived.packetReceived(ipAddress, bytes);
                }
            }

            @Override
            protected void onCancelled() {
                if(cancelled != null) {
                    cancelled.OnTaskCancel(ipAddress);
                }
                super.onCancelled();
            }
        };

        // One thread a sender, so that its commands take the shared socket one at a time and in
        // order. The thread ends once it has been idle for the keep-alive time.
        if (executor == null) {
            int POOL_SIZE = 1;
            // One second more than the read timeout: 5000 ms gives 6 s.
            int KEEP_ALIVE_TIME = timeOut / 1000 + 1;
            TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
            BlockingQueue<Runnable> workQueue  = new LinkedBlockingQueue<Runnable>();
            executor = new ThreadPoolExecutor(
                    POOL_SIZE,       // Initial pool size
                    POOL_SIZE,       // Max pool size
                    KEEP_ALIVE_TIME,
                    KEEP_ALIVE_TIME_UNIT,
                    workQueue);
            executor.allowCoreThreadTimeOut(true);
        }

        task.executeOnExecutor(executor, command, answerLength);
        // Each command gets a new canceler. The field keeps only the latest, but every posted one
        // still runs. The delay counts from submission, so a command waiting behind others spends
        // part of it in the queue.
        taskCanceler = new TaskCanceler(task, ipAddress);
        handler.postDelayed(taskCanceler, timeOut);
    }
    /**
     * Does nothing when no socket is open; an error while closing is printed and not passed on.
     */
    public void Close(){
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
