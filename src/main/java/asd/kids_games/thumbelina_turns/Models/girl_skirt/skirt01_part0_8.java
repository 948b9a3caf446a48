package asd.kids_games.thumbelina_turns.Models.girl_skirt;

/**
 * Placeholder art: frame 8, the same shape as skirt01_part0_1.
 */
public class skirt01_part0_8 extends skirt01_part0_1 {
}
