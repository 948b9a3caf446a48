package asd.kids_games.thumbelina_turns.Models.girl_top;

/**
 * Placeholder art: frame 5, the same shape as top012_part0_1.
 */
public class top012_part0_5 extends top012_part0_1 {
}
