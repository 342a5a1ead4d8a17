/*
 * Runnable base whose final run calls the subclass's execute and logs any Throwable with the
 * normalized tag and message instead of letting it reach the executing thread.
 */
package com.miui.zeus.mimo.sdk.utils.task;

import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.StringUtils;

public abstract class SafeRunnable implements Runnable {

    private String message;

    private String tag;

    private boolean enabled;

    public SafeRunnable(String tag, String message) {
        this(tag, message, false);
    }

    public SafeRunnable(String tag, String message, boolean enabled) {
        this.tag = StringUtils.normalize(tag);
        this.message = StringUtils.normalize(message);
        this.enabled = enabled;
    }

    protected abstract void execute();

    /**
     * Final so subclasses cannot bypass the catch; they put their work in execute.
     */
    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable e) {
            Logger.error(tag, String.format("Zeus-ThrowableCaughtRunnable message: %s", message), e);
        }
    }

}
