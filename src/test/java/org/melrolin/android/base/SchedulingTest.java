/*
 * Runs FlashCardItem.Update on fixed day numbers with a seeded Random, checking next reps, types
 * and retention counts, then joins cards into a FlashCardSet and walks its review stack: its
 * special items, the order of due and acquisition cards, and the count scheduled by a day.
 */
package org.melrolin.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** The spaced-repetition rules of FlashCardItem and the review order of FlashCardSet. */
public class SchedulingTest {
	private static final short TODAY = 20000;
	private final Random mRandom = new Random(7);

	private void Grade(FlashCardItem card, int day, int grade) {
		card.Update((short) day, (byte) grade, mRandom);
	}

	@Test
	public void intervalsGrowWithGradeAndWithEachReview() {
		FlashCardItem hard = new FlashCardItem("a"), good = new FlashCardItem("b"), easy = new FlashCardItem("c");
		// A first pass grade g gives g - 1 days: 1, 3 and 4.
		Grade(hard, TODAY, 2);
		Grade(good, TODAY, 4);
		Grade(easy, TODAY, 5);
		assertEquals(TODAY + 1, hard.NextRep());
		assertEquals(TODAY + 3, good.NextRep());
		assertEquals(TODAY + 4, easy.NextRep());
		assertEquals(2, good.Type());

		// Waited 3, least 3 + 1 = 4, round(7.5) = 8, and nextInt(8 / 10 + 1) is always 0.
		Grade(good, TODAY + 3, 4);   // on time: 3 days * 2.5
		assertEquals(TODAY + 3 + 8, good.NextRep());
		assertEquals(1, good.RentionReps());
		Grade(hard, TODAY + 1, 2);   // at least a day more
		assertEquals(TODAY + 1 + 2, hard.NextRep());
		Grade(good, TODAY + 11, 5);  // 8 days * 3, and up to a tenth more
		// 24 / 10 + 1 = 3, so the random extra is 0, 1 or 2.
		assertTrue(good.NextRep() >= TODAY + 11 + 24 && good.NextRep() <= TODAY + 11 + 26);
	}

	@Test
	public void earlyReviewKeepsIntervalAndFailureLapses() {
		FlashCardItem card = new FlashCardItem("a");
		assertEquals(0, card.Type());
		Grade(card, TODAY, 1);
		assertEquals(1, card.Type());
		assertEquals(0, card.RentionReps());
		Grade(card, TODAY, 4);
		// Before the next rep the least is the old 3 days; waited 0 adds nothing.
		Grade(card, TODAY, 5);   // learned ahead, the same day
		assertEquals(TODAY + 3, card.NextRep());
		Grade(card, TODAY + 3, 1);
		assertEquals(1, card.Grade());
		assertEquals(1, card.Type());
		// Both the early review and the lapse count as retention reviews.
		assertEquals(2, card.RentionReps());
		assertEquals(TODAY + 3, card.NextRep());
		card.Reset();
		assertEquals(-1, card.Grade());
		assertEquals(-1, card.NextRep());
		assertEquals(0, card.RentionReps());
	}

	@Test
	public void reviewOrderOfASet() throws Exception {
		FlashCardSet set = new FlashCardSet();
		assertEquals(3, set.JoinCards(Arrays.asList("a", "b", "c")));
		FlashCardItem first = set.GetNextCard(true, TODAY, mRandom);
		assertEquals(103, first.Grade());
		assertEquals(3, first.GetPayload());
		assertEquals("a", set.GetNextCard(false, TODAY, mRandom).IdString());

		// a and b learned, b with the shorter interval; c failed once it was learned
		FlashCardItem a = set.GetCards().get(0), b = set.GetCards().get(1), c = set.GetCards().get(2);
		// a becomes due on TODAY - 6 and b on TODAY - 9; c lapses to grade 1, due TODAY - 7.
		Grade(a, TODAY - 10, 5);
		Grade(b, TODAY - 10, 2);
		Grade(c, TODAY - 10, 4);
		Grade(c, TODAY - 7, 1);
		// Only d and e are new, and c now comes first as in the joined list.
		assertEquals(2, set.JoinCards(Arrays.asList("c", "b", "a", "d", "e")));
		assertSame(c, set.GetCards().get(0));

		FlashCardItem due = set.GetNextCard(true, TODAY, mRandom);
		assertEquals(100, due.Grade());
		assertEquals(2, due.GetPayload());
		assertSame(b, set.GetNextCard(false, TODAY, mRandom));
		assertSame(a, set.GetNextCard(false, TODAY, mRandom));
		FlashCardItem acquire = set.GetNextCard(false, TODAY, mRandom);
		assertEquals(101, acquire.Grade());
		assertEquals(3, acquire.GetPayload());
		// the lapsed card first, then the new cards twice
		assertSame(c, set.GetNextCard(false, TODAY, mRandom));
		assertEquals("d", set.GetNextCard(false, TODAY, mRandom).IdString());

		Grade(c, TODAY, 4);
		set.ReorgAfterRegrade(c, (short) 1, (short) 4);
		// No exit test: the loop ends at the first special item; each card it hands out is graded
		// 5 and reported with old grade -1.
		for (FlashCardItem d = set.GetCards().get(3), e = set.GetCards().get(4); ; ) {
			FlashCardItem next = set.GetNextCard(false, TODAY, mRandom);
			if (next.IsSpecial()) {
				assertEquals(102, next.Grade());   // all learned: learn ahead
				break;
			}
			Grade(next, TODAY, 5);
			set.ReorgAfterRegrade(next, (short) -1, (short) 5);
			assertTrue(next == d || next == e);
		}
		// By TODAY + 10 every next rep has passed.
		assertEquals(2, set.NumCardScheduled(TODAY));   // a and b, shown but not rated
		assertEquals(5, set.NumCardScheduled((short) (TODAY + 10)));
	}
}
