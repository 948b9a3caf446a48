package asd.kids_games.thumbelina_turns.Models.girl_hair;

/**
 * Placeholder art: frame 4, the same shape as hair012_part0_1.
 */
public class hair012_part0_4 extends hair012_part0_1 {
}
