/*
 * Checks the start-up loading path. The first frame shows the loading screen, and the loader's
 * progress is sampled each frame until the menu arrives. Next, a reflective walk from the level
 * renderer collects every reachable Model3D, each must be loaded, and named models must hold at
 * least a minimum number of meshes. The sound ids must then be set and the loader's queue empty.
 * Finally, a model that fails to build must not stop the next queued model from loading.
 */
package app.render;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

    @Test
    public void loadingScreenShowsProgressThenMenuWithEveryModelLoaded() throws Exception {
        // the sound ids are static: another test in this JVM may have loaded them already
        asd.kids_games.thumbelina_turns.GameActivity.WIN = asd.kids_games.thumbelina_turns.GameActivity.BONUS = -1;
        // -1 marks an id as not loaded, so the later wait on WIN can only succeed through this
        // run's loading.
        asd.kids_games.thumbelina_turns.GameActivity.SNAKE = asd.kids_games.thumbelina_turns.GameActivity.JUK = -1;
        asd.kids_games.thumbelina_turns.GameActivity.KROT = asd.kids_games.thumbelina_turns.GameActivity.BELKA = -1;
        asd.kids_games.thumbelina_turns.GameActivity.KUZNEC = -1;
        GameDevice device = new GameDevice();
        device.startSurface(1280, 720);
        // One frame after the surface starts puts the loading screen in place as the current
        // state.
        device.frame();
        assertTrue(device.screen() instanceof LoadingScreen);
        LoadingScreen loading = (LoadingScreen) device.screen();
        List<Float> progress = new ArrayList<>();
        // framesUntil checks its condition before each frame, so at least one sample is recorded
        // even if the menu is already up.
        assertTrue(device.framesUntil(() -> {
            progress.add(device.renderer().meshLoader.progress);
            return device.screen() instanceof MenuScreen;
        }, 60000));
        // Needs at least two samples with a rise from the first to the last.
        assertTrue(progress.get(progress.size() - 1) > progress.get(0));
        assertTrue(loading.loadingLabel.text.endsWith("%"));
        // An identity check: the current state is the queue's own menu screen object, not merely
        // some MenuScreen.
        assertTrue(device.renderer().inputQueue.currentState == device.renderer().inputQueue.menuScreen);

        // Keys have the form "folder, name", matching Model3D.getKey. Each value is the least
        // number of meshes that model must hold; for example "forest, poganki_" needs 5.
        Map<String, Integer> frames = new HashMap<>();
        frames.put("standart_figures, plane_1x1", 1);
        frames.put("ground, plane10x500", 1);
        frames.put("horizont, gori", 1);
        frames.put("horizont, nebo_", 2);
        for (String flower : new String[]{"flower1, flower1_", "forest_decor, elka_", "flower2, flower2_",
                "trees, derevo1_", "tulpan, tulpan_", "tulpani, tulpani_", "roza, roza_", "pole, kuznechik_"}) {
            frames.put(flower, 2);
        }
        for (String one : new String[]{"pole, juk1_", "pole, belka_", "pole, juk_olen_", "pole, crot_"}) {
            frames.put(one, 1);
        }
        frames.put("forest, muhomor_", 4);
        frames.put("forest, poganki_", 5);
        frames.put("forest, snake_", 3);
        for (String part : new String[]{"girl_skin, skin_", "girl_skirt, skirt01_part0_", "girl_skirt, skirt0_part1_",
                "girl_top, top012_part0_", "girl_top, top0_part1_", "girl_hair, hair012_part0_", "girl_tufli, tufli_"}) {
            frames.put(part, 11);
        }
        List<Model3D> models = new ArrayList<>();
        // The walk starts at levelRenderer, so planeModel, held on the renderer itself, is added
        // by hand.
        collectModels(device.renderer().levelRenderer, new IdentityHashMap<>(), models);
        models.add(device.renderer().planeModel);
        Map<String, Model3D> byKey = new HashMap<>();
        for (Model3D model : models) {
            // The key is the assert message, so a failure names the unloaded model.
            assertTrue(model.getKey(), model.isLoaded);
            // If two models share a key, the later one in the list replaces the earlier.
            byKey.put(model.getKey(), model);
        }
        for (Map.Entry<String, Integer> expected : frames.entrySet()) {
            Model3D model = byKey.get(expected.getKey());
            assertTrue(expected.getKey() + " was created", model != null);
            assertTrue(expected.getKey(), model.meshes.size() >= expected.getValue());
        }
        // loadAll ran once the progress passed one half
        assertTrue(device.framesUntil(() -> asd.kids_games.thumbelina_turns.GameActivity.WIN != -1, 5000));
        // By the time WIN is set, the other six ids must be set as well.
        for (int id : new int[]{asd.kids_games.thumbelina_turns.GameActivity.BONUS, asd.kids_games.thumbelina_turns.GameActivity.SNAKE,
                asd.kids_games.thumbelina_turns.GameActivity.JUK, asd.kids_games.thumbelina_turns.GameActivity.KROT,
                asd.kids_games.thumbelina_turns.GameActivity.BELKA, asd.kids_games.thumbelina_turns.GameActivity.KUZNEC}) {
            assertNotEquals(-1, id);
        }
        assertEquals(0, device.renderer().meshLoader.pendingModels.size());

        // a model whose meshes fail to build is reported, and the loader goes on to the next one
        new Model3D(device.renderer().meshLoader, "broken", "faces_", 0);
        // The broken model is queued first, so this one loading shows that the loader went past
        // the failure.
        Model3D next = new Model3D(device.renderer().meshLoader, "standart_figures", "plane_1x1", -1);
        assertTrue(device.framesUntil(() -> next.isLoaded, 5000));
    }

    /** Every Model3D reachable from the game's renderer through the game's own objects. */
    static void collectModels(Object o, IdentityHashMap<Object, Boolean> seen, List<Model3D> found) throws IllegalAccessException {
        // seen compares by identity, and put returns non-null for an object already visited, so
        // shared references and cycles are walked once.
        if (o == null || seen.put(o, true) != null) return;
        // A Model3D is recorded but not descended into.
        if (o instanceof Model3D) {
            found.add((Model3D) o);
            return;
        }
        // Object arrays and Iterables are walked element by element. Primitive arrays are not
        // Object[] and stop at the class filter below.
        if (o instanceof Object[]) {
            for (Object e : (Object[]) o) collectModels(e, seen, found);
            return;
        }
        if (o instanceof Iterable) {
            for (Object e : (Iterable<?>) o) collectModels(e, seen, found);
            return;
        }
        // Enums are skipped, as is every class outside the "asd." prefix except names starting
        // with app.render.LevelRenderer, including its nested classes. Platform and library
        // objects are therefore never opened.
        if (o instanceof Enum || !o.getClass().getName().startsWith("asd.") && !o.getClass().getName().startsWith("app.render.LevelRenderer")) return;
        // Climbs the superclasses up to but not including Object, so inherited fields are walked
        // too.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static fields and primitive fields cannot hold a game object of their own and
                // are skipped. setAccessible opens private fields.
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                f.setAccessible(true);
                collectModels(f.get(o), seen, found);
            }
        }
    }
}
