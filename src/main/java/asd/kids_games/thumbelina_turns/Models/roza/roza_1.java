package asd.kids_games.thumbelina_turns.Models.roza;

/**
 * Placeholder art: frame 1, the same shape as roza_0.
 */
public class roza_1 extends roza_0 {
}
