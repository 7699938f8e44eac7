package unnamed;

public final class ApiCompat {
	// MainActivity creates the channel itself
	public static void prepareNotificationChannel() {
	}
}
