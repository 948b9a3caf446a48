package asd.kids_games.thumbelina_turns.Models.forest;

/**
 * Placeholder art: frame 2, the same shape as muhomor_0.
 */
public class muhomor_2 extends muhomor_0 {
}
