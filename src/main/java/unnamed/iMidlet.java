package unnamed;

import javax.microedition.midlet.MIDlet;

/** Keeps the running MIDlet, which MainPRG hands over when it is created, so it can be ended. */
public final class iMidlet
{
	public static MIDlet midlet;

	public static void fxEnd()
	{
		// Throws NullPointerException if MainPRG has not set midlet yet.
		midlet.notifyDestroyed();
	}
}
