package unnamed;

/** Told when a notification poll has ended, whatever its outcome. */
public interface PollCallback {
    void onComplete();
}
