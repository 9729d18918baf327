package unnamed;

import java.util.Random;

/**
 * State 0 is reset, 1 running, 2 paused. elapsed changes only when update runs.
 */
public final class ElapsedTimer {

	private int elapsed;
	private long pausedTotal;
	private long markTime;
	private long startTime;
	private int state;
	private ElapsedTimer parent;
	public static Random random = new Random();

	public ElapsedTimer(ElapsedTimer parent){
		elapsed = 0;
		markTime = 0;
		startTime = 0;
		pausedTotal = 0;
		state = 0;
		this.parent = parent;
	}

	public final int getElapsed(){
		return elapsed;
	}
	
	public static final long now(){
		return System.currentTimeMillis();
	}
	
	public static final int nextRandom(){
		return random.nextInt();
	}

	public final void start(){
		long time = currentTime();
		switch (state){
			case 0:
				startTime = time;
				break;
			case 2:
				// Resuming adds the paused span, so paused time never counts toward elapsed.
				pausedTotal += (time - markTime);
				break;
		}
		state = 1;
		update();
	}

	public final void pause(){
		// Only a running timer pauses, so a second pause keeps the first pause's mark.
		if (state != 1)
			return;
		update();
		markTime = currentTime();
		state = 2;
	}

	public final void reset(){
		elapsed = 0;
		markTime = 0L;
		startTime = 0L;
		pausedTotal = 0L;
		state = 0;
	}

	public final void update(){
		switch (state){
		case 1:
			elapsed = (int)(this.currentTime() - startTime - pausedTotal);
			break;
		}
	}

	// Uses the parent timer's elapsed time as the clock when there is one.
	private final long currentTime(){
		if (parent == null){
			return now();
		}else {
			return parent.getElapsed();
		}
	}

}
