/* Stand-in for the OpenVPN library (see README): the connection state and who listens to it. */
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the last state for its listeners. Here logError only writes to the Android log, where the
 * library also keeps entries for its log listeners.
 */
public class VpnStatus {
    private static final List<StateListener> stateListeners = new ArrayList<>();
    private static String lastState;
    private static String lastMessage;
    private static int lastResId;
    private static ConnectionStatus lastLevel;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        lastState = state;
        lastMessage = message;
        lastResId = resId;
        lastLevel = level;
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            listener.updateState(state, message, resId, level);
        }
    }

    /** A new listener hears the last state at once. */
    public static synchronized void addStateListener(StateListener listener) {
        if (stateListeners.contains(listener)) return;
        stateListeners.add(listener);
        if (lastLevel != null) listener.updateState(lastState, lastMessage, lastResId, lastLevel);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void logError(int resId) {
        Log.e("VpnStatus", "error, string resource " + resId);
    }
}
