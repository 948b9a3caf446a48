/*
 * Drives the game loop: about every 30 ms it calls the main activity's gameStep, logs steps slower
 * than 60 ms, and reports step errors without stopping. It ends when interrupted or when the
 * activity's loopThread no longer refers to it.
 */
package app.render;

import android.util.Log;

import java.util.concurrent.TimeUnit;

class TimerThread extends Thread {
	private final String threadName = "gameControl/MyTimerThread";

	@Override
	public void run() {
		long tmpTime = System.currentTimeMillis();
		Log.d("MyTimer", "started");
		while (!isInterrupted()) {
			try {
				if (System.currentTimeMillis() - tmpTime > 60) {
					Log.i("TIME", "step time=" + (System.currentTimeMillis() - tmpTime));
				}
				tmpTime = System.currentTimeMillis();
				// A replaced loop thread stops on its next pass, so only one thread keeps stepping
				// the game.
				if (App.getMainActivity().loopThread != this) {
					return;
				}
				try {
					App.getMainActivity().gameStep();
				} catch (Exception | Error throwable) {
					App.getMainActivity().getMyAnalitics().sendError(throwable, threadName);
				}
				// Sleeps for the rest of the 30 ms frame; e.g. a 12 ms step sleeps 18 ms, and a
				// step over 30 ms gives a negative wait, which sleep treats as no wait.
				int waitTime = 30 - ((int) (System.currentTimeMillis() - tmpTime));
				if (waitTime > 30) {
					waitTime = 30;
				}
				TimeUnit.MILLISECONDS.sleep(waitTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			} catch (Throwable t) {
				App.getMainActivity().getMyAnalitics().sendError(t);
			}
		}
		super.run();
		Log.d("MyTimer", "end");
	}

	TimerThread() {
		setName(threadName);
		setPriority(Thread.NORM_PRIORITY + 4);
	}
}
