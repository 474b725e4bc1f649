/*
 * Adds alphabetic fast-scroll sections to a word list adapter: section 0 covers the entries before
 * first_entry, and sections 1 to 26 stand for a to z. The position table is built once in the
 * constructor from the first letters, after lowercasing and accent translation, and
 * getPositionForSection reads it directly. getSectionForPosition instead recomputes the section
 * from the entry's first letter.
 */
package org.melrolin.android.base;

import android.content.Context;
import android.widget.SectionIndexer;

import java.util.logging.Logger;

/**
 * provides a thumb for ListView allowing fast navigation to the first item with a certain letter.
 * 
 */
public class WordListAdapterThumb extends WordListAdapter implements SectionIndexer {

    static Logger logger = Logger.getLogger("vocabulary");

    final String[] mNames;
    final int[] mSectionMap;

    /**
     * An empty name makes charAt(0) throw StringIndexOutOfBoundsException.
     */
    static char getNormalizedFirstChar(String name) {
        char rawc = Character.toLowerCase(name.charAt(0));
        return RawStrings.translateAccentsChar(rawc);

    }

    /**
     * Slot 1 always holds first_entry, whatever letter that entry starts with. For names #, apple,
     * banana, dog with first_entry 1: a is 1, b is 2, c has no entry and takes 2, d is 3, and e to
     * z all take 3.
     */
    static int[] initSectionMap(String[] names, int first_entry) {
        logger.info("initSectionMap()");

        final int alpha_start = 1;
        final int alpha_len = 26;
        final int section_cnt = alpha_start + alpha_len;

        int smap[] = new int[section_cnt];

        smap[0] = 0;
        smap[1] = first_entry;
        for (int idx = 2; idx < section_cnt; idx++) {
            smap[idx] = -1;
        }

        for (int cur = first_entry; cur < names.length; cur++) {

            // The letter index is offset by one, so c gives 3; characters outside a to z fall
            // outside 1 to 26 and are ignored.
            int sec = getNormalizedFirstChar(names[cur]) - 'a' + alpha_start;
            assert alpha_start <= sec && sec <= alpha_len;
            // an entry that starts with no letter opens no section
            if (alpha_start <= sec && sec <= alpha_len && smap[sec] == -1) {
                smap[sec] = cur;
            }
        }

        // letters without entries point to the previous section's position
        for (int idx = 2; idx < section_cnt; idx++) {
            if (smap[idx] < 0) {
                smap[idx] = smap[idx - 1];

            }
        }

        for (int idx = 0; idx < section_cnt; idx++) {
            logger.info(idx + ": " + smap[idx]);
        }

        return smap;

    }

    public WordListAdapterThumb(Context context, int textViewResourceId, int first_entry, final String[] names) {
        super(context, textViewResourceId, names);
        logger.info("@create  WordListAdapterThumb");

        this.mNames = names;
        this.mSectionMap = initSectionMap(names, first_entry);
    }

    /**
     * A sectionIndex outside 0 to 26 throws ArrayIndexOutOfBoundsException.
     */
    public int getPositionForSection(int sectionIndex) {
        logger.info("sec -> pos " + sectionIndex + " " + mSectionMap[sectionIndex]);
        return mSectionMap[sectionIndex];

    }

    public int getSectionForPosition(int position) {
        int sec = 0; // 0 for special section
        logger.info("pos -> sec " + position);
        // Positions before first_entry stay in section 0; later ones are clamped to 0 to 26, so a
        // leading digit maps to 0 and a character after z maps to 26.
        if (position >= mSectionMap[1]) {
            int char_pos = getNormalizedFirstChar(mNames[position]) - 'a';
            sec = char_pos + 1;

            if (sec < 0) { // bad language!!
                sec = 0;
            } else if (sec > 26) {
                sec = 26;

            }

        }

        return sec;
    }

    public Object[] getSections() {
        logger.info("get  secs ");

        // A new 27-element array is built on each call, with labels matching the map indexes, so
        // index 3 is c.
        final String[] sections = new String[27];

        // first empty section
        sections[0] = "";

        for (int idx = 0; idx < 26; idx++) {
            sections[idx + 1] = Character.toString((char) ('a' + idx));

        }
        return sections;

    }

}
