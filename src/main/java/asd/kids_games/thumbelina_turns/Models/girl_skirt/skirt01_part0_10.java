package asd.kids_games.thumbelina_turns.Models.girl_skirt;

/**
 * Placeholder art: frame 10, the same shape as skirt01_part0_1.
 */
public class skirt01_part0_10 extends skirt01_part0_1 {
}
