package asd.kids_games.thumbelina_turns.Models.trees;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 1.3.
 */
public class derevo1_0 extends Placeholder {
    /**
     * 1 / 1.3 ≈ 0.77, and 0.77 × 1.3 = 1, so the box comes out one unit wide once the preScale is
     * applied.
     */
    public derevo1_0() {
        super(1 / 1.3f, false);
    }
}
