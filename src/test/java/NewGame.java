/*
 * Base for tests that need the shared running game reset to map 1 before each test.
 */
import org.junit.Before;

/** Each test begins on map 1 of a new game, with no random encounters. */
abstract class NewGame {

    GameCanvas game;

    @Before
    public void newGame() {
        Phone.freshGame();
        game = Phone.game;
    }
}
