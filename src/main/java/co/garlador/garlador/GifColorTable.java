package co.garlador.garlador;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * The colours that encoded GIFs use instead of ones picked from the frames. Set it with
 * {@link Garlador#setGifColorTable(GifColorTable)}.
 */
public class GifColorTable {
    private final List<Integer> colors;

    /**
     * @param colors RGB colours such as 0xFF0000, at most 256; the alpha byte is ignored.
     */
    @Keep
    public GifColorTable(List<Integer> colors) {
        // Copied, so a later change to the caller's list does not change the table.
        this.colors = new ArrayList<>(colors);
    }

    List<Integer> getColors() {
        return colors;
    }
}
