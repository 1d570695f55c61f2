/*
 * Checks under Robolectric that each id listed in src/main/res/values/public.xml matches the
 * same-named field of com.duapps.ad.R, and that the id resolves at runtime to a resource with that
 * type and name.
 */
package com.duapps.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void eachPinnedIdOfTheHandWrittenRResolvesToTheResourceOfItsName() throws Exception {
        String pins = new String(Files.readAllBytes(new File("src/main/res/values/public.xml").toPath()), "UTF-8");
        // Each match gives the type, the name and the hex id without its 0x prefix; an entry whose
        // attributes are in another order or spacing is not matched, so it is not checked.
        Matcher pin = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x(\\w+)\"").matcher(pins);
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        while (pin.find()) {
            String type = pin.group(1);
            String name = pin.group(2);
            // Reads the static int field R$type.name by reflection; a missing nested class or
            // field fails the test with an exception rather than an assertion.
            int id = Class.forName("com.duapps.ad.R$" + type).getField(name).getInt(null);
            assertEquals(name, Integer.parseInt(pin.group(3), 16), id);
            assertEquals(type + "/" + name, resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
            checked++;
        }
        // Makes sure the loop actually checked many entries, so a pattern that matched little or
        // nothing cannot pass.
        assertTrue(checked > 70);
    }
}
