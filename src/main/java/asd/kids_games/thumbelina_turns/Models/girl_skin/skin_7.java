package asd.kids_games.thumbelina_turns.Models.girl_skin;

/**
 * Placeholder art: frame 7, the same shape as skin_1.
 */
public class skin_7 extends skin_1 {
}
