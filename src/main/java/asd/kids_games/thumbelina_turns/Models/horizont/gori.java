package asd.kids_games.thumbelina_turns.Models.horizont;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.1.
 */
public class gori extends Placeholder {
    public gori() {
        // Edge 1 / 0.1 = 10, so containersScale is 2000 / 10 = 200.
        super(1 / 0.1f, false);
    }
}
