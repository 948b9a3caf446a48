/*
 * Builds and runs one level of a three-lane runner. The constructor seeds a Random with levelId,
 * places randomly chosen obstacles at integer y positions and loads step sounds. On each step the
 * Girl moves along y, drifts toward the lane X set by swipes, and looks up the obstacle stored at
 * her rounded y. If that obstacle's isValidPosition fails, makeDamage sets the fall state and ends
 * the game; passing levelSize calls winASD. The Random must exist before createLevel runs, because
 * getPregrada and every Pregrada constructor draw from it.
 */
package asd.kids_games.thumbelina_turns;

import app.render.App;
import app.render.GameLevel;
import app.render.GameObject;
import app.render.SoundManager;
import app.render.Vector3;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Random;

public class Level extends GameLevel {
	final static int RUN_LINES = 3; // линий
	public static int runFrames = 19;
	public static int jumpFrames = 44;
	private Random random;
	final SparseArray<Pregrada> allPregradi = new SparseArray<Pregrada>();
	private ArrayList<Integer> stepSounds = new ArrayList<Integer>();
	LevelType levelType;
	enum  LevelType { Pole }
	enum GirlAction {Run, Stay, Jump, Fall}
	int levelSize;

	Level(int level){
		super(level);

		winFramesDelay = 30;
		gameOverFramesDelay = 30;

		Log.e("", "new game" + level);

		// Seeding with levelId means that a given level lays out the same obstacles each time it
		// is built.
		random = new Random(levelId) ;
		gameHero = new Girl();

		bonusesCount = 1;
		levelScore = 1;
		levelType = LevelType.Pole;

		createLevel(levelId);

		try {
			stepSounds.add(SoundManager.loadSound(R.raw.step0));
			stepSounds.add(SoundManager.loadSound(R.raw.step1));
			stepSounds.add(SoundManager.loadSound(R.raw.step2));

		}catch (Throwable e) {
			e.printStackTrace();
		}
	}


	private void createLevel(int level) {

		// Example: level 0 gives maxDist 25, so gaps are 25..49. From level 60 on, both bounds
		// clamp to 5 and 10, so gaps are 5..9.
		int maxDist = 25 - level/3;

		int pregradaMinDistance = Math.max(5, maxDist);
		int pregradaMaxDistance = Math.max(5, maxDist) + pregradaMinDistance;

		levelSize = Math.min(300 + level * 20, 900);

        // Obstacles are keyed by integer y, which Girl.checkStep matches against her rounded
        // position.
        for(int y = 30 ; y < levelSize; ) {

			Pregrada pregrada = getPregrada(y);

			allPregradi.put(y, pregrada);

			y += random.nextInt(pregradaMaxDistance - pregradaMinDistance ) + pregradaMinDistance;

		}
	}

	@Override
	public void gameOverASD(){
		super.gameOverASD();
		((Girl)gameHero).moveVector.scale(((Girl)gameHero).fallDirectionY);
	}

	@Override
	public void winASD(){
		App.getMainActivity().getSound().playSoundEffect(GameActivity.WIN, 0.5f, 10);
		super.winASD();
	}

	Pregrada getPregrada(int y){
		switch (random.nextInt(8)){
			case 0: return new Kuznechik(y);
			case 1: return new Juk(y);
			case 2: return new Belka(y);

			case 3: return new Snake(y);

			case 4: return new JukOlen(y);
			case 5: return new Krot(y);

			case 6: return new Poganki(y);
			case 7: return new Muhomor(y);

		}

		return null;
	}


	abstract class Pregrada{

		int y;
		float x;
		float size;
		float turnZ;

		int fallDirectionY=1;

		Pregrada(int y){
			this.y = y;
			// Gives lane -1, 0 or 1, the same range MyTouchControl allows for Girl.X.
			x = (random.nextInt(RUN_LINES) - (RUN_LINES-1)/2);
			size = 0.9f;
			turnZ = 0;
		}

		boolean isValidPosition(){
			Girl g = (Girl)gameHero;
			// With both sizes at 0.9 the gap must exceed 0.9, so another whole lane (gap 1) clears
			// and the same lane (gap 0) does not.
			return (g.girlAction == GirlAction.Jump || Math.abs(this.x - gameHero.getX()) > this.size/2 + gameHero.size/2);
		}

		/**
		 * Stores this obstacle's fall direction on the girl before gameOverASD, which scales her
		 * moveVector by it, so -1 reverses her motion.
		 */
		void makeDamage(){
			((Girl)gameHero).fallDirectionY = fallDirectionY;
			((Girl)gameHero).girlAction = GirlAction.Fall;
			Log.e("GO", "pregrada= " + this.getClass().getSimpleName());

			App.getMainActivity().getSound().playSoundEffect(GameActivity.stepSounds.get(0), 1f, 5);
			gameOverASD();
		}
	}

	class Kuznechik extends Pregrada{

		Kuznechik(int y) {
			super(y);
			// Sitting between lanes, it blocks two of them: at 0.5, lanes 0 and 1 (gap 0.5) fail
			// and lane -1 (gap 1.5) passes.
			this.x = (random.nextBoolean() ? 0.5f : -0.5f);
			this.turnZ = (random.nextBoolean() ? 90 : 270);
		}
	}

	class Juk extends Pregrada{

		Juk(int y) {super(y);}
	}

	class Belka extends Pregrada{

		Belka(int y) {super(y);
		}
	}


	class Snake extends Pregrada{

		Snake(int y) {
			super(y);
		}

		@Override
		boolean isValidPosition() {
			Girl g = (Girl)gameHero;
			// Only a jump clears a snake, in any lane.
			return g.girlAction == GirlAction.Jump;
		}
	}

	class JukOlen extends Pregrada{

		JukOlen(int y) {
			super(y);
			turnZ = (random.nextBoolean() ? 90 : -90);
		}

		@Override
		boolean isValidPosition() {
			Girl g = (Girl)gameHero;
			// A second footprint sits one lane over at x - 90/turnZ. For example, x 0 with turnZ
			// 90 also covers lane -1, and both footprints must be clear unless she is jumping.
			return (g.girlAction == GirlAction.Jump || (
                            		Math.abs(this.x - gameHero.getX()) > this.size/2 + gameHero.size/2 &&
                            		Math.abs(this.x - 90/turnZ - gameHero.getX()) > this.size/2 + gameHero.size/2)
            );
		}
	}

	class Krot extends Pregrada{

		Krot(int y) {
			super(y);
		}
	}

	class Muhomor extends Pregrada{

		Muhomor(int y) {
			super(y);
			fallDirectionY = -1;
		}

		@Override
		boolean isValidPosition() {
			// There is no jump check here, so the only way past is to be in another lane.
			return (Math.abs(this.x - gameHero.getX()) > this.size/2 + gameHero.size/2);
		}
	}

	class Poganki extends Pregrada{

		Poganki(int y) {
			super(y);
			fallDirectionY = -1;
		}

		@Override
		boolean isValidPosition() {
			return (Math.abs(this.x - gameHero.getX()) > this.size/2 + gameHero.size/2);
		}
	}

	@Override
	public boolean levelStep(){

		return  super.levelStep();

	}

	class Girl extends GameObject {

		volatile GirlAction girlAction = GirlAction.Stay;
		public int frame;
		private float stepDist;
		int X = 0;
		int fallFrame = 7;
		public int fallDirectionY = 0;
		public Vector3 moveVector  = new Vector3(0f, 1f, 0);

		Girl(){
			this.size = 0.9f;
			this.x = 0 ;
			this.z = 0 ;
			this.y = 0 ;

			this.stepDist = 0.3f + levelId * 0.005f;
		}

		private void checkStep() {

			if( y > levelSize && !Level.this.isGameOver ) {
				// victory
				winASD();
				return;
			}

			// Rounding lets several steps land on the same key, so an obstacle is checked on every
			// frame the girl is within half a unit of it.
			final int currPregrada = Math.round(y);

			Pregrada pregrada = allPregradi.get(currPregrada);

			if (pregrada != null) {
				if( !pregrada.isValidPosition() ) {
					pregrada.makeDamage();
				}
			}
		}

		@Override
		public void step() {
			if( isGameOver ){
				if( isWin){

					moveVector.setX(0);
					moveVector.setY(1);

					moveVector.scale(stepDist);
					frame ++;

				}else{
                    // After a loss, speed decays by 10% per step while the run animation advances
                    // and then rests on fallFrame, frame 7 of the 19-frame cycle.
                    moveVector.scale(0.9f);
					if( girlAction != GirlAction.Run ) {
						girlAction = GirlAction.Run;
						frame = 0;
					} else if (frame % runFrames != fallFrame) {
						frame++;
					}
				}
			}else{
				checkStep();

				checkBonus();
				// игра больше не активна т.к. в проверке страшил мы проиграли
				if( isGameOver ) return;

				// Lateral speed is 30% of the remaining gap to lane X, so she eases into the lane:
				// going from x 0 to X 1, the first value is 0.3 before scaling.
				moveVector.setX((X - x) * 0.3f);
				moveVector.setY(1);

				moveVector.scale(stepDist);

				// поворачиваем спрайт в сторону движения
				turnZ = (x - X) * 30;
				turnCorrection();

				/*
				 * Если были в прыжке, на последней странице цикла -- возвращаемся в бег
				 */
				if ( girlAction == GirlAction.Jump && frame == jumpFrames -1 ){
					// Frame 43 of the 44-frame jump switches back to Run, counting from the frame
					// 0 that verticalSwipe set.
					girlAction = GirlAction.Run;
					frame = 0;
				}

				frame ++;

				/* звук шагов */
				if (isPlayInProgress() && girlAction == GirlAction.Run && frame % runFrames == 7 && !stepSounds.isEmpty()){

					// Plays a random loaded step sound at volume 0.1..0.4 on frame 7 of each run
					// cycle.
					App.getMainActivity().getSound().playSoundEffect(stepSounds.get((int) (stepSounds.size() * Math.random())), 0.1f + 0.3f*(float)Math.random() , 1);

				}
			}

			if ( isPlayInProgress() && girlAction != GirlAction.Stay ){
				y += moveVector.getY();
				x += moveVector.getX();
			}

			if ( isPlayInProgress() && girlAction == GirlAction.Stay ){
				girlAction = GirlAction.Run;
			}
		}


		void checkBonus() {

		}

		void turnCorrection(){
		}
	}
}
