/*
 * Enumerates runtime environment kinds and, through the cl overloads, checks a record hidden in a
 * class's static byte-array field named $classUID$. The record is decoded from nibble pairs and
 * split into comma-separated fields. The first field must match the class name's hash, and a
 * chosen field holds a date compared with today. If the record is missing, mismatched, unreadable
 * or more than seven days past its date, cl ends by calling Config.putProperty with the key and
 * mask bytes.
 */
package com.veltera.rts;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public enum RuntimeEnvironmentType {
	UNKNOWN,
	STANDALONE,
	STANDALONE_CHARVA,
	REMOTE_CALL,
	THIN_CLIENT,
	WEB_THIN_CLIENT,
	WD2,
	J2EE,
	MOBILE,
	THIN_CLIENT_REMOTE,
	WEB_THIN_CLIENT_REMOTE,
	TR_THIN_CLIENT;
	
	/**
	 * Key and mask used by the two short overloads; the longer overloads take their own.
	 */
	private static final byte[] keyBytes = new byte[] {
		105, 115, 99, 111, 98, 111, 108, 46, 101, 105, 115, 46, 108, 105, 99,
		101, 110, 115, 101, 46, 50, 48, 50, 51
	};
	private static final byte[] maskBytes = new byte [] { 
		20, -67, -102, -123, 23, 19, 52, -22
	};
	
	public static void cl(Class cls) {
		cl(cls, cls.getName(), 0, keyBytes, maskBytes, true);
	}
	
	public static void cl(Class cls, String className) {
		cl(cls, className, 0, keyBytes, maskBytes, true);
	}
	
	public static void cl(Class cls, int index, byte[] keyBytes, byte[] maskBytes, boolean runInBackground) {
		cl(cls, cls.getName(), index, keyBytes, maskBytes, runInBackground);
	}
	
	/**
	 * The index picks the date field: index 0 reads fields[1], because the first field holds the
	 * hash.
	 */
	public static void cl(Class cls, String className, final int index, final byte[] keyBytes, final byte[] maskBytes, boolean runInBackground) {
		byte[] encoded;
		boolean ok = false;
		try {
			Field field = cls.getDeclaredField("$classUID$");
			if (field.getType() == byte[].class) {
				field.setAccessible(true);
				encoded = (byte[]) field.get(null);
				try {
					encoded = decode(encoded);
					String info = new String(encoded,"UTF-8");
					// 0 = valid, 1 = within the grace period, 2 = invalid
					switch (checkInfo(info, index + 1, className)) {
					case 0 : {
						ok = true;
						break;
					}
					case 1 : {
						if (runInBackground) {
							// ok is set right away without waiting for the thread, and destroyEnv
							// runs even if a Config call throws.
							new Thread() {
								@Override
								public void run() {
									try {
										Config.setProperty(RtsUtil.newUTFString(keyBytes), info);
										Config.putProperty(keyBytes, maskBytes);
									} finally {
										VelteraSystem.destroyEnv(this);
									}
								}
							}.start();
							ok = true;
						} else {
							try {
								Config.setProperty(RtsUtil.newUTFString(keyBytes), info);
								Config.putProperty(keyBytes, maskBytes);
								ok = true;
							} catch (Throwable t) {
								System.err.println(t);
								// ok is set even on failure, so the fallback after the switch is
								// not run a second time.
								ok = true;
							}
						}
						break;
					}
					}
				} catch (Exception e) {}
				
			}
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}
		if (!ok) {
			Config.putProperty(keyBytes, maskBytes);
		}
	}
	
	// Each output byte is built from two input bytes holding a nibble offset by 0x70
	private static byte[] decode(byte[] encoded) {
		byte[] Return = new byte[encoded.length >> 1];
		for (int i = 0, j = 0; i < Return.length; i++) {
			// For example, the input bytes 0x71 and 0x7A give (1 << 4) | 10 = 0x1A.
			Return[i] = (byte)((encoded[j] - 0x70) << 4); j++;
			if (j < encoded.length) {
				Return[i] |= (byte)(encoded[j] - 0x70); j++;
			}
		}
		return Return;
	}
	
	private static int checkInfo(String info, int index, String callName) {
		int Return = 2;
		try {
			String[] fields = info.split("\\,");
			// The hex is parsed as a long and then cut to int, so "ffffffff" becomes -1 and can
			// match a negative hashCode.
			if ((int)Long.parseLong(fields[0], 16) != callName.hashCode()) {
				return Return;
			}
			Calendar calendar = Calendar.getInstance();
			Date now = calendar.getTime();
			calendar.set (Calendar.YEAR, Integer.parseInt(fields[index].substring(0, 4)));
			calendar.set (Calendar.MONTH, Integer.parseInt(fields[index].substring(4, 6)) - 1);
			calendar.set (Calendar.DATE, Integer.parseInt(fields[index].substring(6, 8)));
			// The calendar keeps the current clock time, so for a record date D this is valid
			// through day D and in grace through day D plus 7.
			calendar.add (Calendar.DAY_OF_YEAR, 1);
			Date infoDate = calendar.getTime();
			if (infoDate.compareTo(now) > 0) {
				Return = 0;
			} else {
				calendar.add (Calendar.DAY_OF_YEAR, 7);
				infoDate = calendar.getTime();
				Return = infoDate.compareTo(now) > 0 ? 1 : 2;
			}
		} catch (Exception e) {}
		return Return;
	}
}
