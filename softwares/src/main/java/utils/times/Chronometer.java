package utils.times;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Chronometer {
	private class TimeMarker {
		public final int number;
		public final Calendar time;

		public TimeMarker(int number) {
			this.number = number;

			this.time = Calendar.getInstance();
		}
	}

	private List<TimeMarker> Markers;
	private int nbMarkers;

	public Chronometer() {
		this.Markers = new LinkedList<>();
		Reset();
	}

	public void Reset() {
		this.Markers.clear();
		this.nbMarkers = 0;

		this.Markers.add(new TimeMarker(nbMarkers++)); // Set the 'zero'
	}
	/**
	 * Set a new time marker.
	 * @return The number of the new time marker.
	 */
	public int NewMarker() {
		this.Markers.add(new TimeMarker(nbMarkers++));
		return nbMarkers - 1;
	}
	/**
	 * Same as NewMarker. NewMarker could be better.
	 * @return The number of the new time marker.
	 */
	@Deprecated
	public int setMarker() {
		return NewMarker();
	}
	/**
	 * Return (if existing) the given time marker
	 * @param marker The marker number.
	 * @return The time marker (not a copy, so do not edit it).
	 */
	public Calendar Marker(int marker) {
		return Find(marker).time;
	}
	/**
	 * Remove the given time marker.
	 * @param marker The marker number.
	 */
	public void FreeMarker(int marker) {
		if(marker == 0)
			throw new IllegalArgumentException("The original marker (index 0) cannot be removed!");
		TimeMarker tm = Find(marker);
		if(tm == null)
			throw new IllegalArgumentException("Marker not found!");
		if(!this.Markers.remove(tm))
			throw new IllegalStateException("Marker not removed from the list.");
		tm = null;
	}
	private TimeMarker Find(int marker) {
		Iterator<TimeMarker> iter = this.Markers.iterator();
		while(iter.hasNext()) {
			TimeMarker tm = iter.next();
			if(tm.number == marker) {
				iter = null;
				return tm;
			}
			tm = null;
		}
		iter = null;
		return null;
	}
	/**
	 *  Returns the current time diff from the given time marker.
	 * @param marker The marker number.
	 * @return The time difference (in milli-seconds).
	 */
	public long getTimeSinceMarkerMilliSeconds(final int marker) {
		Calendar now = Calendar.getInstance();
		Calendar cal = Find(marker).time;
		long time = now.getTimeInMillis() - cal.getTimeInMillis();
		cal = null;
		now = null;		
		return time;
	}
	/**
	 *  Returns the current time diff from the given time marker.
	 * @param marker The marker number.
	 * @return The time difference (in seconds).
	 */
	public double getTimeSinceMarker(final int marker) {
		return getTimeSinceMarkerMilliSeconds(marker) / 1000.0;
	}
	/**
	 *  Returns the time between the two markers.
	 * @param marker1 The first time marker.
	 * @param marker2 The second time marker.
	 * @return The time difference (in milli-seconds).
	 */
	public long getTimeBetweenMilliSeconds(final int marker1, int marker2) {
		TimeMarker tm1 = Find(marker1);
		TimeMarker tm2 = Find(marker2);

		long time = 0;
		if(tm1.number < tm2.number )
			time = tm2.time.getTimeInMillis() - tm1.time.getTimeInMillis();
		else
			time = tm1.time.getTimeInMillis() - tm2.time.getTimeInMillis();
		tm2 = null;
		tm1 = null;
		return time;
	}
	/**
	 *  Returns the time between the two markers.
	 * @param marker1 The first time marker.
	 * @param marker2 The second time marker.
	 * @return The time difference (in seconds).
	 */
	public double getTimeBetween(final int marker1, int marker2) {
		return getTimeBetweenMilliSeconds(marker1, marker2) / 1000.0;
	}
}
