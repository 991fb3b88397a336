/*
 * Drives MainActivity's three chained spinners (poet, poetry type, language) against the served
 * database, checking that each selection refills the next spinner and that clicking the single
 * matching poetry row puts its text in textViewPoetry. The helper choose both reads a spinner's
 * entries and selects one, so the calls must run in spinner order: poet, then type, then language.
 * Each expected list depends on the choices made before it.
 */
package com.galverix.faceflag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galverix.faceflag.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The poetry browser, each choice refilling the next, on the served database. */
@RunWith(RobolectricTestRunner.class)
public class PoetryTest {

    /**
     * Returns every entry of the spinner, each followed by ';' (for example "Poem;Quote;"), and
     * selects the entry equal to name. If no entry matches, nothing is selected.
     */
    private static String choose(MainActivity home, int spinner, String name) {
        Spinner choice = home.findViewById(spinner);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < choice.getCount(); i++) {
            names.append(choice.getItemAtPosition(i)).append(';');
            if (choice.getItemAtPosition(i).toString().equals(name)) choice.setSelection(i);
        }
        // Running the main looper's pending work lets the selection's listener refill the next
        // spinner before the next call reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return names.toString();
    }

    @Test
    public void choicesRefillTheNextAndATapPutsThePoetryOverThePhoto() throws Exception {
        Host.prepare();
        MainActivity home = Host.openHome();
        assertEquals("Walt Whitman;Emily Dickinson;", choose(home, R.id.spinnerPoet, "Emily Dickinson"));
        assertEquals("Poem;Quote;", choose(home, R.id.spinnerPoetryType, "Quote"));
        assertEquals("English;", choose(home, R.id.spinnerLanguage, "English"));

        choose(home, R.id.spinnerPoet, "Walt Whitman");
        choose(home, R.id.spinnerPoetryType, "Poem");
        // Walt Whitman's poems offer two languages, where Emily Dickinson's quotes offered only
        // English.
        assertEquals("English;Spanish;", choose(home, R.id.spinnerLanguage, "Spanish"));
        RecyclerView poetries = home.findViewById(R.id.recyclerViewPoetry);
        assertEquals(1, poetries.getAdapter().getItemCount());

        // The click goes to the row the adapter laid out at position 0, the only item checked
        // above.
        poetries.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Me celebro y me canto a mí mismo",
                ((TextView) home.findViewById(R.id.textViewPoetry)).getText().toString());
    }
}
