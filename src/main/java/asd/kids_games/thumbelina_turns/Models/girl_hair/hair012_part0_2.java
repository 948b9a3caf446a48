package asd.kids_games.thumbelina_turns.Models.girl_hair;

/**
 * Placeholder art: frame 2, the same shape as hair012_part0_1.
 */
public class hair012_part0_2 extends hair012_part0_1 {
}
