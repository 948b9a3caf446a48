package asd.kids_games.thumbelina_turns.Models.trees;

/**
 * Placeholder art: frame 1, the same shape as derevo1_0.
 */
public class derevo1_1 extends derevo1_0 {
}
