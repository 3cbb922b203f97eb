/*
 * Checks each hard-coded resource number against the app's resources, using the strongest check
 * for its kind. Attrs, colors and ids are checked by type name, layouts by type name and by
 * loading, drawables by loading, and strings by being non-empty. A wrong number fails either an
 * assert or the lookup, which throws for an id it does not know.
 */
package com.galveto.yellow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The resource numbers the code names directly resolve to resources of the type it uses them as.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * These are the same five numbers that the sliding panel library's R.attr declares.
     */
    private static final int[] ATTRS = {2130772086, 2130772087, 2130772088, 2130772089, 2130772090};
    private static final int[] DRAWABLES = {2130837558, 2130837722, 2130837865, 2130837875, 2130837876, 2130837881};
    private static final int[] LAYOUTS = {2130903066, 2130903123};
    private static final int[] STRINGS = {2131099754, 2131099755, 2131099784, 2131099863, 2131099913};
    private static final int[] COLORS = {2131492959, 2131492963};
    private static final int[] IDS = {2131558477, 2131558481, 2131558512, 2131558514, 2131558515, 2131558517,
            2131558518, 2131558519, 2131558520, 2131558521, 2131558522, 2131558524, 2131558525, 2131558527,
            2131558528, 2131558529, 2131558530, 2131558533, 2131558536, 2131558539, 2131558541, 2131558545,
            2131558546, 2131558547, 2131558548, 2131558549, 2131558550, 2131558551, 2131558876, 2131558877};

    @Test
    public void hardCodedNumbersResolveToResourcesOfTheirType() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (int id : ATTRS) {
            assertEquals("attr", resources.getResourceTypeName(id));
        }
        for (int id : DRAWABLES) {
            // Loading is the only check for drawables; getDrawable throws for an id that has no
            // resource.
            assertNotNull(resources.getDrawable(id, null));
        }
        for (int id : LAYOUTS) {
            assertEquals("layout", resources.getResourceTypeName(id));
            assertNotNull(resources.getLayout(id));
        }
        for (int id : STRINGS) {
            // getString throws for an unknown id, and a string resource that is present but blank
            // fails isEmpty.
            assertFalse(resources.getString(id).isEmpty());
        }
        for (int id : COLORS) {
            assertEquals("color", resources.getResourceTypeName(id));
        }
        for (int id : IDS) {
            assertEquals("id", resources.getResourceTypeName(id));
        }
        // Ties the library's hand-kept constant to the app's generated R, so a change in the app's
        // resource numbering fails here.
        assertEquals(com.sothree.slidinguppanel.library.R.drawable.above_shadow, R.drawable.above_shadow);
    }
}
