/*
 * Checks the app's compiled resources under Robolectric. It checks that the numeric fields of the
 * resource holder classes match the resource table, that the main sources read no holder name that
 * lacks a resource, and that every string, layout and drawable loads. The first test scans the
 * text of src/main/java, so it depends on the working directory being the module root.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.InflateException;
import android.view.LayoutInflater;

import com.milalia.eptt.android.common.ui.UiResources;
import com.milalia.eptt.android.map.AppResources;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies a real resource table and inflater, so the ids and layouts come from the
 * merged resources and not from mocks.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Each holder class that declares fields, with its resource type and the names code reads it by. */
    private static final Map<String, String[]> KINDS = new HashMap<>();
    static {
        // The second element is a regex alternation of the qualifiers the code may write before a
        // field name; for example "ResourceIds.foo" and "id.foo" both count as reading the id
        // field foo.
        KINDS.put("StringRes", new String[] {"string", "StringRes|ResourceStrings|string|StringIds"});
        KINDS.put("IdRes", new String[] {"id", "IdRes|Id|ResourceIds|id"});
        KINDS.put("DrawableRes", new String[] {"drawable", "DrawableRes|drawable"});
        KINDS.put("LayoutRes", new String[] {"layout", "LayoutRes|Layout|layout"});
        KINDS.put("ArrayRes", new String[] {"array", "ArrayRes|array"});
        KINDS.put("Colors", new String[] {"color", "Colors|color"});
        KINDS.put("Xml", new String[] {"xml", "Xml|xml"});
        KINDS.put("AppConfig", new String[] {"bool", "AppConfig|bool"});
    }

    /** Layouts that name a class the build does not hold yet; each inflates once its class arrives. */
    private static final List<String> CLASSES_TO_COME = Arrays.asList(
            "com.milalia.eptt.android.ui.PTTButton", "com.milalia.eptt.android.ui.BodyEditText");

    /**
     * The application context's package name is the package getIdentifier searches, so ids from
     * the framework's own table never match.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void everyHolderNameTheCodeReadsResolvesToTheNumberItHolds() throws Exception {
        // All main sources are joined into one string, with comments stripped, so one regex search
        // per field covers the whole code base.
        String code;
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            code = files.filter(p -> p.toString().endsWith(".java")).map(ResourcesTest::read)
                    .collect(Collectors.joining("\n"));
        }
        int checked = 0;
        for (Class<?> holder : new Class<?>[] {AppResources.class, UiResources.class}) {
            // Only nested classes listed in KINDS are checked; getDeclaredClasses returns every
            // nested class, including ones with no entry.
            for (Class<?> kind : holder.getDeclaredClasses()) {
                String[] typeAndNames = KINDS.get(kind.getSimpleName());
                if (typeAndNames == null) {
                    continue; // the other names are subclasses: they hold no fields of their own
                }
                for (Field field : kind.getDeclaredFields()) {
                    String name = field.getName();
                    // getIdentifier returns 0 when the app has no resource of that name and type.
                    int id = res.getIdentifier(name, typeAndNames[0], context.getPackageName());
                    // The lookbehind keeps framework references out of the match: in
                    // "android.R.id.content" the "id." is preceded by "android.R.", so it does not
                    // count as the code reading the holder field content.
                    boolean read = Pattern.compile("(?<!android\\.R\\.)\\b(" + typeAndNames[1] + ")\\." + name + "\\b")
                            .matcher(code).find();
                    // A field is checked when its resource exists or the code reads it. A field
                    // that code reads but no resource backs fails the check, because it is
                    // compared with 0. Fields that are neither read nor backed are skipped.
                    if (id != 0 || read) {
                        assertEquals(holder.getSimpleName() + "." + kind.getSimpleName() + "." + name,
                                field.getInt(null), id);
                        checked++;
                    }
                }
            }
        }
        // This guards against a scan that silently checks nothing, such as a wrong source path or
        // renamed holder classes.
        assertTrue(checked > 700);
    }

    @Test
    public void everyStringIsReadableText() throws Exception {
        for (Field field : R.string.class.getFields()) {
            String text = res.getString(field.getInt(null));
            assertFalse(field.getName(), text.trim().isEmpty());
            // An underscore in the text fails the test.
            assertFalse(field.getName(), text.contains("_"));
        }
        assertEquals("Push to Talk", context.getString(AppResources.ResourceStrings.app_name));
        // These format checks pin the placeholders' count, order and types in the English strings.
        assertEquals("1.53 km", String.format(context.getString(R.string.km), "1.53"));
        assertEquals("Received by 2 of 4, opened by 0 of 4",
                String.format(context.getString(R.string.mesgSentStatusSummary), 2, 4, 0, 4));
    }

    @Test
    public void everyLayoutInflatesOnceItsClassesAreInTheBuild() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        int inflated = 0;
        for (Field field : R.layout.class.getFields()) {
            try {
                // A null root makes inflate return the layout's own root view without attaching it
                // anywhere.
                assertNotNull(inflater.inflate(field.getInt(null), null));
                inflated++;
            } catch (InflateException e) {
                Throwable cause = e;
                // The InflateException is unwrapped to its deepest cause, because the missing
                // class is reported several wrappers down.
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                // The only failure tolerated is a ClassNotFoundException whose message names a
                // class in CLASSES_TO_COME; any other cause fails with the layout's field name.
                if (!(cause instanceof ClassNotFoundException) || !isToCome(cause.getMessage())) {
                    throw new AssertionError(field.getName(), e);
                }
            }
        }
        // This floor stops the test from passing when most layouts are being skipped as classes to
        // come.
        assertTrue(inflated >= 20);
    }

    @Test
    public void drawablesAndStateColoursLoad() throws Exception {
        for (Field field : R.drawable.class.getFields()) {
            assertNotNull(field.getName(), res.getDrawable(field.getInt(null), null));
        }
        assertTrue(res.getDrawable(AppResources.DrawableRes.recording_dot_animation, null)
                instanceof AnimationDrawable);
        for (int id : new int[] {AppResources.Colors.ss_list_color, AppResources.Colors.ms_list_color,
                AppResources.Colors.sswkp_button_color}) {
            // These colours must be selector lists with states, not plain colours.
            assertTrue(res.getColorStateList(id, null).isStateful());
        }
        assertEquals(5, res.getStringArray(R.array.layers_array).length);
        assertFalse(res.getBoolean(AppResources.AppConfig.rtl));
    }

    private static boolean isToCome(String message) {
        for (String name : CLASSES_TO_COME) {
            // A null message, which a ClassNotFoundException may carry, never matches, so the
            // error is rethrown.
            if (message != null && message.contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This wraps the IOException in an unchecked exception so that read can be used inside the
     * stream's map.
     */
    private static String read(Path path) {
        try {
            // comments left out: they name fields the code does not read
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8)
                    .replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", "");
        } catch (IOException e) {
            throw new IllegalStateException(path.toString(), e);
        }
    }
}
