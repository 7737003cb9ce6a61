/*
 * Plain mutable holder for nine memory figures: PSS, private dirty and shared dirty, each split
 * into dalvik, native and other groups. Every field has a getter and setter, starts at zero and is
 * stored exactly as given, with no computation or validation, so units and meaning come from the
 * code that fills it.
 */
package de.norvifen.kiosk.app;

public class MemoryInfo {

	/**
	 * Values are whole ints as supplied by the caller; no total across the three groups is kept,
	 * so a caller wanting overall PSS adds dalvikPss, nativePss and otherPss itself.
	 */
	private int dalvikPss;
	private int dalvikPrivateDirty;
	private int dalvikSharedDirty;

	private int nativePss;
	private int nativePrivateDirty;
	private int nativeSharedDirty;

	private int otherPss;
	private int otherPrivateDirty;
	private int otherSharedDirty;

	public int getDalvikPss() {
		return dalvikPss;
	}

	public void setDalvikPss(int dalvikPss) {
		this.dalvikPss = dalvikPss;
	}

	public int getDalvikPrivateDirty() {
		return dalvikPrivateDirty;
	}

	public void setDalvikPrivateDirty(int dalvikPrivateDirty) {
		this.dalvikPrivateDirty = dalvikPrivateDirty;
	}

	public int getDalvikSharedDirty() {
		return dalvikSharedDirty;
	}

	public void setDalvikSharedDirty(int dalvikSharedDirty) {
		this.dalvikSharedDirty = dalvikSharedDirty;
	}

	public int getNativePss() {
		return nativePss;
	}

	public void setNativePss(int nativePss) {
		this.nativePss = nativePss;
	}

	public int getNativePrivateDirty() {
		return nativePrivateDirty;
	}

	public void setNativePrivateDirty(int nativePrivateDirty) {
		this.nativePrivateDirty = nativePrivateDirty;
	}

	public int getNativeSharedDirty() {
		return nativeSharedDirty;
	}

	public void setNativeSharedDirty(int nativeSharedDirty) {
		this.nativeSharedDirty = nativeSharedDirty;
	}

	public int getOtherPss() {
		return otherPss;
	}

	public void setOtherPss(int otherPss) {
		this.otherPss = otherPss;
	}

	public int getOtherPrivateDirty() {
		return otherPrivateDirty;
	}

	public void setOtherPrivateDirty(int otherPrivateDirty) {
		this.otherPrivateDirty = otherPrivateDirty;
	}

	public int getOtherSharedDirty() {
		return otherSharedDirty;
	}

	public void setOtherSharedDirty(int otherSharedDirty) {
		this.otherSharedDirty = otherSharedDirty;
	}
}
