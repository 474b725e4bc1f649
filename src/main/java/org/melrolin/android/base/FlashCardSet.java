/*
 * Holds a titled list of flash cards and decides which card to show next, using each card's grade,
 * type, next-repetition day and retention reps. GetNextCard is the driver: with skip_first it
 * rebuilds a transient review stack from cards due today, behind marker items from
 * FlashCardItem.MakeSpecial, and when the stack is empty it refills it from GetReviewItemsAquire
 * and then GetReviewItemsLearnAhead. ReorgAfterRegrade adjusts both the card order and that stack
 * after a grade changes. The remaining methods count cards, look them up and render statistics as
 * HTML tables or through a caller-supplied format string, all working on the day numbers that
 * Time2Day produces.
 */
package org.melrolin.android.base;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

public class FlashCardSet implements Serializable {
	static final long serialVersionUID = 3L;

	private String mTitle = "";
	private Vector<FlashCardItem> mCards = new Vector<FlashCardItem>(10);
	/**
	 * Not serialized and null until GetNextCard runs with skip_first true, so that call must come
	 * before any other GetNextCard call and before ReorgAfterRegrade with a new grade of 2 or
	 * more.
	 */
	private transient List<FlashCardItem> mReviewStack = null;

	/**
	 * Shifts the UTC milliseconds by the zone's raw offset (daylight saving is not applied) and by
	 * a fixed constant, then divides by 86,400,000 ms per day. The short cast is only checked by
	 * the asserts, which run only when assertions are enabled and require a day between 1 and
	 * 29999.
	 */
	static short Time2Day(long time_in_ms) {
		// converts a time in milliseconds into a day number in the local time zone
		long d = (time_in_ms + TimeZone.getDefault().getRawOffset() - -1280385024) / (1000 * 60 * 60 * 24);
		assert (d > 0);
		assert (d < 30000);
		return (short) d;
	}
	public static short Now() {
		return Time2Day(System.currentTimeMillis());
	}

	/**
	 * Cards are matched by IdString. A card whose IdString throws is dropped, and among old cards
	 * sharing an id the last one wins. For example, old cards {a, b} and fresh names [b, c] give
	 * [old b, new c] and return 1. A repeated fresh name that matches an old card adds that same
	 * object twice, while a repeated unknown name creates two separate new cards and counts both.
	 */
	public int JoinCards(List<String> fresh_card_names) {
		// replace the old card list with the new set of cards
		// add any new cards, remove any missing, keep unchanged ones the same
		HashMap<String, FlashCardItem> old_cards = new HashMap<String, FlashCardItem>(2 * NumCards());
		for (Iterator<FlashCardItem> i = mCards.iterator(); i.hasNext(); ) {
			FlashCardItem card = i.next();
			try {
				old_cards.put(card.IdString(), card);
			} catch (Exception e) {}
		}

		int num_new = 0;
		Vector<FlashCardItem> new_cards = new Vector<FlashCardItem>(fresh_card_names.size());
		for (Iterator<String> i = fresh_card_names.iterator(); i.hasNext(); ) {
			String s = i.next();
			if (old_cards.containsKey(s)) {
				new_cards.add(old_cards.get(s));
			} else {
				num_new++;
				new_cards.add(new FlashCardItem(s));
			}
		}
		mCards = new_cards;
		return num_new;
	}
	public int NumCards() {
		return mCards.size();
	}
	/**
	 * days_ahead is compared directly with NextRep, so it must be an absolute day number such as
	 * Now() plus an offset; only cards of grade 2 or more are counted.
	 */
	public int NumCardScheduled(short days_ahead) {
		int num = 0;
		for (Iterator<FlashCardItem> i = mCards.iterator(); i.hasNext(); ) {
			FlashCardItem card = i.next();
			if ((days_ahead >= card.NextRep()) && (card.Grade() >= 2))
				num++;
		}
		return num;
	}

	/**
	 * The range is half-open, (min_days, max_days]: a card due exactly on min_days is not counted.
	 */
	public int NumCardWithinRepRange(short min_days, short max_days) {
		int num = 0;
		for (Iterator<FlashCardItem> i = mCards.iterator(); i.hasNext(); ) {
			FlashCardItem card = i.next();
			if ((min_days < card.NextRep()) && (card.NextRep() <= max_days))
				num++;
		}
		return num;
	}
	public void AddCard(FlashCardItem card) {
		mCards.add(card);
	}
	public void SetCards(Vector<FlashCardItem> cards) {
		mCards = cards;
	}
	public List<FlashCardItem> GetCards() {
		return mCards;
	}

	/**
	 * Arrays of different lengths are never equal; otherwise each byte is compared in turn and the
	 * loop stops at the first mismatch.
	 */
	private static Boolean equal(byte[] a, byte[] b)
	{
		boolean ret = false;
		if (a.length == b.length) {
			ret = true;
			for (int i = 0; i < a.length; i++)
				if (a[i] != b[i]) {
					ret = false;
					break;
				}
		}
		return ret;
	}
	/**
	 * Linear scan in list order that returns the first card whose id bytes match, or null when
	 * none does.
	 */
	public FlashCardItem GetItemById(byte[] id)
	{
		for (FlashCardItem c : mCards)
			if (equal(id, c.IdBytes()))
				return c;
		return null;
	}

	public void SetTitle(String title) {
		mTitle = title;
	}
	public String Title() {
		return mTitle;
	}
	/**
	 * URL-encodes the title so it can serve as a file name; if the encoding throws, the fixed
	 * fallback string is returned.
	 */
	public String Filename() {
		String f = "INVALID_NAME_UTF8_EXCEPTION";
		try {
			f = URLEncoder.encode(mTitle, "UTF-8");
		} catch (Exception ignored) {
		}
		return f;
	}

	public int NumCardsUnseen()  {
		int n = 0;
		for (FlashCardItem c : mCards)
			n = (c.Type() == 0) ? n+1 : n;
		return n;
		}
	/**
	 * Counts every card whose type is not 2, so unseen cards of type 0 are included.
	 */
	public int NumCardsBads()    {
		int n = 0;
		for (FlashCardItem c : mCards)
			n = (c.Type() != 2) ? n+1 : n;
		return n;
		}
	public int NumCardsGood()    {
		int n = 0;
		for (FlashCardItem c : mCards)
			n = (c.Type() == 2) ? n+1 : n;
		return n;
		}
	public int NumCardsWithGrade(short g)    {
		int n = 0;
		for (FlashCardItem c : mCards)
			n = (c.Grade() == g) ? n+1 : n;
		return n;
		}

	public void Reset() {
		for (FlashCardItem c : mCards)
			c.Reset();
	}

	/**
	 * A card that falls from grade 2 or more to below 2 is moved to the front of mCards. Once a
	 * card reaches grade 2 or more, every copy of it is removed from the review stack, because the
	 * acquire step may have added it several times.
	 */
	public void ReorgAfterRegrade(FlashCardItem item_original, short old_grade, short new_grade) {
		if ((old_grade >= 2) && (new_grade < 2)) {
			// move to beginning of list
			mCards.remove(item_original);
			mCards.insertElementAt(item_original, 0);
		}
		if (new_grade >= 2) {
			while (mReviewStack.remove(item_original))
				;
		}
	}

	/**
	 * Selects cards of exactly this grade whose "has retention reps" state equals match_reps. When
	 * more than max match, the list is shuffled if gen is given and then cut to its first max
	 * entries; without gen the first max in card order are kept. The truncated result is a subList
	 * view of the working vector.
	 */
	public List<FlashCardItem> GetItemsByGrade(short grade, int max, boolean match_reps, boolean check_retention, Random gen) {
		List<FlashCardItem> result = new Vector<FlashCardItem>(max);
		for (FlashCardItem card : mCards)
			if ((card.Grade() == grade) && (match_reps == (card.RentionReps() > 0)))
				result.add(card);
		if (result.size() > max) {
			if (gen != null)
				Collections.shuffle(result, gen);
			result = result.subList(0, Math.min(max, result.size()));
		}
		assert(result.size() <= max);
		return result;
	}

	public Vector<FlashCardItem> GetReviewItemsRetention(short today) {
		// return all items with grade 2 or higher that are due today
		Vector<FlashCardItem> result = new Vector<FlashCardItem>(10);
		for (FlashCardItem card : mCards)
			if ((card.Grade() >= 2) && (today >= card.NextRep()))
				result.add(card);
		// Sorted with FlashCardItem's shortest-interval comparator, so the stack presents due
		// cards in that order.
		Collections.sort(result, FlashCardItem.CompShortestInterval());
		return result;
	}

	public Vector<FlashCardItem> GetReviewItemsLearnAhead(short today) {
		// return all items with grade 2 or higher coming due in the future
		Vector<FlashCardItem> result = new Vector<FlashCardItem>(10);
		for (FlashCardItem card : mCards)
			if ((card.Grade() >= 2) && (card.NextRep() > today))
				result.add(card);
		Collections.sort(result, FlashCardItem.CompEarliestRep());
		return result;
	}

	/**
	 * For example, with quotas 10 seen and 5 unseen, 2 repeats, and 3 grade-0 plus 2 grade-1 cards
	 * that have reps, the first pass yields 3*2+2 = 8 entries. Since 3 < 5 and 8 < 10, a second
	 * pass asks for up to 2 more grade-0 and up to 10 grade-1 cards without reps. The seen quota
	 * is not reduced by what is already in the result, so the result can hold more than
	 * max_num_seen entries.
	 */
	public List<FlashCardItem> GetReviewItemsAquire(
			int max_num_seen, int max_num_unseen, int num_repeat_unseen,
			Random gen)
	{
		// items with retention reps are taken first; if the quotas are not
		// reached, items without retention reps are added, and finally random
		// items of grade -1 fill up the unseen quota.
		// every unseen item is added num_repeat_unseen times.

		final short unseen_grade = 0;
		final short min_grade = 1;
		final short natural_order = -1;

		// output
		List<FlashCardItem> result = new Vector<FlashCardItem>(max_num_seen);

		// prefer to add unseen items
		{
			List<FlashCardItem> unseen_a = GetItemsByGrade(unseen_grade, max_num_unseen, true, true, null);
			List<FlashCardItem> seen_a   = GetItemsByGrade(min_grade, max_num_seen, true, false, null);
			for (int i = 0; i < num_repeat_unseen; i++)
				result.addAll(unseen_a);
			result.addAll(seen_a);
			if ((unseen_a.size() < max_num_unseen) && (result.size() < max_num_seen)) {
				List<FlashCardItem> unseen_b = GetItemsByGrade(unseen_grade, max_num_unseen -unseen_a.size(), false, true, null);
				List<FlashCardItem> seen_b   = GetItemsByGrade(min_grade, max_num_seen, false, false, null);
				for (int i = 0; i < num_repeat_unseen; i++)
					result.addAll(unseen_b);
				result.addAll(seen_b);
				// The third pass runs only when both passes together still fall short of the
				// unseen quota and the result is still below the seen quota; its random pick uses
				// gen, while the earlier passes keep card order.
				if ((unseen_b.size() < max_num_unseen - unseen_a.size()) && (result.size() < max_num_seen)) {
					// relax even further if we have not reached the desired quotas yet
					List<FlashCardItem> unseen_c = GetItemsByGrade(natural_order,
							max_num_unseen -(unseen_a.size() + unseen_b.size()), false, true, gen);
					for (int i = 0; i < num_repeat_unseen; i++)
						result.addAll(unseen_c);
				}
			}
		}

		return result;
	}

	/**
	 * Without skip_first the existing stack is reused and only refilled once it is empty.
	 * Refilling tries newly acquired cards first and cards due in the future second, and null is
	 * returned once both sources are empty. Each call pops the front element, which may be a
	 * marker item rather than a real card.
	 */
	public FlashCardItem GetNextCard(boolean skip_first, short today, Random gen) {
		final int max_stack_depth = 10;
		final int unseen_stack_depth = 5;
		final int unseen_repeats = 2;

		// add items coming due today
		if (skip_first) {
			// True only when every card has type 0; that case pushes the single marker item and
			// skips the retention search.
			boolean all_virgin = (NumCardsUnseen() == NumCards());

			mReviewStack = new Vector<FlashCardItem>(0);
			if (all_virgin) {
				// add dummy item that signals that no card has been seen yet
				mReviewStack.add((FlashCardItem.MakeSpecial((byte) 103, (short) NumCards())));
			} else {
				Vector<FlashCardItem> retention_items = GetReviewItemsRetention(today);
				if (retention_items.size() > 0)
					mReviewStack.add(FlashCardItem.MakeSpecial(
							(byte) 100, (short) retention_items.size()));
				mReviewStack.addAll(retention_items);
				// add dummy item that signals new items
				mReviewStack.add((FlashCardItem.MakeSpecial((byte) 101, (short) NumCardsBads())));
			}
		}
		// add new items
		if (mReviewStack.size() == 0) {
			// This replaces the stack with the vector that acquire returns; even when empty it
			// stays usable by the learn-ahead step below.
			mReviewStack = GetReviewItemsAquire(
					max_stack_depth, unseen_stack_depth, unseen_repeats, gen);
		}
		if (mReviewStack.size() == 0) {
			Vector<FlashCardItem> lernahead_items = GetReviewItemsLearnAhead(today);
			if (lernahead_items.size() > 0) {
				// add dummy item that signals that learners are reviewed early
				mReviewStack.add(FlashCardItem.MakeSpecial(
						(byte) 102, (short) lernahead_items.size()));
				mReviewStack.addAll(lernahead_items);
			}
		}
		// fetch item
		if (mReviewStack.size() > 0)
			return mReviewStack.remove(0);
		else
			return null;
	}

	/**
	 * Returns the next-repetition day of every card as an int, in ascending order; StatsString and
	 * StatsFormat rely on this sorting.
	 */
	public Vector<Integer> RepList() {
		Vector<Integer> reps = new Vector<Integer>(mCards.size());
		for (FlashCardItem card: mCards)
			reps.add((int) card.NextRep());
		Collections.sort(reps);
		return reps;
	}

	/**
	 * The result has slots 0 to 6. Grades 0 to 5 count in their own slot; for example grades [1,
	 * 1, 4, -1] give slot1=2, slot4=1, slot6=1.
	 */
	public Vector<Integer> GradeHistogram() {
		Vector<Integer> grades = new Vector<Integer>(7);
		for (int i=0; i<=6; ++i)
			grades.add(0);
		for (FlashCardItem f: mCards) {
			byte g = f.Grade();
			assert (g <= 5);
			// negative grades are counted in the last slot
			if (g < 0)
				g = 6;
			grades.set(g, grades.get(g) + 1);
		}
		return grades;
	}
	public String DebugString() {
		StringBuilder sb = new StringBuilder(2000);

		Vector<Integer> grades = GradeHistogram();
		sb.append("\ngrade histogram\n");
		for (int i=0; i<grades.size(); ++i)
			if (grades.get(i) > 0)
				sb.append(i + ": " + grades.get(i) + "\n");

		sb.append("\nrep histogram\n");
		Vector<Integer> reps = RepList();
		// Run-length count over the sorted days: for example [3, 3, 5] prints "3: 2" and then "5:
		// 1". The final run is printed after the loop because no later change of value flushes it.
		int rep_current = -1, rep_n = 0;
		for (int i=0; i<reps.size(); ++i) {
			int r = reps.get(i);
			if (r == rep_current)
				rep_n++;
			else {
				if (rep_n > 0)
					sb.append(rep_current + ": " + rep_n + "\n");
				rep_current = r;
				rep_n = 1;
			}
		}
		if (rep_n > 0)
			sb.append(rep_current + ": " + rep_n + "\n");

		return sb.toString();
	}

	/**
	 * Labels and values are laid out row by row, num_columns pairs per row. With 2 columns and 4
	 * entries, the rows are (l0, v0, l1, v1) and (l2, v2, l3, v3), and each header row repeats
	 * label1/label2 once per column.
	 */
	void BuildMultiColumnTable(int num_columns, String label1, String label2, List<String> labels, List<String> values, StringBuilder sb) {
		assert(labels.size() == values.size());
		assert((labels.size() % num_columns == 0));  // rectangular table
		sb.append("<table border>");
		sb.append("<tr>");
		for (int h = 0; h < num_columns; ++h) {
			sb.append("<th>" + label1 + "</th>");
			sb.append("<th>" + label2 + "</th>");
		}
		sb.append("</tr>");
		// write body
		for (int i = 0; i < labels.size(); i += num_columns) {
			sb.append("<tr>");
			for (int h = 0; h < num_columns; ++h) {
				sb.append("<td>" + labels.get(i+h) + "</td>");
				sb.append("<td align=right>" + values.get(i+h) + "</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table>");
	}

	/**
	 * Builds a transposed table: the first row holds label1 and then every label, and the second
	 * row holds label2 and then the matching values.
	 */
	void BuildTwoRowTable(String label1, String label2, List<String> labels, List<String> values, StringBuilder sb) {
		assert(labels.size() == values.size());
		sb.append("<table border>\n");
		sb.append("<tr>");
		sb.append("<th>" + label1 + "</th>");
		for (int i = 0; i < labels.size(); ++i)
			sb.append("<th>" + labels.get(i) + "</th>");
		sb.append("</tr>\n");
		// write body
		sb.append("<tr>");
		sb.append("<th>" + label2 + "</th>");
		for (int i = 0; i < labels.size(); ++i)
			sb.append("<td align=right>" + values.get(i) + "</td>");
		sb.append("</tr>\n");
		sb.append("</table>\n");
	}

		/**
		 * dsm is the current day number compared against NextRep.
		 */
		public String StatsString(int dsm) {
		StringBuilder sb = new StringBuilder(2000);

		sb.append("<link rel='stylesheet' type='text/css' href='file:///android_asset/style.css' >");
		sb.append("<link rel='stylesheet' type='text/css' href='../assets/style.css' >");  // for local html file
		sb.append("<body>");

		sb.append("<h1>" + Title() + "</h1>");
		sb.append("Items: " + NumCards());

		//  Grade Distribution
		sb.append("<h2>Grade Distribution</h2>");
		Vector<String> labels = new Vector<String>(9);
		for (short grade = 0; grade <= 3; ++grade)
			labels.add("" + grade);

		Vector<Integer> grades = GradeHistogram();
		Vector<String> values = new Vector<String>(9);
		// Histogram slots 1, 2, 4 and 5 are shown under the labels 0 to 3, and the negative-grade
		// slot 6 is shown under "-"; slots 0 and 3 are not shown.
		values.add("" + grades.get(1));
		values.add("" + grades.get(2));
		values.add("" + grades.get(4));
		values.add("" + grades.get(5));

		labels.add("-");
		values.add("" + grades.get(6));

		BuildTwoRowTable("Grade", "&nbsp;#&nbsp;", labels, values, sb);

		// Review Date
		sb.append("<h2>Review Date</h2>");
		values.clear();
		labels.clear();
		Vector<Integer> reps = RepList();
		// sentinel that stops the counting loops below
		reps.add(1000000);

		// Only leading entries equal to -1 count as invalid, and the day buckets below start
		// counting after them.
		int num_invalid = 0;
		for (int i = 0; i < reps.size(); ++i)
			if (reps.get(i) == -1)
				num_invalid++;
			else
				break;

		// Each bucket's bound is cumulative, dsm + offset, and k only moves forward through the
		// sorted list. With dsm=100 and days [-1, 98, 100, 101, 110, 200], the buckets
		// over/0d/1d/2d/7d/14d get 1/1/1/0/0/1, the tail gets 1 and invalid gets 1.
		final int[] day_view = { -1, 0, 1, 2, 7, 14};
		int k = num_invalid;
		for (int i = 0; i < day_view.length; i++) {
			if (day_view[i] < 0)
				labels.add("over");
			else
				labels.add(day_view[i] + "d");
			int last_day = dsm + day_view[i];

			int num = 0;
			// The appended 1,000,000 is larger than any real day, so it stops this scan before the
			// end of the list.
			while (reps.get(k) <= last_day) {
				k++;
				num++;
			}
			values.add("" + num);
		}
		// add tail
		labels.add("&infin;");
		// Subtracting 1 leaves the sentinel out of the tail count.
		values.add("" + (reps.size() - 1 - k));

		// add invalid
		labels.add("-");
		values.add("" + num_invalid);

		BuildTwoRowTable("Day", "&nbsp;#&nbsp;", labels, values, sb);


		return sb.append("</body>").toString();
	}

	/**
	 * The early break assumes reps is sorted ascending, as RepList returns it.
	 */
	public static int countRange(Vector<Integer> reps, int dsm, int min_day, int max_day) {
		// counts the number of items in reps that are in the range [ dsm + min_day, dsm + max_day)
		int result = 0;
		for (int i = 0; i <reps.size(); i++) {
			int td = reps.get(i) - dsm;   // relative time in days

			// since the input array is sorted, we know we are done when td>=max_day
			if (td >= min_day) {
				if (td < max_day)
					result++;
				else
					break;
			}
		}
		return result;
	}

	public String StatsFormat(int dsm, String format_input) {
		String ret = "@BAD FORMAT@";
		try {
			Vector<Integer> grades = GradeHistogram();
			Vector<Integer> reps = RepList();
			// The third value counts days below 0, with dsm set to 0, and the next one covers
			// absolute days [0, dsm). Any exception, for example from a format string that does
			// not match these 14 arguments, leaves the "@BAD FORMAT@" result.
			ret = String.format(format_input,
					Title(),
					NumCards(),
					countRange(reps, 0, -1000000, 0),

					grades.get(1),
					grades.get(2),
					grades.get(4),
					grades.get(5),

					countRange(reps, dsm, -dsm, 0),
					countRange(reps, dsm, 0, 1),
					countRange(reps, dsm, 1, 2),
					countRange(reps, dsm, 2, 3),
					countRange(reps, dsm, 3, 8),
					countRange(reps, dsm, 8, 15),
					countRange(reps, dsm, 15, 1000000)
			);
		} catch (Exception ignored) {
		}
		return ret;
	}
}
