/*
 * Runnable, posted with a delay, that cancels an AsyncTask not yet finished and first notifies the
 * callback if one was given.
 */
package com.norrivo.ledlightmusiccontrol.MH;

import android.os.AsyncTask;
import android.util.Log;

public class TaskCanceler implements Runnable {
    private AsyncTask task;
    private IOnTaskCancel onTaskCancel;
    private String ip;
    public TaskCanceler(AsyncTask Task, IOnTaskCancel OnTaskCancel){
        task = Task;
        onTaskCancel = OnTaskCancel;
    }
    /**
     * Leaves onTaskCancel null, so run cancels the task without calling back.
     */
    public TaskCanceler(AsyncTask Task, String IP){
        task = Task;
        ip = IP;
    }
    @Override
    public void run() {
        if(task.getStatus() == AsyncTask.Status.RUNNING) {
            if(onTaskCancel != null) {
                onTaskCancel.OnTaskCancel(ip);
            }

            task.cancel(true);
            Log.d("LLMControl", "AsyncTask cancelled");
        }
    }
}
