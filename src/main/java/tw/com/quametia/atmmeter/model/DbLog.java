/*
 * Serializable holder that pairs a numeric _id with a message string and has no behavior.
 */
package tw.com.quametia.atmmeter.model;

import java.io.Serializable;

public class DbLog implements Serializable
{
	/** serialVersionUID */
	private static final long serialVersionUID = -2737065103251426619L;

	/** ID */
	public Number _id;

	/** メッセージ */
	public String message;
}
