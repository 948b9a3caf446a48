package asd.kids_games.thumbelina_turns.Models.forest_decor;

/**
 * Placeholder art: frame 1, the same shape as elka_0.
 */
public class elka_1 extends elka_0 {
}
