/*
 * Checks AdapterGallerySectioned with two sections, a two-icon pack followed by a one-icon free
 * section, on a five-column grid. The first test reads positions and span sizes straight from the
 * adapter and the grid's lookup, without laying anything out. The second attaches the adapter,
 * lays the grid out at a fixed size and clicks a header and an icon through ItemClickSupport, the
 * way the pickers listen.
 */
package mic.app.gastosdiarios_clasico.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.Section;

/**
 * The icon gallery's rule that the icon pickers rest on: a position maps to the icon the user sees,
 * a section header spans the grid row, and a click on a header never reaches the callers, which
 * take the clicked item's name without a null check.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterGallerySectionedTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * All three icons share one drawable; they are told apart by identity, hence assertSame.
     */
    private final ModelIcon iconA = new ModelIcon("pack_a", R.drawable.flag_unknown);
    private final ModelIcon iconB = new ModelIcon("pack_b", R.drawable.flag_unknown);
    private final ModelIcon iconFree = new ModelIcon("cash", R.drawable.flag_unknown);
    private final List<Section> sections = new ArrayList<>(Arrays.asList(
            new Section("Pack", Arrays.asList(iconA, iconB)),
            new Section("Free", Collections.singletonList(iconFree))));

    private RecyclerView newGallery() {
        RecyclerView recyclerView = new RecyclerView(context);
        // Five columns is the width a header must span.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 5));
        return recyclerView;
    }

    @Test
    public void positionsRunThroughEachHeaderAndItsIcons() {
        RecyclerView recyclerView = newGallery();
        AdapterGallerySectioned adapter = new AdapterGallerySectioned(context, sections, recyclerView);

        // Two headers plus three icons; the flat order is header, A, B, header, Free.
        assertEquals(5, adapter.getItemCount());
        // Header positions give null from getItem.
        assertNull(adapter.getItem(0));
        assertSame(iconA, adapter.getItem(1));
        assertSame(iconB, adapter.getItem(2));
        assertNull(adapter.getItem(3));
        assertSame(iconFree, adapter.getItem(4));

        GridLayoutManager.SpanSizeLookup lookup =
                ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanSizeLookup();
        // Position 3 is the second header and fills the row; position 4 is an icon and takes one
        // column.
        assertEquals(5, lookup.getSpanSize(3));
        assertEquals(1, lookup.getSpanSize(4));
    }

    @Test
    public void aHeaderShowsItsTitleAndOnlyIconClicksAreReported() {
        RecyclerView recyclerView = newGallery();
        AdapterGallerySectioned adapter = new AdapterGallerySectioned(context, sections, recyclerView);
        recyclerView.setAdapter(adapter);
        List<String> clicked = new ArrayList<>();
        // This listener dereferences getItem without a null check, so a header click reaching it
        // would throw.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((r, position, v) ->
                clicked.add(adapter.getItem(position).getName()));

        // An exact 500 by 2000 size lays out every child, so child 0 is the first header and child
        // 4 the free icon.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 500, 2000);

        assertEquals("Pack", ((TextView) recyclerView.getChildAt(0)).getText().toString());
        recyclerView.getChildAt(0).performClick();
        recyclerView.getChildAt(4).performClick();
        assertEquals(Collections.singletonList("cash"), clicked);
    }
}
