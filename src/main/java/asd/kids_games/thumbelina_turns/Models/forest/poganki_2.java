package asd.kids_games.thumbelina_turns.Models.forest;

/**
 * Placeholder art: frame 2, the same shape as poganki_0.
 */
public class poganki_2 extends poganki_0 {
}
