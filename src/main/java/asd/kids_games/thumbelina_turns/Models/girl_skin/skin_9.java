package asd.kids_games.thumbelina_turns.Models.girl_skin;

/**
 * Placeholder art: frame 9, the same shape as skin_1.
 */
public class skin_9 extends skin_1 {
}
