/*
 * Value pair that getLog builds from each row: a reading and its SHOW_TIME, set once in the
 * constructor and read through getters.
 */
package tw.com.quametia.atmmeter.model;

/**
 * ログデータを保持します.
 */
public class DbLogData {

	/** 値 */
	private float mValue;

	/** 時刻 */
	private long mTime;

	/** コンストラクタ */
	public DbLogData(float value, long time) {
		mValue = value;
		mTime = time;
	}

	public float getValue() {
		return mValue;
	}

	public long getTime() {
		return mTime;
	}
}
