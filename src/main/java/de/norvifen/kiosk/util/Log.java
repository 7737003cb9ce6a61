/*
 * Sends log calls, filtered by a numeric level (0 silences all, 1 errors only, up to 5 for
 * verbose), both to logcat and into a fixed-size ring-buffer file in the app's data directory.
 * init stores the size and level at once but opens the file on a dedicated handler thread. write
 * formats and stores each entry on that same thread, so entries land in posting order, and the
 * current offset is kept in preferences through PrefUtils. readAll reassembles the buffer from the
 * stored offset.
 */
package de.norvifen.kiosk.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import de.norvifen.kiosk.pref.PrefUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {
	private static final String TAG = LogUtils.makeLogTag(Log.class);

	/**
	 * Guards file, _raf and the stored offset between LoggerThread and the threads calling
	 * readAll.
	 */
	private static final Object lockObject = new Object();

	private static File file = null;

	private static RandomAccessFile _raf = null;

	private static int _bufferSize;

	private static int _logLevel;

	/**
	 * Started in the static initializer, so _handler exists before any method can post to it.
	 */
	private static HandlerThread _handlerThread = new HandlerThread("LoggerThread");
	private static Handler _handler;

	static {
        _handlerThread.start();
        _handler = new Handler(_handlerThread.getLooper());
    }
	
	
	/**
	 * The file opens asynchronously, so log calls made before that completes see a null _raf. On
	 * failure both fields are reset to null. Mode rws writes content and metadata synchronously on
	 * each write.
	 */
	public static void init(final Context context, final String name, int bufferSize, int logLevel) {
		_bufferSize = bufferSize;
		_logLevel = logLevel;

		_handler.post(new Runnable() { 
			@Override
			public void run() {
				synchronized (lockObject) {
					try {
						file = new File(context.getApplicationInfo().dataDir, name);
						android.util.Log.v(TAG, "init: " + file.getPath());
						if (!file.exists()) {
							file.createNewFile();
						}

						_raf = new RandomAccessFile(file, "rws");
					} catch (Exception e) {
						android.util.Log.e(TAG, "init", e);

						file = null;
						_raf = null;
					}
				}}
		});
	}

	/**
	 * Level 5 and above. Returns android.util.Log's result, or 0 when the entry is filtered out.
	 */
	public static int v(String tag, String msg) {
		if (_logLevel >= 5) {
			write(tag, "V", msg, null);
			return android.util.Log.v(tag, msg);
		}
		return 0;
	}

	public static int v(String tag, String msg, Throwable tr) {
		if (_logLevel >= 5) {
			write(tag, "V", msg, tr);
			return android.util.Log.v(tag, msg, tr);
		}
		return 0;
	}

	public static int d(String tag, String msg) {
		if (_logLevel >= 4) {
			write(tag, "D", msg, null);
			return android.util.Log.d(tag, msg);
		}
		return 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		if (_logLevel >= 4) {
			write(tag, "D", msg, tr);
			return android.util.Log.d(tag, msg, tr);
		}
		return 0;
	}

	public static int i(String tag, String msg) {
		if (_logLevel >= 3) {
			write(tag, "I", msg, null);
			return android.util.Log.i(tag, msg);
		}
		return 0;
	}

	public static int i(String tag, String msg, Throwable tr) {
		if (_logLevel >= 3) {
			write(tag, "I", msg, tr);
			return android.util.Log.i(tag, msg, tr);
		}
		return 0;
	}

	public static int w(String tag, String msg) {
		if (_logLevel >= 2) {
			write(tag, "W", msg, null);
			return android.util.Log.w(tag, msg);
		}
		return 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		if (_logLevel >= 2) {
			write(tag, "W", msg, tr);
			return android.util.Log.w(tag, msg, tr);
		}
		return 0;
	}

	public static int e(String tag, String msg) {
		if (_logLevel >= 1) {
			write(tag, "E", msg, null);
			return android.util.Log.e(tag, msg);
		}
		return 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		if (_logLevel >= 1) {
			write(tag, "E", msg, tr);
			return android.util.Log.e(tag, msg, tr);
		}
		return 0;
	}

	// reads the ring buffer, oldest entries first
	public static String readAll() {
		// Under the lock, reads from the stored offset to the end of the buffer and then from 0 up
		// to the offset. While the file is shorter than _bufferSize, only bytes 0 to offset are
		// read. Example: size 1000 and offset 300 give bytes 300–999 first, then 0–299. The bytes
		// are decoded with the platform charset.
		String content = "";
		if (_raf != null) {
			synchronized (lockObject) {
				try {
					int logPosition = PrefUtils.getLogPosition();

					byte[] buffer;

					_raf.seek(logPosition);
					if (file.length() < _bufferSize) {
						buffer = new byte[logPosition];

						_raf.seek(0);
						_raf.read(buffer, 0, logPosition);
					} else {
						buffer = new byte[_bufferSize];

						_raf.seek(logPosition);
						_raf.read(buffer, 0, _bufferSize - logPosition);

						_raf.seek(0);
						_raf.read(buffer, _bufferSize - logPosition, logPosition);
					}

					content = new String(buffer);
				} catch (Exception e) {
					android.util.Log.e(TAG, "write", e);
				}
			}
		}

		return content;
	}

	/**
	 * Takes the caller's thread name before posting, because the runnable runs on LoggerThread.
	 * Each entry holds a timestamp, the thread, tag/level and the message, then CRLF, then the
	 * throwable and its stack trace if one was passed.
	 */
	private static void write(final String tag, final String logType, final String msg, final Throwable tr) {
		if (_raf != null) {
			// read thread name before, use handler
			final String threadName = Thread.currentThread().getName();
			
			_handler.post(new Runnable() { 
				@Override
				public void run() {
					synchronized (lockObject) {
						StringBuilder builder = new StringBuilder();
						builder.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
						builder.append(" ");
						builder.append(threadName);
						builder.append(" ").append(tag).append("/").append(logType).append(": ");
						if (msg != null) {
							builder.append(msg);
						}
						builder.append("\r\n");

						if (tr != null) {
							builder.append(tr.toString()).append("\r\n");
							builder.append(android.util.Log.getStackTraceString(tr)).append("\r\n");
						}

						byte[] bytes = builder.toString().getBytes();

						try {
							int logPosition = PrefUtils.getLogPosition();

							int length = bytes.length;
							// Example: buffer 1000, offset 950 and an 80-byte entry put 50 bytes
							// at 950–999 and 30 at 0–29, and the new offset is 1030 % 1000 = 30.
							// An entry exactly filling the rest also takes the wrap path and
							// writes 0 bytes at the start.
							int available = _bufferSize - logPosition;

							_raf.seek(logPosition);
							if (length < available) {
								_raf.write(bytes);
							} else {
								// wrap around to the start of the ring buffer
								_raf.write(bytes, 0, available);

								_raf.seek(0);
								_raf.write(bytes, available, length - available);
							}

							PrefUtils.setLogPosition((logPosition + length) % _bufferSize);
						} catch (Exception e) {
							android.util.Log.e(TAG, "write", e);
						}
					}
				}
			});
			
		} else if (tr != null) {
			android.util.Log.e(TAG, "write - nolog: " + msg, tr);
		} else {
			android.util.Log.e(TAG, "write - nolog: " + msg);
		}
	}
}
