/*
 * Tests the text field that MainActivity shows and hides: showEditText and hideEditText take
 * effect on the next frame, and finishing an edit hides the field and hands its filtered text to
 * native exactly once. The second test checks removeIllustChars, which keeps text up to a count
 * measured in Shift_JIS bytes and drops private-use surrogate pairs.
 */
package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.sytetro.mtlib.ui.EditTextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(HostRunner.class)
public class EditTextWrapperTest {

    @Test
    public void shownTextIsFilteredAndHandedToNativeWhenDone() throws Exception {
        MainActivity activity = Launch.start().get();
        EditTextWrapper edit = Launch.find(activity.getWindow().getDecorView(), EditTextWrapper.class);
        MainActivity.showEditText("なまえ");
        Launch.frames(1);
        assertTrue(edit.isVisible());
        assertEquals("なまえ", edit.getTextString());

        // A count of 4 keeps なま, two characters of 2 bytes each, and drops え.
        edit.setCount(4);
        int mark = Launch.engineLines().size();
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(edit.isVisible());
        assertEquals("[mtlib] nativeEditComplete(なま)", Launch.engineSince(mark).get(0));

        MainActivity.showEditText("x");
        Launch.frames(1);
        mark = Launch.engineLines().size();
        // A key other than Back leaves the field shown.
        edit.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(edit.isVisible());
        // Back's down and up close the field, and only one completion reaches native.
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(edit.isVisible());
        assertEquals(List.of("[mtlib] nativeEditComplete(x)"), Launch.engineSince(mark)); // once, for Back

        // Hiding before the next frame leaves the field hidden with its text cleared.
        MainActivity.showEditText("x");
        MainActivity.hideEditText();
        Launch.frames(1);
        assertFalse(edit.isVisible());
        assertEquals("", edit.getTextString());
    }

    @Test
    public void removeIllustCharsCountsShiftJisBytesAndSkipsPrivateSurrogates() throws Exception {
        Launch.start();
        EditTextWrapper edit = new EditTextWrapper(Launch.start().get());
        // Without setCount the limit is 10, so "abcdefghijkl" loses its last two letters.
        assertEquals("abcdefghij", edit.removeIllustChars("abcdefghijkl")); // 10 by default
        edit.setCount(5);
        // あ and い are 2 bytes each and a is 1, which fills 5, so う is dropped.
        assertEquals("あいa", edit.removeIllustChars("あいaう"));
        // The private-use pair is removed while the letters around it stay.
        assertEquals("ab", edit.removeIllustChars("a\uDBB7\uDC00b"));
        // An ordinary surrogate pair is kept whole.
        assertEquals("a\uD83D\uDE00b", edit.removeIllustChars("a\uD83D\uDE00b"));
    }
}
