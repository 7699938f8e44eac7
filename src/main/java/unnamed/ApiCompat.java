package unnamed;

public final class ApiCompat {
	// Nothing to prepare: MainActivity creates the channel itself
	public static void prepareNotificationChannel() {
	}
}
