/*
 * Stand-in for the native render-thread capture library, which is not part of this build: the
 * two calls Garlador makes only log that the render thread reached them.
 */
package co.garlador.garlador;

final class JNI {
    private JNI() {
    }

    static void lit() {
        Logger.log("Render thread initialised (native capture stand-in)");
    }

    static void best() {
        Logger.log("Render complete (native capture stand-in)");
    }
}
