/* Stand-in for the IDE's service containers (see README): creates each service once, on first request,
 * loads and saves PersistentStateComponent state as XML, and ties Disposable services to the owner. */
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class ServiceContainer {
    private final Disposable owner;
    private final Object constructorArgument;
    private final Supplier<Path> stateDir;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final List<Object> created = new ArrayList<>();

    /** [constructorArgument] (the Project, or null) is passed to services with a one-argument constructor. */
    public ServiceContainer(Disposable owner, Object constructorArgument, Supplier<Path> stateDir) {
        this.owner = owner;
        this.constructorArgument = constructorArgument;
        this.stateDir = stateDir;
    }

    /** The folder named by the system property idea.config.path (default ~/.scrollgrep-sandbox/config). */
    public static Path configDir() {
        String dir = System.getProperty("idea.config.path");
        return dir != null ? Paths.get(dir)
                : Paths.get(System.getProperty("user.home"), ".scrollgrep-sandbox", "config");
    }

    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            if (Disposer.isDisposed(owner)) throw new IllegalStateException("Already disposed: " + owner);
            service = instantiate(serviceClass);
            services.put(serviceClass, service);
            created.add(service);
            if (service instanceof PersistentStateComponent) load((PersistentStateComponent<?>) service);
            if (service instanceof Disposable) Disposer.register(owner, (Disposable) service);
        }
        return serviceClass.cast(service);
    }

    /** Writes the state of every created PersistentStateComponent. */
    public void save() {
        List<Object> all;
        synchronized (this) {
            all = new ArrayList<>(created);
        }
        for (Object service : all) {
            if (service instanceof PersistentStateComponent) save((PersistentStateComponent<?>) service);
        }
    }

    private Object instantiate(Class<?> serviceClass) {
        try {
            Constructor<?> constructor;
            Object[] args;
            try {
                constructor = findConstructor(serviceClass);
                args = new Object[]{constructorArgument};
            } catch (NoSuchMethodException e) {
                constructor = serviceClass.getDeclaredConstructor();
                args = new Object[0];
            }
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException("Cannot create service " + serviceClass.getName(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
        }
    }

    private Constructor<?> findConstructor(Class<?> serviceClass) throws NoSuchMethodException {
        if (constructorArgument != null) {
            for (Constructor<?> c : serviceClass.getDeclaredConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length == 1 && types[0].isInstance(constructorArgument)) return c;
            }
        }
        throw new NoSuchMethodException();
    }

    private Path stateFile(Object component) {
        State state = component.getClass().getAnnotation(State.class);
        String name = state != null ? state.name() : component.getClass().getName();
        return stateDir.get().resolve(name + ".xml");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void load(PersistentStateComponent component) {
        Path file = stateFile(component);
        if (!Files.isRegularFile(file)) return;
        Object defaults = component.getState();
        try (InputStream in = Files.newInputStream(file);
             XMLDecoder decoder = new XMLDecoder(in, null,
                     e -> System.err.println("Skipping part of " + file + ": " + e),
                     component.getClass().getClassLoader())) {
            Object loaded = decoder.readObject();
            if (defaults == null || defaults.getClass().isInstance(loaded)) component.loadState(loaded);
        } catch (Exception e) {
            System.err.println("Cannot read " + file + ": " + e);
        }
    }

    private void save(PersistentStateComponent<?> component) {
        Object state = component.getState();
        if (state == null) return;
        Path file = stateFile(component);
        try {
            Files.createDirectories(file.getParent());
            Path tmp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp); XMLEncoder encoder = new XMLEncoder(out)) {
                encoder.setExceptionListener(e -> System.err.println("Cannot save part of " + file + ": " + e));
                encoder.writeObject(state);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            System.err.println("Cannot save " + file + ": " + e);
        }
    }
}
