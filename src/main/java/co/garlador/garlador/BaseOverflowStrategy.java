package co.garlador.garlador;

import java.io.File;
import java.util.List;

/**
 * The {@link OverflowStrategy} a recording keeps; saved with the recording by Gson's reflection.
 */
class BaseOverflowStrategy {
    private OverflowStrategy strategy;

    BaseOverflowStrategy(OverflowStrategy strategy) {
        this.strategy = strategy;
    }

    String getName() {
        return strategy.name();
    }

    /**
     * Called once a frame past maxFrames has been added, with the frames in capture order. The
     * newest frame is always kept: TIMELAPSE drops the frames an odd number of steps before it.
     */
    void overflow(Recording recording, List<File> frames) {
        if (strategy == OverflowStrategy.TIMELAPSE) {
            for (int i = frames.size() - 2; i >= 0; i -= 2) {
                frames.get(i).delete();
            }
            recording.setFrameRate(Math.max(1, recording.getFrameRate() / 2));
        } else {
            frames.get(0).delete();
        }
    }
}
