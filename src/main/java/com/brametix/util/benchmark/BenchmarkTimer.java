/*
 * Measures the time between start and stop with System.nanoTime and reports it in milliseconds.
 */
package com.brametix.util.benchmark;

public class BenchmarkTimer {
	private long startTime;
	private long stopTime;

	public void start() {
		startTime = System.nanoTime();
	}

	public void stop() {
		stopTime = System.nanoTime();
	}

	public long getMilliseconds() {
		// Integer division truncates, so 1,999,999 ns reads as 1 ms.
		return (stopTime - startTime) / 1000000;
	}
}
