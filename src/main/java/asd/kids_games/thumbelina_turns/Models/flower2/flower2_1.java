package asd.kids_games.thumbelina_turns.Models.flower2;

/**
 * Placeholder art: frame 1, the same shape as flower2_0.
 */
public class flower2_1 extends flower2_0 {
}
