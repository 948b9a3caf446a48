package asd.kids_games.thumbelina_turns.Models.girl_skin;

/**
 * Placeholder art: frame 5, the same shape as skin_1.
 */
public class skin_5 extends skin_1 {
}
