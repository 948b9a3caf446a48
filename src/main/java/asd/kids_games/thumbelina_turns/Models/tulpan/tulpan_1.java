package asd.kids_games.thumbelina_turns.Models.tulpan;

/**
 * Placeholder art: frame 1, the same shape as tulpan_0.
 */
public class tulpan_1 extends tulpan_0 {
}
