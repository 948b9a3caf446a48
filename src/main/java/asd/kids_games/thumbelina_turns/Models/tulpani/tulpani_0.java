package asd.kids_games.thumbelina_turns.Models.tulpani;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.03.
 */
public class tulpani_0 extends Placeholder {
    public tulpani_0() {
        // 1 / 0.03 ≈ 33.3, and 33.3 × 0.03 = 1, so the preScale brings the box back to one unit.
        super(1 / 0.03f, false);
    }
}
