/* Stand-in for the IDE's MessageBus (see README): delivers each published call to every subscriber
 * of the topic, in subscription order, on the publishing thread. */
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageBus {
    /** Subscriptions in order; each entry is {connection, topic, listener}. */
    private final List<Object[]> subscriptions = new ArrayList<>();
    private final Map<Topic<?>, Object> publishers = new HashMap<>();

    public MessageBusConnection connect() {
        return new MessageBusConnection(this);
    }

    /** A connection that is disconnected when [parent] is disposed. */
    public MessageBusConnection connect(Disposable parent) {
        MessageBusConnection connection = connect();
        Disposer.register(parent, connection);
        return connection;
    }

    /** A publisher whose every call reaches each current subscriber of [topic]. */
    @SuppressWarnings("unchecked")
    public synchronized <L> L syncPublisher(Topic<L> topic) {
        return (L) publishers.computeIfAbsent(topic, t -> Proxy.newProxyInstance(
                topic.getListenerClass().getClassLoader(), new Class<?>[]{topic.getListenerClass()},
                (proxy, method, args) -> publish(topic, proxy, method, args)));
    }

    synchronized void subscribe(MessageBusConnection connection, Topic<?> topic, Object listener) {
        subscriptions.add(new Object[]{connection, topic, listener});
    }

    synchronized void disconnect(MessageBusConnection connection) {
        subscriptions.removeIf(s -> s[0] == connection);
    }

    private Object publish(Topic<?> topic, Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return "publisher of " + topic;
            }
        }
        List<Object> listeners = new ArrayList<>();
        synchronized (this) {
            for (Object[] s : subscriptions) if (s[1] == topic) listeners.add(s[2]);
        }
        method.trySetAccessible();
        Throwable error = null;
        for (Object listener : listeners) {
            try {
                method.invoke(listener, args);
            } catch (InvocationTargetException e) {
                if (error == null) error = e.getCause();
            }
        }
        if (error != null) throw error;
        return null;
    }
}
