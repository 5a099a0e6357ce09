/*
 * Holds a repeating schedule and runs a Runnable on it with a single-thread scheduled executor.
 * The schedule is an optional time of day for the first run plus a repeat interval, kept both in
 * seconds and in the unit it was given in. A schedule can come in through setters, a
 * DataStoreSchedule, or a JSON string read by load. It goes back out through getSchedule and
 * toJson, which divide the seconds by the stored unit. scheduleTask takes its first delay from
 * getNextScheduledRunInSeconds, and stopScheduledTask must run before scheduleTask can be called
 * again. Message texts, JSON keys and date patterns come from a table that the static initializer
 * unpacks and decode decodes on first use.
 */
package com.esri.arcgis.datastore.util;

import com.esri.arcgis.datastore.common.DataStoreException;
import com.esri.arcgis.datastore.common.DataStoreLogCode;
import com.esri.arcgis.datastore.common.DataStoreSchedule;
import com.esri.arcgis.discovery.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Support utility class for scheduling tasks in a data store. The start time
 * defines the time of day of the first run, the frequency defines the repeat
 * interval.
 * <p>
 * Valid inputs for time unit are only: seconds, minutes, hours, days.
 * </p>
 * The manner in which <code>getNextScheduledRunInSeconds</code> is calculated
 * is as follows:
 * <ul>
 * <li>If a preferred delay is set and no start time: the preferred delay.</li>
 * <li>If a preferred delay and a start time are set: the delay until the next
 * occurrence of the start time that is not earlier than now plus the preferred
 * delay.</li>
 * <li>If only a start time is set: the delay until the next occurrence of the
 * start time.</li>
 * <li>Otherwise: the repeat interval in seconds.</li>
 * </ul>
 */
public class DataStoreTaskScheduler {

	/**
	 * Assigned at the end of the static initializer from the decoded table, so it is set once
	 * class initialization finishes.
	 */
	public final static String SCHEDULE_STARTTIME;
	public final static String SCHEDULE_FREQUENCY;
	/**
	 * Time of day of the first run, with the date part moved to the day it was parsed; null means
	 * no fixed time of day.
	 */
	private Date startTime = null;
	/**
	 * Default repeat interval of one day (24 * 60 * 60), matching the DAYS default unit below.
	 */
	private int frequencySeconds = 86400;
	/**
	 * Unit the interval was given in; getSchedule and toJson divide frequencySeconds by it to
	 * rebuild the interval count, so it must always agree with frequencySeconds.
	 */
	private TimeUnit frequencyUnit = TimeUnit.DAYS;
	/**
	 * Null means no preferred delay; setPreferredDelayInSeconds never stores a negative value
	 * here.
	 */
	private Integer preferredDelay = null;
	/**
	 * A new executor is created on every scheduleTask call and shut down by stopScheduledTask.
	 */
	private ScheduledExecutorService executor = null;
	private ScheduledFuture<?> scheduledTask = null;
	/**
	 * Guards scheduleTask against scheduling twice; it is set only after scheduleAtFixedRate
	 * succeeds and is cleared by stopScheduledTask.
	 */
	private boolean scheduled = false;
	/**
	 * Filled by the static initializer; decode selects an entry by the index it derives from its
	 * id.
	 */
	private static final String[] encodedStrings;
	/**
	 * Lazy cache parallel to encodedStrings; an entry stays null until decode first decodes it.
	 */
	private static final String[] decodedStrings;

	public DataStoreTaskScheduler() {
	}

	/**
	 * 
	 * @param jsonExpression schedule JSON expression for the data store
	 */
	public DataStoreTaskScheduler(String jsonExpression) throws DataStoreException {
		// A null or empty expression leaves the defaults in place: daily, with no start time and
		// no preferred delay.
		if (jsonExpression != null && !jsonExpression.isEmpty())
			load(new JSONObject(jsonExpression));
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setStartTime(String startTime) {
		// parseStartTime returns null on a parse failure, so a bad string here clears the start
		// time without error, whereas setSchedule and load throw.
		this.startTime = parseStartTime(startTime);
	}

	/**
	 * 
	 * @param interval     number of time units between runs
	 * @param intervalUnit time unit of the interval
	 * @throws DataStoreException
	 */
	public void setFrequency(int interval, TimeUnit intervalUnit) throws DataStoreException {
		// The product is computed in int arithmetic, so for DAYS it stays in range only up to
		// 24855 days (24855 * 86400 is just under 2^31).
		if (intervalUnit == TimeUnit.SECONDS) {
			this.frequencySeconds = interval;
		} else if (intervalUnit == TimeUnit.MINUTES) {
			this.frequencySeconds = interval * 60;
		} else if (intervalUnit == TimeUnit.HOURS) {
			this.frequencySeconds = interval * 60 * 60;
		} else if (intervalUnit == TimeUnit.DAYS) {
			this.frequencySeconds = interval * 60 * 60 * 24;
		} else {
			// Any other unit, such as MILLISECONDS, is rejected and both frequency fields keep
			// their previous values.
			throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decode(-24524, 31043));
		}
		// The unit is recorded only after a successful conversion, so getSchedule can divide back,
		// e.g. 7200 seconds with HOURS gives 2.
		this.frequencyUnit = intervalUnit;
	}

	public long getFrequencyInSeconds() {
		return this.frequencySeconds;
	}

	public void setPreferredDelayInSeconds(int preferredDelay) {
		// Negative values are ignored and keep the previous setting; zero is kept and gives a
		// first run with no delay.
		if (preferredDelay >= 0)
			this.preferredDelay = preferredDelay;
	}

	public void setSchedule(DataStoreSchedule schedule) throws DataStoreException {
		// Reset first so that a schedule without a start time clears one set earlier.
		this.startTime = null;
		String schedStartTime = schedule.getStartTime();
		if (schedStartTime != null) {
			this.startTime = parseStartTime(schedStartTime);
			// An unparseable start time is an error here; the start time is already replaced when
			// a later frequency error is thrown.
			if (this.startTime == null)
				throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, schedStartTime);
		}

		String schedFrequency = schedule.getFrequency();
		if (schedFrequency != null) {
			// An empty frequency returns at once and keeps the current interval, while a null
			// frequency falls through to the daily default at the end.
			if (schedFrequency.isEmpty())
				return;
			// Expects three tokens: a keyword matched case-insensitively, an int count and a unit
			// name, e.g. the keyword, 2 and "hours" give 7200 seconds with HOURS.
			try {
				Scanner scanner = new Scanner(schedFrequency);
				String token1 = scanner.next();
				if (token1.equalsIgnoreCase(decode(-24532, -4302))) {
					int interval = scanner.nextInt();
					String intervalUnit = scanner.next();
					scanner.close();
					if (intervalUnit.equalsIgnoreCase(TimeUnit.SECONDS.name())) {
						this.frequencySeconds = interval;
						this.frequencyUnit = TimeUnit.SECONDS;
					} else if (intervalUnit.equalsIgnoreCase(TimeUnit.MINUTES.name())) {
						this.frequencySeconds = interval * 60;
						this.frequencyUnit = TimeUnit.MINUTES;
					} else if (intervalUnit.equalsIgnoreCase(TimeUnit.HOURS.name())) {
						this.frequencySeconds = interval * 60 * 60;
						this.frequencyUnit = TimeUnit.HOURS;
					} else if (intervalUnit.equalsIgnoreCase(TimeUnit.DAYS.name())) {
						this.frequencySeconds = interval * 60 * 60 * 24;
						this.frequencyUnit = TimeUnit.DAYS;
					} else {
						throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decode(-24528, 4215));
					}
				} else {
					scanner.close();
					throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decode(-24520, -10930));
				}
			} catch (Exception e) {
				// This catch also wraps the DataStoreExceptions thrown just above and Scanner's
				// NoSuchElementException or InputMismatchException, so every frequency error
				// surfaces with this single message.
				throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decode(-24522, -22240));
			}
			return;
		}
		// Reached only when the schedule has no frequency at all.
		this.frequencySeconds = 24 * 60 * 60;
		this.frequencyUnit = TimeUnit.DAYS;
	}

	public DataStoreSchedule getSchedule() {
		DataStoreSchedule schedule = new DataStoreSchedule();
		if (this.startTime != null)
			schedule.setStartTime(formatStartTime(this.startTime));

		// Integer division by the unit size; the count is clamped to at least 1, so a zero or
		// negative frequencySeconds is reported as 1.
		long interval = -1;
		if (this.frequencyUnit == TimeUnit.SECONDS)
			interval = this.frequencySeconds;
		if (this.frequencyUnit == TimeUnit.MINUTES)
			interval = this.frequencySeconds / 60;
		if (this.frequencyUnit == TimeUnit.HOURS)
			interval = this.frequencySeconds / 60 / 60;
		if (this.frequencyUnit == TimeUnit.DAYS)
			interval = this.frequencySeconds / 60 / 60 / 24;
		if (interval < 1)
			interval = 1;
		// The format receives the interval count and the unit name, e.g. 2 and "HOURS".
		schedule.setFrequency(String.format(decode(-24540, -4630), interval, this.frequencyUnit.name()));
		return schedule;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	/**
	 * Uses the same division and clamping as getSchedule, but writes the values as JSON properties
	 * instead of DataStoreSchedule fields.
	 */
	private JSONObject toJson() {
		JSONObject json = new JSONObject();
		if (this.startTime != null)
			json.put(decode(-24537, -26950), formatStartTime(this.startTime));

		long interval = -1;
		if (this.frequencyUnit == TimeUnit.SECONDS)
			interval = this.frequencySeconds;
		if (this.frequencyUnit == TimeUnit.MINUTES)
			interval = this.frequencySeconds / 60;
		if (this.frequencyUnit == TimeUnit.HOURS)
			interval = this.frequencySeconds / 60 / 60;
		if (this.frequencyUnit == TimeUnit.DAYS)
			interval = this.frequencySeconds / 60 / 60 / 24;
		if (interval < 1)
			interval = 1;
		String repeatIntervalStr = String.format(decode(-24526, 22849), interval, this.frequencyUnit.name());
		json.put(decode(-24513, -15422), repeatIntervalStr);
		return json;
	}

	/**
	 * Parses the same frequency grammar as setSchedule, with one difference: a missing frequency
	 * key resets to daily, while a present but empty value keeps the current interval.
	 */
	private void load(JSONObject json) throws DataStoreException {
		this.startTime = null;
		if (json.has(decode(-24525, -20401))) {
			this.startTime = parseStartTime(json.getString(decode(-24525, -20401)));
			if (this.startTime == null)
				throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, json.getString(decode(-24525, -20401)));
		}
		if (json.has(decode(-24523, -2776))) {
			String schedFrequency = json.getString(decode(-24523, -2776));
			try {
				if (schedFrequency != null && !schedFrequency.isEmpty()) {
					Scanner scanner = new Scanner(schedFrequency);
					String token1 = scanner.next();
					if (token1.equalsIgnoreCase(decode(-24527, 16751))) {
						int interval = scanner.nextInt();
						String intervalUnit = scanner.next();
						scanner.close();
						if (intervalUnit.equalsIgnoreCase(TimeUnit.SECONDS.name())) {
							this.frequencySeconds = interval;
							this.frequencyUnit = TimeUnit.SECONDS;
						} else if (intervalUnit.equalsIgnoreCase(TimeUnit.MINUTES.name())) {
							this.frequencySeconds = interval * 60;
							this.frequencyUnit = TimeUnit.MINUTES;
						} else if (intervalUnit.equalsIgnoreCase(TimeUnit.HOURS.name())) {
							this.frequencySeconds = interval * 60 * 60;
							this.frequencyUnit = TimeUnit.HOURS;
						} else if (intervalUnit.equalsIgnoreCase(TimeUnit.DAYS.name())) {
							this.frequencySeconds = interval * 60 * 60 * 24;
							this.frequencyUnit = TimeUnit.DAYS;
						} else {
							throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decode(-24521, 12111));
						}
					} else {
						scanner.close();
						throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decode(-24514, -19961));
					}
				}
			} catch (Exception e) {
				// Wraps every parse error, including the DataStoreExceptions thrown inside the
				// try, in one exception with a single message.
				throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decode(-24544, -32037));
			}
		} else {
			this.frequencySeconds = 24 * 60 * 60;
			this.frequencyUnit = TimeUnit.DAYS;
		}
	}

	public void scheduleTask(Runnable taskWorker) throws DataStoreException {
		if (this.scheduled)
			throw new DataStoreException(DataStoreLogCode.GENERIC_TASK_ALREADY_SCHEDULED);
		// A new executor on each call, so a schedule that was stopped can be started again.
		this.executor = Executors.newSingleThreadScheduledExecutor();
		// Computed once here; later runs follow only frequencySeconds at a fixed rate.
		long initialDelayInSeconds = this.getNextScheduledRunInSeconds();
		try {
			this.scheduledTask = executor.scheduleAtFixedRate(taskWorker, initialDelayInSeconds, this.frequencySeconds,
					TimeUnit.SECONDS);
		} catch (RuntimeException e) {
			this.executor.shutdown();
			throw e;
		}
		this.scheduled = true;
	}

	/**
	 * Works before any scheduleTask call because both fields are null-checked. cancel(true)
	 * interrupts a run that is in progress. Any exception is swallowed, and scheduled is then left
	 * unchanged.
	 */
	public void stopScheduledTask() {
		try {
			if (this.scheduledTask != null)
				this.scheduledTask.cancel(true);
			if (this.executor != null)
				this.executor.shutdown();
			this.scheduled = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns whole seconds until the next run, truncated by the integer division. Example: at
	 * 10:00 with a preferred delay of 3600 and a start time of 10:30, the earliest allowed time is
	 * 11:00. 10:30 today is earlier than that, so the run moves to 10:30 tomorrow, 88200 seconds
	 * away. With a start time of 12:00 the result is 7200.
	 */
	public long getNextScheduledRunInSeconds() {
		if (this.preferredDelay != null) {
			if (this.startTime != null) {
				Calendar nowCal = Calendar.getInstance();
				Calendar pref = Calendar.getInstance();
				pref.add(Calendar.SECOND, this.preferredDelay);
				Calendar cal = new GregorianCalendar();
				cal.setTime(this.startTime);
				// Only the date fields are replaced, so the hour, minute, second and millisecond
				// of startTime are kept.
				cal.set(pref.get(Calendar.YEAR), pref.get(Calendar.MONTH), pref.get(Calendar.DAY_OF_MONTH));
				// A candidate exactly equal to the earliest allowed time is not before it and
				// stays on the same day.
				if (cal.before(pref)) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}
				return (cal.getTimeInMillis() - nowCal.getTimeInMillis()) / 1000;
			} else {
				return this.preferredDelay;
			}
		}

		// Without a preferred delay: with a start time of 09:50 at 10:00, today's 09:50 has
		// passed, so the run is tomorrow at 09:50, 85800 seconds away. Without a start time, the
		// delay is one full interval.
		Calendar nowCal = Calendar.getInstance();
		Calendar cal = new GregorianCalendar();
		if (this.startTime != null) {
			cal.setTime(startTime);
			cal.set(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH));
			if (cal.before(nowCal)) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else {
			cal.add(Calendar.SECOND, this.frequencySeconds);
		}

		return (cal.getTimeInMillis() - nowCal.getTimeInMillis()) / 1000;
	}

	private static String formatStartTime(Date startTime) {
		// A new SimpleDateFormat per call because SimpleDateFormat instances are not thread-safe
		// and must not be shared.
		SimpleDateFormat df = new SimpleDateFormat(decode(-24543, -1906));
		return df.format(startTime);
	}

	/**
	 * Returns null instead of throwing when the text does not match the pattern.
	 */
	private static Date parseStartTime(String startTimeStrValue) {
		final SimpleDateFormat df = new SimpleDateFormat(decode(-24531, 26946));
		Date parsedDate = new Date();
		Date parsedStartTime = null;
		try {
			parsedDate = df.parse(startTimeStrValue);
			Calendar nowCal = Calendar.getInstance();
			Calendar scheduleCal = new GregorianCalendar();
			scheduleCal.setTime(parsedDate);
			// Keeps the parsed time of day but moves it onto today's date, so later calendar
			// arithmetic starts from the current day.
			scheduleCal.set(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH));
			parsedStartTime = scheduleCal.getTime();
		} catch (ParseException e) {
		}
		return parsedStartTime;
	}

	/**
	 * Returns false instead of throwing on any error, including a JSON parse failure and the
	 * DataStoreException thrown inside the try. A start time key is optional, but when present it
	 * must be non-empty and parseable.
	 */
	public static boolean validateScheduleString(String jsonExpression) {
		try {
			JSONObject json = new JSONObject(jsonExpression);

			if (json.has(decode(-24525, -20401))) {
				String schedStartTime = json.getString(decode(-24525, -20401));
				if (schedStartTime != null && !schedStartTime.isEmpty()) {
					Date parsedStartTime = parseStartTime(schedStartTime);
					if (parsedStartTime == null)
						return false;
				} else {
					return false;
				}
			}

			if (json.has(decode(-24523, -2776))) {
				String schedFrequency = json.getString(decode(-24523, -2776));
				// An empty frequency is accepted, but a missing frequency key returns false below.
				if (schedFrequency != null && !schedFrequency.isEmpty()) {
					Scanner scanner = new Scanner(schedFrequency);
					String token1 = scanner.next();
					if (token1.equalsIgnoreCase(decode(-24527, 16751))) {
						// Counts below 1 are rejected; text after the unit token is not examined.
						long interval = scanner.nextLong();
						if (interval < 1) {
							scanner.close();
							return false;
						}
						String intervalUnit = scanner.next();
						scanner.close();
						if (intervalUnit.equalsIgnoreCase(TimeUnit.SECONDS.name()))
							return true;
						else if (intervalUnit.equalsIgnoreCase(TimeUnit.MINUTES.name()))
							return true;
						else if (intervalUnit.equalsIgnoreCase(TimeUnit.HOURS.name()))
							return true;
						else if (intervalUnit.equalsIgnoreCase(TimeUnit.DAYS.name()))
							return true;
						else
							return false;
					} else {
						scanner.close();
						throw new DataStoreException(DataStoreLogCode.GENERIC_INVALID_PARAM, decode(-24544, -32037));
					}
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Prints a series of schedules, each followed by its computed delay, and rebuilds most of them
	 * from their JSON string form.
	 */
	public static void main(String[] args) {
		DataStoreTaskScheduler tmTaskScheduler = new DataStoreTaskScheduler();
		String jsonSchedule1 = tmTaskScheduler.toString();
		long sec1 = tmTaskScheduler.getNextScheduledRunInSeconds();
		System.out.println(tmTaskScheduler.toString() + decode(-24516, -3384) + sec1 + decode(-24519, 2353));
		try {
			DataStoreTaskScheduler tmTaskScheduler2 = new DataStoreTaskScheduler(jsonSchedule1);
			tmTaskScheduler2.toString();
			sec1 = tmTaskScheduler2.getNextScheduledRunInSeconds();
			System.out.println(tmTaskScheduler.toString() + decode(-24542, -15388) + sec1 + decode(-24539, 26865));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			tmTaskScheduler.setFrequency(1, TimeUnit.HOURS);
			String jsonSchedule1b = tmTaskScheduler.toString();
			DataStoreTaskScheduler tmTaskScheduler2b = new DataStoreTaskScheduler(jsonSchedule1b);
			tmTaskScheduler2b.toString();
			sec1 = tmTaskScheduler2b.getNextScheduledRunInSeconds();
			System.out.println(tmTaskScheduler.toString() + decode(-24542, -15388) + sec1 + decode(-24539, 26865));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// tmTaskScheduler3 aliases tmTaskScheduler, so these setters change the object used in
			// the later blocks too; exceptions in this block and the ones after it are swallowed
			// without output.
			DataStoreTaskScheduler tmTaskScheduler3 = tmTaskScheduler;
			Calendar cal = Calendar.getInstance();
			// A start time ten minutes in the past gives a first run on the next day.
			cal.add(Calendar.MINUTE, -10);
			tmTaskScheduler3.setStartTime(cal.getTime());
			tmTaskScheduler3.setFrequency(1, TimeUnit.HOURS);
			sec1 = tmTaskScheduler3.getNextScheduledRunInSeconds();
			System.out.println(tmTaskScheduler3.toString() + decode(-24542, -15388) + sec1 + decode(-24539, 26865));
			DataStoreTaskScheduler tmTaskScheduler4 = new DataStoreTaskScheduler(tmTaskScheduler3.toString());
			String jsonSchedule2 = tmTaskScheduler4.toString();
			System.out.println(jsonSchedule2);
		} catch (Exception e) {
		}
		try {
			DataStoreTaskScheduler tmTaskScheduler3 = tmTaskScheduler;
			Calendar cal = Calendar.getInstance();
			// A start time ten minutes ahead gives a first run later today, about 600 seconds
			// away.
			cal.add(Calendar.MINUTE, 10);
			tmTaskScheduler3.setStartTime(cal.getTime());
			tmTaskScheduler3.setFrequency(1, TimeUnit.HOURS);
			sec1 = tmTaskScheduler3.getNextScheduledRunInSeconds();
			System.out.println(tmTaskScheduler3.toString() + decode(-24518, 13027) + sec1 + decode(-24539, 26865));
			DataStoreTaskScheduler tmTaskScheduler4 = new DataStoreTaskScheduler(tmTaskScheduler3.toString());
			String jsonSchedule2 = tmTaskScheduler4.toString();
			System.out.println(jsonSchedule2);
		} catch (Exception e) {
		}
		try {
			tmTaskScheduler.setStartTime(decode(-24517, 14910));
			tmTaskScheduler.setFrequency(7, TimeUnit.DAYS);
			sec1 = tmTaskScheduler.getNextScheduledRunInSeconds();
			System.out.println(tmTaskScheduler.toString() + decode(-24538, 26096) + sec1 + decode(-24539, 26865));
			DataStoreTaskScheduler tmTaskScheduler4 = new DataStoreTaskScheduler(tmTaskScheduler.toString());
			String jsonSchedule2 = tmTaskScheduler4.toString();
			System.out.println(jsonSchedule2);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the decoded string with the given id, decoding and caching it on
	 * first use.
	 */
	private static String decode(int id, int key) {
		// The id is turned into a table index by XOR with a fixed mask, keeping the low 16 bits;
		// e.g. id -24524 is 0xFFFFA034, which gives index 1.
		int index = (id ^ 0xffffa035) & 0xffff;
		if (decodedStrings[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();
			int[] seeds = {
					187, 41, 202, 196, 59, 149, 28, 210, 217, 101, 209, 19, 110, 246, 120, 51,
					33, 237, 15, 87, 242, 18, 153, 168, 238, 229, 236, 183, 199, 228, 117, 150,
					126, 86, 16, 220, 60, 61, 224, 244, 143, 159, 208, 247, 252, 133, 211, 63,
					114, 93, 80, 192, 163, 116, 26, 136, 40, 175, 249, 173, 141, 49, 152, 89,
					34, 109, 169, 142, 65, 184, 44, 137, 186, 79, 102, 4, 231, 138, 181, 129,
					174, 9, 254, 179, 62, 198, 215, 0, 98, 83, 22, 54, 1, 31, 2, 132,
					245, 27, 99, 193, 188, 75, 48, 72, 207, 230, 112, 139, 56, 223, 206, 58,
					64, 232, 131, 106, 73, 185, 57, 123, 25, 182, 115, 178, 36, 158, 189, 234,
					250, 216, 164, 85, 248, 53, 160, 8, 12, 32, 52, 227, 253, 69, 200, 194,
					165, 121, 222, 145, 81, 111, 146, 45, 94, 190, 29, 6, 147, 155, 97, 43,
					21, 151, 125, 17, 113, 119, 10, 105, 170, 212, 233, 171, 50, 84, 91, 74,
					214, 77, 191, 218, 243, 166, 239, 176, 42, 5, 82, 46, 161, 195, 203, 3,
					14, 118, 241, 78, 88, 162, 20, 95, 221, 124, 24, 251, 148, 23, 204, 130,
					96, 71, 100, 172, 205, 140, 47, 157, 127, 135, 122, 39, 177, 70, 92, 11,
					35, 226, 201, 67, 7, 68, 225, 167, 30, 38, 235, 219, 180, 213, 107, 154,
					255, 108, 37, 197, 66, 90, 55, 103, 76, 104, 144, 156, 240, 134, 128, 13 };
			// The seed comes from the low byte of the entry's first character, looked up in the
			// 256-entry permutation table.
			int seed = seeds[chars[0] & 0xff];
			// The key's low byte drives the characters at even positions and its second byte the
			// characters at odd positions, each reduced by the seed modulo 256; e.g. a low byte of
			// 16 with seed 200 gives -184 + 256 = 72.
			int evenKey = (key & 0xff) - seed;
			if (evenKey < 0)
				evenKey += 256;
			int oddKey = ((key & 0xffff) >>> 8) - seed;
			if (oddKey < 0)
				oddKey += 256;
			// Each character is XORed with its parity's running key. That key is then rotated
			// right by 3 bits within 8 bits and mixed with the character just produced, so every
			// output character depends on the ones before it at the same parity.
			for (int n = 0; n < chars.length; n++) {
				if (n % 2 == 0) {
					chars[n] = (char) (chars[n] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[n]) & 0xff;
				} else {
					chars[n] = (char) (chars[n] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[n]) & 0xff;
				}
			}
			// Cached so that each entry is decoded at most once per index after its first use.
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}

	static {
		// unpacks the encoded string table; each entry is preceded by its length
		String[] strings = new String[26];
		// Counts the entries unpacked so far; an entry's position in unpacking order is the index
		// that decode later selects.
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int segmentLength = 18;
		// Starts at -1 because each pass first steps past the length character, which puts the
		// first segment at position 0.
		int position = -1;
		int key = 30;
		boolean lastBlock = false;
		int[] masks = { 91, 25, 27, 29, 42, 14, 25 };
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			int index = 0;
			do {
				// Each character of a segment is XORed with the block key combined with a mask
				// that cycles every seven positions.
				chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
				index++;
			} while (index < chars.length);
			strings[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < packedLength) {
				// The character after a segment gives the length of the next segment.
				segmentLength = packed.charAt(position);
				continue;
			}
			// After the first block is used up, the loop restarts once with the second block's
			// initial length and key, then stops.
			if (lastBlock)
				break;
			packed = "";
			packedLength = "".length();
			segmentLength = 8;
			position = -1;
			key = 69;
			lastBlock = true;
		}
		encodedStrings = strings;
		// Both tables must be assigned before the two decode calls below, because decode reads
		// them.
		decodedStrings = new String[26];
		SCHEDULE_FREQUENCY = decode(-24515, -15501);
		SCHEDULE_STARTTIME = decode(-24541, -25877);
	}
}
