package ri.core.dbase;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock for the whole JVM, so the SM-driven database writer (DatabaseApp)
 * and the DataTable readers take turns on the SQLite files.
 */

public class CoordinateDbaseUse {

    private static final ReentrantLock _lock = new ReentrantLock();

    private CoordinateDbaseUse () {} // do not allow instantiated

    /** Waits until the database is free, then holds it for this thread. */
    public static void lock () {
	_lock.lock();
    }

    /** Lets the next waiting user have the database. */
    public static void unlock () {
	_lock.unlock();
    }
}
