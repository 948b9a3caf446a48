package asd.kids_games.thumbelina_turns.Models.horizont;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.105.
 */
public class nebo_0 extends Placeholder {
    public nebo_0() {
        // Edge 1 / 0.105 ≈ 9.52, so containersScale is about 210.
        super(1 / 0.105f, false);
    }
}
