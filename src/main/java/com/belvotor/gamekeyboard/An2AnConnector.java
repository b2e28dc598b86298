/*
 * Links the keyboard to an external input-reporting service through broadcasts and explicit
 * service intents. connect() registers receivers for state and event broadcasts, each guarded by
 * the sender permission. It then probes two package names in turn by starting their state service,
 * and the first that starts becomes the target of later connect and disconnect intents.
 * disconnect() sends its intent before unregistering the receivers, so the receivers stay
 * registered until the service has been told to stop. The connected flag decides which of the two
 * intents may be sent, and receiversRegistered keeps each registration paired with one
 * unregistration.
 */
package com.belvotor.gamekeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

public final class An2AnConnector {
    /** Signature permission (declared in the manifest) that the sender of An2An reports must hold */
    static final String SENDER_PERMISSION = "com.belvotor.gamekeyboard.permission.AN2AN";
    private Context context;
    /**
     * Null until a probe in connect() succeeds; while it is null, sendConnectionIntent sends
     * nothing.
     */
    private String servicePackage = null;
    private String serviceClass = null;
    /**
     * Label shown in toasts; it is replaced by the matching name when a probe succeeds.
     */
    private String serviceLabel = "An2An";
    /**
     * Guards against registering the receivers twice and against unregistering receivers that were
     * never registered, which makes unregisterReceiver throw.
     */
    private boolean receiversRegistered = false;

    KeyboardController service;
    boolean connected = false;
    private String displayName;
    /**
     * Both receivers hold this connector so their callbacks can reach it; eventReceiver is
     * registered under four filters, one per event action.
     */
    private BroadcastReceiver stateReceiver = new ConnectionStateReceiver(this);
    private BroadcastReceiver eventReceiver = new AnEventReceiver(this);

    An2AnConnector(KeyboardController keyboardController, String appName) {
        service = keyboardController;
        displayName = appName;
        context = service.getContext();
    }

    /**
     * Builds an explicit intent naming the package and class, tagged with a fixed session id
     * extra. startService returns null when no such service exists, and connect() uses that as its
     * probe.
     */
    private static Intent createStateIntent(String packageName, String className) {
        Intent intent = new Intent("com.belvotor.an2an.GET_STATE");
        intent.setClassName(packageName, className);
        intent.putExtra("sessionid", "com.belvotor.gamekeyboard");

        return intent;
    }

    /**
     * true sends CONNECT only while not connected; false sends DISCONNECT only while connected.
     * Both need a probed package, so nothing goes out before connect() has found a service.
     */
    private void sendConnectionIntent(boolean connect) {
        Intent intent;

        if (connect) {
            if (!connected && servicePackage != null) {
                intent = new Intent("com.belvotor.an2an.CONNECT");
                intent.setClassName(servicePackage, serviceClass);
                intent.putExtra("sessionid", "com.belvotor.gamekeyboard");

                context.startService(intent);
            }
        } else {
            if (connected && servicePackage != null) {
                intent = new Intent("com.belvotor.an2an.DISCONNECT");
                intent.setClassName(servicePackage, serviceClass);
                intent.putExtra("sessionid", "com.belvotor.gamekeyboard");

                context.startService(intent);
            }
        }
    }

    /**
     * Registration and probing happen only on the first call after construction or after
     * disconnect(); later calls just resend the connect intent, still gated by the connected flag.
     */
    public final void connect() {
        boolean launched = false;

        if (!receiversRegistered) {
            receiversRegistered = true;

            context.registerReceiver(stateReceiver, new IntentFilter("com.belvotor.an2an.REPORT_STATE"),
                    SENDER_PERMISSION, null);
            context.registerReceiver(eventReceiver, new IntentFilter("com.belvotor.an2an.EVENT_ABS"),
                    SENDER_PERMISSION, null);
            context.registerReceiver(eventReceiver, new IntentFilter("com.belvotor.an2an.EVENT_KEY"),
                    SENDER_PERMISSION, null);
            context.registerReceiver(eventReceiver, new IntentFilter("com.belvotor.an2an.EVENT_REL"),
                    SENDER_PERMISSION, null);
            context.registerReceiver(eventReceiver, new IntentFilter("com.belvotor.an2an.EVENT_TEXT"),
                    SENDER_PERMISSION, null);

            // Cleared so that a failed probe leaves no stale target from an earlier connection.
            servicePackage = null;
            serviceClass = null;

            // startService can throw SecurityException when the target service is not open to this
            // app; that counts as not found, and the next candidate is tried.
            try {
                if (context.startService(createStateIntent("com.belvotor.an2an", "com.belvotor.an2an.An2AnService")) != null) {
                    servicePackage = "com.belvotor.an2an";
                    serviceClass = "com.belvotor.an2an.An2AnService";
                    serviceLabel = "An2An";

                    Toast.makeText(context, displayName + ": connecting " + serviceLabel,
                            Toast.LENGTH_SHORT).show();

                    launched = true;
                }
            } catch (SecurityException ignored) {
            }

            try {
                // The second candidate is probed only if the first one did not start.
                if (!launched && context.startService(createStateIntent("com.belvotor.an2an.demo", "com.belvotor.an2an.An2AnService")) != null) {
                    servicePackage = "com.belvotor.an2an.demo";
                    serviceClass = "com.belvotor.an2an.An2AnService";
                    serviceLabel = "An2An远程";

                    Toast.makeText(context, displayName + ": connecting " + serviceLabel,
                            Toast.LENGTH_SHORT).show();

                    launched = true;
                }
            } catch (SecurityException ignored) {
            }

            if (!launched) {
                Toast.makeText(context, displayName + ": An2An not found",
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Runs even when the receivers were already registered, so a repeated connect() can retry
        // the handshake.
        sendConnectionIntent(true);
    }

    public final void disconnect() {
        // Sent first, while servicePackage and connected still describe the live session.
        sendConnectionIntent(false);

        if (receiversRegistered) {
            receiversRegistered = false;

            Toast.makeText(context, displayName + ": disconnecting " + serviceLabel,
                    Toast.LENGTH_SHORT).show();

            context.unregisterReceiver(stateReceiver);
            context.unregisterReceiver(eventReceiver);
        }
    }
}
