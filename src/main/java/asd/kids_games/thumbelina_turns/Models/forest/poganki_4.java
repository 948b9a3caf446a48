package asd.kids_games.thumbelina_turns.Models.forest;

/**
 * Placeholder art: frame 4, the same shape as poganki_0.
 */
public class poganki_4 extends poganki_0 {
}
