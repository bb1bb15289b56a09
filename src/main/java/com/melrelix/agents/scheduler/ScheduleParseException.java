package com.melrelix.agents.scheduler;

/** Schedule Parse exception in returning schedules.
 *  Generated when a schedule parsing is unsuccessful.
*/

public class ScheduleParseException extends Exception {
	/**
	 * Thrown by ScheduleSpec on bad text; the list parser turns it into a SAXException.
	 */
	public ScheduleParseException() {
		super();
	}
	public ScheduleParseException(String msg) {
		super(msg);
	}
}
