/*
 * Keeps process-wide static state: the application context and the controller list, both set in
 * onCreate, so the getters return null until it has run. saveControllerList writes this same
 * shared list back through SettingsHelper.
 */
package com.norrivo.ledlightmusiccontrol;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

public class MyApplication extends Application {
    private static Context context;
    private static ArrayList<LLMController> list;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        list = SettingsHelper.ReadControllerList(context);
        // Resets every loaded controller to Unknown, overriding the OnLine status SettingsHelper
        // gives demo controllers.
        for(LLMController c : list) {
            c.setCurrentOnlineStatus(OnLineStatus.Unknown);
        }
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }

    public static ArrayList<LLMController> getControllerList() {
        return MyApplication.list;
    }

    public static void saveControllerList() {
        SettingsHelper.WriteControllerList(context, list);
    }
}
