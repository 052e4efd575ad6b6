package at.lcm.x2c.communication.protocol;

import java.util.Calendar;

/**
 * Class to read out information from a device.
 */
public class DeviceInfo {
	/** Uppermost version of bootloader in device. */
	private int bootloaderVersion;
	/** Uppermost version of application in device. */
	private int appVersion;
	/**
	 * The maximum communication packet size supported by this device.<br>
	 * Bootloader V6: Field widened to 16 bit.
	 */
	private int maxCommSize;
	/** ID code read from device. */
	private int processorId;
	/** State of DSP program. */
	private DspState state;
	/** Event identification triggered for event-based communication. */
	private int eventType;
	/** The internal ID used for event triggered communication. */
	private long eventId;
	/**
	 * The address of the tablestruct information in the device; 0 for bootloaders before version 5.
	 */
	private long tablestructAddr;

	/** Date and time of bootloader compilation */
	private Calendar bootloaderDate;
	/** Date and time of DSP application compilation */
	private Calendar appDate;

	/**
	 * Default constructor. <code>update()</code> must be used to fill in device specific information
	 */
	protected DeviceInfo() {
	}

	/**
	 * Decodes the device info reply, with one byte value per element and multi-byte fields low
	 * byte first. The bootloader version is read first because it decides the layout: the comm
	 * size field is 1 byte below version 6 and 2 bytes from 6 on, and the tablestruct address
	 * exists only from 5 on. Needed lengths are 40 elements below version 5, 44 for version 5 and
	 * 45 from version 6; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	protected void update(final short[] data) throws Exception {
		int cnt = 0;
		// Low byte comes first, so elements 0x34 and 0x12 give 0x1234.
		bootloaderVersion = (data[cnt] + (data[cnt + 1] << 8));
		cnt += 2;

		appVersion = (data[cnt] + (data[cnt + 1] << 8));
		cnt += 2;

		if (bootloaderVersion < 6) {
			maxCommSize = data[cnt];
			cnt += 1;
		} else {
			maxCommSize = (data[cnt] + (data[cnt + 1] << 8));
			cnt += 2;
		}

		processorId = (data[cnt] + (data[cnt + 1] << 8));
		cnt += 2;

		// Each element becomes one char. A date field with non-digits throws NumberFormatException
		// out of update, while an unknown month name leaves the date null.
		StringBuilder bootloaderDateString = new StringBuilder(13);
		for (int i = 0; i < 13; i++) {
			bootloaderDateString.append(((char) (data[cnt + i])));
		}
		cnt += 13;

		bootloaderDate = getCompilerDate(bootloaderDateString.toString());

		StringBuilder appDateString = new StringBuilder(13);
		for (int i = 0; i < 13; i++) {
			appDateString.append(((char) (data[cnt + i])));
		}
		cnt += 13;

		appDate = getCompilerDate(appDateString.toString());

		state = DspState.fromValue(data[cnt]);
		cnt += 1;

		eventType = (data[cnt + 0] + (data[cnt + 1] << 8));
		cnt += 2;

		// The long casts stop the top byte from sign-extending, so a top byte of 0x80 gives
		// 2147483648 rather than a negative value.
		eventId = data[cnt + 0] + ((long) data[cnt + 1] << 8) + ((long) data[cnt + 2] << 16)
				+ ((long) data[cnt + 3] << 24);
		cnt += 4;

		if (bootloaderVersion < 5) {
			// the tablestruct field is only present from bootloader 5 on
			tablestructAddr = 0;
		} else {
			// This is the last field, so cnt is not advanced.
			tablestructAddr = data[cnt + 0] + ((long) data[cnt + 1] << 8)
					+ ((long) data[cnt + 2] << 16) + ((long) data[cnt + 3] << 24);
		}
	}

	/**
	 * Returns the same value as getBootloaderVersion.
	 */
	@Deprecated
	public int getMonitorVersion() {
		return getBootloaderVersion();
	}

	public int getBootloaderVersion() {
		return bootloaderVersion;
	}

	public int getApplicationVersion() {
		return appVersion;
	}

	/**
	 * Parses the 13 character compile date field. It holds the month name (Mmm), day (2 chars), year (4 chars),
	 * hour (2 chars) and minute (2 chars) without separators.
	 * 
	 * @param compDate
	 *            Field that holds the compile date
	 * @return The calendar instance, or null if the compile date was invalid
	 */
	private static Calendar getCompilerDate(String compDate) {
		int month;
		int day;
		int year;
		int hour;
		int minute;

		if (compDate == null || compDate.length() != 13) {
			return null;
		}

		String monthName = compDate.substring(0, 3);
		if (monthName.equals("Jan")) {
			// Calendar months are zero-based, so Jan is 0 and Dec is 11.
			month = 0;
		} else if (monthName.equals("Feb")) {
			month = 1;
		} else if (monthName.equals("Mar")) {
			month = 2;
		} else if (monthName.equals("Apr")) {
			month = 3;
		} else if (monthName.equals("May")) {
			month = 4;
		} else if (monthName.equals("Jun")) {
			month = 5;
		} else if (monthName.equals("Jul")) {
			month = 6;
		} else if (monthName.equals("Aug")) {
			month = 7;
		} else if (monthName.equals("Sep")) {
			month = 8;
		} else if (monthName.equals("Oct")) {
			month = 9;
		} else if (monthName.equals("Nov")) {
			month = 10;
		} else if (monthName.equals("Dec")) {
			month = 11;
		} else {
			return null;
		}

		// The trim lets a space-padded field such as " 7" parse as 7.
		day = Integer.valueOf(compDate.substring(3, 5).trim());
		year = Integer.valueOf(compDate.substring(5, 9).trim());
		hour = Integer.valueOf(compDate.substring(9, 11).trim());
		minute = Integer.valueOf(compDate.substring(11, 13).trim());

		// Seconds are set to 0. getInstance uses the default time zone, so the fields are read as
		// local time.
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hour, minute, 0);
		return cal;
	}

	public int getMaxCommSize() {
		return maxCommSize;
	}

	public int getProcessorId() {
		return processorId;
	}

	public long getTablestructAddress() {
		return tablestructAddr;
	}

	@Deprecated
	public Calendar getMonitorCalendar() {
		return getBootloaderCalendar();
	}

	/**
	 * Returns the date and time of bootloader compilation
	 * 
	 * @return Calendar object with date and time of compilation
	 */
	public Calendar getBootloaderCalendar() {
		return bootloaderDate;
	}

	/**
	 * Returns the date and time of DSP application compilation
	 * 
	 * @return Calendar object with date and time of compilation
	 */
	public Calendar getApplicationCalendar() {
		return appDate;
	}

	/**
	 * Returns the current state of the DSP.
	 * 
	 * @return DSP state
	 */
	public DspState getDspState() {
		return state;
	}

	/**
	 * Returns the event type which is used for event triggered communication
	 * 
	 * @return The event type
	 */
	public int getEventType() {
		return eventType;
	}

	/**
	 * Returns the internal ID for event triggered communication
	 * 
	 * @return The event ID
	 */
	public long getEventId() {
		return eventId;
	}

}
