package asd.kids_games.thumbelina_turns.Models.pole;

/**
 * Placeholder art: frame 1, the same shape as kuznechik_0.
 */
public class kuznechik_1 extends kuznechik_0 {
}
