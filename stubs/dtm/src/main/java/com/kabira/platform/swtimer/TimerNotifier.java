// Stand-in for the host platform's transactional timer: a managed notifier whose timerNotify runs
// in a transaction when a one-shot or recurring timer it started expires. Timers start when the
// starting transaction commits; a canceled or deleted timer does not fire.
package com.kabira.platform.swtimer;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.SharedMemory;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Managed;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Managed
public abstract class TimerNotifier {
	static {
		// the node comes up before a subclass reads its facts
		SharedMemory.nodeName();
	}

	private static final System.Logger LOG = System.getLogger(TimerNotifier.class.getName());
	private static final ScheduledExecutorService TIMERS = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "platform-timers");
		t.setDaemon(true);
		return t;
	});
	private static final AtomicLong IDS = new AtomicLong();
	private static final Set<String> ACTIVE = ConcurrentHashMap.newKeySet();
	private static final Map<String, ScheduledFuture<?>> FUTURES = new ConcurrentHashMap<>();

	protected TimerNotifier() {
		SharedMemory.register(this);
	}

	/** Called in a transaction each time a timer of this notifier expires. */
	public abstract void timerNotify(String timerId, Object object);

	public String highResolutionStartOneShot(int milliseconds, Object object) {
		return start(milliseconds, 0, object);
	}

	public String highResolutionStartRecurring(int milliseconds, Object object) {
		return start(milliseconds, milliseconds, object);
	}

	public void cancel(String timerId) {
		Runnable stop = () -> stop(timerId);
		if (Transaction.isActive()) {
			SharedMemory.afterCommit(stop);
		} else {
			stop.run();
		}
	}

	private static void stop(String id) {
		ACTIVE.remove(id);
		ScheduledFuture<?> f = FUTURES.remove(id);
		if (f != null) {
			f.cancel(false);
		}
	}

	private String start(int delay, int period, Object object) {
		String id = "timer:" + IDS.incrementAndGet();
		Runnable fire = () -> {
			if (!ACTIVE.contains(id)) {
				return;
			}
			if (period == 0 || ManagedObject.isEmpty(this)) {
				stop(id);
				if (ManagedObject.isEmpty(this)) {
					return;
				}
			}
			try {
				new Transaction("timer " + id) {
					@Override
					protected void run() {
						timerNotify(id, object);
					}
				}.execute();
			} catch (RuntimeException e) {
				LOG.log(System.Logger.Level.WARNING, "timer " + id + " failed", e);
			}
		};
		Runnable schedule = () -> {
			ACTIVE.add(id);
			FUTURES.put(id, period == 0
					? TIMERS.schedule(fire, Math.max(delay, 0), TimeUnit.MILLISECONDS)
					: TIMERS.scheduleAtFixedRate(fire, Math.max(delay, 0), period, TimeUnit.MILLISECONDS));
		};
		if (Transaction.isActive()) {
			SharedMemory.afterCommit(schedule);
		} else {
			schedule.run();
		}
		return id;
	}
}
