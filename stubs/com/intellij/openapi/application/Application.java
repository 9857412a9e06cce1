/* Stand-in for the IDE's Application (see README): the EDT hand-off, the application message bus and
 * the application-level services with their saved state. */
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;

import javax.swing.SwingUtilities;

public class Application implements Disposable {
    private final MessageBus messageBus = new MessageBus();
    private final ServiceContainer services = new ServiceContainer(this, null, ServiceContainer::configDir);

    Application() {
    }

    /** Runs [runnable] on the EDT later, unless [expired] is true by then. */
    @SuppressWarnings("unchecked")
    public void invokeLater(Runnable runnable, Condition<?> expired) {
        SwingUtilities.invokeLater(() -> {
            if (!((Condition<Object>) expired).value(null)) runnable.run();
        });
    }

    public void invokeLater(Runnable runnable, ModalityState state) {
        SwingUtilities.invokeLater(runnable);
    }

    public boolean isUnitTestMode() {
        return "true".equals(System.getProperty("idea.is.unit.test"));
    }

    public boolean isDispatchThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    public MessageBus getMessageBus() {
        return messageBus;
    }

    public <T> T getService(Class<T> serviceClass) {
        return services.getService(serviceClass);
    }

    /** The stand-in has no write actions, so a read action just runs the block. */
    public <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    /** Writes the state of every created application-level PersistentStateComponent. */
    public void saveSettings() {
        services.save();
    }

    /** Disposes the application-level services (through Disposer), then the application. */
    @Override
    public void dispose() {
        if (!Disposer.isDisposed(this)) Disposer.dispose(this);
    }
}
