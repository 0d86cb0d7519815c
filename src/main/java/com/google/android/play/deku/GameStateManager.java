/*
 * Polls a game state file in the app's data directory on one background thread and pushes its text
 * to a registered listener whenever it changes. start records the listener, session id, file path
 * and interval, then schedules the poller; reset, reached through stop, unregisterListener, a
 * restart or a dead listener, cancels the poller and clears that state. A poll skips reading when
 * the modification time is unchanged and skips sending when the text equals the last text sent.
 * Shared fields are guarded by this object's monitor, while the listener sits in an
 * AtomicReference so the poller can read it without locking.
 */
package com.google.android.play.deku;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class GameStateManager {
    private final ScheduledExecutorService executor;
    private final Context context;
    /**
     * The poller captures the listener at the start of each run and later compares it by identity
     * with this reference, so a stop or restart during a read discards that read.
     */
    private final AtomicReference listenerRef = new AtomicReference();
    /**
     * Modification time of the last accepted read; resetting it to 0 makes the next poll read the
     * file.
     */
    private long last_modified = 0;
    private String session_id = "";
    private String file_path = "/sidekick/current_game_state.json";
    private String last_content;
    private ScheduledFuture pollingFuture;

    public GameStateManager(Context context) {
        ScheduledExecutorService newSingleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        this.context = context;
        this.executor = newSingleThreadScheduledExecutor;
    }

    private final synchronized void reset() {
        ScheduledFuture scheduledFuture = this.pollingFuture;
        if (scheduledFuture != null) {
            // cancel(false) lets a poll that is already running finish; its identity checks
            // against listenerRef keep it from recording a read that completes afterwards.
            scheduledFuture.cancel(false);
            this.pollingFuture = null;
        }
        this.listenerRef.set(null);
        this.session_id = "";
        this.last_content = null;
        this.file_path = "/sidekick/current_game_state.json";
        this.last_modified = 0;
    }

    private final void sendGameState(GameStateListener listener, String content) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("deku_game_state_text", content);
            listener.onGameStateChanged(this.session_id, bundle);
        } catch (DeadObjectException e) {
            String sessionId = this.session_id;
            String message = e.getMessage();
            Log.e("GameStateManager", new StringBuilder(String.valueOf(sessionId).length() + 39 + String.valueOf(message).length()).append("Failed to send game state to session ").append(sessionId).append(": ").append(message).toString());
            // The remote side is gone, so stop polling.
            reset();
        } catch (RemoteException e) {
            String sessionId = this.session_id;
            String message = e.getMessage();
            Log.e("GameStateManager", new StringBuilder(String.valueOf(sessionId).length() + 39 + String.valueOf(message).length()).append("Failed to send game state to session ").append(sessionId).append(": ").append(message).toString());
        }
    }

    public final synchronized void stop() {
        reset();
    }

    public final synchronized void start(GameStateListener listener, String sessionId, Bundle bundle) {
        ScheduledFuture scheduledFuture = this.pollingFuture;
        if (scheduledFuture != null) {
            // A poller still running from an earlier start is reset before the new listener takes
            // over.
            if (!scheduledFuture.isDone()) {
                reset();
            }
        }
        this.listenerRef.set(listener);
        this.session_id = sessionId;
        this.last_modified = 0;
        this.last_content = null;
        // Bundle keys override the path and the interval; without them the defaults are
        // /sidekick/current_game_state.json and 5000 ms. The first poll runs 1000 ms after start,
        // and each later poll begins one interval after the previous one ends.
        this.file_path = bundle.getString("deku_game_state_file_path", "/sidekick/current_game_state.json");
        long intervalMs = bundle.getLong("deku_game_state_polling_interval_ms", 5000);
        String currentSessionId = this.session_id;
        String currentFilePath = this.file_path;
        Log.i("GameStateManager", new StringBuilder(String.valueOf(currentSessionId).length() + 57 + String.valueOf(intervalMs).length() + 18 + String.valueOf(currentFilePath).length()).append("Starting game state polling for session: ").append(currentSessionId).append(" with interval: ").append(intervalMs).append("ms and file path: ").append(currentFilePath).toString());
        // Polls the game state file and forwards its content whenever it changes.
        this.pollingFuture = this.executor.scheduleWithFixedDelay(() -> {
            GameStateListener currentListener = (GameStateListener) listenerRef.get();
            String content = null;
            if (currentListener == null) {
                Log.w("GameStateManager", "GameStateListener is null, stopping polling.");
                // A null listener means the session was reset, so the poller cancels itself.
                ScheduledFuture future = this.pollingFuture;
                if (future != null) {
                    future.cancel(false);
                    this.pollingFuture = null;
                }
                return;
            }
            String dataDir = context.getApplicationInfo().dataDir;
            String relativePath = this.file_path;
            // The relative path is appended to the data directory as text, so /d plus
            // /sidekick/a.json gives /d/sidekick/a.json.
            String fullPath = String.valueOf(dataDir).concat(String.valueOf(relativePath));
            try {
                File baseDir = new File(String.valueOf(dataDir)).getCanonicalFile();
                File file = new File(fullPath).getCanonicalFile();
                // Canonical paths resolve .. and symbolic links, so a path such as /../other
                // resolves outside /d and is refused; the trailing separator keeps a sibling such
                // as /d2 from passing as a prefix match for /d.
                if (!file.getPath().startsWith(baseDir.getPath() + File.separator)) {
                    Log.w("GameStateManager", "Game state file path is outside the data directory.");
                    return;
                }
                if (!file.exists()) {
                    Log.w("GameStateManager", "Game state file does not exist.");
                    return;
                }
                if (file.length() > 51200L) {
                    long fileLength = file.length();
                    Log.w("GameStateManager", new StringBuilder(String.valueOf(fileLength).length() + 73).append("Game state file size (").append(fileLength).append(" bytes) exceeds limit (51200 bytes), skipping read.").toString());
                    return;
                }
                long lastModified = file.lastModified();
                if (lastModified == last_modified) {
                    return;
                }
                byte[] bytes = new byte[(int) file.length()];
                int total = 0;
                try (FileInputStream stream = new FileInputStream(file)) {
                    int n;
                    // Reads until the buffer is full or the stream ends, and builds the string
                    // from only the bytes read, so a file that shrank meanwhile yields shorter
                    // text.
                    while (total < bytes.length && (n = stream.read(bytes, total, bytes.length - total)) > 0) {
                        total += n;
                    }
                }
                content = new String(bytes, 0, total, StandardCharsets.UTF_8);
                synchronized (this) {
                    // If a stop or restart happened during the read, the result is dropped and
                    // last_modified is left for the new session.
                    if (listenerRef.get() != currentListener) {
                        return;
                    }
                    last_modified = lastModified;
                }
            } catch (IOException | RuntimeException e) {
                // After a read error content stays null, nothing is sent and last_modified is
                // unchanged, so the next poll tries again.
                String message = e.getMessage();
                Log.e("GameStateManager", "Failed to read game state file: ".concat(String.valueOf(message)));
            }
            boolean changed;
            synchronized (this) {
                // Touching the file without changing its text updates last_modified but sends
                // nothing, because the text matches last_content.
                changed = content != null && listenerRef.get() == currentListener && !content.equals(last_content);
                if (changed) {
                    last_content = content;
                }
            }
            if (changed) {
                // The send happens outside the lock, so a slow listener does not block start, stop
                // or unregisterListener.
                sendGameState(currentListener, content);
            }
        }, 1000, intervalMs, TimeUnit.MILLISECONDS);
    }

    public final synchronized void unregisterListener(GameStateListener listener, String sessionId, Bundle bundle) {
        String listenerText = String.valueOf(listener);
        Log.i("GameStateManager", new StringBuilder(String.valueOf(listenerText).length() + 48 + String.valueOf(sessionId).length()).append("Unregistering game state listener ").append(listenerText).append(" for session: ").append(sessionId).toString());
        // The listener and session id only go into the log line; whatever session is active is
        // reset.
        reset();
    }
}
