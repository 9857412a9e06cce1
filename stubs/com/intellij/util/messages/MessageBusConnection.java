/* Stand-in for the IDE's MessageBusConnection (see README): a set of subscriptions that ends together. */
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public class MessageBusConnection implements Disposable {
    private final MessageBus bus;
    private volatile boolean disconnected;

    MessageBusConnection(MessageBus bus) {
        this.bus = bus;
    }

    public <L> void subscribe(Topic<L> topic, L handler) {
        if (!disconnected) bus.subscribe(this, topic, handler);
    }

    public void disconnect() {
        disconnected = true;
        bus.disconnect(this);
    }

    @Override
    public void dispose() {
        disconnect();
    }
}
