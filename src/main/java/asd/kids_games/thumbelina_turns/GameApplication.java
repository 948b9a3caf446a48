/*
 * Application class for the game; it adds nothing to App.
 */
package asd.kids_games.thumbelina_turns;

import app.render.App;

public class GameApplication extends App{
}
