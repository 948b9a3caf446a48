package asd.kids_games.thumbelina_turns.Models.broken;

import app.render.Mesh;

/**
 * A mesh class whose face data is missing, so building its arrays throws on the loader thread.
 */
public class faces_0 extends Mesh {
    public faces_0() {
        // This null entry is the missing face data, so building the arrays fails on it.
        trianglesContainers.add(null);
    }
}
