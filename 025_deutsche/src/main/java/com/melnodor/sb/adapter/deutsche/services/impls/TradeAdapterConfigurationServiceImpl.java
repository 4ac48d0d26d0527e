package com.melnodor.sb.adapter.deutsche.services.impls;

import com.melnodor.sb.adapter.deutsche.DBAdapter;
import com.melnodor.sb.adapter.deutsche.services.interfaces.FxApiManager;
import com.melnodor.sb.adapter.deutsche.services.interfaces.TradeAdapterConfigurationService;
import com.melnodor.sb.adapter.deutsche.trade.DBTradeAdapter;
import com.melnodor.sb.adapter.deutsche.util.ConnectionManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TradeAdapterConfigurationServiceImpl extends BaseServiceImpl
        implements TradeAdapterConfigurationService {

    public TradeAdapterConfigurationServiceImpl(DBAdapter hostAdapter) {
        super(hostAdapter);
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.adapter.deutsche.services.impls.BaseServiceImpl#init()
     */
    @Override
    public void init() { }

    /**
     * This private thread checks the Adapter connections built up by the
     * embedded MarketData adapter, and registers the fxApi session object in
     * the hostAdapter when found at the specified interval. Once the session is
     * found, the scheduled task is cancelled.
     *
     * @see ScheduledFuture
     */
    public class SessionFinder implements Runnable {
        @Override
        public void run() {
            findSession();
        }
    }

    /**
     * A single thread, so SessionFinder runs one at a time.
     */
    private final ScheduledExecutorService SessionFindService
            = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> scheduler;
    /**
     * The first search starts one interval after scheduling, then repeats every second.
     */
    private int interval = 1; // Seconds scheduling interval
    private ConnectionManager connectionManager = ConnectionManager.getInstance();

    /**
     * Establish a scheduler to retrieve the session registered by the
     * associated MarketData Adapter from the ConnectionManager, keyed by this
     * adapter's GlobalId.
     */
    @Override
    public void findRegisteredSession() {
        // The task is not run immediately. Because findSession blocks until a session appears,
        // later runs queue behind it instead of overlapping.
        scheduler = SessionFindService.scheduleAtFixedRate(new SessionFinder(), interval, interval,
                TimeUnit.SECONDS);
    }

    /**
     * Fetch the Global Id associated with this trade adapter's market data
     * dependency.
     *
     * @return - A string containing the adapter's global name
     */
    @Override
    public String getGlobalId() {
        return hostAdapter.getGlobalId();
    }

    /**
     * Wait on the connectionManager for the registered MarketData API Object.
     */
    private void findSession() {

        // The wait resumes only when something notifies on this shared monitor (or on a spurious
        // wakeup). The loop then re-checks the connection.
        Object notifier = ConnectionManager.getNotifier();
        FxApiManager api = null;
        synchronized (notifier) {
            // The connection is keyed by this adapter's global id. The loop guards against waking
            // without a registration.
            while ((api = connectionManager.getConnection(hostAdapter.getGlobalId())) == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(hostAdapter.getDisplayName() + " waiting for registration of Market Data adapter "
                            + hostAdapter.getGlobalId());
                }
                try {
                    notifier.wait();
                } catch (InterruptedException e) {
                    // Interruption ends this run only. The periodic task stays scheduled, so a
                    // later run tries again.
                    return;
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(hostAdapter.getDisplayName() + " located registered Market Data adapter "
                    + hostAdapter.getGlobalId());
        }
        // Cancelled before setFxApi. cancel(false) does not interrupt this run, and the cast
        // requires the host adapter to be a DBTradeAdapter.
        this.scheduler.cancel(false);
        SessionFindService.shutdown();
        ((DBTradeAdapter) hostAdapter).setFxApi(api);
    }
}
