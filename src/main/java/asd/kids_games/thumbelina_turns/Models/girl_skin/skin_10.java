package asd.kids_games.thumbelina_turns.Models.girl_skin;

/**
 * Placeholder art: frame 10, the same shape as skin_1.
 */
public class skin_10 extends skin_1 {
}
