/**
 * Stand-in for the client of the SMS billing service (shop items, revive and score upload are
 * premium SMS). It sends nothing and always answers unpaid: run() marks the result failed, then
 * clears Game.smsSent, which means an SMS is being sent.
 */
public class MissionCheck implements Runnable {

	static MissionCheck instance;
	static boolean succeeded;
	static boolean failed;

	String number;
	String text;

	public static MissionCheck getInstance() {
		if (instance == null) {
			instance = new MissionCheck();
		}
		return instance;
	}

	/** Sets the next message and forgets the last result. */
	public void setMessage(String number, String text) {
		this.number = number;
		this.text = text;
		succeeded = false;
		failed = false;
	}

	public void run() {
		failed = true;
		Game.smsSent = false;
	}

	public static boolean isSucceeded() {
		return succeeded;
	}

	public static boolean isFailed() {
		return failed;
	}
}
