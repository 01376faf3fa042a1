package com.norrivo.ledlightmusiccontrol;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norrivo.ledlightmusiccontrol.MH.IOnTaskCancel;
import com.norrivo.ledlightmusiccontrol.MH.IPacketReceived;
import com.norrivo.ledlightmusiccontrol.MH.TaskCanceler;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * LLMCommandSender class is responsible for sending commands to the LLMController device and receiving some feedback
 * values from LLM controller in response to some types of commands.
 */

public class LLMCommandSender
{
    /**
     * The port is fixed at 5577 in SendCommand; only the host comes from this field.
     */
    private String ipAddress;       // Sending commands to this IP address
    private int timeOut;            // Commands sending timeout
    private Socket socket = null;   // Socket is used for sending commands and receiving data from controller
    private Handler handler;        // Handler is used for canceling the command sending operation after specific timeout
    private TaskCanceler taskCanceler;  // This class is used for passing needed parameters to the handler
    private ThreadPoolExecutor threadPoolExecutor = null;  // Runs this sender's commands one at a time
    //-------------------------------------------------------------------

    /**
     * Constructor for setting IP address. Default timeout will be used.
     *
     * @param ipAddress LLMController IP address
     */
    public LLMCommandSender(String ipAddress)
    {
        this.ipAddress = ipAddress;
        this.timeOut = 5000;
        handler = new Handler(Looper.getMainLooper());
    }
    //-------------------------------------------------------------------

    /**
     * This constructor allows to set timeout
     *
     * @param ipAddress LLMController IP address
     * @param timeOut   Timeout in seconds
     */
    public LLMCommandSender(String ipAddress, int timeOut)
    {
        this.ipAddress = ipAddress;
        // The argument is in seconds and is stored in milliseconds, so 5 becomes 5000. The other
        // constructor uses 5000 directly.
        this.timeOut = timeOut * 1000;
        handler = new Handler(Looper.getMainLooper());
    }
    //-------------------------------------------------------------------

    /**
     * Calculates command byte check sum.
     *
     * @param command Command which check sum we need to calculate
     */
    private void calculateCheckDigit(byte[] command)
    {
        int sum = 0;
        for (int i = 0; i < command.length - 1; i++)
            sum += command[i];
        command[command.length - 1] = (byte) (sum & 0xFF);
    }
    //-------------------------------------------------------------------

    /**
     * Sends command to LLMController device
     *
     * @param command  command you need to send
     * @param aLength  answer length
     * @param answerCallback  At the end of command execution this interface will be called with received in response bytes.
     *                       This can be null.
     * @param cancelCallback This interface will be called if command sending operation is canceled.
     *                       This can be null.
     */
    public void SendCommand(final byte[] command, int aLength, final IPacketReceived answerCallback, final IOnTaskCancel cancelCallback)
    {
        AsyncTask<Object, Void, byte[]> sendCommand = new AsyncTask<Object, Void, byte[]>()
        {
            @Override
            protected byte[] doInBackground(Object... params)
            {
                byte[] cmd = (byte[]) params[0];
                int aLength = (int) params[1];

                try
                {
                    // The socket is opened lazily and reused by later commands. Close(), called here
                    // on any failure, nulls it, so the next command reconnects. A read waits at
                    // most timeOut ms, so a silent device ends the task.
                    if (socket == null)
                    {
                        socket = new Socket(ipAddress, 5577);
                        socket.setSoTimeout(timeOut);
                    }
                    Log.d("Send cmd.length:", String.valueOf(cmd.length));
                    socket.getOutputStream().write(cmd, 0, cmd.length);
                    socket.getOutputStream().flush();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Command sent: IP:");
                    sb.append(ipAddress);
                    sb.append(" 0x");
                    for (byte b : command)
                        sb.append(String.format(" %02x", b));
                    Log.d("LedLightMusic\u00a0Control", sb.toString());
                } catch (Exception e)
                {
                    e.printStackTrace();
                    Close();
                    // Any connect or write failure yields an empty array, never null. The callback
                    // cannot tell this apart from a command that expects no answer.
                    return new byte[0];
                }

                byte[] answer;
                // An aLength of zero or less skips reading altogether and returns an empty array.
                if (aLength > 0)
                {
                    answer = new byte[aLength];
                    int received = 0;
                    try
                    {
                        byte[] buffer = new byte[2048];
                        // A read may return fewer bytes than asked. Each read is capped at the
                        // bytes still missing, so answer is never overrun. For example, 13
                        // expected may arrive as 8 and then 5.
                        while (received < aLength)
                        {
                            int length = socket.getInputStream().read(buffer, 0, Math.min(buffer.length, aLength - received));
                            // Connection closed by the device before the full answer arrived
                            if (length < 0)
                            {
                                Close();
                                return new byte[0];
                            }
                            for (int i = 0; i < length; i++)
                                answer[i + received] = buffer[i];
                            received += length;
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        Close();
                        return new byte[0];
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("Received: 0x");
                    for (byte b : answer)
                        sb.append(String.format(" %02x", b));
                    Log.d("LedLightMusic\u00a0Control", sb.toString());
                } else
                    answer = new byte[0];

                return answer;
            }
            //-------------------------------------------------------------------

            @Override
            protected void onPostExecute(byte[] bytes)
            {
                // Runs on the main thread. AsyncTask does not call it for a cancelled task;
                // onCancelled runs instead.
                super.onPostExecute(bytes);
                if (answerCallback != null)
                    answerCallback.packetReceived(ipAddress, bytes);
            }
            //-------------------------------------------------------------------

            @Override
            protected void onCancelled()
            {
                if (cancelCallback != null)
                    cancelCallback.OnTaskCancel(ipAddress);
                super.onCancelled();
            }
        };

        // The sender builds one pool with a single thread on its first call, so its commands take
        // the shared socket one at a time and in order. The thread ends once it has been idle for
        // the keep-alive time.
        if (threadPoolExecutor == null)
        {
            int corePoolSize = 1;
            int maximumPoolSize = 1;
            // Converts to seconds plus one: a timeOut of 5000 ms gives 6 s.
            int keepAliveTime = timeOut / 1000 + 1;
            BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
            threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        sendCommand.executeOnExecutor(threadPoolExecutor, command, aLength);
        taskCanceler = new TaskCanceler(sendCommand, ipAddress);
        // Posted to the main looper, so it fires timeOut milliseconds after the task is started.
        handler.postDelayed(taskCanceler, timeOut);
    }
    //-------------------------------------------------------------------

    /**
     * Closes socket connection
     */
    public void Close()
    {
        try
        {
            if (socket != null)
            {
                socket.close();
                // Nulling the field makes the next SendCommand open a new connection.
                socket = null;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    //-------------------------------------------------------------------

}
