package com.bririrex.app.ui.widget.emojicon;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The stored emoji form, and the input filters that count or drop emoji. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmojiRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final String GRIN = new String(Character.toChars(0x1F600));
    private static final String SUN = "\u2600";

    @Test
    public void emojiAreStoredAsDecimalCodeMarkers() {
        assertEquals("a[[128512]]b[[9728]]c", EmojiconTextParser.toEmojiCodes(context, "a" + GRIN + "b" + SUN + "c"));
        // plain and CJK text is kept; nickname parsing uses the same rule
        assertEquals("昵称 x", EmojiconTextParser.parse(context, "昵称 x"));
    }

    @Test
    public void lengthFilterCountsAnEmojiAsOneCharacter() {
        EditText edit = new EditText(context);
        edit.setFilters(new InputFilter[]{new EmojiLengthFilter(context, 3)});
        edit.setText("ab" + GRIN);
        assertEquals("ab" + GRIN, edit.getText().toString());
        edit.append("cd");
        assertEquals("ab" + GRIN, edit.getText().toString());
        edit.setText(GRIN + GRIN + GRIN + GRIN);
        // cut at a whole emoji, never inside a surrogate pair
        assertEquals(GRIN + GRIN + GRIN, edit.getText().toString());
    }

    @Test
    public void inputFilterDropsEmojiAndKeepsTheRest() {
        EditText edit = new EditText(context);
        edit.setFilters(new InputFilter[]{new EmojiInputFilter(), new InputFilter.LengthFilter(5)});
        edit.setText("Li" + GRIN + "Ming" + SUN);
        assertEquals("LiMin", edit.getText().toString());
    }
}
