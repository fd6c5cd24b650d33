package co.garlador.garlador;

import java.lang.ref.WeakReference;

/**
 * A weak reference to the instance, so that a long-lived observer does not keep it alive.
 */
class GarladorRefHolder {
    private final WeakReference<Garlador> ref;

    GarladorRefHolder(Garlador garlador) {
        ref = new WeakReference<>(garlador);
    }

    Garlador get() {
        return ref.get();
    }
}
