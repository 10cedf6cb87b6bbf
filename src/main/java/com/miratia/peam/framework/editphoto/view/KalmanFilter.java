package com.miratia.peam.framework.editphoto.view;

/**
 * Scalar Kalman filter with a random-walk model, used to smooth touch coordinates. The process
 * noise is fixed and the measurement noise grows with the level, so a higher level smooths more
 * and lags more. The process noise is above 0, so repeated updates with one value converge to it.
 */
public class KalmanFilter {

	private static final double PROCESS_NOISE = 1.0D;

	private final double measurementNoise;
	private double estimate;
	/**
	 * Error variance of the estimate; huge until an initial value is given, so the first update
	 * takes the measurement almost as is.
	 */
	private double errorVariance = 1.0E9D;

	/**
	 * @param level smoothing level, 1 or more
	 */
	public KalmanFilter(int level) {
		int l = Math.max(1, level);
		measurementNoise = PROCESS_NOISE * l * l;
	}

	public void setInitialValue(float value) {
		estimate = value;
		errorVariance = 0;
	}

	/**
	 * @param measurement new raw value
	 * @return the new estimate
	 */
	public double update(float measurement) {
		errorVariance += PROCESS_NOISE;
		double gain = errorVariance / (errorVariance + measurementNoise);
		estimate += gain * (measurement - estimate);
		errorVariance *= (1 - gain);
		return estimate;
	}

	public double getEstimate() {
		return estimate;
	}
}
