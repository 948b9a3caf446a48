package asd.kids_games.thumbelina_turns.Models.forest_decor;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.021.
 */
public class elka_0 extends Placeholder {
    public elka_0() {
        // Edge 1 / 0.021 ≈ 47.62, so containersScale is about 42.
        super(1 / 0.021f, false);
    }
}
