package it.sirius.log;

/**
 * One line a worker publishes to its log area or status label.
 */
public final class LogMessage {
	public String output;

	public LogMessage(String output) {
		this.output = output;
	}
}
