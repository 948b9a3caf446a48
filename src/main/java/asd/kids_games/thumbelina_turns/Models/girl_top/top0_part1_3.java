package asd.kids_games.thumbelina_turns.Models.girl_top;

/**
 * Placeholder art: frame 3, the same shape as top0_part1_1.
 */
public class top0_part1_3 extends top0_part1_1 {
}
