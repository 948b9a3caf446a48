package asd.kids_games.thumbelina_turns.Models.flower1;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.025.
 */
public class flower1_0 extends Placeholder {
    public flower1_0() {
        // Edge 1 / 0.025 = 40, so containersScale is 2000 / 40 = 50.
        super(1 / 0.025f, false);
    }
}
