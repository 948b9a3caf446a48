package asd.kids_games.thumbelina_turns.Models.forest;

/**
 * Placeholder art: frame 2, the same shape as snake_0.
 */
public class snake_2 extends snake_0 {
}
