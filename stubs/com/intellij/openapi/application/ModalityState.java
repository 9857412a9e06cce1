/* Stand-in for the IDE's ModalityState (see README): the stand-in has no modality queues, so a
 * block posted with any() simply runs on the next EDT turn, modal dialog or not. */
package com.intellij.openapi.application;

public final class ModalityState {
    private static final ModalityState ANY = new ModalityState();

    private ModalityState() {
    }

    public static ModalityState any() {
        return ANY;
    }
}
