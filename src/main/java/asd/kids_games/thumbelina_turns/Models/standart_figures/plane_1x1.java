package asd.kids_games.thumbelina_turns.Models.standart_figures;

import asd.kids_games.thumbelina_turns.Models.Placeholder;

/**
 * Placeholder art: a flat square about one unit wide after the model's preScale of 1.
 */
public class plane_1x1 extends Placeholder {
    public plane_1x1() {
        // Edge 1 / 1 = 1, so containersScale is 2000 and the square spans one unit.
        super(1 / 1f, true);
    }
}
