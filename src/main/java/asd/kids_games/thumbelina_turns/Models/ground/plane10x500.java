package asd.kids_games.thumbelina_turns.Models.ground;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a flat square about one unit wide after the model's preScale of 0.1.
 */
public class plane10x500 extends Placeholder {
    public plane10x500() {
        // Edge 1 / 0.1 = 10, so containersScale is 2000 / 10 = 200.
        super(1 / 0.1f, true);
    }
}
