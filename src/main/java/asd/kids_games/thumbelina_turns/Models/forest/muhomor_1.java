package asd.kids_games.thumbelina_turns.Models.forest;

/**
 * Placeholder art: frame 1, the same shape as muhomor_0.
 */
public class muhomor_1 extends muhomor_0 {
}
