/*
 * Animates a long from its current value toward a target. Calling set or add restarts easing from
 * the current value. Each tick advances progress by 0.075 per unit of partialTime, and forceFinish
 * snaps straight to the target.
 */
package velrifen.common.utils.misc;

public class LongEaser {
	boolean done = true;
	long target;
	long startValue;

	long value;

	double progress = 0D;

	public LongEaser(long startValue) {
		this.value = startValue;
		this.target = startValue;
	}

	public long get() {
		return this.value;
	}

	public long getTarget() {
		return this.target;
	}

	public void forceFinish() {
		this.value = this.target;
		this.done = true;
		this.progress = 0D;
	}

	public void set(long value) {
		if (this.target == value)
			return;
		this.target = value;
		this.startValue = this.value;
		this.progress = 0D;
		this.done = false;
	}

	public void add(long value) {
		if (value == 0)
			return;
		this.target += value;
		this.startValue = this.value;
		this.progress = 0D;
		this.done = false;
	}

	public void tick(float partialTime) {
		if (this.done)
			return;
		if (this.progress >= 1d) {
			this.done = true;
			this.value = this.target;
			return;
		}
		this.progress += (partialTime * 0.075D);
		this.value = (long) (this.startValue + (this.target - this.startValue) * this.ease(this.progress));
	}

	private double ease(double n) {
		double m = 1 - n;
		// Quadratic ease-in-out, 2n² below half and 1-2(1-n)² above; progress 0.3 from 0 to 100
		// gives 18.
		return n < 0.5D ? 2 * n * n : 1 - (-4 * (1 - (m * m)) + 4) * 0.5;
	}
}
