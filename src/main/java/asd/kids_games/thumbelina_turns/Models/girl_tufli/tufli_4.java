package asd.kids_games.thumbelina_turns.Models.girl_tufli;

/**
 * Placeholder art: frame 4, the same shape as tufli_1.
 */
public class tufli_4 extends tufli_1 {
}
