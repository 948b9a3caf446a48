package asd.kids_games.thumbelina_turns.Models.flower2;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.02.
 */
public class flower2_0 extends Placeholder {
    public flower2_0() {
        // Edge 1 / 0.02 = 50, so containersScale is 2000 / 50 = 40.
        super(1 / 0.02f, false);
    }
}
