package com.peldalio.fuelbook.utility;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A main-thread Handler that holds back messages while paused: those storeMessage keeps are sent
 * again, in order, on resume; the rest are dropped. Messages are handled by processMessage.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> buffer = new ArrayList<>();
    private boolean paused;

    public PauseHandler() {
        // Always the main looper, so processMessage runs on the main thread whichever thread
        // builds the handler.
        super(Looper.getMainLooper());
    }

    public final void resume() {
        // Cleared before re-sending, so the re-sent messages are processed rather than stored
        // again.
        paused = false;
        while (!buffer.isEmpty()) {
            // Queued again in arrival order, behind whatever is already in the queue, not handled
            // right away.
            sendMessage(buffer.remove(0));
        }
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Whether a message arriving while paused is kept for resume.
     */
    protected abstract boolean storeMessage(Message message);

    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message message) {
        if (!paused) {
            processMessage(message);
        } else if (storeMessage(message)) {
            // the message is recycled once handled, so a copy is kept
            Message copy = Message.obtain();
            copy.copyFrom(message);
            // Messages that storeMessage rejects while paused are dropped for good.
            buffer.add(copy);
        }
    }
}
