package asd.kids_games.thumbelina_turns.Models.girl_skirt;

/**
 * Placeholder art: frame 3, the same shape as skirt01_part0_1.
 */
public class skirt01_part0_3 extends skirt01_part0_1 {
}
