package asd.kids_games.thumbelina_turns.Models.tulpan;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.06.
 */
public class tulpan_0 extends Placeholder {
    public tulpan_0() {
        // 1 / 0.06 ≈ 16.7, and 16.7 × 0.06 = 1, so the preScale brings the box back to one unit.
        super(1 / 0.06f, false);
    }
}
