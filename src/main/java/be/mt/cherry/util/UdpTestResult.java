/*
 * Filled by UdpTestUtil.runTest; packetLoss stays 0 when exception is set, so check exception
 * first.
 */
package be.mt.cherry.util;

/**
 * Outcome of {@link UdpTestUtil#runTest}: the share of lost packets in percent, or the exception
 * that stopped the test.
 */
public class UdpTestResult {

	public double packetLoss;

	/** null when the test ran to its end. */
	public Exception exception;
}
