package asd.kids_games.thumbelina_turns.Models.girl_skirt;

/**
 * Placeholder art: frame 2, the same shape as skirt0_part1_1.
 */
public class skirt0_part1_2 extends skirt0_part1_1 {
}
