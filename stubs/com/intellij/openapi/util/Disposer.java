/* Stand-in for the IDE's Disposer (see README): a real parent/child tree of disposables. Disposing
 * runs the children first (last registered first), then the object's own dispose(), once. */
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Disposer {
    private static final Object LOCK = new Object();
    private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
    private static final Map<Disposable, List<Disposable>> parents = new IdentityHashMap<>();
    private static final Set<Disposable> disposed = Collections.newSetFromMap(new WeakHashMap<>());

    private Disposer() {
    }

    /** Registers [child] under [parent]; under an already disposed parent the child is disposed at once. */
    public static void register(Disposable parent, Disposable child) {
        if (!tryRegister(parent, child) && isDisposed(parent)) dispose(child);
    }

    /** Like register, but returns false and does nothing when the parent is already disposed. */
    public static boolean tryRegister(Disposable parent, Disposable child) {
        synchronized (LOCK) {
            if (disposed.contains(parent)) return false;
            if (parent == child || disposed.contains(child)) return true;
            List<Disposable> list = children.computeIfAbsent(parent, k -> new ArrayList<>());
            if (!containsSame(list, child)) list.add(child);
            List<Disposable> ps = parents.computeIfAbsent(child, k -> new ArrayList<>());
            if (!containsSame(ps, parent)) ps.add(parent);
            return true;
        }
    }

    public static Disposable newDisposable() {
        return newDisposable("newDisposable");
    }

    public static Disposable newDisposable(String name) {
        return new Disposable() {
            @Override
            public void dispose() {
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    public static boolean isDisposed(Disposable d) {
        synchronized (LOCK) {
            return disposed.contains(d);
        }
    }

    /** Disposes [d] and everything registered under it; a second call does nothing. */
    public static void dispose(Disposable d) {
        Throwable error = disposeTree(d, null);
        if (error instanceof RuntimeException) throw (RuntimeException) error;
        if (error instanceof Error) throw (Error) error;
        if (error != null) throw new RuntimeException(error);
    }

    private static Throwable disposeTree(Disposable d, Throwable error) {
        List<Disposable> kids;
        synchronized (LOCK) {
            if (!disposed.add(d)) return error;
            kids = children.remove(d);
            List<Disposable> ps = parents.remove(d);
            if (ps != null) {
                for (Disposable p : ps) {
                    List<Disposable> siblings = children.get(p);
                    if (siblings != null) siblings.removeIf(c -> c == d);
                }
            }
        }
        if (kids != null) {
            for (int i = kids.size() - 1; i >= 0; i--) error = disposeTree(kids.get(i), error);
        }
        try {
            d.dispose();
        } catch (Throwable t) {
            if (error == null) error = t;
        }
        return error;
    }

    private static boolean containsSame(List<Disposable> list, Disposable d) {
        for (Disposable x : list) if (x == d) return true;
        return false;
    }
}
