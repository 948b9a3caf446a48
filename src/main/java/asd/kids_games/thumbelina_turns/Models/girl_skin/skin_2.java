package asd.kids_games.thumbelina_turns.Models.girl_skin;

/**
 * Placeholder art: frame 2, the same shape as skin_1.
 */
public class skin_2 extends skin_1 {
}
