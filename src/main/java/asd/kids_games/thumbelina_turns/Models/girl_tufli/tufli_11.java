package asd.kids_games.thumbelina_turns.Models.girl_tufli;

/**
 * Placeholder art: frame 11, the same shape as tufli_1.
 */
public class tufli_11 extends tufli_1 {
}
