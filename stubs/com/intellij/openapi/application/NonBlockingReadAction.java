/* Stand-in for the IDE's NonBlockingReadAction (see README): computes on the given executor and hands
 * the result to the UI thread, unless an expiry disposable (or the project) was disposed meanwhile. */
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class NonBlockingReadAction<T> {
    private final Callable<T> computation;
    private final List<Disposable> expireWith = new ArrayList<>();
    private Project project;
    private Consumer<T> onUiThread;

    NonBlockingReadAction(Callable<T> computation) {
        this.computation = computation;
    }

    /** Runs once indexing is done (never pending here); dropped if [project] is disposed. */
    public NonBlockingReadAction<T> inSmartMode(Project project) {
        this.project = project;
        return this;
    }

    public NonBlockingReadAction<T> expireWith(Disposable parent) {
        expireWith.add(parent);
        return this;
    }

    public NonBlockingReadAction<T> finishOnUiThread(ModalityState state, Consumer<T> onUiThread) {
        this.onUiThread = onUiThread;
        return this;
    }

    public void submit(Executor executor) {
        executor.execute(() -> {
            if (isExpired()) return;
            T result;
            try {
                result = computation.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (onUiThread != null && !isExpired()) {
                SwingUtilities.invokeLater(() -> {
                    if (!isExpired()) onUiThread.accept(result);
                });
            }
        });
    }

    private boolean isExpired() {
        if (project != null && project.isDisposed()) return true;
        for (Disposable d : expireWith) if (Disposer.isDisposed(d)) return true;
        return false;
    }
}
