package asd.kids_games.thumbelina_turns.Models.forest;

/**
 * Placeholder art: frame 1, the same shape as snake_0.
 */
public class snake_1 extends snake_0 {
}
