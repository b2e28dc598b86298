package com.belvotor.utility;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The root injector: the injectEvent.jar helper from the app's data directory, run through su. It
 * takes one text command per line on its stdin and prints "ready" once it can take them.
 */
public final class InjectService {
    final Context context;
    final String appName;
    final String action;
    final String deviceName;
    // The injector process is up.
    public boolean active = false;
    // The controller injects through it; set once the injector is up.
    public boolean running = false;
    // The injector ended while running; the controller tells the user once and clears it.
    public boolean stopped = false;
    // The virtual joystick exists.
    public boolean joystickReady = false;
    private boolean ready = false;
    private DataOutputStream output = null;
    private BufferedReader input = null;

    public InjectService(Context ctx, String appName, String action, String deviceName) {
        context = ctx;
        this.appName = appName;
        this.action = action;
        this.deviceName = deviceName;
    }

    /**
     * Runs the injector through su. Returns false when it is already up or su can't be run.
     */
    public final boolean start() {
        if (active) {
            return false;
        }
        try {
            Process process = Runtime.getRuntime().exec("su");
            output = new DataOutputStream(process.getOutputStream());
            input = new BufferedReader(new InputStreamReader(process.getInputStream()));
        } catch (IOException e) {
            Log.w(appName, "Can't get root access", e);
            return false;
        }
        active = true;
        send("exec sh " + context.getApplicationInfo().dataDir + "/injectEvent.jar " + action + " " + deviceName);
        return true;
    }

    /**
     * Reads the injector's output until it ends. If it ends on its own while running, stopped is set.
     */
    public final void readOutput() {
        BufferedReader in = input;
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.equals("ready")) {
                    ready = true;
                }
            }
        } catch (IOException e) {
        }
        if (input == in) {
            if (running) {
                stopped = true;
            }
            clear();
        }
        Log.d(appName, "injector exit");
    }

    public final void send(String command) {
        if (output != null) {
            try {
                output.writeBytes(command + "\n");
                output.flush();
            } catch (IOException e) {
            }
        }
    }

    public final void setRunning(boolean on) {
        running = on;
    }

    public final boolean isReady() {
        return ready;
    }

    public final void stop() {
        // the reader thread clears output when the injector ends after "quit"
        DataOutputStream out = output;
        if (out != null) {
            send("quit");
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        clear();
    }

    private void clear() {
        active = false;
        running = false;
        ready = false;
        joystickReady = false;
        output = null;
        input = null;
    }
}
