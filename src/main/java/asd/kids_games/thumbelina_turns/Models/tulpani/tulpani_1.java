package asd.kids_games.thumbelina_turns.Models.tulpani;

/**
 * Placeholder art: frame 1, the same shape as tulpani_0.
 */
public class tulpani_1 extends tulpani_0 {
}
