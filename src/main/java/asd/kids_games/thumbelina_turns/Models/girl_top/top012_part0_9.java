package asd.kids_games.thumbelina_turns.Models.girl_top;

/**
 * Placeholder art: frame 9, the same shape as top012_part0_1.
 */
public class top012_part0_9 extends top012_part0_1 {
}
