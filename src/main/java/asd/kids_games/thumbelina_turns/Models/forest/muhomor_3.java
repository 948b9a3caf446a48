package asd.kids_games.thumbelina_turns.Models.forest;

/**
 * Placeholder art: frame 3, the same shape as muhomor_0.
 */
public class muhomor_3 extends muhomor_0 {
}
