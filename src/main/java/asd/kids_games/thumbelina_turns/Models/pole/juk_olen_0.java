package asd.kids_games.thumbelina_turns.Models.pole;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.5.
 */
public class juk_olen_0 extends Placeholder {
    public juk_olen_0() {
        // Edge 1 / 0.5 = 2, so containersScale is 2000 / 2 = 1000.
        super(1 / 0.5f, false);
    }
}
