package asd.kids_games.thumbelina_turns.Models.girl_tufli;

/**
 * Placeholder art: frame 7, the same shape as tufli_1.
 */
public class tufli_7 extends tufli_1 {
}
