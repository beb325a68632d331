/*
 * Holds one pigeon together with its score for each race of a series, and derives figures from
 * those scores on demand. It gives a summed speed, an average speed from total distance over total
 * fly time, and whether every race was homed. Nothing is cached, so each getter recalculates from
 * the map.
 */
package com.alrilix.pigeon.service.local;

import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.Race;
import com.alrilix.pigeon.entity.Score;

import java.util.Map;

public class SeriesGameScore {

	private Pigeon pigeon;
	private Map<Race, Score> seriesScores;

	/**
	 * Stores the caller's map reference itself, so later changes to that map show up in every
	 * calculation.
	 */
	public SeriesGameScore(Pigeon pigeon, Map<Race, Score> seriesScores) {
		this.pigeon = pigeon;
		this.seriesScores = seriesScores;
	}

	/**
	 * @return the pigeon
	 */
	public Pigeon getPigeon() {
		return pigeon;
	}

	/**
	 * @param pigeon
	 *            the pigeon to set
	 */
	public void setPigeon(Pigeon pigeon) {
		this.pigeon = pigeon;
	}

	/**
	 * @return the total speed over all races of the series
	 */
	public double getTotalSpeed() {
		return calculateTotalSpeed();
	}

	public double getAverageSpeed() {
		return calculateAverageSpeed();
	}

	/**
	 * @return the seriesScores
	 */
	public Map<Race, Score> getSeriesScores() {
		return seriesScores;
	}

	/**
	 * @param seriesScores
	 *            the seriesScores to set
	 */
	public void setSeriesScores(Map<Race, Score> seriesScores) {
		this.seriesScores = seriesScores;
	}

	/**
	 * Skips null scores. For example, speeds 1200.5, -999 and 1100 give 2300.5.
	 */
	public double calculateTotalSpeed() {
		double speed=0.0;
		double totalSpeed = 0.0;
		for (Score score : seriesScores.values()) {
			if(score!=null){
				speed = score.getSpeed();
				// -999 marks a score without a valid speed
				if(speed!=-999)
					totalSpeed += speed;
			}
		}
		return totalSpeed;
	}

	/**
	 * Takes every score in the map. For example, distances summing to 300 and fly times summing to
	 * 18,000,000 give 300,000 / 300 = 1000. An empty map gives 0 / 0, which is NaN.
	 */
	private double calculateAverageSpeed() {
		double totalDistance = 0.0;
		double totalFlytime = 0.0;
		for (Score score : seriesScores.values()) {
			totalDistance += score.getDistance();
			totalFlytime += score.getFlyTime();
		}
		return (totalDistance * 1000) / (totalFlytime / 1000 / 60);
	}

	/**
	 * Returns true only when every race maps to a non-null homed score. An empty map returns true.
	 */
	public boolean isQualified() {
		for (Race r : seriesScores.keySet()) {
			if(seriesScores.get(r)==null || !seriesScores.get(r).isHomed())
				return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		return String.format("[%f]",this.getTotalSpeed());
	}

}
