package asd.kids_games.thumbelina_turns.Models.girl_skirt;

/**
 * Placeholder art: frame 11, the same shape as skirt01_part0_1.
 */
public class skirt01_part0_11 extends skirt01_part0_1 {
}
