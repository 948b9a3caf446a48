package asd.kids_games.thumbelina_turns.Models.girl_top;

/**
 * Placeholder art: frame 10, the same shape as top0_part1_1.
 */
public class top0_part1_10 extends top0_part1_1 {
}
