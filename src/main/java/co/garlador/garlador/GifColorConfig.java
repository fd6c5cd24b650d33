package co.garlador.garlador;

/**
 * Process-wide GIF settings. Volatile because it is set on the app's thread and read by the
 * encoding thread.
 */
final class GifColorConfig {
    /**
     * When set, every GIF uses only these colours; null lets the encoder pick them.
     */
    static volatile GifColorTable colorTable;

    private GifColorConfig() {
    }
}
