package com.melnodor.sb.sbd;

import com.melnodor.sb.TimeService;
import com.melnodor.sb.runtime.ControllableTimeService;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.WallClockTimeService;

/**
 * This enumeration specifies the two available time services
 * in StreamBase 
 */
public enum TimeServiceType {

	/**
	 * A time service whose current time is controlled by the application.
	 */
	CONTROLLABLE {
		// Each call builds a new controllable service, so callers never share its clock.
		public TimeService getTimeService() {
            ControllableTimeService timeservice =
                new ControllableTimeService();
			return timeservice;
		}
        public TimeService getTimeService(long initTargetTimeMSec) {
        	ControllableTimeService timeservice =
    				new ControllableTimeService(initTargetTimeMSec);
    			return timeservice;
        }
	},
	
	/**
	 * This time service reflects System clock every time it is asked the current time.
	 */
	WALLCLOCK {
		public TimeService getTimeService() {
            // Always the one shared wall-clock instance.
            return WallClockTimeService.SERVICE;
		}
        public TimeService getTimeService(long initTargetTimeMSec) {
            // The wall clock cannot be given a starting time, so this overload always fails.
            throw new UnsupportedOperationException("Wallclock time service cannot be configured with initialTargetTimeMSec");
        }
	};

	/**
	 * Return an instance of this time service.
	 * @return an instance of the time service represented by this enumerated variable
	 */
	public abstract TimeService getTimeService();
    /**
     * Return an instance of this time service.
     * @param initTargetTimeMSec The initial time for this time service instance
     * @return an instance of the time service represented by this enumerated variable
     */
	public abstract TimeService getTimeService(long initTargetTimeMSec);


    /**
     * Return the default time service, which is the wall clock time service.
     * @return the global default time service
     */
    public static TimeServiceInternal getDefaultTimeService() {
        // The cast holds only while WALLCLOCK hands back a TimeServiceInternal; otherwise this
        // throws ClassCastException.
        return (TimeServiceInternal)WALLCLOCK.getTimeService();
    }
}
