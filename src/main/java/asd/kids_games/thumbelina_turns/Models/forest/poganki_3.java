package asd.kids_games.thumbelina_turns.Models.forest;

/**
 * Placeholder art: frame 3, the same shape as poganki_0.
 */
public class poganki_3 extends poganki_0 {
}
