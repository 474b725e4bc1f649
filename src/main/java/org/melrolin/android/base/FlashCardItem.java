package org.melrolin.android.base;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.Random;

/**
 * One card of a FlashCardSet: its id and its spaced-repetition state. Grade -1 is an unseen card,
 * grades 0 and 1 are cards in acquisition, 2 to 5 learned cards; grades 100 to 103 mark the
 * special items of the review stack. Days are FlashCardSet.Now() numbers.
 */
public class FlashCardItem implements Serializable {
	static final long serialVersionUID = 1L;

	private final byte[] mId;
	private byte mGrade = -1;
	private short mNextRep = -1;
	private short mLastRep = -1;
	private short mInterval = 0;
	private short mRetentionReps = 0;
	private short mPayload = 0;

	public FlashCardItem(String id) {
		byte[] bytes;
		try {
			bytes = id.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = new byte[0];
		}
		mId = bytes;
	}

	public static FlashCardItem MakeSpecial(byte grade, short payload) {
		FlashCardItem item = new FlashCardItem("");
		item.mGrade = grade;
		item.mPayload = payload;
		return item;
	}
	public boolean IsSpecial() { return mGrade >= 100; }
	public short GetPayload() { return mPayload; }

	public byte[] IdBytes() { return mId; }
	public String IdString() throws UnsupportedEncodingException { return new String(mId, "UTF-8"); }
	public byte Grade() { return mGrade; }
	public short NextRep() { return mNextRep; }
	public short RentionReps() { return mRetentionReps; }

	/** 0 unseen, 1 seen but not learned, 2 learned */
	public int Type() {
		return (mGrade < 0) ? 0 : (mGrade < 2) ? 1 : 2;
	}

	public void Reset() {
		mGrade = -1;
		mNextRep = mLastRep = -1;
		mInterval = mRetentionReps = 0;
	}

	/**
	 * Grades below 2 keep the card in acquisition, due again today; a learned card lapses. A newly
	 * learned card waits grade - 1 days. A review of a learned card multiplies the days really
	 * waited by (grade + 1) / 2; on time the interval grows by a day at least, ahead of time it
	 * never shrinks. Up to a tenth more, at random, spreads cards learned together.
	 */
	public void Update(short today, byte grade, Random random) {
		int interval = 0;
		if (grade >= 2 && mGrade < 2) {
			interval = grade - 1;
		} else if (grade >= 2) {
			mRetentionReps++;
			int waited = today - mLastRep;
			int least = (today < mNextRep) ? mInterval : mInterval + 1;
			interval = Math.max(least, Math.round(waited * (grade + 1) / 2.0f));
			interval += random.nextInt(interval / 10 + 1);
		} else if (mGrade >= 2) {
			mRetentionReps++;
		}
		mGrade = grade;
		mInterval = (short) interval;
		mLastRep = today;
		mNextRep = (short) (today + interval);
	}

	public String InfoString(short today) {
		if (Type() == 0)
			return "new card";
		return "grade " + mGrade + "\ninterval " + mInterval + " days\nnext review in "
				+ (mNextRep - today) + " days\nreviews when learned " + mRetentionReps;
	}

	public static Comparator<FlashCardItem> CompShortestInterval() {
		return new Comparator<FlashCardItem>() {
			public int compare(FlashCardItem a, FlashCardItem b) { return a.mInterval - b.mInterval; }
		};
	}
	public static Comparator<FlashCardItem> CompEarliestRep() {
		return new Comparator<FlashCardItem>() {
			public int compare(FlashCardItem a, FlashCardItem b) { return a.mNextRep - b.mNextRep; }
		};
	}
}
