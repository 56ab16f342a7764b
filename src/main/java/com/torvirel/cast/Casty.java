/*
 * Tracks the Cast session of one activity and keeps its CastyPlayer pointed at that session's
 * RemoteMediaClient. Session start, resume and end events from SessionManager update the session
 * and the player, then reach the optional OnConnectChangeListener. When the activity's lifecycle
 * reaches ON_DESTROY, the player is released and the session listener is removed. If the
 * CastContext cannot be obtained, the session stays null and the player keeps no client.
 */
package com.torvirel.cast;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * The Cast session of one activity, and the player that works through it. Without Google Play
 * services there is no CastContext and no session; the player then drives the DLNA renderer.
 */
public class Casty {

    private static final String TAG = "Casty";
    /**
     * One player per Casty, created before any session lookup so it exists even when the Cast
     * framework is missing.
     */
    private final CastyPlayer player = new CastyPlayer();
    private SessionManager sessionManager;
    private CastSession castSession;
    private OnConnectChangeListener onConnectChangeListener;

    public interface OnConnectChangeListener {
        void onConnected();

        void onDisconnected();
    }

    public static Casty create(Activity activity) {
        return new Casty(activity);
    }

    /**
     * A RuntimeException from CastContext lands in the catch and leaves sessionManager null, so
     * the later null checks skip the session calls and the player works without a client.
     */
    private Casty(Activity activity) {
        try {
            sessionManager = CastContext.getSharedInstance(activity).getSessionManager();
            sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
            // Picks up a session that is already running, so setOnConnectChangeListener can report
            // it at once.
            setCastSession(sessionManager.getCurrentCastSession());
        } catch (RuntimeException e) {
            Log.w(TAG, "no Cast framework: " + e.getMessage());
        }
        // Cleanup is registered only for activities that expose a Lifecycle.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        // Stops the player's one-second polling and drops its listeners; removing
                        // the session listener stops the session manager from calling into this
                        // destroyed activity's Casty.
                        player.release();
                        if (sessionManager != null) {
                            sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
                        }
                    }
                }
            });
        }
    }

    /**
     * The player's client always follows the session: a null session leaves the player with no
     * client, so it falls back to the DLNA renderer.
     */
    private void setCastSession(CastSession session) {
        castSession = session;
        player.setRemoteMediaClient(session == null ? null : session.getRemoteMediaClient());
    }

    public CastSession getCastSession() {
        return castSession;
    }

    public CastyPlayer getPlayer() {
        return player;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return player.getRemoteMediaClient();
    }

    /**
     * A session that is already connected is told to the listener at once.
     */
    public void setOnConnectChangeListener(OnConnectChangeListener listener) {
        onConnectChangeListener = listener;
        if (listener != null && castSession != null && castSession.isConnected()) {
            listener.onConnected();
        }
    }

    /**
     * The session and the player are updated before the listener hears of the change, so the
     * listener sees the new client.
     */
    private void connected(CastSession session) {
        setCastSession(session);
        if (onConnectChangeListener != null) {
            onConnectChangeListener.onConnected();
        }
    }

    private void disconnected() {
        setCastSession(null);
        if (onConnectChangeListener != null) {
            onConnectChangeListener.onDisconnected();
        }
    }

    /**
     * Only started, resumed and ended change the state; the other callbacks do nothing, so a
     * failed start or resume leaves the previous session in place.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            connected(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed session is treated the same as a new one.
            connected(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            disconnected();
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };
}
