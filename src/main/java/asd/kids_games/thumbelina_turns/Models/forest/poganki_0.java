package asd.kids_games.thumbelina_turns.Models.forest;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.09.
 */
public class poganki_0 extends Placeholder {
    public poganki_0() {
        // Edge 1 / 0.09 ≈ 11.11, so containersScale is about 180.
        super(1 / 0.09f, false);
    }
}
