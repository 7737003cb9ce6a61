/*
 * Date helpers: current date and time fields read from the system clock in the default locale,
 * plus calendar arithmetic for leap years, month lengths and Sundays in a month, and formatting a
 * millisecond duration as [hours:]min:sec. getSundays builds on getDays, which builds on isLeap.
 */
package et.song.tool;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/***
 * 日期工具类
 */
public class ETDateTool {

	/**
	 * 获取当前时间格式为yyy-MM-dd
	 * 
	 * @return 日期字符串
	 */
	public static String getNowDate()
	{
		// Each getter reads the clock on its own, so fields taken from separate calls may straddle
		// a boundary such as midnight.
		Date nowdate = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());
		return format.format(nowdate);
	}

	/**
	 * 获取当前时间格式的HH:mm:ss
	 * 
	 * @return 日期字符串
	 */
	public static String getTime()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return sdf.format(date);
	}

	/**
	 * 获取当前年
	 * 
	 * @return 当前年
	 */
	public static int getYear()
	{
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
		return Integer.parseInt(sdf.format(date));
	}

	/**
	 * 获取当前月份
	 * 
	 * @return 当前月份
	 */
	public static int getMonth()
	{
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MM", Locale.getDefault());
		return Integer.parseInt(sdf.format(date));
	}

	public static int getDay()
	{
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.getDefault());
		return Integer.parseInt(sdf.format(date));
	}

	public static int getHour()
	{
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.getDefault());
		return Integer.parseInt(sdf.format(date));
	}

	public static int getMin()
	{
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("mm", Locale.getDefault());
		return Integer.parseInt(sdf.format(date));
	}

	public static int getSecond()
	{
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("ss", Locale.getDefault());
		return Integer.parseInt(sdf.format(date));
	}

	public static boolean isLeap(int year)
	{
		// Century years are leap only when divisible by 400, so 1900 is not and 2000 is; other
		// years are leap when divisible by 4.
		if (((year % 100 == 0) && (year % 400 == 0)) || ((year % 100 != 0) && (year % 4 == 0)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static int getDays(int year, int month)
	{
		int d = 0;
		switch (month)
		{
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				d = 31;
				break;
			case 2:
				if (isLeap(year))
				{
					d = 29;
				}
				else
				{
					d = 28;
				}
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				d = 30;
				break;
			// Months outside 1 to 12 yield 0.
			default:
				break;
		}
		return d;
	}

	public static int getSundays(int year, int month)
	{
		int count = 0;
		// Locale.US keeps the weekday name in English so the comparison with Sunday matches
		// whatever the default locale is.
		SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.US);
		Calendar cal = Calendar.getInstance();
		// With 0 days from an invalid month the loop doesn't run and the count is 0.
		for (int i = 1; i <= getDays(year, month); i++)
		{
			// Calendar months are zero-based, hence month - 1.
			cal.set(year, month - 1, i);
			String week = format.format(cal.getTime());
			if (week.equals("Sunday"))
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * 时间格式转换
	 * 
	 * @param time
	 *            毫秒
	 * @return " [hour:]min:sec "
	 */
	public static String millisToString(long time)
	{
		boolean negative = time < 0;
		time = Math.abs(time);

		// Milliseconds below a whole second are dropped.
		time /= 1000;
		int sec = (int) (time % 60);
		time /= 60;
		int min = (int) (time % 60);
		time /= 60;
		long hours = time;
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		format.applyPattern("00");
		// Example: 3725000 ms gives 1 hour, 2 min, 5 sec, so 1:02:05; 65000 ms gives 1:05 with the
		// minutes unpadded, and -65000 gives -1:05.
		if (hours > 0)
		{
			return new StringBuilder().append(negative ? "-" : "").append((int) hours).append(":").append(format.format(min)).append(":")
					.append(format.format(sec)).toString();
		}
		else
		{
			return new StringBuilder().append(negative ? "-" : "").append(min).append(":").append(format.format(sec)).toString();
		}

	}

}
