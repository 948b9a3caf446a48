package asd.kids_games.thumbelina_turns.Models.pole;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.4.
 */
public class juk1_0 extends Placeholder {
    public juk1_0() {
        // Edge 1 / 0.4 = 2.5, so containersScale is 2000 / 2.5 = 800.
        super(1 / 0.4f, false);
    }
}
