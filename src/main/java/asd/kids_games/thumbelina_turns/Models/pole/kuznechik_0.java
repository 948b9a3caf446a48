package asd.kids_games.thumbelina_turns.Models.pole;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a box about one unit wide after the model's preScale of 0.55.
 */
public class kuznechik_0 extends Placeholder {
    public kuznechik_0() {
        // Edge 1 / 0.55 ≈ 1.82, so containersScale is about 1100.
        super(1 / 0.55f, false);
    }
}
