/*
 * Loads the native library when the class is first used and exposes its infrared key-learning
 * call.
 */
package et.song.jni.ir;

/**
 * 红外相关接口
 */
public final class ETIR {

	/** 库的名字 */
	private final static String libSoName = "et_jni_ir_tools";
	static
	{
		try
		{
			System.loadLibrary(libSoName);
		}
		catch(SecurityException e)
		{
			e.printStackTrace();
		}
	}

	private ETIR()
	{

	}

	/***
	 * 学习红外按键
	 */
	public static native byte[] StudyKeyCode(byte[] bytes, int len);
}
