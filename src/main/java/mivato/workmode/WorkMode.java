package mivato.workmode;

import android.os.SystemProperties;

/**
 * The device's work mode, kept in the system property sys.workmode; unset is the default mode.
 */
public class WorkMode {
	private static final String WORK_MODE_PROPERTY = "sys.workmode";
	private static final int DEFAULT_WORK_MODE = 0;

	public static boolean isDefaultWorkMode() {
		return SystemProperties.getInt(WORK_MODE_PROPERTY, DEFAULT_WORK_MODE) == DEFAULT_WORK_MODE;
	}
}
