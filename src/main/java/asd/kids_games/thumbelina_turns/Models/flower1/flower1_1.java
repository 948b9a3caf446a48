package asd.kids_games.thumbelina_turns.Models.flower1;

/**
 * Placeholder art: frame 1, the same shape as flower1_0.
 */
public class flower1_1 extends flower1_0 {
}
