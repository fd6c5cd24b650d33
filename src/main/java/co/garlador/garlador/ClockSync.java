package co.garlador.garlador;

/**
 * The difference between the server's clock and the device's, so that dates agree across devices.
 */
class ClockSync {
    private static volatile long localTimeOffset;

    static void setLocalTimeOffset(long offset) {
        localTimeOffset = offset;
    }

    static long getLocalTimeOffset() {
        return localTimeOffset;
    }
}
