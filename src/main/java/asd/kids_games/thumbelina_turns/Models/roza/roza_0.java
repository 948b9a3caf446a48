package asd.kids_games.thumbelina_turns.Models.roza;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.05.
 */
public class roza_0 extends Placeholder {
    public roza_0() {
        // Edge 1 / 0.05 = 20, so containersScale is 2000 / 20 = 100.
        super(1 / 0.05f, false);
    }
}
