package asd.kids_games.thumbelina_turns.Models.girl_hair;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.015.
 */
public class hair012_part0_1 extends Placeholder {
    public hair012_part0_1() {
        // Edge 1 / 0.015 ≈ 66.67, so containersScale is about 30.
        super(1 / 0.015f, false);
    }
}
