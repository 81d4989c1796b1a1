package unnamed;

/** Thrown to leave the running game or the MIDlet; MainPRG.run and runGame catch it. */
public final class QuitException extends Exception
{
}
