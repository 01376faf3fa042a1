/*
 * Loads and saves the controller list in an app-private file. The file holds one Java-serialized
 * String, and that String contains the list as JSON produced by Gson. Reading is synchronous, and
 * any failure yields an empty list. After loading, demo controllers get a demo MHController and
 * OnLine status, and real ones get Unknown. Writing runs in an AsyncTask on an array copy of the
 * list, so the caller does not wait for it.
 */
package com.norrivo.ledlightmusiccontrol;

import android.content.Context;
import android.os.AsyncTask;

import com.norrivo.ledlightmusiccontrol.MH.MHController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class SettingsHelper {
    private static final String CONTROLLER_LIST_FILE_NAME = "ControllersLst.txt";

    public static ArrayList<LLMController> ReadControllerList(Context context) {
        ArrayList<LLMController> result = null;
        try {
            File f = context.getFileStreamPath(CONTROLLER_LIST_FILE_NAME);
            // On first run the file does not exist, so the method returns an empty list without
            // logging an error.
            if (f != null && f.exists()) {
                FileInputStream fis = context.openFileInput(CONTROLLER_LIST_FILE_NAME);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    Type type = new TypeToken<ArrayList<LLMController>>() {
                    }.getType();
                    Gson gson = new Gson();
                    // Reads the outer serialized String, then has Gson parse it as an ArrayList of
                    // LLMController.
                    result = gson.fromJson((String) ois.readObject(), type);
                } finally {
                    fis.close();
                }
            }
        } catch (Exception ex) {
            // Any read or parse error is logged, and the null result then becomes an empty list
            // below.
            Logger.LogPrint("SettingsHelper.ReadControllerList read file error.", ex, false);
        }
        if (result == null) {
            result = new ArrayList<LLMController>();
        }
        for(LLMController item : result) {
            if (item.isDemoMode()) {
                // Demo controllers get a demo MHController built from their stored demo device
                // type, and they are marked OnLine.
                item.setMHController(MHController.getDemo(item.getDemoMhDeviceType().getValue()));
                item.setCurrentOnlineStatus(OnLineStatus.OnLine);
            } else {
                item.setCurrentOnlineStatus(OnLineStatus.Unknown);
            }
        }
        return result;
    }

    public static void WriteControllerList(final Context context, ArrayList<LLMController> value) {
        AsyncTask<LLMController, Void, Void> task = new AsyncTask<LLMController, Void, Void>() {
            @Override
            protected Void doInBackground(LLMController... params) {
                try {
                    // MODE_PRIVATE replaces any existing file, so each save writes the complete
                    // list.
                    FileOutputStream fos = context.openFileOutput(CONTROLLER_LIST_FILE_NAME , Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    Gson gson = new Gson();
                    // Gson writes the varargs array as a JSON array, which ReadControllerList can
                    // read back as an ArrayList.
                    String s = gson.toJson(params);
                    oos.writeObject(s);
                    oos.close();
                    fos.close();
                }
                catch(Exception ex) {
                    Logger.LogPrint("SettingsHelper.WriteControllerList error.", ex, false);
                }
                return null;
            }
        };
        // The array is built on the calling thread, so later changes to the list do not affect
        // this save, though the controller objects themselves are shared.
        task.execute(value.toArray(new LLMController[value.size()]));
    }

}
