/**
 * A value that eases toward a target like a damped spring; update() must be called once per frame
 * to advance it.
 */
public class SoftDouble {
  static final double ATTRACTION = 0.2;
  static final double DAMPING = 0.5;

  protected double value;
  protected double velocity;
  protected double acceleration;
  protected double damping;
  protected double attraction;
  protected boolean targeting;
  protected double target;

  public SoftDouble() {
    this.value = 0;
    this.damping = DAMPING;
    this.attraction = ATTRACTION;
  }

  public SoftDouble(double value) {
    this.value = value;
    damping = DAMPING;
    attraction = ATTRACTION;
  }

  public SoftDouble(double value, double attraction, double damping) {
    this.value = value;
    this.damping = damping;
    this.attraction = attraction;
  }

  public void set(double newValue) {
    this.value = newValue;
  }

  /**
   * Moves the value and target together and stops any easing in progress, so the next update()
   * leaves the value where it is and a later target() eases from rest.
   */
  public void pin(double newValue) { //disallow ease
    value = newValue;
    target = newValue;
    velocity = 0;
    targeting = false;
  }

  public double get() {
    return value;
  }

  public int getInt() {
    return (int)value;
  }

  public long getLong() {
    return ((long) value);
  }

  public void setAttraction(double attraction) {
    this.attraction = attraction;
  }

  public double getAttraction() {
    return attraction;
  }

  public void setDamping(double damping) {
    this.damping = damping;
  }

  public double getDamping() {
    return damping;
  }

  /**
   * Advances one step while targeting and returns true as long as it is still moving. With
   * attraction 0.2, damping 0.5, value 0 and target 10, the first step gives velocity 1 and value
   * 1.
   */
  public boolean update() {
    if (targeting){
      // Acceleration is reset after every step, so only this frame's pull counts.
      this.acceleration += this.attraction * (target - this.value);
      this.velocity = (this.velocity + this.acceleration) * this.damping;
      this.value += this.velocity;
      this.acceleration = 0;

      // Once speed falls to 0.0001 or below, targeting stops and the value is set onto the target.
      if(Math.abs(this.velocity) > 0.0001){
        return true;
      }
      else{
        //the current velocity is too low, stop targeting
        targeting = false;
        this.value = target;
        return false;
      }
    }
    else {
      return false;
    }
  }

  /**
   * Keeps the current velocity, so easing carries on smoothly from any motion already under way.
   */
  public void target(double newTarget) {
    targeting = true;
    target = newTarget;
  }

  public double getTarget() {
    return target;
  }

  public boolean isTargeting() {
    return targeting;
  }

  public void noTarget() {
    targeting = false;
  }
}
