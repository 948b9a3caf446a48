package asd.kids_games.thumbelina_turns.Models.girl_tufli;

/**
 * Placeholder art: frame 5, the same shape as tufli_1.
 */
public class tufli_5 extends tufli_1 {
}
