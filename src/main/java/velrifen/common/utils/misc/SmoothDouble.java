package velrifen.common.utils.misc;

/**
 * A value that eases toward its target: each update covers factor of the remaining distance,
 * scaled by the elapsed ticks, and snaps onto the target once it is close.
 */
public class SmoothDouble {
	double factor;
	double value;
	double target;
	
	public SmoothDouble(double factor) {
		this.factor = factor;
	}
	
	public void update(float delta) {
		double step = (this.target - this.value) * Math.min(1D, this.factor * Math.max(1F, delta));
		this.value += step;
		if(Math.abs(this.target - this.value) < 0.01D)
			this.value = this.target;
	}
	
	public void forceFinish() {
		this.value = this.target;
	}
	
	public double getTarget() {
		return this.target;
	}
	
	public double getValue() {
		return this.value;
	}
	
	public void setTarget(double target) {
		this.target = target;
	}
}
