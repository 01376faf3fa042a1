/*
 * Builds device commands as URLs and sends them with Volley over one shared request queue, created
 * once by a lazily made single instance. SendCommand clamps and reorders the colour to match the
 * strip's channel order. It then encodes the command with prepareParameters and sends it through
 * makeRequest, which shows an alert dialog when the request fails. DetectOnlineStatus uses the
 * same encoding to check the device and reports online or offline through a callback. Both start
 * with isNetworkAvailable, which shows a toast and sends nothing when there is no active
 * connection.
 */
package com.norrivo.ledlightmusiccontrol;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Random;

public class CommandSender {
    /**
     * Created on the first getInstance call and reused after that, so every command shares the one
     * queue.
     */
    private static CommandSender instance = null;

    /**
     * Each value in an encrypted command is XORed with this before it is written as hex.
     */
    private final int XOR_VALUE = 109;
    /**
     * Encrypted commands are padded with random values up to this many values.
     */
    private final int MAX_COMMAND_PARAMETERS = 4;
    // One queue for all requests: each queue starts dispatcher threads that are never stopped.
    private RequestQueue queue;

    private CommandSender() {
        // Uses the application context, so the queue is not tied to any one activity.
        queue = Volley.newRequestQueue(MyApplication.getAppContext());
    }

    public static CommandSender getInstance() {
        if (instance == null)
            instance = new CommandSender();

        return instance;
    }

    /**
     * Shows a titled alert with a single OK button, which only closes it.
     */
    private void showMessage(Context context, String headerText, String messageText) {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(context);
        dlgAlert.setTitle(headerText);
        dlgAlert.setMessage(messageText);

        dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);

        dlgAlert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //dismiss the dialog
            }
        });
        dlgAlert.create().show();
    }

    /**
     * Counts a connecting network as available too. When no network is available, the toast is
     * shown here, so callers only need to check the result.
     */
    private boolean isNetworkAvailable(Context activity) {
        ConnectivityManager cm =
            (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        if(!isConnected){
            Toast t = Toast.makeText(activity, "There is currently no WiFi connection", Toast.LENGTH_LONG);
            t.show();
        }
        return isConnected;
    }

    /**
     * Sends GetOnlineStatus with a 1 second timeout and one retry. Any response at all counts as
     * OnLine, and any error counts as OffLine. When no network is available, no request is made
     * and the callback is never called.
     */
    void DetectOnlineStatus(Context activity, final String ip, boolean isEncryptionOn, final OnlineStatusCallback callback){
        if(isNetworkAvailable(activity)) {

            String strCommand = prepareParameters(isEncryptionOn, CommandType.GetOnlineStatus.getValue());
            String url = "http://" + ip + "/arduino/digital/" + strCommand;
            Logger.LogPrint("Command Send: " + url);

            int socketTimeout = 1000;// 1 second
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (callback != null) {
                                callback.onRequestFinished(ip, OnLineStatus.OnLine);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (callback != null) {
                        callback.onRequestFinished(ip, OnLineStatus.OffLine);
                    }
                }
            });

            stringRequest.setRetryPolicy(policy);
            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }
    }

    public void SendCommand(Context activity, LightColorType lightColorType,
                            String ip, boolean isEncryptionOn, int commandType, int r, int g, int b) {

        if(isNetworkAvailable(activity)) {
            // Each part is clamped to 0..255 before it is reordered, so a value like 300 is sent
            // as 255.
            if (r < 0) r = 0;
            if (g < 0) g = 0;
            if (b < 0) b = 0;

            if (r > 255) r = 255;
            if (g > 255) g = 255;
            if (b > 255) b = 255;

            // RGB order implementation
            switch (lightColorType) {
                case RBG: {
                    int gg = g;
                    g = b;
                    b = gg;

                    break;
                }
                case GRB: {
                    int rr = r;
                    r = g;
                    g = rr;

                    break;
                }
                case BGR: {
                    int rr = r;
                    r = b;
                    b = rr;

                    break;
                }
                case GBR: {
                    int rr = r;
                    r = g;
                    g = b;
                    b = rr;

                    break;
                }
                case BRG: {
                    int gg = g;
                    g = r;
                    r = b;
                    b = gg;

                    break;
                }
                default:
                    break;
            }

            String strCommand;
            // Only LightOn and EqualizerColorOn carry a colour. Every other command sends just its
            // command value.
            if (commandType == CommandType.LightOn.getValue() ||
                commandType == CommandType.EqualizerColorOn.getValue()) {
                strCommand = prepareParameters(isEncryptionOn, commandType, r, g, b);
            } else {
                strCommand = prepareParameters(isEncryptionOn, commandType);
            }

            String url = "http://" + ip + "/arduino/digital/" + strCommand;

            makeRequest(activity, url, CommandType.getTypeFromValue(commandType).toString());
        }
    }

    /**
     * In plain mode each value is cast to a byte and masked, so 300 becomes "44" and -1 becomes
     * "255", and the values are joined with "/", as in "1/255/0/0". In encrypted mode each value
     * is XORed with XOR_VALUE and written as two hex digits: 0 becomes "6D" and 255 becomes "92".
     * The hex values are then padded with random ones up to four and joined with no separator.
     */
    private String prepareParameters(boolean isEncryptionOn, int...values) {
        String parameters;

        ArrayList<String> arrayList = new ArrayList<>();

        if (!isEncryptionOn) {
            for (int value : values) {
                arrayList.add(String.valueOf((byte) value & 0xFF));
            }
            parameters = TextUtils.join("/", arrayList.toArray());
        } else {
            for (int value : values) {
                arrayList.add(String.format("%02X", (value ^ XOR_VALUE) & 0xFF));
            }
            // complete from random range to MAX_COMMAND_PARAMETERS items
            while (arrayList.size() < MAX_COMMAND_PARAMETERS) {
                Random random = new Random();
                int randomValue = random.nextInt(255);
                arrayList.add(String.format("%02X", (randomValue ^ XOR_VALUE) & 0xFF));
            }

            parameters = TextUtils.join("", arrayList.toArray());
        }
        return parameters;
    }

    /**
     * A successful response is ignored. An error shows a dialog naming the command. A timeout or
     * no connection, a server error, and any other network error each get their own message. Any
     * other error leaves the message empty.
     */
    private void makeRequest(final Context context, String url,final String commandName)
    {
        Logger.LogPrint("Command Send: " + url);

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = "";
                // handle error
                if(error instanceof TimeoutError || error instanceof NoConnectionError) {
                    errorMessage = "Network Timeout error";
                } else if(error instanceof ServerError) {
                    errorMessage = "Server off line of server error";
                } else if(error instanceof NetworkError) {
                    errorMessage = "Network error";
                }
                showMessage(context, "Send command \"" + commandName + "\" failed", errorMessage);
            }
        });
        // Set the tag on the request.
        stringRequest.setTag(SystemClock.uptimeMillis());

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }
}
