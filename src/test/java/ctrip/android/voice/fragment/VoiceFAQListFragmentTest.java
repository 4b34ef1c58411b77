/*
 * Adds the FAQ list fragment under its tag, as a host does, and checks the screen. It expects an
 * entry animation on the supernatant layout and eleven rows, each bar showing its label from
 * voice_faq_lebel and its icon in ICONS order. It also checks that rows expand one at a time. open
 * reads a row's state from its text layout's visibility and asserts that the bar's arrow agrees:
 * 180 degrees when open, 0 when closed. A click on the title's close view removes the fragment
 * once the exit has run.
 */
package ctrip.android.voice.fragment;

import static ctrip.android.voice.VoiceTestSupport.host;
import static ctrip.android.voice.VoiceTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ctrip.android.basebusiness.fragment.CtripFragmentExchangeController;
import ctrip.android.voice.R;
import ctrip.base.logical.component.widget.CtripInfoBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The FAQ screen, added by the host under its tag. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class VoiceFAQListFragmentTest {
    /**
     * The icons expected per row, in the order of the business types the FAQ lists, from flight to
     * groupon; there is one for each of the eleven types.
     */
    private static final int[] ICONS = {R.drawable.voice_ico_voice_help_flight, R.drawable.voice_ico_voice_help_hotel,
            R.drawable.voice_ico_voice_help_train, R.drawable.voice_ico_voice_help_neartour, R.drawable.voice_ico_voice_help_visit,
            R.drawable.voice_ico_voice_help_people, R.drawable.voice_ico_voice_help_tickets, R.drawable.voice_ico_voice_help_destination,
            R.drawable.voice_ico_voice_help_order, R.drawable.voice_ico_voice_help_local, R.drawable.voice_ico_voice_help_groupon};

    /**
     * The bar's children are read by index: 0 is the icon, 1 the label, 2 the example text and 3
     * the arrow.
     */
    private static CtripInfoBar bar(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.voice_faq_businessBar);
    }

    private static boolean open(ListView list, int row) {
        View children = list.getChildAt(row).findViewById(R.id.voice_faq_text_layout);
        float arrow = bar(list, row).getChildAt(3).getRotation();
        assertEquals(children.getVisibility() == View.VISIBLE ? 180f : 0f, arrow, 0f);
        return children.getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsTheBusinessTypesAndOpensOneRowAtATime() throws Exception {
        FragmentActivity activity = host(true);
        CtripFragmentExchangeController.initFragment(activity.getSupportFragmentManager(), new VoiceFAQListFragment(true), VoiceFAQListFragment.TAG);
        VoiceFAQListFragment faq = (VoiceFAQListFragment) activity.getSupportFragmentManager().findFragmentByTag(VoiceFAQListFragment.TAG);
        assertNotNull(faq.getView().findViewById(R.id.voice_faq_supernatant_layout).getAnimation());
        idle(400);
        ListView list = faq.getView().findViewById(R.id.voice_faq_list);
        String[] labels = activity.getResources().getStringArray(R.array.voice_faq_lebel);
        assertEquals(11, list.getAdapter().getCount());
        // The 2000 dp tall screen set in @Config fits all eleven rows, so every row has a child
        // view to inspect.
        assertEquals(11, list.getChildCount());
        for (int row = 0; row < 11; row++) {
            CtripInfoBar bar = bar(list, row);
            assertEquals(labels[row], ((TextView) bar.getChildAt(1)).getText().toString());
            assertEquals(ICONS[row], shadowOf(((ImageView) bar.getChildAt(0)).getDrawable()).getCreatedFromResId());
            assertEquals(false, open(list, row));
        }
        assertEquals("如:上海到北京的航班", ((TextView) bar(list, 0).getChildAt(2)).getText().toString());
        assertEquals("上海到东京的来回机票", ((TextView) list.getChildAt(0).findViewById(R.id.voice_faq3_text)).getText().toString());

        bar(list, 1).performClick();
        assertEquals(true, open(list, 1));
        // Rebinding row 1's view to position 5, which is closed, closes it, and rebinding it to
        // position 1 reopens it. The open state therefore follows the position, not the recycled
        // view.
        list.getAdapter().getView(5, list.getChildAt(1), list);
        assertEquals(false, open(list, 1));
        list.getAdapter().getView(1, list.getChildAt(1), list);
        assertEquals(true, open(list, 1));
        // Opening row 2 closes row 1, and clicking row 2 again closes it, leaving no row open.
        bar(list, 2).performClick();
        assertEquals(false, open(list, 1));
        assertEquals(true, open(list, 2));
        bar(list, 2).performClick();
        assertEquals(false, open(list, 2));

        faq.getView().findViewById(R.id.faq_title_xx).performClick();
        // 400 ms lets the exit run before the tag lookup expects the fragment to be gone.
        idle(400);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(VoiceFAQListFragment.TAG));
    }
}
