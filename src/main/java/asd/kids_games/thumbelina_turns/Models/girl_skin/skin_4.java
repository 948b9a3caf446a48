package asd.kids_games.thumbelina_turns.Models.girl_skin;

/**
 * Placeholder art: frame 4, the same shape as skin_1.
 */
public class skin_4 extends skin_1 {
}
