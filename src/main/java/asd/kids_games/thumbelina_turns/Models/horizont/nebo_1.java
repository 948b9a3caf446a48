package asd.kids_games.thumbelina_turns.Models.horizont;

/**
 * Placeholder art: frame 1, the same shape as nebo_0.
 */
public class nebo_1 extends nebo_0 {
}
