package asd.kids_games.thumbelina_turns.Models.forest;

/**
 * Placeholder art: frame 1, the same shape as poganki_0.
 */
public class poganki_1 extends poganki_0 {
}
